/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.module;

import java.io.Serializable;

/**
 * A module that the host loads: its description, the core it is handed and what it registers.
 */
public abstract class Plugin implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final ItemManager sensorManager = new ItemManager();
    protected final ItemManager counterManager = new ItemManager();

    private String pluginName;
    private ICoreModule coreReference;

    public Plugin() {
    }

    public Plugin(String pluginName, String pluginDescription, String flashFile, String localeFile, String icon,
                  String smallIcon, ICoreModule coreReference) {
        this.pluginName = pluginName;
        this.coreReference = coreReference;
    }

    public String getPluginName() {
        return pluginName;
    }

    public ICoreModule getCoreReference() {
        return coreReference;
    }

    public ItemManager getSensorManager() {
        return sensorManager;
    }

    public ItemManager getCounterManager() {
        return counterManager;
    }

    public abstract String getDeviceClass();

    public abstract String getDeviceType();

    public abstract String getJarFile();

    public abstract Plugin discoverDevice(String ipAddress);

    public abstract void initializeSensors();

    public abstract void initializeCounters();

    public abstract Object process(String operation, Object param) throws Throwable;
}
