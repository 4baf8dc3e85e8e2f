/*
 * Stores cache entries as JSON elements in a HashMap, with no persistence. Edits go straight into
 * the map, so apply has nothing to do. Each typed getter returns null unless the stored element
 * has the requested JSON type. Cache uses this class before it has a Context and later reads
 * getMap to copy the entries into persistent storage.
 */
package by.pellevan.med.config;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

public final class InMemCache implements CacheInterface {
    @Override
    public Editor edit() {
        // The same editor instance is returned on every call. Its writes show up in reads
        // immediately.
        return _editor;
    }

    @Override
    @Nullable
    public JsonObject getJsonObject(String key) {
        JsonElement json = _map.get(key);
        if (json != null && json.isJsonObject()) {
            return json.getAsJsonObject();
        }
        return null;
    }

    @Nullable
    @Override
    public String getString(String key) {
        JsonElement json = _map.get(key);
        // Only JSON string primitives are returned. For example, after putInteger(key, 5),
        // getString(key) gives null.
        if (json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            return json.getAsString();
        }
        return null;
    }

    @Nullable
    @Override
    public Boolean getBoolean(String key) {
        JsonElement json = _map.get(key);
        if (json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isBoolean()) {
            return json.getAsBoolean();
        }
        return null;
    }

    @Nullable
    @Override
    public Integer getInteger(String key) {
        JsonElement json = _map.get(key);
        if (json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            Number number = json.getAsJsonPrimitive().getAsNumber();
            if (Cache.isIntegral(number)) {
                return json.getAsInt();
            }
        }
        return null;
    }

    @Nullable
    @Override
    public Long getLong(String key) {
        JsonElement json = _map.get(key);
        if (json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            Number number = json.getAsJsonPrimitive().getAsNumber();
            if (Cache.isIntegral(number)) {
                return json.getAsLong();
            }
        }
        return null;
    }

    @Override
    public boolean contains(String key) {
        return _map.containsKey(key);
    }

    @Override
    public Map<String, JsonElement> getMap() {
        return _map;
    }

    /**
     * JSON null is treated like Java null, so putting either one removes the key instead of
     * storing it.
     */
    private static boolean isNull(JsonElement json) {
        return json == null || json.isJsonNull();
    }

    private final HashMap<String, JsonElement> _map = new HashMap<>();
    private final Editor _editor = new Editor() {
        @Override
        public Editor putJsonObject(String key, @Nullable JsonObject value) {
            if (isNull(value)) {
                _map.remove(key);
            } else {
                _map.put(key, value);
            }
            return this;
        }

        @Override
        public Editor putString(String key, @Nullable String value) {
            if (value == null) {
                _map.remove(key);
            } else {
                _map.put(key, new JsonPrimitive(value));
            }
            return this;
        }

        // A primitive int cannot be null, so this always stores a value.
        @Override
        public Editor putInteger(String key, int value) {
            _map.put(key, new JsonPrimitive(value));
            return this;
        }

        @Override
        public Editor putLong(String key, long value) {
            _map.put(key, new JsonPrimitive(value));
            return this;
        }

        @Override
        public Editor putJsonElement(String key, @Nullable JsonElement value) {
            if (isNull(value)) {
                _map.remove(key);
            } else {
                _map.put(key, value);
            }
            return this;
        }

        @Override
        public Editor putBoolean(String key, @Nullable Boolean value) {
            if (value == null) {
                _map.remove(key);
            } else {
                _map.put(key, new JsonPrimitive(value));
            }
            return this;
        }

        // This does nothing because every put has already updated _map.
        @Override
        public void apply() {

        }
    };
}
