package com.velvetec.trueip;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/**
 * Static holder for the context of the app
 */
public class AppContext {
    private static WeakReference<Context> contextRef;

    /**
     * Stores a weak reference to the application context.
     * @param context any context; its application context is stored
     */
    public static void setContext(Context context) {
        // Only the application context is kept, so an Activity passed in is not retained beyond
        // its own lifetime.
        contextRef = new WeakReference<>(context != null ? context.getApplicationContext(): null);
    }

    /**
     * Gets the context
     * @return the context
     */
    public static Context getContext() {
        // Throws if setContext was never called, since contextRef is still null; may return null
        // after collection.
        return contextRef.get();
    }

    /**
     * Gets a service by calling context.getSystemService().
     *
     * @param name the system service name
     * @return Object representing the service
     */
    public static Object getSystemService(final String name){
        final Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        // Off the main thread the lookup is run on it, waiting for the result.
        if(MainThreadRunner.isMainThread()){
            return context.getSystemService(name);
        }else{
            return MainThreadRunner.runOnMainThread(new Callable<Object>() {
                @Override
                public Object call() {
                    return context.getSystemService(name);
                }
            });
        }
    }
}
