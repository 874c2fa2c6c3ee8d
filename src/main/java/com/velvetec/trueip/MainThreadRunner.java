package com.velvetec.trueip;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Runs work on the main thread and waits for its result.
 */
public class MainThreadRunner {
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** The callable's result, or null when it threw (the failure is logged). */
    public static <T> T runOnMainThread(final Callable<T> callable) {
        // On the main thread the callable runs at once; posting and then waiting here would
        // deadlock, because the queue could not run.
        if (isMainThread()) {
            return call(callable);
        }
        // A one-slot array carries the result out of the Runnable; countDown before await makes
        // the write visible to this thread.
        final Object[] result = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                result[0] = call(callable);
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interrupt the wait ends early and the flag is restored; the slot is read anyway,
            // so the result is usually null.
            Thread.currentThread().interrupt();
        }
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    private static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            Logger.logException(e, "An exception occurred on the main thread. Details: {0}", e.getMessage());
            return null;
        }
    }
}
