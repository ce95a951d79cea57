/*
 * Static helpers that turn values into display text and back. Durations and elapsed times become
 * readable phrases, counts become short K or M forms, and lists of name-value pairs convert to and
 * from flat JSON objects. Smaller helpers check email syntax, extract the first http(s) URL from
 * text and scramble a string. getUtcDateFormat hands out one UTC timestamp formatter that it
 * creates on first use, and that formatter is the only state the class keeps.
 */
package com.sothree.umano.util;

import android.text.TextUtils;
import android.util.Patterns;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FormatUtils {
	
	public static boolean isValidEmail(String email) {
		if (TextUtils.isEmpty(email))
			return false;
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	public static String formatDuration(Long durationSeconds) {
		return formatDuration(durationSeconds, false);
	}
	
	public static String formatDuration(Long durationSeconds, boolean timeClockFormat) {
		String durationText = "";
		// Zero or negative input returns a zero clock straight away, and a null Long throws here
		// when it is unboxed.
		if (durationSeconds <= 0) {
			return timeClockFormat ? "00:00" : "0:00";
		}
		// Each unit is derived from the one below it with truncation, and a month counts as 30
		// days, so 100 days gives months 3 and weeks 14.
		int minutes = (int) (durationSeconds / 60);
		int hours = minutes / 60;
		int days = hours / 24;
		int months = days / 30;
		int weeks = days / 7;
		// Only the largest nonzero unit and its remainder are shown, so 8,640,000 seconds is 100
		// days and prints as "3 months 10 days".
		if (months > 0) {
			days = days - (months * 30);
			durationText = months + " month" + (months>1 ? "s" : "") + " " + days + " day" + (days!=1 ? "s" : "") + ""; 
		} else if (weeks > 0) {
			days = days - (weeks * 7);
			durationText = weeks + " week" + (weeks>1 ? "s" : "") + " " + days + " day" + (days!=1 ? "s" : "") + ""; 
		} else if (days > 0) {
			hours = hours - (days * 24);
			durationText = days + " day" + (days>1 ? "s" : "") + " " + hours + " hour" + (hours!=1 ? "s" : "") + ""; 
		} else if (hours > 0 && !timeClockFormat) {
			minutes = minutes - (hours * 60);
			durationText = hours + " hour" + (hours>1 ? "s" : "") + " " + minutes + " minute" + (minutes!=1 ? "s" : "") + ""; 
		} else if (hours > 0) {
			// Seconds are taken before minutes is reduced to its remainder, so 3725 seconds gives
			// minutes 62 and seconds 5, then minutes 2, and prints as 01:02:05.
			int seconds = (int) (durationSeconds - (minutes * 60));
			minutes = minutes - (hours * 60);		
			String hourPrefix = (timeClockFormat && hours < 10) ? "0" : "";
			durationText = hourPrefix + hours + ":" + (minutes<10 ? "0":"") + minutes + ":" + (seconds<10 ? "0":"") + seconds; 
		} else {
			// Under an hour both formats print M:SS, and clock format pads minutes to two digits,
			// so 65 seconds prints as 1:05 or 01:05.
			String minutePrefix = (timeClockFormat && minutes < 10) ? "0" : "";
			int seconds = (int) (durationSeconds - (minutes * 60));
			durationText = minutePrefix + minutes + ":" + (seconds<10 ? "0":"") + seconds; 
		}
		return durationText;
	}
	
	public static String timeAgo(Date date) {
		if(date == null)
			return "";
		
		// Get msec from each, and subtract.
		Date now = Calendar.getInstance().getTime();
		// A date in the future clamps to zero elapsed time and reports less than one minute.
		long diff = now.getTime() - date.getTime();
		if(diff < 0) {
			diff = 0;
		}
		int diffMinutes = (int) (diff / (60 * 1000) % 60);

		// diffInDays holds the whole hours elapsed, and the branches below compare it against 24
		// and 168 hours.
		int diffInDays = (int) (diff / (1000 * 60 * 60));
		if (diffInDays > 0) {
			if (diffInDays == 1) {
				return "1 hour ago"; 
			} else if (diffInDays < 24) {
				return String.valueOf(diffInDays) + " hours ago";
			} else if (diffInDays > 168) { // More than a week
				// Weeks and days round up, so 170 hours reads "2 weeks ago", while exactly 168
				// hours falls to the day branch as "7 days ago" and 24 hours gives "1 day ago".
				int diffInWeeks = (int) Math.ceil(diffInDays / 168.0);
				if (diffInWeeks == 1) {
					return "1 week ago"; 
				} else {
					return String.valueOf(diffInWeeks) + " weeks ago";
				}
			} else {
				int diffInDaysCeil = (int) Math.ceil(diffInDays / 24.0);
				if (diffInDaysCeil == 1) {
					return "1 day ago"; 
				} else {
					return String.valueOf(diffInDaysCeil) + " days ago";
				}
			}

		} else {
			// diffMinutes is the minutes part of the current hour, and it is read only when less
			// than an hour has passed.
			if (diffMinutes == 0) {
				return  "less than 1 minute ago"; 
			} else if (diffMinutes == 1) {
				return "1 minute ago"; 
			} else {
				return String.valueOf(diffMinutes) + " minutes ago";
			}
		}
	}
	
	public static String formatCount(int count, int digits) {		
		
		// Counts below 10^(digits+1)-1 print in full, so with digits 3 anything under 9999 is
		// unchanged.
		if (count < Math.pow(10,digits+1)-1) {
			return count+"";
		} else {
			
			int shortenedNumber = count;
			int remainderNumber = count % 1000;
			int decimalPlaces = 0;
			int units = shortenedNumber / 1000;
			
			// Thousands get one truncated decimal, which is dropped at 100K and above or when it
			// is zero, so 12,345 becomes 12.3K and 150,000 becomes 150K.
			if (units < Math.pow(10,digits)-1) {
				decimalPlaces = remainderNumber / 100;
				if (units < 100 && decimalPlaces > 0) {
					return units+"."+decimalPlaces+"K";
				} else {
					return units+"K";
				}
			} else {
				// From 10^digits-1 thousands upward the same rule applies to millions, so
				// 2,500,000 with digits 3 becomes 2.5M.
				shortenedNumber = units / 1000; // thousands of thousands
				remainderNumber = units % 1000; // Remainder of thousands

				decimalPlaces = remainderNumber / 100; // Remainder as decimal

				if (shortenedNumber < 100 && decimalPlaces > 0) {
					return shortenedNumber+"."+decimalPlaces+"M";
				} else {
					return shortenedNumber+"M";
				}
			}
			
		}
	}
	
	static private SimpleDateFormat utcDateFormat = null;
	static public SimpleDateFormat getUtcDateFormat() {
		// Created on the first call and then shared by every caller, so any change made to it,
		// such as its time zone, affects all of them.
		if (utcDateFormat == null) {
			utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return utcDateFormat;
	}
	
	public static String scrambleText(String string) {
		// Integer division sets the cut points, so a length of 10 gives 3 and 6 and parts of 3, 3
		// and 4 characters.
		int firstThird = Math.round(string.length() / 3);
		int secondThird = Math.round(string.length() * 2 / 3);
		
		String first = string.substring(0, firstThird);
		String second = string.substring(firstThird, secondThird);
		String third = string.substring(secondThird, string.length());
		
		// The first third is shifted, the middle keeps only the characters that occur once within
		// it, and the last third is reversed.
		return FormatUtils.shiftChars(first) + FormatUtils.keepUniqueChars(second) + FormatUtils.reverseString(third);
	}
	
	public static String reverseString(String inputString) {
		StringBuffer buffer = new StringBuffer(inputString);
		return buffer.reverse().toString();
	}
	
	public static String keepUniqueChars(String inputString) {
		StringBuffer outputBuffer = new StringBuffer(inputString.length());
		HashMap<Character, Integer> charCounts = new HashMap<Character, Integer>(inputString.length());
		
		int counts = 0;
		// The first pass counts every character, and the second keeps those counted once in their
		// original order, so "abca" gives "bc".
		for(int i = 0; i < inputString.length(); i++) {
			if (charCounts.containsKey(inputString.charAt(i))) {
				counts = charCounts.get(inputString.charAt(i))+1;
			} else {
				counts = 1;
			}
			charCounts.put(inputString.charAt(i), counts);
		}
		for(int i = 0; i < inputString.length(); i++) {
			if (charCounts.get(inputString.charAt(i)) == 1)
				outputBuffer.append(inputString.charAt(i));
		}
		return outputBuffer.toString();
	}
	
	public static String shiftChars(String inputString) {
		StringBuffer buffer = new StringBuffer(inputString.length());
		for(int i = 0; i < inputString.length(); i++) {
			// Each char code is raised by one, so "az" becomes "b{".
			buffer.append(Character.toChars((int)inputString.charAt(i) + 1));
		}
		return buffer.toString();
	}
	
	/**
	 * Returns just the first url found in the string.
	 * 
	 * @param string text to parse
	 * @return the extracted url
	 */
	public static String extractUrl(CharSequence string) {
		
		String url = null;
		Matcher matcher;
		
		try {
			
			// Matches http or https followed by URL characters; the final class excludes trailing
			// periods, commas, colons, semicolons, question marks and exclamation marks.
			Pattern urlPattern = Pattern.compile(
					"(?:https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
		
			// A null argument makes matcher throw, and the catch turns that into a null result.
			matcher = urlPattern.matcher(string);
			if (matcher.find()) {
				url = matcher.group(0);
			}
			
		} catch (RuntimeException e) {}
		
		return url;
	}
	
	/**
	 * Parse json string into list of name value pairs.
	 * 
	 * @param json string to parse
	 * @return list of pairs or null on error or when empty
	 */
	public static List<NameValuePair> parseJsonPairs(String json) {
		
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
		
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext())
        {
            // A key whose value getString rejects is skipped, and the remaining keys are still
            // read.
            try {
	        	String key = keys.next();
	            String value = jsonObject.getString(key);
	            params.add(new BasicNameValuePair(key, value));
            } catch (JSONException e) {}
        }
        
        // An object with no readable pairs yields null rather than an empty list, the same as
        // empty input.
        return (params.isEmpty()) ? null : params;

	}
	
	/**
	 * Convert list of name value pairs to json string.
	 * 
	 * @param params list of params to convert
	 * @return json string or "" on error
	 */
	public static String toJsonString(List<NameValuePair> params) {
		
		// Null or empty lists return an empty string rather than an empty JSON object.
		if (params == null || params.isEmpty())
			return "";
		
		JSONObject json = new JSONObject();
		String paramString = "";
		
		try {
			if (params != null) {
			    for (NameValuePair pair : params)
			    {
			        String key = pair.getName();
			        String value = pair.getValue();
			        // A repeated name overwrites the earlier value, so only the last pair with
			        // that name survives.
			        json.put(key, value);
			    }

			}
			paramString = json.toString();
		} catch (JSONException e) {
		}
		
		return paramString;
	}
	
}
