/*
 * Singleton map from string keys to objects, shared by every caller in the process and lost when
 * the process ends. getInstance builds it lazily under a lock, and put and get go straight to a
 * ConcurrentHashMap.
 */
package app.lock.ui;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide in-memory store of objects by key, safe to use from several threads.
 */
public class ObjectStore {

    private static ObjectStore instance;

    private final ConcurrentHashMap<String, Object> objects = new ConcurrentHashMap<>();

    private ObjectStore() {
    }

    public static synchronized ObjectStore getInstance(Context context) {
        if (instance == null) {
            instance = new ObjectStore();
        }
        return instance;
    }

    public void put(String key, Object value) {
        // ConcurrentHashMap rejects null keys and null values, so put with either throws; putting
        // a key a second time replaces the first value.
        objects.put(key, value);
    }

    public Object get(String key) {
        // Null when the key was never put.
        return objects.get(key);
    }
}
