/*
 * Wraps one boolean audio setting and adds Gson adapters for it. The serializer always writes a
 * bare JSON boolean. The deserializer accepts either a bare boolean or an object with an "enabled"
 * member, so both shapes read back to the same value.
 */
package com.peltanor.hardware.protocol;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Type;

public class AudioSettingsValue {

    @Expose
    public boolean enabled;

    public AudioSettingsValue(boolean enabled) {
      this.enabled = enabled;
    }

    @Override
    public String toString() {
      return "" + enabled;
    }

    public static class TypeDeserializer implements JsonDeserializer<AudioSettingsValue> {

      @Override
      public AudioSettingsValue deserialize(JsonElement json,
                                  Type typeOfT,
                                  JsonDeserializationContext context) {
        JsonObject jo = null;
        if (json.isJsonObject()) {
          jo = json.getAsJsonObject();
          // If the object has no "enabled" member, get returns null and this throws a
          // NullPointerException.
          return new AudioSettingsValue(jo.get("enabled").getAsBoolean());
        } else {
          // Gson's getAsBoolean also parses a string primitive such as "true".
          boolean enabled = json.getAsBoolean();
          return new AudioSettingsValue(enabled);
        }
      }
    }
    public static class TypeSerializer implements JsonSerializer<AudioSettingsValue> {

      @Override
      public JsonElement serialize(
        final AudioSettingsValue measurement, final Type type, final JsonSerializationContext context) {
        JsonPrimitive value = new JsonPrimitive(measurement.enabled);
        return value;
      }
    }
  }
