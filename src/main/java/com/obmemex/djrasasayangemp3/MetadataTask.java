package com.obmemex.djrasasayangemp3;

import android.os.AsyncTask;

/**
 * A background task of the track-info dialog. Its result goes to the listener on the main thread;
 * a cancelled task calls no listener, as AsyncTask runs onPostExecute only when not cancelled.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    private final TaskListener<R> listener;

    public MetadataTask(TaskListener<R> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(R result) {
        listener.taskFinished(result);
    }
}
