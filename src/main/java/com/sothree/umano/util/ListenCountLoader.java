/*
 * Loads the stored listen counts off the main thread by handing the first Application passed to
 * execute to ListenCounter.readCounts; a missing or null application leaves the cache unloaded.
 */
package com.sothree.umano.util;

import android.app.Application;
import android.os.AsyncTask;

public class ListenCountLoader extends AsyncTask<Application, Void, Void> {

	@Override
	protected Void doInBackground(Application... params) {
		return initCounts(params);
	}

	protected Void initCounts(final Application... applications) {
		if (applications.length > 0 && applications[0] != null)
			ListenCounter.readCounts(applications[0]);
		return null;
	}
}
