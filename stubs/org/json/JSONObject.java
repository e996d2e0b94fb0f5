/*
 * Stand-in for the maker's own variant of org.json, which no registry serves: only the members
 * this project calls. Jackson parses and writes the text; nested objects and arrays are held as
 * JSONObject and JSONArray.
 */
package org.json;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONObject {
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true)
            .configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

    private final Map<String, Object> map = new LinkedHashMap<>();

    public JSONObject() {
    }

    /** Parses JSON text; unquoted names and single quotes are accepted, as in {success:true}. */
    public JSONObject(String text) {
        try {
            Map<?, ?> parsed = MAPPER.readValue(text, Map.class);
            for (Map.Entry<?, ?> e : parsed.entrySet()) {
                put((String) e.getKey(), wrap(e.getValue()));
            }
        } catch (Exception e) {
            throw new RuntimeException("JSONObject text is not valid: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    static Object wrap(Object value) {
        if (value instanceof Map) {
            JSONObject js = new JSONObject();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                js.put(e.getKey(), wrap(e.getValue()));
            }
            return js;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object one : (List<Object>) value) {
                array.put(wrap(one));
            }
            return array;
        }
        return value;
    }

    /** A null value removes the key. */
    public JSONObject put(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
        return this;
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    @JsonValue
    public Map<String, Object> getMap() {
        return map;
    }

    public String getString(String key, String defaultValue) {
        Object v = map.get(key);
        return v == null ? defaultValue : v.toString();
    }

    public int getInt(String key, int defaultValue) {
        return (int) getLong(key, defaultValue);
    }

    /** Numbers given as text are read too; anything else gives the default. */
    public long getLong(String key, long defaultValue) {
        Object v = map.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? defaultValue : Long.parseLong(v.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** true, or the text "true" in any case; false or other text give false. */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object v = map.get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v == null ? defaultValue : v.toString().equalsIgnoreCase("true");
    }

    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(map);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
