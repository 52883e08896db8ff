/*
 * Gives callers a status that moves from PENDING to RUNNING to FINISHED, and FINISHED is set only
 * after the closing hook has run. Tests find running tasks by the thread name BackgroundTask.
 */
package com.wellaren.util;

import android.os.Handler;
import android.os.Looper;

import com.wellaren.helper.ErrorLogger;

/**
 * Runs doInBackground on its own thread between onPreExecute and onPostExecute, which run on the
 * caller's and the main thread. A task whose doInBackground throws ends with onCancelled.
 */
public abstract class BackgroundTask
{
    public enum Status
    {
        PENDING, RUNNING, FINISHED
    }

    /**
     * volatile so that a write made on one thread is seen by reads on another.
     */
    public volatile Status status = Status.PENDING;

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();

    public void execute()
    {
        status = Status.RUNNING;
        onPreExecute();
        // The handler targets the main looper whichever thread calls execute, so the closing hook
        // always runs on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable()
        {
            public void run()
            {
                Object result = null;
                boolean done = false;
                try
                {
                    result = doInBackground();
                    // done is set only after doInBackground returns. A null result therefore still
                    // reaches onPostExecute, while a RuntimeException leads to onCancelled.
                    done = true;
                }
                catch (RuntimeException e)
                {
                    ErrorLogger.log(e);
                }
                final Object finalResult = result;
                final boolean finished = done;
                mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        if (finished)
                            onPostExecute(finalResult);
                        else
                            onCancelled();
                        status = Status.FINISHED;
                    }
                });
            }
        }, "BackgroundTask").start();
    }
}
