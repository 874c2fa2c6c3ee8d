/*
 * Runs doInBackground on a new worker thread and delivers its result to onPostExecute on the
 * looper of the thread that called execute, so a caller other than the main thread still gets its
 * callback on its own thread. The start override chooses that looper before the worker starts: the
 * main looper, the caller's existing looper, or a new one prepared for this call. In the
 * new-looper case, execute blocks in Looper.loop until quitLooper ends the loop after
 * onPostExecute.
 */
package com.velvetec.looper;

import android.os.Handler;
import android.os.Looper;

import com.velvetec.trueip.AndroidVersion;

/**
 * AsyncTask never loops. If we ever need an AsyncTask that also looper, this class is it.
 */
public abstract class LooperAsyncTask<Params, Progress, Result> {

    private Handler handler;
    private Params[] params;
    private boolean onMainThread;
    private boolean quitLooperOnFinish = false;

    public LooperAsyncTask() {
        detectMainThread();
    }

    // Runs on the looper thread after onPostExecute: a looper prepared by execute is quit there.
    private void quitLooper() {
        Looper loop = Looper.myLooper();
        if (quitLooperOnFinish && loop != null) {
            if (AndroidVersion.isQuitSafelySupported()) {
                loop.quitSafely();
            } else {
                loop.quit();
            }
            quitLooperOnFinish = false;
        }
    }

    public final synchronized void execute(final Params... params) {
        this.params = params;
        detectMainThread();
        // Cleared so that a task reused on a thread with an existing looper never quits that
        // looper.
        quitLooperOnFinish = false;
        Thread t = new Thread("LooperAsyncTask$" + getClass().hashCode()) {
            @Override
            public void run() {
                final Result result = doInBackground(LooperAsyncTask.this.params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                        quitLooper();
                    }
                });
            }

            @Override
            public final synchronized void start() {
                if (LooperAsyncTask.this.onMainThread) {
                    // The handler must exist before super.start, because run posts to it as soon
                    // as doInBackground returns.
                    LooperAsyncTask.this.handler = new Handler();
                    super.start();
                } else if (Looper.myLooper() == null) {
                    Looper.prepare();
                    LooperAsyncTask.this.handler = new Handler();
                    quitLooperOnFinish = true;
                    super.start();
                    Looper.loop();
                } else {
                    LooperAsyncTask.this.handler = new Handler(Looper.myLooper());
                    super.start();
                }
            }
        };
        t.start();
    }

    private void detectMainThread() {
        onMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    protected abstract Result doInBackground(Params... p);
    protected abstract void onPostExecute(Result r);

}
