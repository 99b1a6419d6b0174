/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class ProbingObjectParameterAdditionalPropertyDTO {
    private String name;
    private String value;

    public ProbingObjectParameterAdditionalPropertyDTO(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
