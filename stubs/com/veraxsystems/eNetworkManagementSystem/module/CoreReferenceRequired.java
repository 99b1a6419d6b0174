/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.module;

public interface CoreReferenceRequired {
    void setCoreReference(ICoreModule coreReference);
}
