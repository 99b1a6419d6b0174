/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.probing.counter;

import java.util.Map;

import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;

public interface CounterProbingModule {
    Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext);

    CredentialType getCredentialType();

    String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId, Map<String, Object> params,
                                  Integer timeout) throws Throwable;

    String probeStatistics(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout)
            throws Throwable;
}
