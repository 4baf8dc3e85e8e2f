/*
 * Stores typed values and JSON in one private Android SharedPreferences file. Every key is
 * prefixed with the owner's class name, so several owners can share a file. The getters return
 * null for a missing key or for a stored value of another type, and they report each mismatch to
 * the server log. Writes go through an Editor from edit(), which buffers puts and removals until
 * its apply() is called. getMap reads the whole file back, keeps only this owner's keys and turns
 * each value into a Gson JsonElement, parsing strings that look like JSON objects or arrays.
 */
package by.pellevan.med.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.LogLevel;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.log.ServerLog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

public final class PersistentCache implements CacheInterface {
    /**
     * One parser instance, shared by every cache, reads stored JSON text.
     */
    private static final JsonParser parser = new JsonParser();

    @NonNull
    private final String _prefix;
    @NonNull
    private final ServerLog _serverLog;
    @NonNull
    private final SharedPreferences _prefs;

    /**
     * Treats both a Java null and a Gson JsonNull as absent, so the writers remove the key for
     * either.
     */
    private static boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    public PersistentCache(@NonNull String cacheName, @NonNull String className, @NonNull ServerLog serverLog, @NonNull Context context) {
        // The prefix scopes keys per class: className "Feed" and key "ttl" are stored as
        // "Feed/ttl".
        _prefix = className + "/";
        _serverLog = serverLog;
        // All caches built with the same cacheName share one preferences file, and the prefix
        // above keeps their keys apart.
        _prefs = context.getSharedPreferences("SayMed-" + cacheName, Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public Editor edit() {
        // Each call gets its own underlying SharedPreferences editor, so puts made through one
        // Editor are not visible to readers until that Editor is applied.
        return new SharedPrefersEditor();
    }

    @Nullable
    @Override
    public JsonObject getJsonObject(@NonNull String key) {
        // JSON objects are stored as text (see putJsonObject), so the value is read as a string
        // first; a missing key returns null without logging.
        String text = getString(key);
        if (text == null) return null;
        try {
            // Text that parses to an array or a primitive, such as "[1,2]", is rejected below, and
            // unparseable text lands in the catch.
            JsonElement element = parser.parse(text);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            } else {
                _serverLog.logError(ErrorCodes.CACHE_TYPE_MISMATCH,
                        String.format("Trying to get JsonObject from cache, but real type is %s", element.getClass().getSimpleName()));
                return null;
            }
        } catch (Exception e) {
            _serverLog.logException(ErrorCodes.CACHE_TYPE_MISMATCH, e, "PersistentCache.getJsonObject");
            return null;
        }
    }

    @Nullable
    @Override
    public Boolean getBoolean(@NonNull String key) {
        // The contains check makes a missing key return null instead of the getter's default of
        // false.
        if (contains(key)) {
            try {
                // SharedPreferences throws ClassCastException when the key holds another type,
                // such as a string; that is logged and null is returned.
                return _prefs.getBoolean(unique(key), false);
            } catch (Exception e) {
                _serverLog.logException(ErrorCodes.CACHE_TYPE_MISMATCH, e, "PersistentCache.getBoolean");
            }
        }
        return null;
    }

    @Nullable
    @Override
    public String getString(@NonNull String key) {
        try {
            // A null default makes a missing key return null, while a value of another type throws
            // and is logged.
            return _prefs.getString(unique(key), null);
        } catch (Exception e) {
            _serverLog.logException(ErrorCodes.CACHE_TYPE_MISMATCH, e, "PersistentCache.getString");
            return null;
        }
    }

    @Nullable
    @Override
    public Integer getInteger(@NonNull String key) {
        // As in getBoolean, contains separates a missing key (null) from a stored 0.
        if (contains(key)) {
            try {
                return _prefs.getInt(unique(key), 0);
            } catch (Exception e) {
                _serverLog.logException(ErrorCodes.CACHE_TYPE_MISMATCH, e, "PersistentCache.getInteger");
            }
        }
        return null;
    }

    @Nullable
    @Override
    public Long getLong(@NonNull String key) {
        // Same pattern: null for a missing key or a non-long value, never the 0 default.
        if (contains(key)) {
            try {
                return _prefs.getLong(unique(key), 0);
            } catch (Exception e) {
                _serverLog.logException(ErrorCodes.CACHE_TYPE_MISMATCH, e, "PersistentCache.getLong");
            }
        }
        return null;
    }

    @Override
    public boolean contains(@NonNull String key) {
        // Checks the prefixed key, so a key stored under another className in the same file is not
        // seen.
        return _prefs.contains(unique(key));
    }

    @NonNull
    private String unique(@NonNull String key) {
        return _prefix + key;
    }

    @Override
    public Map<String, JsonElement> getMap() {
        // getAll returns every entry in the file, including those of other prefixes, so entries
        // are filtered by prefix and the prefix is stripped from the returned keys.
        final Map<String, ?> cache = _prefs.getAll();
        // TODO: fill more efficiently. consider that all keys have common substring prefix
        final HashMap<String, JsonElement> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : cache.entrySet()) {
            if (!entry.getKey().startsWith(_prefix)) {
                continue;
            }

            // Values of a type with no JSON form are logged inside toJsonElOpt and left out of the
            // result.
            JsonElement jsonElem = toJsonElOpt(entry.getValue());
            if (jsonElem == null) {
                continue;
            }

            // Example: with prefix "Feed/", the stored key "Feed/ttl" is returned as "ttl".
            result.put(entry.getKey().substring(_prefix.length()), jsonElem);
        }
        return result;
    }

    private JsonElement toJsonElOpt(Object obj) {
        // Strings starting with "{" or "[" are tried as JSON: "[1,2]" becomes a JsonArray, while
        // "{oops" fails to parse and stays a string primitive. Any such string written with
        // putString is therefore read back here as JSON.
        if (obj instanceof String) {
            final String asString = (String) obj;
            if (asString.startsWith("{") || asString.startsWith("[")) {
                try {
                    return parser.parse(asString);
                } catch (Exception e) {
                    // ok, just leave it as string
                    ConsoleLog.log(
                        LogLevel.Warning,
                        String.format(
                            "String value from cache looks like a %s, but we failed to parse it. Treat it as a string value",
                            asString.startsWith("{") ? "JsonObject" : "JsonArray"
                        ),
                        e);
                }
            }
            return new JsonPrimitive(asString);
        } else if (obj instanceof Boolean) {
            return new JsonPrimitive((Boolean)obj);
        } else if (obj instanceof Number) {
            // Covers the int, long and float values that putJsonElement writes.
            return new JsonPrimitive((Number)obj);
        } else if (obj instanceof Character) {
            return new JsonPrimitive((Character)obj);
        } else {
            // Any other type, such as a string set that SharedPreferences can also hold, is
            // reported and yields null.
            _serverLog.logError(ErrorCodes.CACHE_TYPE_MISMATCH, String.format("Can't cast object of type %s to JsonElement", obj.getClass().getSimpleName()));
            return null;
        }
    }

    /**
     * Editor wrapper that applies the key prefix to every write. A null value removes the key
     * instead of storing it, and each put returns this so calls can be chained.
     */
    private class SharedPrefersEditor implements Editor {
        /**
         * The underlying editor is committed only when apply() below is called, which lint cannot
         * see from this field initialiser.
         */
        @SuppressLint("CommitPrefEdits")
        @NonNull private final SharedPreferences.Editor _editor = _prefs.edit();

        private SharedPrefersEditor() {}

        public void apply() {
            // Writes all buffered puts and removals together; SharedPreferences.apply updates
            // memory at once and writes to disk in the background, and nothing is stored if this
            // is never called.
            _editor.apply();
        }

        @Override
        @NonNull
        public Editor putJsonObject(@NonNull String key, @Nullable JsonObject value) {
            if (isNull(value)) {
                _editor.remove(unique(key));
            } else {
                // Stored as JSON text so that getJsonObject and getMap can parse it back.
                _editor.putString(unique(key), value.toString());
            }
            return this;
        }

        @Override
        @NonNull
        public Editor putBoolean(@NonNull String key, @Nullable Boolean value) {
            if (value == null) {
                _editor.remove(unique(key));
            } else {
                _editor.putBoolean(unique(key), value);
            }
            return this;
        }

        @Override
        @NonNull
        public Editor putString(@NonNull String key, @Nullable String value) {
            if (value == null) {
                _editor.remove(unique(key));
            } else {
                _editor.putString(unique(key), value);
            }
            return this;
        }

        @NonNull
        @Override
        public Editor putInteger(@NonNull String key, int value) {
            // Primitive arguments cannot be null, so these two methods always write and never
            // remove.
            _editor.putInt(unique(key), value);
            return this;
        }

        @NonNull
        @Override
        public Editor putLong(@NonNull String key, long value) {
            _editor.putLong(unique(key), value);
            return this;
        }

        @NonNull
        @Override
        public Editor putJsonElement(@NonNull String key, @Nullable JsonElement value) {
            if (isNull(value)) {
                _editor.remove(unique(key));
            } else {
                // Objects and arrays become JSON text, matching what getJsonObject and toJsonElOpt
                // parse.
                if (value.isJsonObject() || value.isJsonArray()) {
                    _editor.putString(unique(key), value.toString());
                } else {
                    //guarded by if-else above
                    //noinspection ConstantConditions
                    JsonPrimitive primitive = value.getAsJsonPrimitive();
                    if (primitive.isString()) {
                        _editor.putString(unique(key), primitive.getAsString());
                    } else if (primitive.isBoolean()) {
                        _editor.putBoolean(unique(key), primitive.getAsBoolean());
                    } else {
                        // Example: a number held as an Integer, such as 5, is stored with putInt.
                        // Any other numeric class that Cache.isIntegral accepts goes to putLong.
                        // The rest, such as 2.5, is stored as a float and read back by getMap as a
                        // Float.
                        Number number = primitive.getAsNumber();
                        if (number instanceof Integer) {
                            _editor.putInt(unique(key), number.intValue());
                        } else if (Cache.isIntegral(number)) {
                            _editor.putLong(unique(key), number.longValue());
                        } else {
                            _editor.putFloat(unique(key), number.floatValue());
                        }
                    }
                }
            }
            return this;
        }
    }
}
