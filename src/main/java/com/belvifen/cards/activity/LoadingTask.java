/*
 * Runs task() on an AsyncTask background thread, then done() on the main thread; go() starts it,
 * once per instance.
 */
package com.belvifen.cards.activity;

import android.os.AsyncTask;

public abstract class LoadingTask extends AsyncTask implements IFLoadingTask{

    @Override
    protected Object doInBackground(Object... objects) {
        task();
        return null;
    }

    public void go(){
        this.execute();
    }

    @Override
    protected void onPostExecute(Object o) {
        done();
        super.onPostExecute(o);
    }
}
