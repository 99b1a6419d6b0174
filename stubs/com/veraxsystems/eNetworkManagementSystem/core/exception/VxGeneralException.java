/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.core.exception;

public class VxGeneralException extends Exception {
    private static final long serialVersionUID = 1L;

    public VxGeneralException(String message, Throwable cause) {
        super(message, cause);
    }
}
