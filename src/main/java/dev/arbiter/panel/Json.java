package dev.arbiter.panel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/** Conversions between YAML values, the panel's JSON and the settings form's field types. */
final class Json {
    private Json() {}

    static JsonArray strArray(List<String> values) {
        JsonArray out = new JsonArray();
        values.forEach(out::add);
        return out;
    }

    /** A YAML number, or one written as text; anything else is 0. */
    static int asInt(Object value) {
        if (value instanceof Number n) return n.intValue();
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A YAML value as text; a missing one is "". */
    static String asStr(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /** The value a form field of {@code type} stores in YAML. */
    static Object coerce(JsonElement el, String type) {
        return switch (type) {
            case "bool" -> el.getAsBoolean();
            case "int" -> el.getAsInt();
            case "double" -> el.getAsDouble();
            default -> el.getAsString();
        };
    }

    static int getInt(JsonObject o, String key, int fallback) {
        try {
            return o.get(key).getAsInt();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static String getStr(JsonObject o, String key, String fallback) {
        JsonElement el = o.get(key);
        return el == null || !el.isJsonPrimitive() ? fallback : el.getAsString();
    }

    static double getDbl(JsonObject o, String key, double fallback) {
        try {
            return o.get(key).getAsDouble();
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
