/*
 * Runs the sensor registered under the module-specific category as "Citrix Monitor". It checks two
 * things: the map that monitor returns, from check name to named statistics, and the virtual
 * machine records that monitor adds to the list passed in. JUnit 4 builds a new test object for
 * each test, so vms starts empty every time, and the @Before method fetches the sensor again.
 * Statistic maps are compared as text through sorted, so map iteration order doesn't matter.
 */
package fenberen.bss.enetworkmanagementsystem.modules.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import com.veraxsystems.eNetworkManagementSystem.core.dto.VirtualHostManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.sensor.HypervisorMonitor;
import com.veraxsystems.eNetworkManagementSystem.core.sensor.HypervisorMonitor.StatisticName;
import com.veraxsystems.eNetworkManagementSystem.enums.SensorCategoryEnum;

import fenberen.bss.enetworkmanagementsystem.modules.StandInCase;

public class CitrixMonitorTest extends StandInCase {
    private HypervisorMonitor sensor;
    private List<VirtualHostManagedObjectDTO> vms = new ArrayList<VirtualHostManagedObjectDTO>();

    @Before
    public void takeTheRegisteredSensor() {
        // The cast throws ClassCastException if another kind of object is registered under that
        // name.
        sensor = (HypervisorMonitor) module.getSensorManager().get(
                SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(), "Citrix Monitor");
    }

    @Test
    public void monitorChecksHostAndVirtualMachines() {
        Map<String, Map<StatisticName, Object>> statistics = sensor.monitor(parameters("secret"), vms);

        assertEquals("{xen1: CPU 0=25.0, xen1: CPU 1=35.0}", sorted(statistics.get("Host CPU check")));
        assertEquals("{xen1: Agent memory usage=25.0, xen1: Memory usage=75.0}",
                sorted(statistics.get("Host Memory check")));
        // the DVD drive is no disk to watch
        assertEquals("{xen1: Disk Local storage usage=30.0}", sorted(statistics.get("Host Disk check")));
        assertEquals("{" + VM1 + ": CPU 0=10.0, " + VM1 + ": CPU 1=30.0}", sorted(statistics.get("VM CPU check")));
        assertEquals("{" + VM1 + ": Memory usage=75.0}", sorted(statistics.get("VM Memory check")));
        assertEquals("{" + VM1 + ": Disk xvda usage=50.0, " + VM2 + ": Disk xvda usage=20.0}",
                sorted(statistics.get("VM Disk check")));
        // The status constants are ints (VM_RUNNING is 1, VM_HALTED is 4), so the check's values
        // must print as 1 and 4, not as 1.0 the way the percentages do.
        assertEquals("{" + VM1 + ": Status=" + HypervisorMonitor.VM_RUNNING + ", " + VM2 + ": Status="
                + HypervisorMonitor.VM_HALTED + "}", sorted(statistics.get("VM State check")));

        // the control domain is left out
        assertEquals(2, vms.size());
        String vm1 = vms.get(0).getName().equals("vm1") ? vms.get(0).toString() : vms.get(1).toString();
        // The expected start time is Date.toString of that instant, which follows the JVM's
        // default time zone.
        assertEquals("VM vm1 [" + VM1 + "] on xen1: RUNNING, x64, started " + new java.util.Date(1700001000000L)
                + ", 2 CPU at 20%, system Debian GNU/Linux 12, address 192.0.2.20, MAC aa:bb:cc:00:00:01, "
                + "RAM 2048 MiB at 75%, disk 20 GiB at 50%", vm1);
    }

    @Test
    public void monitorWatchesTheVirtualMachinesResidentOnTheHost() {
        change(VM2_RUNS_ELSEWHERE);
        sensor.monitor(parameters("secret"), vms);
        assertEquals(1, vms.size());
        assertEquals("vm1", vms.get(0).getName());
    }

    @Test
    public void monitorGivesTheAddressAndMacOfOneInterface() {
        // Adds interface vif-3 as device 1, plus guest addresses for devices 0 and 1; the check
        // below still expects device 0's IPv4 address and a MAC other than vif-3's.
        change("{records: {VM: {'OpaqueRef:vm-1': {VIFs: ['OpaqueRef:vif-1', 'OpaqueRef:vif-3']}},"
                + "VIF: {'OpaqueRef:vif-3': {device: '1', MAC: 'aa:bb:cc:00:00:03'}},"
                + "VM_guest_metrics: {'OpaqueRef:guest-metrics-1': {networks:"
                + " {'0/ip': '192.0.2.20', '0/ipv6/0': '2001:db8::20', '1/ip': '192.0.2.21'}}}}}");
        sensor.monitor(parameters("secret"), vms);
        String vm1 = vms.get(0).getName().equals("vm1") ? vms.get(0).toString() : vms.get(1).toString();
        assertTrue(vm1, vm1.contains("address 192.0.2.20, MAC aa:bb:cc:00:00:01"));
    }

    @Test
    public void monitorFailsWhenItCannotConnect() {
        try {
            sensor.monitor(parameters("wrong"), vms);
            // fail throws AssertionError, which the RuntimeException catch doesn't take, so a
            // monitor call that returns normally fails the test.
            fail();
        }
        catch (RuntimeException e) {
            assertEquals("Authentication error", e.getMessage());
        }
    }

    /**
     * Example: keys xen1: CPU 1 and xen1: CPU 0 give "{xen1: CPU 0=25.0, xen1: CPU 1=35.0}"; a
     * check missing from the result makes statistics null and the loop throw NullPointerException.
     */
    private static String sorted(Map<StatisticName, Object> statistics) {
        Map<String, Object> sorted = new TreeMap<String, Object>();
        for (Map.Entry<StatisticName, Object> statistic : statistics.entrySet()) {
            sorted.put(statistic.getKey().toString(), statistic.getValue());
        }
        return sorted.toString();
    }
}
