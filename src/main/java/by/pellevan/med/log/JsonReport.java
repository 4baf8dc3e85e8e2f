/*
 * A report that can render itself as a Gson JsonObject for sending.
 */
package by.pellevan.med.log;

import com.google.gson.JsonObject;

public interface JsonReport {
    JsonObject toJson();
}
