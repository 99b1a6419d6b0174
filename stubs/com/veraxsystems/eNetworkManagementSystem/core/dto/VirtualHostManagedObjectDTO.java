/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.core.dto;

/**
 * One virtual machine of a hypervisor, as a sensor reports it.
 */
public class VirtualHostManagedObjectDTO {
    private String identifier;
    private String location;
    private String name;
    private String architecture;
    private String status;
    private String startTime;
    private Integer processors;
    private Integer cpuUsage;
    private String system;
    private String address;
    private String mac;
    private Long ram;
    private Integer ramUsage;
    private Long disk;
    private Integer diskUsage;

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setProcessors(Integer processors) {
        this.processors = processors;
    }

    public void setCpuUsage(Integer cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setRam(Long ram) {
        this.ram = ram;
    }

    public void setRamUsage(Integer ramUsage) {
        this.ramUsage = ramUsage;
    }

    public void setDisk(Long disk) {
        this.disk = disk;
    }

    public void setDiskUsage(Integer diskUsage) {
        this.diskUsage = diskUsage;
    }

    @Override
    public String toString() {
        return "VM " + name + " [" + identifier + "] on " + location + ": " + status + ", " + architecture
                + ", started " + startTime + ", " + processors + " CPU at " + cpuUsage + "%, system " + system
                + ", address " + address + ", MAC " + mac + ", RAM " + ram + " MiB at " + ramUsage + "%, disk "
                + disk + " GiB at " + diskUsage + "%";
    }
}
