// Stand-in for Microsoft's Speech SDK and its cloud service: the properties of a config or result.
package com.microsoft.cognitiveservices.speech;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PropertyCollection {

    private final Map<PropertyId, String> values = new ConcurrentHashMap<>();

    PropertyCollection() {
    }

    /**
     * The value, or "" when it isn't set.
     */
    public String getProperty(PropertyId id) {
        return values.getOrDefault(id, "");
    }

    public void setProperty(PropertyId id, String value) {
        values.put(id, value);
    }

    int getMillis(PropertyId id, int unset) {
        String value = getProperty(id);
        return value.isEmpty() ? unset : Integer.parseInt(value.trim());
    }
}
