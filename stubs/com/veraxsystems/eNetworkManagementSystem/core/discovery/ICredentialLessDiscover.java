/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.core.discovery;

import java.util.Collection;

import com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;

public interface ICredentialLessDiscover {
    Collection<CredentialLessDiscoveredResponseDTO> credentialLessDiscover(IPDeviceDTO host);
}
