/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class IPDeviceDTO {
    private DeviceDTO nmsDevice;

    public DeviceDTO getNmsDevice() {
        return nmsDevice;
    }

    public void setNmsDevice(DeviceDTO nmsDevice) {
        this.nmsDevice = nmsDevice;
    }
}
