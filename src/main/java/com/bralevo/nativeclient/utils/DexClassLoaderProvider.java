package com.bralevo.nativeclient.utils;

import java.io.File;

import dalvik.system.DexClassLoader;

/**
 * The class loader of the native game modules: the app's own loader until a module's code is
 * added, then a loader over the added code with the previous one as parent.
 */
public final class DexClassLoaderProvider {
    private static final DexClassLoaderProvider INSTANCE = new DexClassLoaderProvider();

    private ClassLoader dexClassLoader = DexClassLoaderProvider.class.getClassLoader();

    public static DexClassLoaderProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized with addDex, so a reader sees the latest loader in the chain.
     */
    public synchronized ClassLoader getDexClassLoader() {
        return dexClassLoader;
    }

    public synchronized void addDex(File dexFile, File optimizedDirectory) {
        // Each call puts a new loader on top of the last. Parents are asked first, so a class
        // already loaded keeps its earlier copy.
        dexClassLoader = new DexClassLoader(dexFile.getAbsolutePath(), optimizedDirectory.getAbsolutePath(), null, dexClassLoader);
    }
}
