/*
 * Keeps one key-value cache per class name and creates each on first request. Until init gives it
 * an Android Context, the caches it creates are in-memory InMemCache objects. Once a Context is
 * set, new caches are PersistentCache objects. The first init also copies every entry from the
 * existing in-memory caches into new persistent caches under the same names, so values written
 * before init are kept. Later init calls are ignored.
 */
package by.pellevan.med.config;

import android.content.Context;

import by.pellevan.med.log.ServerLog;

import com.google.gson.JsonElement;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public final class Cache {
    /**
     * Returns true only for whole-number boxed types. Double, Float and any other Number type give
     * false. InMemCache's integer getters use this to reject fractional values.
     */
    static boolean isIntegral(Number number) {
        return number instanceof BigInteger || number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte;
    }

    private final String _name;
    private final ServerLog _serverLog;

    private Context _appContext;
    /**
     * Maps a class name to its cache. migrateToPersistent replaces this map.
     */
    private HashMap<String, CacheInterface> _caches = new HashMap<>();

    public Cache(String name, ServerLog serverLog) {
        _name = name;
        _serverLog = serverLog;
    }

    public void init(Context appContext) {
        if (_appContext != null) {
            return;
        }
        _appContext = appContext;
        migrateToPersistent();
    }

    /**
     * The old map is swapped out before the loop. Otherwise getForClassName would find and return
     * the old in-memory cache instead of creating a persistent one for that class name. apply is
     * called once per class.
     */
    private void migrateToPersistent() {
        HashMap<String, CacheInterface> hashMap = _caches;
        _caches = new HashMap<>();
        for (Map.Entry<String, CacheInterface> entry : hashMap.entrySet()) {
            CacheInterface.Editor editor = getForClassName(entry.getKey()).edit();
            for (Map.Entry<String, JsonElement> elementEntry : entry.getValue().getMap().entrySet()) {
                editor.putJsonElement(elementEntry.getKey(), elementEntry.getValue());
            }
            editor.apply();
        }
    }

    public CacheInterface getForClass(Class<?> cls) {
        return getForClassName(cls.getName());
    }

    /**
     * Whether a cache is in-memory or persistent is fixed when it is first created. It depends on
     * whether _appContext was set at that moment.
     */
    private CacheInterface getForClassName(String className) {
        CacheInterface cacheInterface = _caches.get(className);
        if (cacheInterface == null) {
            if (_appContext == null) {
                cacheInterface = new InMemCache();
            } else {
                cacheInterface = new PersistentCache(_name, className, _serverLog, _appContext);
            }
            _caches.put(className, cacheInterface);
        }
        return cacheInterface;
    }
}
