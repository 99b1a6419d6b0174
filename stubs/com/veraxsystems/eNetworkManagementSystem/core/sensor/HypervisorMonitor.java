/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.core.sensor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.veraxsystems.eNetworkManagementSystem.core.dto.VirtualHostManagedObjectDTO;

/**
 * A sensor that watches a hypervisor: its checks, each a map of named statistics, and its virtual
 * machines.
 */
public abstract class HypervisorMonitor {
    public static final int VM_UNKNOWN = 0;
    public static final int VM_RUNNING = 1;
    public static final int VM_SUSPENDED = 2;
    public static final int VM_PAUSED = 3;
    public static final int VM_HALTED = 4;

    public abstract String getName();

    protected abstract void collectData(Map<String, Object> parameters,
                                        Collection<VirtualHostManagedObjectDTO> vms,
                                        Map<String, Map<StatisticName, Object>> statistics);

    /**
     * Runs the sensor with the object's settings: the virtual machines are added to vms and the
     * checks are returned by name.
     */
    public Map<String, Map<StatisticName, Object>> monitor(Map<String, Object> parameters,
                                                           Collection<VirtualHostManagedObjectDTO> vms) {
        Map<String, Map<StatisticName, Object>> statistics = new HashMap<String, Map<StatisticName, Object>>();
        collectData(parameters, vms, statistics);
        return statistics;
    }

    /**
     * Name of one statistic: the sensor, the watched object and the statistic's name.
     */
    public static class StatisticName {
        private final HypervisorMonitor sensor;
        private final String object;
        private final String name;

        public StatisticName(HypervisorMonitor sensor, String object, String name) {
            this.sensor = sensor;
            this.object = object;
            this.name = name;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof StatisticName && toString().equals(other.toString())
                    && sensor == ((StatisticName) other).sensor;
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return object + ": " + name;
        }
    }
}
