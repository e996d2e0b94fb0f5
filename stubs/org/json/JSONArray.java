/*
 * Stand-in for the maker's own variant of org.json's JSONArray: only the members this project
 * calls.
 */
package org.json;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;

public class JSONArray {
    private final List<Object> list = new ArrayList<>();

    public JSONArray put(Object value) {
        list.add(value);
        return this;
    }

    public int length() {
        return list.size();
    }

    @JsonValue
    List<Object> getList() {
        return list;
    }

    @Override
    public String toString() {
        try {
            return JSONObject.MAPPER.writeValueAsString(list);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
