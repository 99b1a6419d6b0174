/*
 * Drives CitrixXenServer as the host would, against the server StandInCase starts for each test.
 * The tests cover registration of the monitor and counter, the settings form, discovery of the
 * welcome page, the connection test, the properties page, power requests and main. Properties come
 * back as Object[] rows of type, subtype, name and value. The find and all helpers select rows by
 * the first three fields and return the value as an array or list. Some tests first merge JSON
 * into the server's data with change, so later reads see the altered records.
 */
package fenberen.bss.enetworkmanagementsystem.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedApplicationDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;
import com.veraxsystems.eNetworkManagementSystem.enums.SensorCategoryEnum;

import fenberen.bss.enetworkmanagementsystem.action.CitrixAction;
import fenberen.bss.enetworkmanagementsystem.modules.counter.CitrixCounter;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.CitrixMonitor;

public class CitrixXenServerTest extends StandInCase {

    @Test
    public void loadRegistersTheMonitorAndTheCounter() {
        // Only the constructor has run by this point, so both managers are filled at construction.
        // Each lookup goes by category token and display name.
        assertTrue(module.getSensorManager().get(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(),
                "Citrix Monitor") instanceof CitrixMonitor);
        assertTrue(module.getCounterManager().get(CounterCategoryEnum.BASIC_COUNTERS.getToken(),
                "Citrix Counter") instanceof CitrixCounter);
        // Because of &&, the finalize hook runs only if initialize returned true.
        assertTrue(CitrixXenServer.pluginInitialize() && CitrixXenServer.pluginFinalize());
        assertEquals(CitrixXenServer.class.getName(), module.getDeviceClass());
        assertEquals("CitrixXenServer", module.getDeviceType());
        assertEquals("citrix-xenserver-module.jar", module.getJarFile());
        // The device returned by discoverDevice carries the same core object that was passed to
        // the constructor, checked by identity.
        assertSame(core, module.discoverDevice(address).getCoreReference());
    }

    @Test
    public void settingsFormAsksForHostUserAndPassword() {
        // The form is copied into a list so it can be indexed. Its order is host, username,
        // password, and the host field is pre-filled with the literal %IP%.
        List<ManagedObjectSpecificDataDTO> form = new ArrayList<ManagedObjectSpecificDataDTO>(module.getMoSpecificData());
        assertEquals(3, form.size());
        assertEquals("host", form.get(0).getCode());
        assertEquals("%IP%", form.get(0).getValue());
        assertEquals("username", form.get(1).getCode());
        assertEquals("password", form.get(2).getCode());
        assertTrue(form.get(2).isDisplayAsPassword());
    }

    @Test
    public void discoveryFindsTheXenServerWelcomePage() {
        // Discovery goes to the plain port from getPort, not the HTTPS port held in address, and
        // reads the page served there.
        String webAddress = "127.0.0.1:" + standIn.getPort();
        CredentialLessDiscoveredResponseDTO response = discover(webAddress);
        assertEquals(CredentialLessDiscoveredStatus.FOUND_BUT_REQUIRES_CONFIGURATION,
                response.getCredentialLessDiscoveryStatus());
        assertEquals("Citrix XenServer", response.getSuggestedObjectName());
        // The host setting in the response holds the address exactly as given, port included.
        assertEquals(webAddress, response.getSpecificParameters().iterator().next().getValue());
    }

    @Test
    public void discoveryDoesNotFindOtherPages() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String page : new String[] {"/other", "/untitled"}) {
            // The /other page has a title that does not match, while /untitled has the matching
            // text only in its body. Both must count as not found, so matching body text alone is
            // not enough.
            server.createContext(page, exchange -> {
                byte[] body = (page.equals("/other") ? "<html><head><title>Apache</title></head></html>"
                        : "<html><body>XenServer</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        try {
            for (String page : new String[] {"/other", "/untitled"}) {
                assertEquals(page, CredentialLessDiscoveredStatus.NOT_FOUND,
                        discover("127.0.0.1:" + server.getAddress().getPort() + page).getCredentialLessDiscoveryStatus());
            }
        }
        finally {
            server.stop(0);
        }
        // With the server stopped, discovery reports NOT_FOUND for the refused connection instead
        // of throwing.
        standIn.stop();
        assertEquals(CredentialLessDiscoveredStatus.NOT_FOUND,
                discover("127.0.0.1:" + standIn.getPort()).getCredentialLessDiscoveryStatus());
    }

    @Test
    public void connectionTestLogsInAndReadsStatistics() {
        // settings builds the same three settings the core returns, here with the password chosen
        // for each call.
        assertEquals("Connection was successfully verified.", module.testConnection(settings("secret")));
        assertTrue(module.testConnection(settings("wrong")).startsWith(
                "Connection verification failed for Citrix XenServer. Authentication error"));
    }

    @Test
    public void propertiesPageListsHostAndVirtualMachines() {
        Collection<Object> properties = properties();
        // Index 1 of the host row holds the hostname.
        assertEquals("xen1", find(properties, "general", "", "host")[1]);
        assertEquals("XS71E001", find(properties, "general", "", "hostpatch")[0]);
        // containsAll leaves the order of the CPU rows open. Each row ends with the utilisation as
        // text.
        assertTrue(all(properties, "general", "", "hostcpu").containsAll(Arrays.asList(
                Arrays.asList("0", "Intel(R) Xeon(R) CPU E5-2620", "GenuineIntel", "2000", "25.0"),
                Arrays.asList("1", "Intel(R) Xeon(R) CPU E5-2620", "GenuineIntel", "2000", "35.0"))));
        // The host cpu0 rows that CitrixXenServerRRDTest reads as 0.25, 0.2 and 0.15 appear here
        // multiplied by 100, still newest first.
        assertArrayEquals(new Object[] {25.0, 20.0, 15.0}, find(properties, "statistics", "cpu", "CPU 0"));
        assertArrayEquals(new Object[] {"4096", "16384", "75", "12288", "192", "256", "25", "64"},
                find(properties, "general", "", "hostmemory"));
        assertEquals(2, all(properties, "general", "", "interface").size());
        assertArrayEquals(new Object[] {20.0, 18.0, 16.0}, find(properties, "statistics", "if", "eth0 Recieve"));
        assertTrue(all(properties, "general", "", "storage").contains(Arrays.asList("Local storage", "", "lvm",
                "false", "102400", "30720", "40960", "user", "false", "30")));
        // There is one timestamp per RRD row, so three, matching the three values in each
        // statistics row.
        assertEquals(3, find(properties, "statistics", "", "timestamps").length);

        Object[] summary = find(properties, "vm", "summary", VM1);
        // In a VM summary, index 1 is the name and index 3 the power state in upper case. Index 21
        // is asserted as 20.0.
        assertEquals(Arrays.asList("vm1", "RUNNING"), Arrays.asList(summary[1], summary[3]));
        assertEquals("20.0", summary[21]);
        assertEquals("HALTED", find(properties, "vm", "summary", VM2)[3]);
        // A null name matches every VM summary, giving one row for each of the two VMs.
        assertEquals(2, all(properties, "vm", "summary", null).size());
        assertArrayEquals(new Object[] {"0", "192.0.2.20", "aa:bb:cc:00:00:01", "true", "0", "xenbr0",
                "Pool-wide network associated with eth0"}, find(properties, "vm", "if", VM1));
        assertArrayEquals(new Object[] {"xvda", "Local storage", "Root disk", "20", "50"},
                find(properties, "vm", "storage", VM1));
        // For per-VM statistics the subtype is the VM's uuid and the name labels the series. The
        // values stay newest first.
        assertArrayEquals(new Object[] {75.0, 50.0, 62.0}, find(properties, "vm_memory", VM1, "Memory usage"));
        assertArrayEquals(new Object[] {10.0, 20.0, 5.0}, find(properties, "vm_cpu", VM1, "CPU 0"));
        assertArrayEquals(new Object[] {4.0, 3.0, 2.0}, find(properties, "vm_if", VM1, "Network 0 Recieve"));
        assertArrayEquals(new Object[] {1024.0, 2048.0, 0.0}, find(properties, "vm_storage", VM1, "Disk xvda Read"));
    }

    @Test
    public void propertiesPageListsTheVirtualMachinesResidentOnTheHost() {
        // vm2 is now running but resident on host-2, so only vm1 remains on the page even though
        // vm2's affinity is still this host.
        change(VM2_RUNS_ELSEWHERE);
        List<List<Object>> summaries = all(properties(), "vm", "summary", null);
        assertEquals(1, summaries.size());
        assertEquals("vm1", summaries.get(0).get(1));
    }

    @Test
    public void propertiesPageReadsEachPoolHostsStatisticsUnderItsOwnUuid() {
        // POOL adds host-2 with its own CPU, memory and eth0, but no RRD columns of its own.
        change(POOL);
        Collection<Object> properties = properties();
        assertTrue(all(properties, "general", "", "hostcpu").containsAll(Arrays.asList(
                Arrays.asList("0", "Intel(R) Xeon(R) CPU E5-2620", "GenuineIntel", "2000", "25.0"),
                Arrays.asList("1", "Intel(R) Xeon(R) CPU E5-2620", "GenuineIntel", "2000", "35.0"),
                Arrays.asList("0", "AMD EPYC", "AuthenticAMD", "3000", "0.5"))));
        // xen2's memory_total of 8589934592 bytes and memory_free of 4294967296 bytes are 8192 and
        // 4096 MiB. Those numbers, with 50, appear in the second row.
        assertTrue(all(properties, "general", "", "hostmemory").containsAll(Arrays.asList(
                Arrays.asList("4096", "16384", "75", "12288", "192", "256", "25", "64"),
                Arrays.asList("4096", "8192", "50", "4096", "0", "0", "0", "0"))));
        // eth0 is xen2's now, and the statistics have none of xen2's
        assertEquals(0, all(properties, "statistics", "if", "eth0 Recieve").size());
        for (List<Object> eth : all(properties, "general", "", "interface")) {
            // Rows for other interfaces pass on the first test. An eth0 row must hold 12.0 and 4.0
            // at indices 15 and 16, which are not drawn from the RRD statistics asserted empty
            // above.
            assertTrue(!eth.get(0).equals("eth0") || eth.subList(15, 17).equals(Arrays.asList("12.0", "4.0")));
        }
    }

    @Test
    public void propertiesPageReportsAFailedConnection() {
        // The core's lambda calls settings(password) on each request, so changing the field here
        // reaches the module that is already built.
        password = "wrong";
        Collection<Object> properties = properties();
        // A failed login yields a single error row whose value is the server's message.
        assertEquals(1, properties.size());
        assertEquals("Authentication error", find(properties, "error", "", "connection")[0]);
    }

    @Test
    public void powerRequestsChangeTheVirtualMachineState() throws Throwable {
        // process returns null when the request succeeds and the server's error text when it
        // fails.
        assertNull(request("start", VM2));
        assertEquals("RUNNING", find(properties(), "vm", "summary", VM2)[3]);
        // The server refuses to start a VM that is already running, giving a power-state message.
        assertTrue(request("start", VM2).contains("not in an appropriate power state"));
        assertNull(request("pause", VM2));
        assertNull(request("unpaused", VM2));
        // Pause, unpause and hard shutdown bring vm2 back to halted, the state it had at the start
        // of the test.
        assertNull(request("hardShutdown", VM2));
        assertEquals("HALTED", find(properties(), "vm", "summary", VM2)[3]);
        // An unknown uuid is reported through the returned text, not through an exception.
        assertTrue(request("start", "no-such-uuid").contains("uuid you supplied was invalid"));
    }

    @Test
    public void documentationLinkIsTheGivenUrl() {
        // Even when built with null, CitrixAction returns the URL unchanged.
        assertEquals("http://docs.example/xen", new CitrixAction(null).openDocumentation("http://docs.example/xen"));
    }

    @Test
    public void developersCheckPrintsTheProperties() {
        // System.out is swapped for a buffer and restored in finally, so a failing main does not
        // leave later output going into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // main takes host, username and password and prints each property row.
            CitrixXenServer.main(new String[] {address, "root", "secret"});
        }
        finally {
            System.setOut(out);
        }
        // Nested values print in brackets, so the host CPU row appears after its type, an empty
        // subtype and its name.
        assertTrue(printed.toString().contains("[general, , hostcpu, [0, Intel(R) Xeon(R) CPU E5-2620"));
        assertTrue(printed.toString().contains("[vm, summary, " + VM1));
    }

    /**
     * Only the first discovery response is used.
     */
    private CredentialLessDiscoveredResponseDTO discover(String address) {
        IPDeviceDTO device = new IPDeviceDTO();
        device.setNmsDevice(new DeviceDTO());
        device.getNmsDevice().setAddress(address);
        return module.credentialLessDiscover(device).iterator().next();
    }

    /**
     * The id is only passed on, because the core returns the same settings for any id.
     */
    private Collection<Object> properties() {
        ManagedApplicationDTO managedObject = new ManagedApplicationDTO();
        managedObject.setId(1L);
        return module.loadManagedObjectPropertiesData(managedObject);
    }

    private String request(String action, String uuid) throws Throwable {
        ManagedApplicationDTO managedObject = new ManagedApplicationDTO();
        managedObject.setId(1L);
        // RequestState. followed by the action selects the request. The argument list puts the
        // managed object first and the VM uuid second.
        return (String) module.process("RequestState." + action, Arrays.asList(managedObject, uuid));
    }

    /** The value of the first property with that type, subtype and name, as an array. */
    private static Object[] find(Collection<Object> properties, String type, String subType, String name) {
        List<List<Object>> values = all(properties, type, subType, name);
        // When no row matches, the assertion fails with the type, subtype and name that were
        // searched for.
        assertTrue("no property " + type + "/" + subType + "/" + name, values.size() > 0);
        return values.get(0).toArray();
    }

    /** The values of all properties with that type, subtype and name (any name when it is null). */
    private static List<List<Object>> all(Collection<Object> properties, String type, String subType, String name) {
        List<List<Object>> values = new ArrayList<List<Object>>();
        for (Object property : properties) {
            Object[] data = (Object[]) property;
            // type and subType must match exactly. Rows without a subtype carry "", so callers
            // pass "" rather than null.
            if (data[0].equals(type) && data[1].equals(subType) && (name == null || data[2].equals(name))) {
                // A scalar value is wrapped in a one-element array so that every match comes back
                // as a list. Arrays.asList gives a fixed-size view of that array.
                values.add(Arrays.asList(data[3] instanceof Object[] ? (Object[]) data[3] : new Object[] {data[3]}));
            }
        }
        return values;
    }
}
