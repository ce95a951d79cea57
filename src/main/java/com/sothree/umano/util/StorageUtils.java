package com.sothree.umano.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.widgets.Toaster;

/**
 * Gets the file directories to store files in.
 *
 */
public class StorageUtils {

	/**
	 * Updated by every storage path lookup. It is false until the first lookup.
	 */
	public static boolean storageRemovable;
	
	/**
	 * A convenience method for creating files. Uses the chosen storage path
	 * so that it abstracts whether to store the files
	 * internally/externally (removable/non-removable).
	 * 
	 * @param context The app context
	 * @param name The file name (include any extension you need)
	 * @return The full path of the file.
	 */
	public static File getFileInStorage(Context context, String name) {
		// Runs a full storage scan on each call, which also updates storageRemovable. Returns null
		// when context is null.
		String storagePath = findStoragePath(context);
		if (storagePath != null) {
			return new File(storagePath+File.separator+name);
		} else {
			return null;
		}
	}
	
	/**
	 * A convenience method for creating internal files. 
	 * 
	 * @param context The app context
	 * @param name The file name (include any extension you need)
	 * @return The full path of the file.
	 */
	public static File getInternalFile(Context context, String name) {
		if (context != null && context.getFilesDir() != null) {
			String storagePath = context.getFilesDir().getPath();
			return new File(storagePath+File.separator+name);
		} else {
			return null;
		}
	}
	
	/**
	 * A convenience method for creating external files. 
	 * 
	 * @param context The app context
	 * @param name The file name (include any extension you need)
	 * @return The full path of the file.
	 */
	public static File getExternalFile(Context context, String name) {
		// Null when external files storage is unavailable.
		if (context != null && context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) != null) {
			String storagePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();
			return new File(storagePath+File.separator+name);
		} else {
			return null;
		}
	}
	
	/**
	 * Precedence, lowest to highest: internal files dir, then the app's external Downloads dir if
	 * mounted and it reports free blocks, then each /storage mount whose space can be read. A
	 * later candidate replaces an earlier one.
	 */
	private static String findStoragePath(Context context) {
		
		if (context == null)
			return null;
		
		String internalPath = context.getFilesDir().getPath();
		StatFs statFs = new StatFs(internalPath);
		int internalAvailable = statFs.getAvailableBlocks();
		
		if (AppEnvironment.isDevModeEnabled())
			Log.d("IOUtils", "Available Space @ internal storage - " + internalPath + ": " + internalAvailable);
		
		Log.d("IOUtils", "External Storage state: " + Environment.getExternalStorageState());
		String externalPath = internalPath;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& context != null && context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) != null) {
			if (AppEnvironment.isDevModeEnabled())
				Log.d("IOUtils", "Found external storage with Android APIs.");
			externalPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();
			
			try {
				statFs = new StatFs(externalPath);
				int externalAvailable = statFs.getAvailableBlocks();
				// A volume reporting zero free blocks falls back to internal storage.
				if (externalAvailable > 0) {
					if (AppEnvironment.isDevModeEnabled())
						Log.d("IOUtils", "Available Space @ " + externalPath + ": " + externalAvailable);
				} else {
					externalPath = internalPath;
				}
			} catch (IllegalArgumentException e2) {
				externalPath = internalPath;
				if (AppEnvironment.isDevModeEnabled())
					Log.e("IOUtils", "Failed to find External Files Dir using Android APIs.");
			}
		} else {
			if (AppEnvironment.isDevModeEnabled())
				Log.d("IOUtils", "No extermal storage found using Android APIs.");
		}

		// Look for sdcard mount points; the last one whose space can be read is used
		String[] mountPoints = listExternalStoragePaths();
		if (mountPoints.length > 0) {
			for(String mountPoint : mountPoints) {
				
				// The app-specific Downloads path on that volume. It is created first so StatFs
				// has an existing path to query.
				mountPoint = mountPoint+File.separator+"Android"+File.separator+
						"data"+File.separator+context.getPackageName()+File.separator+
						"files"+File.separator+Environment.DIRECTORY_DOWNLOADS;
				try {
					
					// Create path to test 
					boolean created = new File(mountPoint).mkdirs();
					if (AppEnvironment.isDevModeEnabled()) {
						if (created) {
							Log.d("IOUtils", "Created path: " + mountPoint);
						} else {
							Log.d("IOUtils", "Failed to create, or path already exists: " + mountPoint);
						}
					}
					
					// Test path available space
					statFs = new StatFs(mountPoint);
					int externalAvailable = statFs.getAvailableBlocks();
					// Taken even when zero blocks are free. Only a StatFs failure leaves the
					// previous choice in place.
					externalPath = mountPoint;
					if (externalAvailable > 0) {
						if (AppEnvironment.isDevModeEnabled())
							Log.d("IOUtils", "Available Space @ " + mountPoint + ": " + externalAvailable);
					}
				} catch (IllegalArgumentException e) {
					if (AppEnvironment.isDevModeEnabled())
						Log.e("IOUtils", "Failed to check file space on path: " + mountPoint + ", e: "+e);
				}
			}
		} else {
			if (AppEnvironment.isDevModeEnabled())
				Log.d("IOUtils", "Could not find any mount points with StorageOptions API.");
		}
		
		if (AppEnvironment.isDevModeEnabled())
			Log.d("IOUtils", "Using path: " + externalPath);
		
		storageRemovable = isRemovablePath(externalPath);
		
		
		return externalPath;
	}
	
	
	/**
	 * A path under the parent of the primary external storage directory takes that volume's
	 * removable flag. A path under the data directory is not removable. Any other path counts as
	 * removable only when the primary is not removable.
	 */
	private static boolean isRemovablePath(String path) {
		boolean removable = false;
		if (path != null) {
			if (path.contains(Environment.getExternalStorageDirectory().getParent())) {
				removable = Environment.isExternalStorageRemovable();
			} else if (path.startsWith(Environment.getDataDirectory().getPath())) { // Internal storage
				removable = false;
			} else { // Path is outside the primary external storage
				if (!Environment.isExternalStorageRemovable()) { // Then it is on a secondary, removable volume
					removable = true; 
				}
			}
		}
		return removable;
	}

	/**
	 * The product is computed in long before the float division, for example 2560 blocks of 4096
	 * bytes gives 10.0.
	 */
	public static float getAvailableSpaceMb(Context context) {
		String path = findStoragePath(context);
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize * 1.0f / 1024.0f / 1024.0f;
	}
	
	/**
	 * The whole output is read into memory before the email chooser opens. Lines end with "\n\r".
	 */
	public static void sendLogs(Activity context) throws PackageManager.NameNotFoundException, IOException {
		int pid = android.os.Process.myPid();
		String command = "logcat -d | grep "+pid;
		Log.d("IOUtils", "Executing: "+command);
		

	    Process process = Runtime.getRuntime().exec(new String[] {"sh", "-c", command});
	    InputStreamReader streamReader = new InputStreamReader(process.getInputStream());

	    BufferedReader reader = new BufferedReader(streamReader);

	    StringBuilder log=new StringBuilder();
	    String line = "";

	    try {
	    while ((line = reader.readLine()) != null) {
	      log.append(line);
	      log.append("\n\r");
	    }
	    } finally {
	    reader.close();
	    streamReader.close();
	    process.destroy();
	    }
	    
	    EmailFeedback.sendEmail(context, context.getPackageManager().getPackageInfo(context.getPackageName(), 0), log.toString());
	    
	    Toaster.makeText(context, "Select email client to send logs.", Toast.LENGTH_SHORT).show();
	}
	

	
	private static String [] listExternalStoragePaths() {
		BufferedReader reader = null; 
		ArrayList<String> mounts = new ArrayList<String>();
		
		try {
			// Each /proc/mounts line is space separated, and its second field is the mount point.
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line = null;
			while ((line=reader.readLine()) != null) {
				Log.d("IOUtils", "lineRead: "+line);
				String bits[] = line.split(" ");
				Log.d("IOUtils", "Testing path: "+bits[1]); 
				// Keeps /storage mounts other than the emulated primary one.
				if (bits[1].contains("/storage")) {
					if (!bits[1].contains("/emulated")) {
						// A storage mount that is not the emulated primary one,
						// probably a removable sd card.
						Log.d("IOUtils", "Path found: "+bits[1]);
						mounts.add(bits[1]);
					}
				}
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {		
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		// A placeholder keeps the result non-empty.
		if (mounts.size() == 0) {
			mounts.add("sdcard not found");
		} else {
	    	Log.d("IOUtils", "Found potential removable storage locations: "+mounts);
		}
		String [] mountsArray = new String [mounts.size()];
		for (int i=0; i < mounts.size(); i++) {
			mountsArray[i] = mounts.get(i);
		}
		return mountsArray;
	}
	
	/**
	 * destDir must not be null. Only top-level entries are moved, and source equal to destination
	 * is skipped. A failed file is logged and left in place.
	 */
	public static void moveFiles(File sourceDir, File destDir) {
		if (sourceDir != null && sourceDir.exists() && 
				!sourceDir.getPath().equals(destDir.getPath())) {
			if (sourceDir.listFiles() != null && sourceDir.listFiles().length > 0) {
				if (AppEnvironment.isDevModeEnabled())
					Log.d("IOUtils", "Moving files from "+sourceDir.getPath()+" to "+destDir.getPath());
				for (File file : sourceDir.listFiles()) {
					StorageUtils.moveFile(file, destDir.getPath());
				}
			}
		}
	}
	
	/**
	 * Copies, then deletes the source only after the copy is flushed and closed. An existing file
	 * of the same name in destPath is overwritten.
	 */
	public static boolean moveFile(File file, String destPath) {
		InputStream in = null;
		OutputStream out = null;

		if (AppEnvironment.isDevModeEnabled())
			Log.d("IOUtils", "Moving "+file.getPath()+" to "+destPath);
		
		try {
			//create output directory if it doesn't exist
			File dir = new File (destPath); 
			if (!dir.exists())
			{
				dir.mkdirs();
			}

			in = new FileInputStream(file);        
			out = new FileOutputStream(destPath + File.separator + file.getName());

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();

			// write the output file
			out.flush();
			out.close();

			// delete the original file
			file.delete();
			return true;
		} catch (FileNotFoundException fnfe1) {
			Log.e("IOUtils", "Failed to move "+file.getPath()+" e: "+fnfe1);
		} catch (IOException e) {
			Log.e("IOUtils", "Failed to move "+file.getPath()+" e: "+e);
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { }
			}
			if (out != null) {
				try { out.close(); } catch (IOException e) { }
			}
		}
		return false;
	}
	
	/**
	 * Tries to get the available screen size, including navigation bar,
	 * but using compatible methods for the given platform version.
	 * 
	 * @param wm window manager of the display to measure
	 * @return point containing available height and width
	 * in pixels.
	 */
	public static Point getScreenSize(WindowManager wm) {
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// From API 17, getRealSize includes system decorations such as the navigation bar. Older
		// getSize excludes them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(size);
		} else {
			display.getSize(size);
		}
		return size;
	}
}
