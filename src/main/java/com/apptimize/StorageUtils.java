package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** Utilities for file storage */
public class StorageUtils {

    public static final String TAG = StorageUtils.class.getSimpleName();

    /**
     * Get the files dir from the given {@link Context}, allowing the disk read under strict mode.
     * @param context The context to use to get the files dir (Android's internal data path).
     * @return The files directory.
     */
    public static File getFilesDirStrict(Context context) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            return context.getFilesDir();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Get a File relative to the files dir from the given {@link Context}, allowing the disk read under strict mode.
     * @param context The context to use to get the files dir (Android's internal data path).
     * @param fileName The filename of the requested file.
     * @return The File object relative to the files directory.
     */
    public static File getFile(Context context, String fileName) {
        File rootDir = getFilesDirStrict(context);
        return new File(rootDir, fileName);
    }

    /**
     * @param context The root context to use to find the files directory
     * @param appContext The current AppContext
     * @param key The key of the store you want.
     */
    public static CacheEntry getPersistentStore(Context context, AppContext appContext, String key) {
        return initStore(context, appContext, key, false);
    }

    /**
     * @param context The root context to use to find the files directory
     * @param appContext The current AppContext
     * @param key The key of the store you want to create / access
     */
    public static CacheEntry getPersistentStoreForWrite(Context context, AppContext appContext, String key) {
        return initStore(context, appContext, key, true);
    }

    /**
     * @param context The root context to use to find the files directory
     * @param appContext The current AppContext
     * @param key The key of the store you want to create / access
     * @param isWriteStore Whether or not the store should be made writable
     */
    private static CacheEntry initStore(Context context, AppContext appContext, String key,
                                        final boolean isWriteStore) {
        final AtomicReference<CacheEntry> storeContainer = new AtomicReference<CacheEntry>(null);
        final StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            appContext.getStoreExecutor().execute(new StoreOpener(context, key, storeContainer, isWriteStore));
        } finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }

        return storeContainer.get();
    }

}
