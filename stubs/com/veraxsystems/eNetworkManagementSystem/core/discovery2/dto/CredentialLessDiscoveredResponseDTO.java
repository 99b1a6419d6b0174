/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto;

import java.util.Collection;

import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;

public class CredentialLessDiscoveredResponseDTO {
    private CredentialLessDiscoveredStatus credentialLessDiscoveryStatus;
    private Collection<ManagedObjectSpecificDataDTO> specificParameters;
    private String suggestedObjectName;

    public CredentialLessDiscoveredStatus getCredentialLessDiscoveryStatus() {
        return credentialLessDiscoveryStatus;
    }

    public void setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus credentialLessDiscoveryStatus) {
        this.credentialLessDiscoveryStatus = credentialLessDiscoveryStatus;
    }

    public Collection<ManagedObjectSpecificDataDTO> getSpecificParameters() {
        return specificParameters;
    }

    public void setSpecificParameters(Collection<ManagedObjectSpecificDataDTO> specificParameters) {
        this.specificParameters = specificParameters;
    }

    public String getSuggestedObjectName() {
        return suggestedObjectName;
    }

    public void setSuggestedObjectName(String suggestedObjectName) {
        this.suggestedObjectName = suggestedObjectName;
    }
}
