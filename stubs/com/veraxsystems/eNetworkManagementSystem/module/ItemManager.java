/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.module;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What a plug-in registers by category and name (its sensors, its counters), for the host to take.
 */
public class ItemManager implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Map<String, Object>> items = new HashMap<String, Map<String, Object>>();

    public void add(String category, Object item, String name) {
        if (!items.containsKey(category)) {
            items.put(category, new HashMap<String, Object>());
        }
        items.get(category).put(name, item);
    }

    public Object get(String category, String name) {
        return items.containsKey(category) ? items.get(category).get(name) : null;
    }
}
