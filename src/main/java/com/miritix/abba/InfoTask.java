package com.miritix.abba;

import android.os.AsyncTask;

/**
 * The common base of the track info lookups, so a screen holds whichever runs in one field and
 * cancels it when the progress dialog is cancelled.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
