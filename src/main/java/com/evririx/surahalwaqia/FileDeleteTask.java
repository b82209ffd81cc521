package com.evririx.surahalwaqia;

import android.os.AsyncTask;

// SKELETON
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void done(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
