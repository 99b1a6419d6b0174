/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.core.dto;

import java.util.List;

public class ProbingObjectParameterDefinitionDTO {
    public List<ProbingObjectParameterAdditionalPropertyDTO> additionalProperties;
    private String name;
    private String type;

    public ProbingObjectParameterDefinitionDTO(String name, String type, String value, boolean required) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
