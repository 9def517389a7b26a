/*
 * Deletes files on the AsyncTask worker thread and passes one combined result to an optional
 * listener on the main thread.
 */
package com.miritix.abba;

import android.os.AsyncTask;

import java.io.File;

// Deletes the given paths off the main thread and reports whether all went
//
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultListener {
		void onDeleteResult(boolean deleted);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// The non-short-circuit &= still tries every path after a failure; no paths at all
			// gives true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (listener != null) {
			listener.onDeleteResult(deleted);
		}
	}
}
