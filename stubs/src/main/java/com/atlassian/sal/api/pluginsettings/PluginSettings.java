/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Plug-in settings, kept in memory. */
public class PluginSettings {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(final String key) {
        return values.get(key);
    }

    public Object put(final String key, final Object value) {
        // Any value is stored here, unlike SAL, which throws IllegalArgumentException for values
        // other than strings, string lists, string maps and properties.
        return value == null ? values.remove(key) : values.put(key, value);
    }
}
