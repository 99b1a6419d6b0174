/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.enums;

public enum CounterCategoryEnum {
    BASIC_COUNTERS("basicCounters");

    private final String token;

    CounterCategoryEnum(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
