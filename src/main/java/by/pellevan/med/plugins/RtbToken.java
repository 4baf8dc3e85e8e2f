/*
 * Holds bidding token properties as a JSON object; Single carries exactly one key-value pair, set
 * when it is constructed.
 */
package by.pellevan.med.plugins;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

public interface RtbToken
{
    @NonNull
    JsonObject getJsonToken();

    class Single implements RtbToken
    {
        @NonNull
        private final JsonObject _token = new JsonObject();

        public Single(@NonNull String key, @NonNull String value)
        {
            _token.addProperty(key, value);
        }

        @Override
        @NonNull
        public JsonObject getJsonToken()
        {
            // Returns the held object itself, not a new one.
            return _token;
        }
    }
}
