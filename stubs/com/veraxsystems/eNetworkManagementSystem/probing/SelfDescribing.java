/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.probing;

import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;

public interface SelfDescribing {
    ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId, String address,
                                             boolean populateParameters);

    String validateParam(String paramName, Object paramValue);
}
