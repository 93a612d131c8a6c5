/*
 * Lazily created singleton for push configuration. getCache is static and returns DiskCache.get
 * for the context, and triggerPush only writes an info log line with the key.
 */
package app.lock.ui;

import android.content.Context;
import android.util.Log;

/**
 * Remote push configuration. The push service behind it is not part of this build: the config
 * cache is the local DiskCache, and a push request is only logged.
 */
public class PushConfigManager {
    private static final String TAG = "PushConfigManager";
    private static PushConfigManager sInstance;

    private PushConfigManager() {
    }

    public static synchronized PushConfigManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushConfigManager();
        }
        return sInstance;
    }

    public static DiskCache getCache(Context context) {
        return DiskCache.get(context);
    }

    public void triggerPush(String key) {
        Log.i(TAG, "triggerPush " + key + ": no push service in this build");
    }
}
