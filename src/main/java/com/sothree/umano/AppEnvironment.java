package com.sothree.umano;

/**
 * Lazily created singleton. devMode starts false in every process and is not stored.
 */
public class AppEnvironment {

	private boolean devMode;
	public static AppEnvironment instance;
	
	public static boolean isDevApiUrl() {
		// Only the dev URL contains "dev", so this agrees with isDevMode.
		return getApiBaseUrl().indexOf("dev") >= 0;
	}
	
	public static boolean isDevModeEnabled() {
		return getInstance().isDevMode();
	}
	
	public static boolean isKindleDevice() {
		// Compares two fixed literals, so this always returns false.
		return "android".equals("kindle");
	}
	
	public static String getApiBaseUrl() {
		// The system property "backend.url" points both modes at another server, such as the local
		// stand-in, which serves the dev API under /dev.
		String server = System.getProperty("backend.url");
		if (server != null) return getInstance().isDevMode() ? server + "/dev" : server;
		return getInstance().isDevMode() ? "http://apidev.backend.example" : "https://api.backend.example";
	}
	
	private AppEnvironment() {
		devMode = false;
	}
	
	public static AppEnvironment getInstance() {
		if (instance == null) {
			instance = new AppEnvironment();
		}
		return instance;
	}
	
	public void setDevMode(boolean devMode) {
		this.devMode = devMode;
	}
	
	public boolean isDevMode() {
		return devMode;
	}
}
