/*
 * Fans out activity lifecycle events through one shared instance to registered listeners.
 * addListener returns the smallest non-negative key not in use, which removeListener later takes.
 * Listeners sit in a SparseArray ordered by key, so dispatch runs in ascending key order rather
 * than registration order. Each dispatch method clones the array under the lock and calls the
 * listeners outside it.
 */
package jp.co.cyberagent.miami;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;

public class MiamiLifeCycleHandler implements LifeCycleListener {
    private final static MiamiLogger log = LoggerFactory.getGeneral(MiamiLifeCycleHandler.class);

    /**
     * removeListener ignores this value, so callers can hold it before they have a real key;
     * createKey never returns it because keys start at 0.
     */
    public static final int INITIAL_KEY = -1;

    private static MiamiLifeCycleHandler instance = new MiamiLifeCycleHandler();
    private final ReentrantLock lock = new ReentrantLock();
    private SparseArray<LifeCycleListener> listeners;
    private KeyManager keyManager = new KeyManager();

    static {
        // Static initializers run in order, so instance already exists when its array is assigned
        // here.
        instance.listeners = new SparseArray<>();
    }

    public static MiamiLifeCycleHandler getInstance() {
        return instance;
    }

    public int addListener(LifeCycleListener lifeCycleListener) {
        try {
            lock.lock();
            // For example, with keys 0, 1 and 3 taken, createKey returns 2.
            int key = keyManager.createKey();
            // append keeps the array sorted by key even when a freed lower key is reused, so a
            // reused key 0 runs before key 1.
            listeners.append(key, lifeCycleListener);
            return key;
        } finally {
            lock.unlock();
        }
    }

    public void removeListener(final int key) {
        if (key == INITIAL_KEY) {
            return;
        }

        try {
            lock.lock();
            // Removing an unknown key changes neither structure.
            keyManager.removeKey(key);
            listeners.remove(key);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onCreate() {
        // Dispatch walks a copy taken under the lock, so listeners added or removed meanwhile, by
        // a listener itself or by another thread, do not disturb the loop.
        SparseArray<LifeCycleListener> listeners = copyListeners();
        int listenerSize = listeners.size();
        for (int i = 0; i < listenerSize; i++) {
            int key = listeners.keyAt(i);
            listeners.get(key).onCreate();
        }
    }

    @Override
    public void onStart() {
        SparseArray<LifeCycleListener> listeners = copyListeners();
        int listenerSize = listeners.size();
        for (int i = 0; i < listenerSize; i++) {
            int key = listeners.keyAt(i);
            listeners.get(key).onStart();
        }
    }

    @Override
    public void onRestart() {
        SparseArray<LifeCycleListener> listeners = copyListeners();
        int listenerSize = listeners.size();
        for (int i = 0; i < listenerSize; i++) {
            int key = listeners.keyAt(i);
            listeners.get(key).onRestart();
        }
    }

    @Override
    public void onResume() {
        SparseArray<LifeCycleListener> listeners = copyListeners();
        int listenerSize = listeners.size();
        for (int i = 0; i < listenerSize; i++) {
            int key = listeners.keyAt(i);
            listeners.get(key).onResume();
        }
    }

    @Override
    public void onPause() {
        SparseArray<LifeCycleListener> listeners = copyListeners();
        int listenerSize = listeners.size();
        for (int i = 0; i < listenerSize; i++) {
            int key = listeners.keyAt(i);
            listeners.get(key).onPause();
        }
    }

    @Override
    public void onStop() {
        SparseArray<LifeCycleListener> listeners = copyListeners();
        int listenerSize = listeners.size();
        for (int i = 0; i < listenerSize; i++) {
            int key = listeners.keyAt(i);
            listeners.get(key).onStop();
        }
    }

    @Override
    public void onDestroy() {
        SparseArray<LifeCycleListener> listeners = copyListeners();
        int listenerSize = listeners.size();
        for (int i = 0; i < listenerSize; i++) {
            int key = listeners.keyAt(i);
            listeners.get(key).onDestroy();
        }
    }

    private SparseArray<LifeCycleListener> copyListeners() {
        try {
            lock.lock();
            // SparseArray.clone is shallow: the mapping is copied, but the listener objects are
            // shared.
            return listeners.clone();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Tracks keys in use behind its own lock, separate from the handler's lock that also surrounds
     * every call.
     */
    private static class KeyManager {
        Set<Integer> keys;
        Lock lock;

        public KeyManager() {
            keys = new HashSet<>();
            lock = new ReentrantLock();
        }

        public int createKey() {
            lock.lock();
            try {
                // Scans upward from 0 for the first free key, so freed keys are reused lowest
                // first.
                for (int i = 0; ; i++) {
                    if (!keys.contains(i)) {
                        keys.add(i);
                        return i;
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        public void removeKey(int key) {
            lock.lock();
            try {
                // Returning right after remove keeps the loop from advancing the iterator over a
                // changed set.
                for (Integer integer : keys) {
                    if (key == integer) {
                        keys.remove(integer);
                        return;
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }
}
