package fenberen.bss.enetworkmanagementsystem.modules;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

import com.google.gson.Gson;

import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.module.ICoreModule;

import xenserver.XenServerStandIn;

/**
 * Starts the XenServer stand-in on stubs/xenserver.json for each test and loads the module as the host
 * does, with a core that answers every object's settings with the stand-in's HTTPS address and user.
 */
public abstract class StandInCase {
    protected static final String VM1 = "c2738495-0000-4000-8000-000000000001";
    protected static final String VM2 = "d38495a6-0000-4000-8000-000000000002";
    /** vm2 runs on another host, though its affinity is this one. */
    protected static final String VM2_RUNS_ELSEWHERE =
            "{records: {VM: {'OpaqueRef:vm-2': {power_state: 'Running', resident_on: 'OpaqueRef:host-2'}}}}";
    /** A pool: xen2 joins, with a CPU, its memory and eth0, and no statistics of its own. */
    protected static final String POOL = "{records: {"
            + "host: {'OpaqueRef:host-2': {uuid: '7a1b2c3d-0000-4000-8000-000000000002', hostname: 'xen2',"
            + " software_version: {}, license_params: {}, license_server: {}, other_config: {},"
            + " metrics: 'OpaqueRef:host-metrics-2'}},"
            + "host_cpu: {'OpaqueRef:host-cpu-2': {number: '0', vendor: 'AuthenticAMD', modelname: 'AMD EPYC',"
            + " speed: '3000', utilisation: 0.5, host: 'OpaqueRef:host-2'}},"
            + "host_metrics: {'OpaqueRef:host-metrics-2': {memory_total: '8589934592', memory_free: '4294967296'}},"
            + "PIF: {'OpaqueRef:pif-0': {host: 'OpaqueRef:host-2'}}}}";

    protected XenServerStandIn standIn;
    protected String address;
    protected String password = "secret";
    /**
     * The lambda reads the password field at each call, so a test may change it after setup.
     */
    protected ICoreModule core = managedObjectId -> settings(password);
    protected CitrixXenServer module;

    @Before
    public void startStandIn() throws Exception {
        // Each test starts from the JSON file, so edits made by change() never carry into the next
        // test.
        standIn = XenServerStandIn.start(0, 0, new File("stubs/xenserver.json"));
        // The module talks to the HTTPS port; getPort serves the plain web page used by discovery.
        address = "127.0.0.1:" + standIn.getHttpsPort();
        module = new CitrixXenServer(core, null, null);
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    /** Merges the JSON into the stand-in's data: maps key by key, any other value replaced. */
    @SuppressWarnings("unchecked")
    protected void change(String json) {
        // Gson's fromJson accepts unquoted keys and single quotes, as the constants above use. Its
        // numbers come back as Double.
        merge(standIn.getData(), new Gson().fromJson(json, Map.class));
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> data, Map<String, Object> change) {
        for (Map.Entry<String, Object> entry : change.entrySet()) {
            // Recursion happens only when both sides are maps. VM2_RUNS_ELSEWHERE therefore
            // changes just vm-2's power_state and resident_on and keeps its other fields.
            if (entry.getValue() instanceof Map && data.get(entry.getKey()) instanceof Map) {
                merge((Map<String, Object>) data.get(entry.getKey()), (Map<String, Object>) entry.getValue());
            }
            else {
                // Anything that is not a map on both sides, including lists, replaces the old
                // value whole.
                data.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Builds the same shape the host would send: one setting per parameter, with code and value
     * only.
     */
    protected Collection<ManagedObjectSpecificDataDTO> settings(String password) {
        Collection<ManagedObjectSpecificDataDTO> settings = new ArrayList<ManagedObjectSpecificDataDTO>();
        for (Map.Entry<String, Object> parameter : parameters(password).entrySet()) {
            ManagedObjectSpecificDataDTO setting = new ManagedObjectSpecificDataDTO();
            setting.setCode(parameter.getKey());
            setting.setValue((String) parameter.getValue());
            settings.add(setting);
        }
        return settings;
    }

    /**
     * Returns a new mutable map on each call, so a probe can add "counter" without affecting other
     * calls.
     */
    protected Map<String, Object> parameters(String password) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("host", address);
        parameters.put("username", "root");
        parameters.put("password", password);
        return parameters;
    }
}
