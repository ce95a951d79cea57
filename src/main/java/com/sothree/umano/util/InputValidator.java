package com.sothree.umano.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InputValidator {
	
	/**
	 * Validates the email and password and returns
	 * on the first error found.
	 * 
	 * @param emailOrUsername input to validate
	 * @param password input to validate
	 * @return error on first invalid input; otherwise ""
	 */
	public static String validateEmailOrPassword(String emailOrUsername, String password) {
		// The first argument is checked with the email rules, including the pattern.
		String emailError = validateEmail(emailOrUsername);
		if (emailError.length() == 0) {
			String passwordError = validatePassword(password);
			if (passwordError.length() != 0) {
				return passwordError;
			} else {
				return "";
			}
		} else {
			return emailError;
		}
	}
	
	/**
	 * Validates the inputs and returns on the first error found.
	 * 
	 * @param email input to validate
	 * @param name input to validate
	 * @param username input to validate
	 * @param password input to validate
	 * @return error on first invalid input; otherwise ""
	 */
	public static String firstValidationError(String email, String name, String username, String password) {
		// The check order decides which single message is returned: email, then name, then
		// username, then password. "" means all passed.
		String emailError = validateEmail(email);
		if (emailError.length() == 0) {
			String displayNameError = validateName(name);
			if (displayNameError.length() == 0) {
				String usernameError = validateUsername(username);
				if (usernameError.length() == 0) {
					String passwordError = validatePassword(password);
					if (passwordError.length() != 0) {
						return passwordError;
					} else {
						return "";
					}
				} else {
					return usernameError;
				}
			} else {
				return displayNameError;
			}
		} else {
			return emailError;
		}
	}
	
	/**
	 * Validate a username input for rules like empty, length, etc.
	 * 
	 * @param username input to validate
	 * @return error or ""
	 */
	public static String validateUsername(String username) {
		// Lengths count UTF-16 chars. The valid range is 3 to 64.
		if (username == null || username.length() == 0) {
			return "Please provide a username";
		} else if (username.length() < 3) {
			return "Username must be at least 3 characters";
		} else if (username.length() > 64) {
			return "Username must be at most 64 characters";
		} else {
			return "";
		}
	}
	
	/**
	 * Validate a email input for rules like empty, length, etc.
	 * 
	 * @param email input to validate
	 * @return error or ""
	 */
	public static String validateEmail(String email) {
		// Length limits are checked before the pattern.
		if (email == null || email.length() == 0) {
			return "Please provide an email";
		} else if (email.length() < 6) {
			return "Email must be at least 6 characters";
		} else if (email.length() > 64) {
			return "Email must be at most 64 characters";
		} else {
			Pattern pattern = java.util.regex.Pattern.compile(
					"[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
			Matcher matcher = pattern.matcher(email);
			if (!matcher.matches()) {
				return "Please provide a valid email address";
			} else {
				return "";
			}
		}
	}
	
	/**
	 * Validate that two password inputs are given and match.
	 * 
	 * @param password1 input to validate
	 * @param password2 input to compare
	 * @return error or ""
	 */
	public static String validatePasswordMatch(String password1, String password2) {
		// Missing values are reported before equality is checked. A matching pair still has to
		// pass the password rules.
		if (password1 == null || password1.length() == 0) {
			return "Please provide a password";
		} else if (password2 == null || password2.length() == 0) {
			return "Please repeat your password";
		} else {
			if (!password1.equals(password2)) {
				return "Passwords must match";
			} else {
				return validatePassword(password1);
			}
		}
	}
	
	/**
	 * Validate a password input for rules like empty, length, etc.
	 * 
	 * @param password input to validate
	 * @return error or ""
	 */
	public static String validatePassword(String password) {
		if (password == null || password.length() == 0) {
			return "Please provide a password";
		} else if (password.length() < 6) {
			return "Password must be at least 6 characters";
		} else if (password.length() > 30) {
			return "Password must be at most 30 characters";
			// Check that there are no spaces in the string
		} else if (password.contains(" ")) {
			return "No spaces are allowed in the password";
		} else {
			return "";
		}
	}
	
	/**
	 * Validate a display name input for rules like empty, length, etc.
	 * 
	 * @param name input to validate
	 * @return error or ""
	 */
	public static String validateName(String name) {
		if (name == null || name.length() == 0) {
			return "Please provide a name";
		} else if (name.length() < 2) {
			return "Name must be at least 2 characters";
		} else if (name.length() > 64) {
			return "Name must be at most 64 characters";
		} else {
			return "";
		}
	}
	
}
