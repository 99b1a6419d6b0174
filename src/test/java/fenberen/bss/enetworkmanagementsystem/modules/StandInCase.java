package fenberen.bss.enetworkmanagementsystem.modules;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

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

    protected XenServerStandIn standIn;
    protected String address;
    protected String password = "secret";
    protected ICoreModule core = managedObjectId -> settings(password);
    protected CitrixXenServer module;

    @Before
    public void startStandIn() throws Exception {
        standIn = XenServerStandIn.start(0, 0, new File("stubs/xenserver.json"));
        address = "127.0.0.1:" + standIn.getHttpsPort();
        module = new CitrixXenServer(core, null, null);
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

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

    protected Map<String, Object> parameters(String password) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("host", address);
        parameters.put("username", "root");
        parameters.put("password", password);
        return parameters;
    }
}
