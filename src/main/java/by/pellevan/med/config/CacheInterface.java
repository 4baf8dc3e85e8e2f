/*
 * Defines a key-value store of JSON values. Its typed getters return null when a key is absent,
 * and its chained Editor collects writes that apply commits.
 */
package by.pellevan.med.config;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public interface CacheInterface {
    Editor edit();
    /**
     * Each put method returns the same editor so calls can be chained. In InMemCache, a null value
     * removes the key instead of storing it.
     */
    interface Editor {
        Editor putJsonObject(String key, @Nullable JsonObject value);
        Editor putString(String key, @Nullable String value);
        Editor putInteger(String key, int value);
        Editor putLong(String key, long value);
        Editor putJsonElement(String key, @Nullable JsonElement value);
        Editor putBoolean(String key, @Nullable Boolean value);
        /**
         * Commits the writes made through this editor. In InMemCache the writes are already
         * visible before this call.
         */
        void apply();
    }

    @Nullable
    JsonObject getJsonObject(String key);
    @Nullable
    String getString(String key);
    @Nullable
    Boolean getBoolean(String key);
    @Nullable
    Integer getInteger(String key);
    @Nullable
    Long getLong(String key);
    boolean contains(String key);

    /**
     * Cache.migrateToPersistent reads this map to copy every entry into a persistent cache.
     */
    Map<String, JsonElement> getMap();
}
