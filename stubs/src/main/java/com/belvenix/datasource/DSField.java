// Stand-in for the DataSource layer that MCPServlet calls (no package registry serves it):
// one field of a definition, its properties as the ds.json file gives them.
package com.belvenix.datasource;

import java.util.Map;

public class DSField {
    private final Map<String, Object> properties;

    DSField(Map<String, Object> properties) {
        this.properties = properties;
    }

    public String getName() {
        return getString("name");
    }

    public Boolean isRequired() {
        return getBoolean("required");
    }

    public Object get(String key) {
        return properties.get(key);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : String.valueOf(v);
    }

    public Boolean getBoolean(String key) {
        Object v = get(key);
        return v == null ? null : Boolean.valueOf(String.valueOf(v));
    }

    public Integer getInteger(String key) {
        Object v = get(key);
        if (v == null) return null;
        return v instanceof Number n ? n.intValue() : Integer.valueOf(String.valueOf(v));
    }
}
