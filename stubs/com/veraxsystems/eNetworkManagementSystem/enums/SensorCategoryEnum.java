/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.enums;

public enum SensorCategoryEnum {
    MODULE_SPECIFIC_SENSORS("moduleSpecificSensors");

    private final String token;

    SensorCategoryEnum(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
