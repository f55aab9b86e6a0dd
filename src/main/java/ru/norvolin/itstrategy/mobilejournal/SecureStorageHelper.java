/*
 * Keeps string secrets in an encrypted SharedPreferences store that is opened lazily and cached
 * once per process for all callers. saveString, loadString, removeString and contains each go
 * through prefs, which returns the cached store or builds it under a lock with double-checked
 * reads of the volatile field. If building fails, the backing files are deleted and one more
 * attempt is made, and a second failure surfaces as a RuntimeException carrying the first error.
 * Writes use apply, so they are queued rather than finished when the call returns.
 */
package ru.norvolin.itstrategy.mobilejournal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.File;

/**
 * Persistent secret storage backed by EncryptedSharedPreferences. If the encrypted store
 * cannot be opened, its backing files are wiped and creation is retried once; after that
 * a RuntimeException is thrown.
 */
public final class SecureStorageHelper {

    private static final String TAG = "SecureStorageHelper";
    private static final String PREFS_NAME = "eschool_secure_prefs";

    private static volatile SharedPreferences sEncryptedPrefs;
    private static final Object sPrefsLock = new Object();

    private SecureStorageHelper() {
    }

    /**
     * Gets or creates the AES-256-GCM master key alias, then opens the named store with
     * AES-256-SIV key encryption and AES-256-GCM value encryption; any failure propagates to
     * prefs.
     */
    private static SharedPreferences createEncryptedPrefs(Context context) throws Exception {
        String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        return EncryptedSharedPreferences.create(
                PREFS_NAME,
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    /** Deletes the encrypted prefs files so the store can be recreated from scratch. */
    private static void wipeEncryptedPrefsBacking(Context context) {
        // deleteSharedPreferences exists only from API 24, and its errors are ignored because the
        // directory scan below deletes matching files on every API level anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                context.deleteSharedPreferences(PREFS_NAME);
            } catch (Throwable ignored) {
            }
        }
        File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        File[] files = prefsDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, leaving nothing to
        // delete.
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (name.startsWith(PREFS_NAME) || name.contains(PREFS_NAME)) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        try {
            // Reading the volatile field into a local lets the fast path return without taking the
            // lock once the store exists.
            SharedPreferences sp = sEncryptedPrefs;
            if (sp != null) {
                return sp;
            }
            synchronized (sPrefsLock) {
                // Re-checks under the lock so two threads that both saw null create the store only
                // once.
                if (sEncryptedPrefs != null) {
                    return sEncryptedPrefs;
                }
                // The application context is cached inside the store, so no Activity is kept alive
                // by it.
                Context appContext = context.getApplicationContext();
                Exception lastException = null;
                // Attempt 0 opens the existing store; if it throws, the files are wiped and
                // attempt 1 builds a fresh, empty store, so previously saved values are lost.
                for (int attempt = 0; attempt < 2; attempt++) {
                    try {
                        sEncryptedPrefs = createEncryptedPrefs(appContext);
                        if (attempt > 0) {
                            Log.i(TAG, "EncryptedSharedPreferences recovered after clearing corrupt backing store");
                        }
                        return sEncryptedPrefs;
                    } catch (Exception e) {
                        // Keeps the first exception because it describes the original failure
                        // rather than the retry.
                        if (lastException == null) {
                            lastException = e;
                        }
                        sEncryptedPrefs = null;
                        wipeEncryptedPrefsBacking(appContext);
                    }
                }
                throw new RuntimeException("SecureStorageHelper: encrypted prefs unavailable", lastException);
            }
        } catch (RuntimeException e) {
            // RuntimeExceptions pass through unchanged so they are not wrapped twice; only checked
            // exceptions are wrapped below.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("SecureStorageHelper: encrypted prefs unavailable", e);
        }
    }

    public static void saveString(Context context, String key, String value) {
        SharedPreferences p = prefs(context);
        // A null or empty value removes the key, so loadString later returns "" just as for a key
        // never stored.
        if (value == null || value.isEmpty()) {
            p.edit().remove(key).apply();
        } else {
            p.edit().putString(key, value).apply();
        }
    }

    public static String loadString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void removeString(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }
}
