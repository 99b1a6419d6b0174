/*
 * Collects inventory and performance data from a XenServer pool over the XenAPI and lets the
 * monitoring core start, stop or pause its virtual machines. A property load reads the host
 * address, user and password from the managed object's parameters, connects, and fetches a
 * statistics window. It then runs the timestamp, host and VM loaders in turn, and logs the session
 * out at the end. Every loader appends Object[4] rows of {type, subtype, name, value} to one
 * shared list, which becomes the result. `process` runs power actions on a VM found by UUID.
 * `testConnection` and `credentialLessDiscover` check reachability before any parameters are
 * saved.
 */
package fenberen.bss.enetworkmanagementsystem.modules;

import com.veraxsystems.eNetworkManagementSystem.core.discovery.ICredentialLessDiscover;
import com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedApplicationDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;
import com.veraxsystems.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.module.CounterTemplateProvider;
import com.veraxsystems.eNetworkManagementSystem.module.ICoreModule;
import com.veraxsystems.eNetworkManagementSystem.module.IPluginApplication;
import com.veraxsystems.eNetworkManagementSystem.module.MoSpecificDataAware;
import com.veraxsystems.eNetworkManagementSystem.module.Plugin;
import com.veraxsystems.eNetworkManagementSystem.module.PluginConnectionTestProvider;
import com.xensource.xenapi.APIVersion;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.HostCpu;
import com.xensource.xenapi.HostMetrics;
import com.xensource.xenapi.HostPatch;
import com.xensource.xenapi.Network;
import com.xensource.xenapi.PIF;
import com.xensource.xenapi.PIFMetrics;
import com.xensource.xenapi.PoolPatch;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.Session;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VDI;
import com.xensource.xenapi.VIF;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.VMGuestMetrics;
import com.xensource.xenapi.VMMetrics;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

import fenberen.bss.enetworkmanagementsystem.modules.counter.CitrixCounter;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.CitrixMonitor;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.tester.CitrixXenTester;

/**
 * Module for Citrix XenServer applications.
 */
public class CitrixXenServer extends Plugin
        implements MoSpecificDataAware, IPluginApplication, CounterTemplateProvider, PluginConnectionTestProvider,
        ICredentialLessDiscover 
{
    private static final long serialVersionUID = 0L;
    private static final Logger logger = Logger.getLogger(CitrixXenServer.class);
    public static final String MODULE_CLASS = CitrixXenServer.class.getName();
    public static final String MODULE_CLASS_NAME = CitrixXenServer.class.getSimpleName();
    public static final String MODULE_FILE = "citrix-xenserver-module.jar";
    public static final String MODULE_NAME = "Citrix XenServer";
    public static final String MODULE_DESCRIPTION = "Citrix XenServer";
    /**
     * Look-back window used in two places: it is passed to every statistics fetch, and
     * `testConnection` subtracts it from the current epoch second to build the rrd_updates start
     * time, e.g. 1700000000 - 600 = 1699999400.
     */
    private static final Long OFFSET = 600L;

    /**
     * Command-line harness that runs the same load sequence as `loadManagedObjectPropertiesData`
     * without the plugin core. Address, user and password come from args 0..2 when present,
     * otherwise from the fallbacks shown. Each collected row is printed with `deepToString` so
     * nested arrays are expanded.
     */
    public static void main(String[] args) {
        String address = args.length > 0 ? args[0] : "192.168.104.66";
        String user = args.length > 1 ? args[1] : "root";
        String password = args.length > 2 ? args[2] : "PASSWORD";
        Connection connection = null;
        try {
            try {
                ArrayList<Object> pluginProperties = new ArrayList<Object>();
                // Here statistics are fetched before the API session is opened, so an unreachable
                // host fails in the statistics call first; the finally block still runs with a
                // null connection, which `disconnect` ignores.
                CitrixXenServerRRD statistics = CitrixXenServerRRD.getStatistics(address, user, password, new Date(), OFFSET);
                connection = connect(address, user, password);
                loadTimestamps(pluginProperties, statistics);
                loadHostProperties(connection, pluginProperties, statistics);
                loadVMproperties(connection, pluginProperties, statistics);
                for (Object property : pluginProperties) {
                    System.out.println(Arrays.deepToString((Object[]) property));
                }
            }
            finally {
                // Runs even when a loader or the statistics fetch throws, so a session opened by
                // `connect` is always logged out.
                disconnect(connection);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No-arg constructor that still registers the sensor and counter, so instances created without
     * a core reference carry the same managers' contents.
     */
    public CitrixXenServer() {
        super();
        initializeSensors();
        initializeCounters();
    }

    /**
     * Creates Citrix XenServer module
     *
     * @param coreReference
     * @param localActionResponseDTO
     * @param deviceDTO
     */
    public CitrixXenServer(ICoreModule coreReference, Class localActionResponseDTO, Class deviceDTO) {
        // UI asset names are derived from the simple class name, e.g. "CitrixXenServerPlugin.swf"
        // and "CitrixXenServer-small.png"; renaming the class changes the assets the core will
        // look for.
        super(MODULE_NAME, MODULE_DESCRIPTION, MODULE_CLASS_NAME + "Plugin.swf", MODULE_CLASS_NAME
                + "PluginLocale.swf", MODULE_CLASS_NAME + ".png", MODULE_CLASS_NAME + "-small.png", coreReference);
        initializeSensors();
        initializeCounters();
    }

    /**
     * Enables plugin internal initialization procedures
     *
     * @return indication of success of initialization procedure
     */
    public static boolean pluginInitialize() {
        return true;
    }

    /**
     * Enables plugin finalization procedure
     *
     * @return indication of success of finalization procedure (true in ideal
     *         case)
     */
    public static boolean pluginFinalize() {
        return true;
    }

    @Override
    public String getDeviceClass() {
        return MODULE_CLASS;
    }

    @Override
    public String getDeviceType() {
        return MODULE_CLASS_NAME;
    }

    @Override
    public String getJarFile() {
        return MODULE_FILE;
    }

    @Override
    public CitrixXenServer discoverDevice(String ipAddress) {
        // The IP address is not used; discovery just hands back a new module bound to the same
        // core reference, which is what populates its sensors and counters.
        return new CitrixXenServer(this.getCoreReference(), null, null);
    }

    @Override
    public void initializeSensors() {
        logger.info("Sensor initialization for, " + getPluginName());

        CitrixMonitor sensor = new CitrixMonitor();
        // Registers one `CitrixMonitor` under the module-specific sensor category, keyed by the
        // sensor's own name.
        sensorManager.add(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(), sensor, sensor.getName());

        logger.info("Sensor initialization for, " + getPluginName() + " done.");
    }

    @Override
    public void initializeCounters() {
        logger.info("Counter initialization for, " + getPluginName());

        // Registers a single `CitrixCounter` in the basic counters category, keyed by the
        // counter's static name.
        counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(), new CitrixCounter(), CitrixCounter.getName());

        logger.info("Counter initialization for, " + getPluginName() + " done.");
    }

    @Override
    public Collection<ManagedObjectSpecificDataDTO> getMoSpecificData() {
        // Defines the three connection parameters a managed object of this type stores. Their
        // codes ("host", "username", "password") are the exact keys that the property loader,
        // `doRequestState` and `testConnection` search for, so changing a code here breaks those
        // lookups.
        Collection<ManagedObjectSpecificDataDTO> result = new ArrayList<ManagedObjectSpecificDataDTO>();
        ManagedObjectSpecificDataDTO param;

        param = new ManagedObjectSpecificDataDTO();
        param.setDataOrder(1);
        param.setName("Host");
        param.setCode("host");
        // "%IP%" is a placeholder default for the host parameter; `credentialLessDiscover`
        // overwrites it with the discovered device address.
        param.setValue("%IP%");
        result.add(param);

        param = new ManagedObjectSpecificDataDTO();
        param.setDataOrder(2);
        param.setCode("username");
        param.setName("User");
        param.setConfig("EMPTY");
        result.add(param);

        param = new ManagedObjectSpecificDataDTO();
        param.setDataOrder(3);
        param.setCode("password");
        param.setName("Password");
        param.setConfig("EMPTY");
        // Marks the password so the UI masks it; the stored value is still read back as plain text
        // by the loaders.
        param.setDisplayAsPassword(true);
        result.add(param);

        return result;
    }

    /**
     * Core entry point for a property refresh. It resolves credentials for the managed object,
     * opens a XenAPI session and fetches a statistics window, then fills one list via the three
     * loaders. The result is that list, possibly empty. Any failure outside the loaders' own
     * catches becomes a single {"error", "", "connection", message} row instead of an exception.
     */
    public Collection<Object> loadManagedObjectPropertiesData(ManagedObjectDTO managedObject) {
        logger.info("Load CitrixXenServer module properties Data");
        ArrayList<Object> pluginProperties = new ArrayList<Object>();

        try {
            String user = null;
            String password = null;
            String address = null;

            // Parameters are keyed by the managed object's id; a missing code leaves its variable
            // null, and a duplicate code lets the last occurrence win.
            Collection<ManagedObjectSpecificDataDTO> parameters =
                    this.getCoreReference().getManagedApplicationSpecificParameters(managedObject.getId());
            if (parameters != null) {
                for (ManagedObjectSpecificDataDTO parameter : parameters) {
                    if ("username".equals(parameter.getCode())) {
                        user = parameter.getValue();
                    }
                    else if ("password".equals(parameter.getCode())) {
                        password = parameter.getValue();
                    }
                    else if ("host".equals(parameter.getCode())) {
                        address = parameter.getValue();
                    }
                }
            }

            Connection connection = null;
	        try {
                // Unlike `main`, the session is opened before statistics are fetched, so a login
                // failure skips the statistics request entirely.
                connection = connect(address, user, password);
                // A statistics result of null is tolerated downstream: each loader checks it and
                // falls back to values from the API records alone.
                CitrixXenServerRRD statistics = CitrixXenServerRRD.getStatistics(address, user, password, new Date(), OFFSET);
                loadTimestamps(pluginProperties, statistics);
                loadHostProperties(connection, pluginProperties, statistics);
                loadVMproperties(connection, pluginProperties, statistics);
            }
            finally {
				// Logout happens before the outer catch runs, so the error row is written after
				// the session is already closed.
				disconnect(connection);
            }
        }
        catch (Throwable t) {
            // The loaders catch their own failures, so this path mostly carries errors from the
            // parameter lookup, `connect` (with its fixed generic messages) or the statistics
            // fetch.
            logger.error("Load CitrixXenServer properties error, " + t.getMessage());
            saveAttribute("error", "connection", t.getMessage(), pluginProperties);
        }

        logger.info("Load CitrixXenServer module properties - DONE");
        return pluginProperties;
    }

    /**
     * Load and save statistics timestamps
     *
     * @param pluginProperties
     * @param statistics
     */
    private static void loadTimestamps(ArrayList<Object> pluginProperties, CitrixXenServerRRD statistics) {
        // Adds one {"statistics", "", "timestamps", Date[]} row that gives the time axis for every
        // statistics series added later.
        try {
            if (statistics != null) {
                // The Date[] goes through the Object overload of `saveAttribute`, since no
                // overload takes Date[] directly.
                Date[] timestamps = statistics.getTimeStamps();
                saveAttribute("statistics", "timestamps", timestamps, pluginProperties);
            }
        }
        catch (Throwable e) {
            logger.error("Could not load CitrixXenServer statistics timestamps, " + e.getMessage());
        }
    }

    /**
     * Load and save host data
     *
     * @param connection
     * @param pluginProperties
     * @param statistics
     */
    private static void loadHostProperties(Connection connection,
                                           ArrayList<Object> pluginProperties,
                                           CitrixXenServerRRD statistics) {
        // Shared across the sections below and reassigned per record; each section sets it again
        // before building metric names, so its value never carries over between sections.
        String hostUUID = "";
        try {
            // The first section emits one "general/host" row per host in the pool, not only the
            // host the VM loader later picks.
            Map<Host, Host.Record> hosts = Host.getAllRecords(connection);
            if (hosts != null && hosts.size() > 0) {
                for (Host.Record record : hosts.values()) {
                    hostUUID = record.uuid;
                    String address = record.address;
                    String hostname = record.hostname;
                    String nameLabel = record.nameLabel;
                    String nameDescription = record.nameDescription;
                    // Map lookups return null for absent keys, so any missing version or licence
                    // field becomes a null element in the row rather than an error.
                    String product_version = record.softwareVersion.get("product_version");
                    String build_number = record.softwareVersion.get("build_number");
                    String date = record.softwareVersion.get("date");
                    String dbv = record.softwareVersion.get("dbv");
                    String license_name = record.licenseParams.get("sku_marketing_name");
                    String license_expiry = record.licenseParams.get("expiry");
                    String license_server_address = record.licenseServer.get("address");
                    String license_server_port = record.licenseServer.get("port");
                    String boot_time = record.otherConfig.get("boot_time");
                    String agent_time = record.otherConfig.get("agent_start_time");

                    // Both uptimes default to 0 and are reset to 0 together if either parse fails,
                    // e.g. when "boot_time" is absent and `parseDouble(null)` throws.
                    Long boot_minutes = 0L;
                    Long agent_minutes = 0L;

                    // Converts the current time (milliseconds) and both timestamps (seconds since
                    // epoch) to days, subtracts, and scales back to minutes. Example: now
                    // 1000000000 s, boot 999996400 s, difference 3600 s, so boot_minutes = 60.
                    try {
                        long time = new Date().getTime();
                        Double time_float = time / 1000d / 60d / 60d / 24d;
                        Double boot_float = Double.parseDouble(boot_time) / 60d / 60d / 24d;
                        Double agent_float = Double.parseDouble(agent_time) / 60d / 60d / 24d;

                        boot_minutes = Math.round((time_float - boot_float) * 24 * 60);
                        agent_minutes = Math.round((time_float - agent_float) * 24 * 60);
                    }
                    catch (Throwable e) {
                        boot_minutes = 0l;
                        agent_minutes = 0l;
                    }

                    // Fourteen fields in a fixed order; the consumer reads them by position, so
                    // inserting or reordering entries shifts every later column.
                    String[] data =
                            {address, hostname, nameLabel, nameDescription, product_version, build_number, date, dbv,
                                    license_name, license_expiry, license_server_address, license_server_port,
                                    boot_minutes.toString(), agent_minutes.toString()};

                    saveAttribute("general", "host", data, pluginProperties);
                }
            }
        }
        catch (Throwable e) {
            logger.error("Could not load CitrixXenServer host properties, " + e.getMessage());
        }

        try {
            // Each patch gives a {name, description, applied-time} row; the time is the Date's
            // `toString`, so its format follows the JVM's default locale and time zone.
            Map<HostPatch, HostPatch.Record> patches = HostPatch.getAllRecords(connection);
            if (patches != null) {
                for (HostPatch.Record record : patches.values()) {
                    String name = record.nameLabel;
                    String desc = record.nameDescription;
                    String time = record.timestampApplied.toString();

                    // On API versions other than 1.1 a patch with an empty name takes its name and
                    // description from the linked pool patch; on 1.1 the empty name is kept.
                    if ((connection.getAPIVersion() != APIVersion.API_1_1) &&
                            (name == null || name.length() <= 0)) {
                        PoolPatch.Record poolpatch = record.poolPatch.getRecord(connection);
                        if (poolpatch != null) {
                            name = poolpatch.nameLabel;
                            desc = poolpatch.nameDescription;
                        }
                    }

                    String[] data = {name, desc, time};
                    saveAttribute("general", "hostpatch", data, pluginProperties);
                }
            }
        }
        catch (Throwable e) {
            logger.error("Could not load CitrixXenServer host patches, " + e.getMessage());
        }

        try {
            // Each physical CPU gives one "general/hostcpu" row and, when statistics exist, one
            // "statistics/cpu" series named "CPU <n>".
            Map<HostCpu, HostCpu.Record> cpus = HostCpu.getAllRecords(connection);
            if (cpus != null) {
                for (HostCpu.Record record : cpus.values()) {
                    String id = record.number.toString();
                    String name = record.modelname;
                    String desc = record.vendor;
                    String speed = record.speed.toString();
                    Double usage = record.utilisation;

                    // Without statistics the usage column keeps the record's utilisation value as
                    // reported; the series row is omitted.
                    if (statistics != null) {
                        hostUUID = record.host.getUuid(connection);
                        // Metric names follow the pattern "AVERAGE:host:<uuid>:cpu<n>", e.g.
                        // "AVERAGE:host:abc:cpu0"; the host UUID is fetched per CPU because the
                        // CPU record only holds a host reference.
                        String metricName = "AVERAGE:" + "host" + ":" + hostUUID + ":" + "cpu" + record.number;
                        Double value = statistics.getMetricValue(metricName);
                        if (value != null) {
                            // The latest value is a fraction, so 0.237 becomes `rint(23.7)` = 24.0
                            // for the summary row.
                            usage = Math.rint(value * 100);
                        }
                        Double[] cpuUsage = statistics.getMetric(metricName);
                        if (cpuUsage != null) {
                            for (int i = 0; i < cpuUsage.length; i++) {
                                // The series is scaled to percent in place without rounding, so
                                // 0.237 stays 23.7 here.
                                cpuUsage[i] = cpuUsage[i] * 100;
                            }
                            saveAttribute("statistics", "cpu", "CPU " + record.number, cpuUsage, pluginProperties);
                        }
                    }

                    String[] data = {id, name, desc, speed, usage.toString()};
                    saveAttribute("general", "hostcpu", data, pluginProperties);
                }
            }
        }
        catch (Throwable e) {
            logger.error("Could not load CitrixXenServer host cpus, " + e.getMessage());
        }


        try {
            // Hosts are read again rather than reusing the first section's map; each host then
            // gives one "general/hostmemory" row.
            Map<Host, Host.Record> hosts = Host.getAllRecords(connection);
            if (hosts != null) {
                for (Host.Record host : hosts.values()) {
                    HostMetrics.Record record = host.metrics.getRecord(connection);
                    hostUUID = host.uuid;
                    // The record's memory values are divided by 1024 twice and rounded, e.g.
                    // 8589934592 becomes 8192.
                    Long memoryFree = Math.round(record.memoryFree / 1024.0 / 1024.0);
                    Long memoryTotal = Math.round(record.memoryTotal / 1024.0 / 1024.0);
                    Long memoryUsed = memoryTotal - memoryFree;

                    Long memoryAgentFree = 0L;
                    Long memoryAgentTotal = 0L;
                    Long memoryAgentUsed = 0L;

                    // When statistics are available their values replace the record-based
                    // free/total figures, so the summary row reflects the sampled data instead.
                    if (statistics != null) {
                        String freeMemoryMetricName = "AVERAGE:" + "host" + ":" + hostUUID + ":" + "memory_free_kib";
                        String totalMemoryMetricName = "AVERAGE:" + "host" + ":" + hostUUID + ":" + "memory_total_kib";

                        Double[] freeMemoryTable = statistics.getMetric(freeMemoryMetricName);
                        Double[] totalMemoryTable = statistics.getMetric(totalMemoryMetricName);

                        // Both series are needed; if either is missing the record-based figures
                        // remain and no "Memory" series is written.
                        if (totalMemoryTable != null && freeMemoryTable != null) {
                            // These metrics are already in KiB, so a single division by 1024
                            // yields the same unit as above, e.g. 8388608 becomes 8192.
                            memoryFree = Math.round(freeMemoryTable[0] / 1024);
                            memoryTotal = Math.round(totalMemoryTable[0] / 1024);
                            memoryUsed = memoryTotal - memoryFree;

                            // Rewrites the total series into a used-percentage series in place.
                            // `rint` applies to the KiB difference before dividing, so the
                            // percentage itself is not rounded: total 8388608, free 2097152 gives
                            // 75.0. The loop assumes the free series is at least as long as the
                            // total series.
                            for (int i = 0; i < totalMemoryTable.length; i++) {
                                totalMemoryTable[i] = Math.rint(totalMemoryTable[i] - freeMemoryTable[i]) / totalMemoryTable[i] * 100;
                            }

                            saveAttribute("statistics", "memory", "Memory", totalMemoryTable, pluginProperties);
                        }


                        String freeAgentMemoryMetricName = "AVERAGE:" + "host" + ":" + hostUUID + ":" + "xapi_free_memory_kib";
                        String usedAgentMemoryMetricName = "AVERAGE:" + "host" + ":" + hostUUID + ":" + "xapi_memory_usage_kib";
                        Double[] freeAgentMemoryTable = statistics.getMetric(freeAgentMemoryMetricName);
                        Double[] usedAgentMemoryTable = statistics.getMetric(usedAgentMemoryMetricName);

                        // The agent memory figures stay 0 unless both agent series are present.
                        if (usedAgentMemoryTable != null && freeAgentMemoryTable != null) {
                            memoryAgentFree = Math.round(freeAgentMemoryTable[0] / 1024);
                            memoryAgentUsed = Math.round(usedAgentMemoryTable[0] / 1024);
                            // Total is derived as free plus used, e.g. 120 + 40 = 160.
                            memoryAgentTotal = memoryAgentFree + memoryAgentUsed;
                            // Each sample becomes a rounded used share of free plus used, e.g.
                            // used 40960 and free 122880 give 25.0.
                            for (int i = 0; i < usedAgentMemoryTable.length; i++) {
                                usedAgentMemoryTable[i] =
                                        Math.rint(100 * usedAgentMemoryTable[i] / (freeAgentMemoryTable[i] + usedAgentMemoryTable[i]));
                            }
                            saveAttribute("statistics", "memory", "Agent Memory", usedAgentMemoryTable,
                                    pluginProperties);
                        }
                    }

                    // Example: used 6144 of 8192 gives 75.
                    Long memoryUsage = Math.round(memoryUsed * 100.0 / memoryTotal);
                    // With no agent series both operands are 0, 0 * 100.0 / 0 is NaN, and
                    // `Math.round(NaN)` is 0, so the column reads "0" instead of throwing.
                    Long memoryAgentUsage = Math.round(memoryAgentUsed * 100.0 / memoryAgentTotal);

                    String[] data =
                            {memoryFree.toString(), memoryTotal.toString(), memoryUsage.toString(), memoryUsed.toString(),
                                    memoryAgentFree.toString(), memoryAgentTotal.toString(), memoryAgentUsage.toString(),
                                    memoryAgentUsed.toString()};

                    saveAttribute("general", "hostmemory", data, pluginProperties);
                }
            }
        }
        catch (Throwable e) {
            logger.error("Could not load CitrixXenServer host metrics, " + e.getMessage());
        }

        try {
            // Each physical interface gives a "general/interface" row plus, with statistics,
            // receive and send series named after the device.
            Map<PIF, PIF.Record> records = PIF.getAllRecords(connection);
            if (records != null) {
                for (PIF.Record record : records.values()) {
                    String device = record.device;
                    String mac = record.MAC;
                    String ip = record.IP;
                    String netmask = record.netmask;
                    String gateway = record.gateway;
                    String mtu = record.MTU.toString();
                    String management = record.management.toString();
                    String physical = record.physical.toString();
                    String currentlyAttached = record.currentlyAttached.toString();
                    String ipConfigurationMode = record.ipConfigurationMode.toString();
                    String vlan = record.VLAN.toString();

                    // A failure fetching any interface's metrics record aborts this whole section,
                    // so later interfaces are skipped as well.
                    PIFMetrics.Record metrics = record.metrics.getRecord(connection);
                    String deviceName = metrics.deviceName;
                    String vendorName = metrics.vendorName;
                    String speed = metrics.speed.toString();
                    String duplex = metrics.duplex.toString();
                    Double rxCurrent = metrics.ioReadKbs;
                    Double txCurrent = metrics.ioWriteKbs;

                    if (statistics != null) {
                        hostUUID = record.host.getUuid(connection);
                        // Names follow "AVERAGE:host:<uuid>:pif_<device>_rx", e.g. device "eth0"
                        // gives "...:pif_eth0_rx".
                        String rxMetric = "AVERAGE:" + "host" + ":" + hostUUID + ":" + "pif_" + device + "_rx";
                        String txMetric = "AVERAGE:" + "host" + ":" + hostUUID + ":" + "pif_" + device + "_tx";

                        Double[] rx = statistics.getMetric(rxMetric);
                        if (rx != null) {
                            for (int j = 0; j < rx.length; j++) {
                                rx[j] = Math.rint(rx[j] / 1024);
                            }
                            // The current rate shown in the summary row is the first sample of the
                            // series, after the division by 1024 and rounding, e.g. 5120 becomes
                            // 5.0.
                            rxCurrent = rx[0];
                            saveAttribute("statistics", "if", device + " Recieve", rx, pluginProperties);
                        }

                        Double[] tx = statistics.getMetric(txMetric);
                        if (tx != null) {
                            for (int j = 0; j < tx.length; j++) {
                                tx[j] = Math.rint(tx[j] / 1024);
                            }
                            txCurrent = tx[0];
                            saveAttribute("statistics", "if", device + " Send", tx, pluginProperties);

                        }
                    }

                    // Seventeen positional columns; the last two hold the record's rates unless a
                    // statistics series replaced them.
                    String[] data =
                            {device, mac, ip, netmask, gateway, mtu, management, physical, vlan, currentlyAttached,
                                    ipConfigurationMode, deviceName, vendorName, speed, duplex, rxCurrent.toString(),
                                    txCurrent.toString()};
                    saveAttribute("general", "interface", data, pluginProperties);
                }
            }
        }
        catch (Throwable e) {
            logger.error("Could not load CitrixXenServer pif, " + e.getMessage());
        }

        try {
            // Storage repositories give one "general/storage" row each; sizes are divided by 1024
            // twice and rounded.
            Map<SR, SR.Record> records = SR.getAllRecords(connection);
            if (records != null) {
                for (SR.Record record : records.values()) {
                    String name = record.nameLabel;
                    String desc = record.nameDescription;
                    String type = record.type;
                    String cache = record.localCacheEnabled.toString();
                    String shared = record.shared.toString();
                    String contentType = record.contentType;

                    Long physicalSize = Math.round(record.physicalSize / 1024.0 / 1024.0);
                    Long physicalUtilisation = Math.round(record.physicalUtilisation / 1024.0 / 1024.0);
                    Long virtualAllocation = Math.round(record.virtualAllocation / 1024.0 / 1024.0);
                    // Computed before the size check, but only used inside it; e.g. 30 of 120
                    // units utilised gives 25.
                    Long usage = Math.round(record.physicalUtilisation * 100.0 / record.physicalSize);

                    // Repositories with a physical size of zero or less are skipped, so no row
                    // carries a percentage from a zero-size division.
                    if (record.physicalSize > 0) {
                        String[] data = {name, desc, type, cache, physicalSize.toString(), physicalUtilisation.toString(),
                                virtualAllocation.toString(), contentType, shared, usage.toString()};
                        saveAttribute("general", "storage", data, pluginProperties);
                    }
                }
            }
        }
        catch (Throwable e) {
            logger.error("Could not load CitrixXenServer disk properties, " + e.getMessage());
        }
    }

    /**
     * Load and save VM data
     *
     * @param connection
     * @param pluginProperties
     * @param statistics
     */
    private static void loadVMproperties(Connection connection,
                                         ArrayList<Object> pluginProperties,
                                         CitrixXenServerRRD statistics) {
        // Picks whichever host the map's iterator yields first; with several hosts, only VMs tied
        // to that one host are reported. If the lookup fails, the value stays null and no VM
        // matches the filter below.
        Host hostObject = null;
        try {
            Map<Host, Host.Record> hosts = Host.getAllRecords(connection);
            if (hosts != null) {
                for (Iterator<Host> iterator = hosts.keySet().iterator(); iterator.hasNext();) {
                    hostObject = iterator.next();
                    break;
                }
            }
        }
        catch (Throwable e) {
            logger.info("Could not find host, " + e.getMessage());
        }


        // Built first so that the detail pass below only fetches records for the VMs it will
        // report.
        Set<VM> residentVMs = new HashSet<VM>();
        try {
            Map<VM, VM.Record> vms = VM.getAllRecords(connection);
            if (vms != null) {
                for (VM vm : vms.keySet()) {
                    // a VM that runs nowhere (halted or suspended) belongs to the host of its affinity
                    Host parent = vm.getResidentOn(connection);
                    if (parent.isNull()) {
                        parent = vm.getAffinity(connection);
                    }
                    // Control-domain VMs are excluded, as are VMs whose resident or affinity host
                    // differs from the chosen host. A failure on any VM aborts the scan, keeping
                    // only the VMs already added.
                    if (parent.equals(hostObject) && !vm.getIsControlDomain(connection)) {
                        residentVMs.add(vm);
                    }
                }
            }
        }
        catch (Throwable e) {
            logger.error("Could not load CitrixXenServer virtual machines, " + e.getMessage());
        }

        // For each selected VM this emits CPU, network, memory and disk series keyed by the VM
        // UUID as subtype. It also emits "vm/if" and "vm/storage" rows per device, and finally one
        // "vm/summary" row.
        try {
            for (VM vm : residentVMs) {
                String uuid = null;
                VM.Record record = null;
                // A VM whose record cannot be fetched is skipped silently apart from the log line,
                // without stopping the loop.
                try {
                    record = vm.getRecord(connection);
                }
                catch (Throwable e) {
                    record = null;
                    logger.info("Could not fetch base VM properties, " + e.getMessage());
                }

                if (record != null) {
                    uuid = record.uuid;
                    String name = record.nameLabel;
                    String desc = record.nameDescription;
                    String powerState = record.powerState.name();

                    Long memoryStaticMin = Math.round(record.memoryStaticMin / 1024.0 / 1024.0);
                    Long memoryStaticMax = Math.round(record.memoryStaticMax / 1024.0 / 1024.0);
                    Long memoryDynamicMin = Math.round(record.memoryDynamicMin / 1024.0 / 1024.0);
                    Long memoryDynamicMax = Math.round(record.memoryDynamicMax / 1024.0 / 1024.0);
                    Long memoryOverhead = Math.round(record.memoryOverhead / 1024.0 / 1024.0);
                    String VCPUsMax = record.VCPUsMax.toString();
                    String actionsAfterShutdown = record.actionsAfterShutdown.toString();
                    String actionsAfterReboot = record.actionsAfterReboot.toString();
                    String actionsAfterCrash = record.actionsAfterCrash.toString();
                    String domarch = record.domarch;
                    String tags = record.tags.toString();
                    String PVArgs = record.PVArgs.toString();

                    // Defaults used when the metrics record or its statistics are unavailable; the
                    // summary row then carries 0, empty strings and 0.0.
                    Long memoryActual = 0L;
                    String VCPUsNumber = "";
                    String startTime = "";
                    Double totalCpuUsage = 0.0;
                    try {
                        VMMetrics.Record metrics = record.metrics.getRecord(connection);
                        memoryActual = Math.round(metrics.memoryActual / 1024.0 / 1024.0);
                        VCPUsNumber = metrics.VCPUsNumber.toString();
                        startTime = metrics.startTime.toString();

                        if (statistics != null) {
                            // One series per vCPU, named "AVERAGE:vm:<uuid>:cpu<i>", e.g. cpu0 and
                            // cpu1 for two vCPUs.
                            for (Integer i = 0; i < metrics.VCPUsNumber; i++) {
                                String cpuMetric = "AVERAGE:" + "vm" + ":" + uuid + ":" + "cpu" + i.toString();
                                Double[] cpuUsage = statistics.getMetric(cpuMetric);
                                if (cpuUsage != null) {
                                    // Only the first sample of each vCPU feeds the total, before
                                    // the series is scaled to percent.
                                    totalCpuUsage += cpuUsage[0];
                                    for (int j = 0; j < cpuUsage.length; j++) {
                                        cpuUsage[j] = cpuUsage[j] * 100;
                                    }
                                    saveAttribute("vm_cpu", uuid, "CPU " + i.toString(), cpuUsage, pluginProperties);
                                }
                            }
                            // Averages the vCPU fractions into a percentage: 0.2 and 0.4 over 2
                            // vCPUs give rint(0.6 * 100 / 2) = 30.0.
                            totalCpuUsage = Math.rint(totalCpuUsage * 100 / metrics.VCPUsNumber);
                        }
                    }
                    catch (Throwable e) {
                        logger.info("Could not fetch metrics for VM, " + e.getMessage());
                    }

                    String osVersion = "";
                    String live = "";
                    try {
                        // Guest metrics exist only when the guest reports them; if fetching or
                        // reading them throws, the OS, live and network fields stay empty and the
                        // remaining steps continue.
                        VMGuestMetrics.Record guestMetrics = record.guestMetrics.getRecord(connection);
                        osVersion = guestMetrics.osVersion.get("name");
                        live = guestMetrics.live.toString();

                        Set<VIF> vifs = record.VIFs;

                        Map<String, String> networks = guestMetrics.networks;
                        for (String network : networks.keySet()) {
                            // Guest network keys carry an "/ip" suffix that is removed to get the
                            // device index, e.g. "0/ip" becomes "0", matching the VIF device and
                            // the vif_<device> metric names.
                            String device = network.replace("/ip", "");
                            String ip = networks.get(network);
                            String currentlyAttached = "";
                            String statusCode = "";
                            String mac = "";
                            String bridge = "";
                            String networkName = "";

                            // Receive and send series are divided by 1024 and rounded per sample,
                            // and are written only when the metric exists.
                            if (statistics != null) {
                                String txMetric = "AVERAGE:" + "vm" + ":" + uuid + ":" + "vif_" + device + "_tx";
                                String rxMetric = "AVERAGE:" + "vm" + ":" + uuid + ":" + "vif_" + device + "_rx";

                                Double[] rx = statistics.getMetric(rxMetric);
                                if (rx != null) {
                                    for (int j = 0; j < rx.length; j++) {
                                        rx[j] = Math.rint(rx[j] / 1024);
                                    }
                                    saveAttribute("vm_if", uuid, "Network " + device + " Recieve", rx, pluginProperties);
                                }

                                Double[] tx = statistics.getMetric(txMetric);
                                if (tx != null) {
                                    for (int j = 0; j < tx.length; j++) {
                                        tx[j] = Math.rint(tx[j] / 1024);
                                    }
                                    saveAttribute("vm_if", uuid, "Network " + device + " Send", tx, pluginProperties);
                                }
                            }

                            // Every VIF record is fetched for every guest network; on a match its
                            // MAC, state and network fill the row. With no match these stay empty
                            // strings, and if several match, the last one wins.
                            for (VIF vif : vifs) {
                                VIF.Record vifRecord = vif.getRecord(connection);
                                if (vifRecord.device.equals(device)) {
                                    mac = vifRecord.MAC;
                                    currentlyAttached = vifRecord.currentlyAttached.toString();
                                    statusCode = vifRecord.statusCode.toString();

                                    Network.Record networkRecord = vifRecord.network.getRecord(connection);
                                    bridge = networkRecord.bridge;
                                    networkName = networkRecord.nameLabel;

                                }
                            }

                            // One "vm/if" row per guest network, with the VM UUID in the name
                            // position.
                            String[] ifData = {device, ip, mac, currentlyAttached, statusCode, bridge, networkName};
                            saveAttribute("vm", "if", uuid, ifData, pluginProperties);
                        }
                    }
                    catch (Throwable e) {
                        logger.info("Could not fetch guest metrics for VM, " + e.getMessage());
                    }


                    // Needs both the "memory" and "memory_internal_free" series; otherwise no
                    // memory usage series is written for the VM.
                    if (statistics != null) {
                        String memoryMetric = "AVERAGE:" + "vm" + ":" + uuid + ":" + "memory";
                        Double[] memory = statistics.getMetric(memoryMetric);

                        String memoryInternalFreeMetric = "AVERAGE:" + "vm" + ":" + uuid + ":" + "memory_internal_free";
                        Double[] memoryInternalFree = statistics.getMetric(memoryInternalFreeMetric);
                        // The loop runs over the free series and also indexes the memory series,
                        // so both must have at least that many samples.
                        if (memory != null && memoryInternalFree != null) {
                            for (int j = 0; j < memoryInternalFree.length; j++) {
                                Double memInternalFree = memoryInternalFree[j] / 1024.0;
                                Double mem = memory[j] / 1024.0 / 1024.0;
                                // The memory sample is divided by 1024 twice and the free sample
                                // once, giving the same unit. Example: 2147483648 gives 2048, free
                                // 524288 gives 512, so usage = rint(1536 * 100 / 2048) = 75.0.
                                Double memoryUsage = Math.rint((mem - memInternalFree) * 100.0 / mem);
                                memory[j] = memoryUsage;
                            }
                            saveAttribute("vm_memory", uuid, "Memory usage", memory, pluginProperties);
                        }

                    }

                    // A failure fetching any VBD, VDI or SR record here is caught by the outer
                    // catch and stops the remaining VMs too, unlike the metric sections above.
                    Set<VBD> vbds = record.VBDs;
                    for (VBD vbd : vbds) {
                        VBD.Record vbdRecord = vbd.getRecord(connection);
                        String storageDevice = vbdRecord.device;
                        String storageName = "";
                        String storageDesc = "";
                        Long storageSize = 0L;
                        Long storageUsage = 0L;

                        // Only disk-type VBDs are reported; others, such as CD drives, produce
                        // neither series nor a storage row.
                        if (vbdRecord.type == Types.VbdType.DISK) {
                            if (statistics != null) {
                                String writeMetric = "AVERAGE:" + "vm" + ":" + uuid + ":" + "vbd_" + storageDevice + "_write";
                                String readMetric = "AVERAGE:" + "vm" + ":" + uuid + ":" + "vbd_" + storageDevice + "_read";

                                Double[] write = statistics.getMetric(writeMetric);
                                if (write != null) {
                                    saveAttribute("vm_storage", uuid, "Disk " + storageDevice + " Write", write,
                                            pluginProperties);
                                }

                                Double[] read = statistics.getMetric(readMetric);
                                if (read != null) {
                                    saveAttribute("vm_storage", uuid, "Disk " + storageDevice + " Read", read,
                                            pluginProperties);
                                }
                            }

                            VDI.Record vdiRecord = vbdRecord.VDI.getRecord(connection);
                            SR.Record srRecord = vdiRecord.SR.getRecord(connection);
                            storageName = srRecord.nameLabel;
                            storageDesc = vdiRecord.nameDescription;
                            // Integer division truncates to whole units of 1024³: 16642998272
                            // gives 15, not 15.5.
                            storageSize = vdiRecord.virtualSize / 1024 / 1024 / 1024;
                            // Physical use as a rounded percentage of virtual size, e.g.
                            // 2684354560 of 10737418240 gives 25.
                            storageUsage = Math.round(vdiRecord.physicalUtilisation * 100.0 / vdiRecord.virtualSize);

                            String[] storageData = {storageDevice, storageName, storageDesc, storageSize.toString(),
                                    storageUsage.toString()};

                            saveAttribute("vm", "storage", uuid, storageData, pluginProperties);
                        }
                    }

                    // Twenty-two positional columns; the consumer depends on this order.
                    String[] data =
                            {uuid, name, desc, powerState, live, startTime, osVersion, tags, PVArgs, domarch,
                                    memoryStaticMin.toString(), memoryStaticMax.toString(), memoryDynamicMin.toString(),
                                    memoryDynamicMax.toString(), memoryOverhead.toString(), memoryActual.toString(),
                                    VCPUsMax, VCPUsNumber, actionsAfterShutdown, actionsAfterReboot, actionsAfterCrash,
                                    totalCpuUsage.toString()};
                    saveAttribute("vm", "summary", uuid, data, pluginProperties);
                }
            }
        }
        catch (Throwable e) {
            logger.error("Could not load CitrixXenServer virtual machines, " + e.getMessage());
        }
    }

    /**
     * Applies one power action to the VM with the given UUID. It uses the same credential lookup
     * and connect/disconnect pattern as the property loader. Errors propagate to `process`, which
     * turns them into a string result.
     */
    private void doRequestState(long moIdHost, String uuid, RequestState state)
            throws Throwable {
        String user = null;
        String password = null;
        String address = null;

        // `moIdHost` is the managed application id, so credentials come from the same parameter
        // set defined by `getMoSpecificData`.
        Collection<ManagedObjectSpecificDataDTO> parameters =
                this.getCoreReference().getManagedApplicationSpecificParameters(moIdHost);
        if (parameters != null) {
            for (ManagedObjectSpecificDataDTO parameter : parameters) {
                if ("username".equals(parameter.getCode())) {
                    user = parameter.getValue();
                }
                else if ("password".equals(parameter.getCode())) {
                    password = parameter.getValue();
                }
                else if ("host".equals(parameter.getCode())) {
                    address = parameter.getValue();
                }
            }
        }

        Connection connection = null;
	    try {
            connection = connect(address, user, password);
            VM vm = VM.getByUuid(connection, uuid);
            if (vm == null) {
                throw new RuntimeException("Specified Virrtual Machine does not exists");
            }

            // The enum constant supplies the API call, so adding an action only requires a new
            // constant.
            state.doRequest(vm, connection);
        }
        finally {
    		// Runs even if the action fails, so the session is logged out before the error reaches
    		// `process`.
    		disconnect(connection);
        }
    }

    @Override
    public Object process(String operation, Object param) throws Throwable {
        // Operations are dot-separated, e.g. "RequestState.cleanShutdown" splits into the handler
        // name and the action name.
        String[] operArray = operation.split("\\.");
        List<Object> parameters = (List) param;

        // Any other operation prefix falls through and returns null.
        if ("RequestState".equals(operArray[0])) {
            String actionStr = operArray[1];
            // `valueOf` matches constant names exactly and case-sensitively. An unknown action, or
            // a name with no dot, throws here, outside the try, so the caller receives the
            // exception instead of a string.
            RequestState state = RequestState.valueOf(actionStr);
            // Expects a list whose first element is the managed application and whose second is
            // the VM UUID string.
            ManagedApplicationDTO ma = (ManagedApplicationDTO) parameters.get(0);
            String uuid = (String) parameters.get(1);

            try {
                doRequestState(ma.getId(), uuid, state);
            }
            catch (Throwable t) {
                // Success returns null, and a failed action returns the exception's `toString`, so
                // callers tell the two apart by a null check.
                logger.error(t, t);
                return t.toString();
            }
        }
        return null;
    }

    @Override
    public Collection<CounterTemplateDTO> getCommonCounterTemplatesV2() {
        // No counter templates are offered; both template methods return null rather than an empty
        // collection.
        return null;
    }

    @Override
    public Collection<CounterTemplateDTO> getDeviceCounterTemplatesV2() {
        return null;
    }

    /**
     * Save attribute with simple key and value
     *
     * @param paramType
     * @param paramName
     * @param paramValue
     * @param pluginProperties
     */
    private static void saveAttribute(String paramType,
                                      String paramName,
                                      Object paramValue,
                                      Collection<Object> pluginProperties) {
        // Three-argument-style form that fills the subtype with an empty string, e.g. ("general",
        // "host", data) becomes {"general", "", "host", data}.
        saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
    }

    /**
     * Save attribute with simple key and value
     *
     * @param paramType
     * @param paramName
     * @param paramValue
     * @param pluginProperties
     */
    private static void saveAttribute(String paramType,
                                      String paramName,
                                      String paramValue,
                                      Collection<Object> pluginProperties) {
        saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
    }

    /**
     * Save attribute with simple key and value
     *
     * @param paramType
     * @param paramSubType
     * @param paramName
     * @param paramValue
     * @param pluginProperties
     */
    private static void saveAttribute(String paramType,
                                      String paramSubType,
                                      String paramName,
                                      Object paramValue,
                                      Collection<Object> pluginProperties) {
        // The single row shape used by every overload: a four-element array appended to the shared
        // list in call order.
        Object[] data = {paramType, paramSubType, paramName, paramValue};
        pluginProperties.add(data);
    }

    /**
     * Save attribute with simple key and value
     *
     * @param paramType
     * @param paramSubType
     * @param paramName
     * @param paramValue
     * @param pluginProperties
     */
    private static void saveAttribute(String paramType,
                                      String paramSubType,
                                      String paramName,
                                      String paramValue,
                                      Collection<Object> pluginProperties) {
        Object[] data = {paramType, paramSubType, paramName, paramValue};
        pluginProperties.add(data);
    }

    /**
     * Save attribute with array value
     *
     * @param paramType
     * @param paramSubType
     * @param paramName
     * @param paramValues
     * @param pluginProperties
     */
    private static void saveAttribute(String paramType,
                                      String paramSubType,
                                      String paramName,
                                      Object[] paramValues,
                                      Collection<Object> pluginProperties) {
        // The array is stored by reference, so later changes to it would show in the row.
        Object[] data = {paramType, paramSubType, paramName, paramValues};
        pluginProperties.add(data);
    }

    /**
     * Save attribute with array value
     *
     * @param paramType
     * @param paramSubType
     * @param paramName
     * @param paramValues
     * @param pluginProperties
     */
    private static void saveAttribute(String paramType,
                                      String paramSubType,
                                      String paramName,
                                      String[] paramValues,
                                      Collection<Object> pluginProperties) {
        Object[] data = {paramType, paramSubType, paramName, paramValues};
        pluginProperties.add(data);
    }

    /**
     * Save attribute with array value
     *
     * @param paramType
     * @param paramName
     * @param paramValue
     * @param pluginProperties
     */
    private static void saveAttribute(String paramType,
                                      String paramName,
                                      String[] paramValue,
                                      Collection<Object> pluginProperties) {
        saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
    }

    /**
     * Authentication to XenServer API
     *
     * @param host
     * @param user
     * @param password
     * @return
     *
     * @throws Exception
     */
    public static Connection connect(final String host, final String user, final String password)
            throws Exception {
        // Opens a session and returns the live connection; callers must pass it to `disconnect`
        // afterwards. Every failure is logged with its detail and rethrown as a plain Exception
        // with a fixed message, so callers only see the category.
        Connection connection = null;
        try {
            connection = new Connection(new URL("https://" + host));
            // Logs in requesting the newest API version the library knows.
            Session.loginWithPassword(connection, user, password, APIVersion.latest().toString());
            return connection;
        }
        catch (Types.SessionAuthenticationFailed e) {
            logger.error("Authentication error, " + e.getMessage());
            throw new Exception("Authentication error");
        }
        catch (Types.BadServerResponse e) {
            logger.error("Server response error, " + e.getMessage());
            throw new Exception("Server response error");
        }
        catch (Types.XenAPIException e) {
            logger.error("XenServer response error, " + e.getMessage());
            throw new Exception("XenServer connection error");
        }
        catch (XmlRpcException e) {
            logger.error("XenServer RPC response error, " + e.getMessage());
            throw new Exception("XenServer RPC connection error");
        }
        catch (Throwable e) {
            logger.error("General connection error, " + e.getMessage());
            throw new Exception("General connection error");
        }
    }

    /**
     * Disconnect from XenServer API
     *
     * @param connection
     */
    public static void disconnect(Connection connection) {
        // Null is accepted so it can sit in finally blocks after a failed connect. Failures are
        // only logged, so logout never masks the caller's own exception.
        try {
            if (connection != null) {
                Session.logout(connection);
            }
        }
        catch (Types.BadServerResponse e) {
            logger.error("Server response error, " + e.getMessage());
        }
        catch (Types.XenAPIException e) {
            logger.error("XenServer response error, " + e.getMessage());
        }
        catch (XmlRpcException e) {
            logger.error("XenServer RPC response error, " + e.getMessage());
        }
    }

    /**
     * Power actions addressable by name from `process`; each constant's name is the text after the
     * dot in the operation string.
     */
    protected enum RequestState {
        start {
            @Override
            public void doRequest(VM vm, Connection c)
                    throws Exception {
                // Starts the VM neither paused nor forced.
                vm.start(c, false, false);
            }
        },
        suspend {
            @Override
            public void doRequest(VM vm, Connection c)
                    throws Exception {
                vm.suspend(c);
            }
        },
        resume {
            @Override
            public void doRequest(VM vm, Connection c)
                    throws Exception {
                // Resumes a suspended VM, again neither paused nor forced.
                vm.resume(c, false, false);
            }
        },
        unpaused {
            @Override
            public void doRequest(VM vm, Connection c)
                    throws Exception {
                vm.unpause(c);
            }
        },
        pause {
            @Override
            public void doRequest(VM vm, Connection c)
                    throws Exception {
                vm.pause(c);
            }
        },
        cleanShutdown {
            @Override
            public void doRequest(VM vm, Connection c)
                    throws Exception {
                vm.cleanShutdown(c);
            }
        },
        hardShutdown {
            @Override
            public void doRequest(VM vm, Connection c)
                    throws Exception {
                vm.hardShutdown(c);
            }
        },
        cleanReboot {
            @Override
            public void doRequest(VM vm, Connection c)
                    throws Exception {
                vm.cleanReboot(c);
            }
        },
        hardReboot {
            @Override
            public void doRequest(VM vm, Connection c)
                    throws Exception {
                vm.hardReboot(c);
            }
        };

        public abstract void doRequest(VM vm, Connection connection)
                throws Exception;
    }

    /**
     * Verifies the stored parameters in two steps: a XenAPI login, then an authenticated HTTP GET
     * of the host's rrd_updates feed over the last 600 seconds. Returns the success text only if
     * both steps pass; otherwise it returns a failure text naming the category and message. It
     * never throws.
     */
    public String testConnection(Collection<ManagedObjectSpecificDataDTO> pluginParameters) {
        String result = "Connection was successfully verified.";

        Connection connection = null;
        HttpURLConnection httpConnection = null;

        String user = null;
        String password = null;
        String host = null;

        if (pluginParameters != null) {
            for (ManagedObjectSpecificDataDTO parameter : pluginParameters) {
                if ("username".equals(parameter.getCode())) {
                    user = parameter.getValue();
                }
                else if ("password".equals(parameter.getCode())) {
                    password = parameter.getValue();
                }
                else if ("host".equals(parameter.getCode())) {
                    host = parameter.getValue();
                }
            }
        }

        try {
            connection = new Connection(new URL("https://" + host));
            Session.loginWithPassword(connection, user, password, APIVersion.latest().toString());

            // Start time in epoch seconds, e.g. 1700000000 - 600 = 1699999400.
            Long time = (new Date().getTime() / 1000) - OFFSET;
            String connectionString =
                    "https://" + host.trim() + "/rrd_updates?cf=AVERAGE&host=true&start=" + time.toString();

            URL url = new URL(connectionString);
            httpConnection = (HttpURLConnection) url.openConnection();

            httpConnection.setDoInput(true);
            httpConnection.setRequestMethod("GET");

            // Basic authentication is added only when both user and password are present; here
            // they are trimmed and Base64-encoded as "user:password".
            if (user != null && password != null) {
                String userPassword = user.trim() + ":" + password.trim();
                byte[] credentialBytes = Base64.encodeBase64(userPassword.getBytes());
                String credential = new String(credentialBytes);

                httpConnection.setRequestProperty("Authorization", "Basic " + credential);
            }

            httpConnection.connect();
            // Reading the input stream forces the request to complete; an error status or network
            // failure throws and reaches the Throwable catch.
            httpConnection.getInputStream();
        }
        catch (Types.SessionAuthenticationFailed e) {
            logger.error("Authentication error, " + e.getMessage());
            result = "Connection verification failed for Citrix XenServer. Authentication error: " + e.getMessage();
        }
        catch (Types.BadServerResponse e) {
            logger.error("Server response error, " + e.getMessage());
            result = "Connection verification failed for Citrix XenServer. Server response error: " + e.getMessage();
        }
        catch (Types.XenAPIException e) {
            logger.error("XenServer response error, " + e.getMessage());
            result = "Connection verification failed for Citrix XenServer. XenServer response error: " + e.getMessage();
        }
        catch (XmlRpcException e) {
            logger.error("XenServer RPC response error, " + e.getMessage());
            result =
                    "Connection verification failed for Citrix XenServer. XenServer RPC response error: " + e.getMessage();
        }
        catch (Throwable e) {
            logger.error("General connection error, " + e.getMessage());
            result = "Connection verification failed for Citrix XenServer. General connection error: " + e.getMessage();
        }
        finally {
            // Both cleanups are wrapped separately so a failed logout still lets the HTTP
            // connection be closed, and neither overrides the result text.
            try {
                if (connection != null) {
                    Session.logout(connection);
                }
            }
            catch (Throwable t) {
                logger.warn(t);
            }

            try {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }
            catch (Throwable t) {
                logger.warn(t);
            }
        }

        return result;
    }

	@Override
	public Collection<CredentialLessDiscoveredResponseDTO> credentialLessDiscover(IPDeviceDTO host) {		
		// Probes the device without credentials and returns a one-element list; on a hit it
		// reports that configuration is needed and pre-fills the parameter template.
		CredentialLessDiscoveredResponseDTO result = new CredentialLessDiscoveredResponseDTO();
		CitrixXenTester citrixXenServerTester = new CitrixXenTester();
		
		// The probe uses plain http on the device address, whereas the API and statistics calls
		// elsewhere use https.
		if (citrixXenServerTester.simpleTest("http://" + host.getNmsDevice().getAddress())) {
			result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.FOUND_BUT_REQUIRES_CONFIGURATION);
			result.setSpecificParameters(getMoSpecificData());
			// Replaces only the first "host" parameter's placeholder with the discovered address;
			// user and password remain unset for the operator to fill in.
			for (Object o : result.getSpecificParameters()) {
				ManagedObjectSpecificDataDTO mosp = (ManagedObjectSpecificDataDTO) o;
				if (mosp.getCode().equals("host")) {
					mosp.setValue(host.getNmsDevice().getAddress());
					break;
				}
			}
			result.setSuggestedObjectName("Citrix XenServer");
		} else {
			result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.NOT_FOUND);
		}

		// Always a single-element list, whether or not the host was found.
		return Arrays.asList(result);
	}
}
