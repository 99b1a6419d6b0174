/*
 * Example that does the host network management system's part: it loads the module as the host does,
 * with a core that answers every object's settings with the host, username and password given here,
 * and runs one job, printing its result. Log lines go to standard error.
 *
 *   HostExample <host[:port]> <username> <password> <command> [argument...]
 *
 * Commands: form, discover <address>, test, properties, monitor, counters, probe <counter>,
 * request <action> <vm uuid>, doc <url>.
 */
package example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedApplicationDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterAdditionalPropertyDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.VirtualHostManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.sensor.HypervisorMonitor;
import com.veraxsystems.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.veraxsystems.eNetworkManagementSystem.module.ICoreModule;
import com.veraxsystems.eNetworkManagementSystem.probing.SelfDescribing;
import com.veraxsystems.eNetworkManagementSystem.probing.counter.CounterProbingModule;

import fenberen.bss.enetworkmanagementsystem.action.CitrixAction;
import fenberen.bss.enetworkmanagementsystem.modules.CitrixXenServer;
import fenberen.bss.enetworkmanagementsystem.modules.counter.CitrixCounter;

public class HostExample {
    public static void main(String[] args) throws Throwable {
        // Log lines carry the level, the short logger name and the message, and they go to
        // standard error so that standard output holds only the command's result.
        Logger.getRootLogger().addAppender(
                new ConsoleAppender(new PatternLayout("%-5p %c{1} - %m%n"), ConsoleAppender.SYSTEM_ERR));

        // The first three arguments are needed by every command. With fewer than four arguments,
        // main throws ArrayIndexOutOfBoundsException before any command runs.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("host", args[0]);
        parameters.put("username", args[1]);
        parameters.put("password", args[2]);
        // Each map entry becomes one setting whose code is the key, matching the codes of the
        // module's settings form (host, username, password). Coming from a HashMap, the settings
        // have no fixed order.
        final Collection<ManagedObjectSpecificDataDTO> settings = new ArrayList<ManagedObjectSpecificDataDTO>();
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            ManagedObjectSpecificDataDTO setting = new ManagedObjectSpecificDataDTO();
            setting.setCode(parameter.getKey());
            setting.setValue((String) parameter.getValue());
            settings.add(setting);
        }
        // The core ignores the managed object id and returns the same three settings for any
        // object, so the id 1 set below gives the same settings as any other.
        ICoreModule core = managedObjectId -> settings;

        CitrixXenServer module = new CitrixXenServer(core, null, null);
        // The counter is taken from the module's own counter manager rather than constructed. It
        // then gets the core reference, as CitrixCounterTest also does before using it.
        Object counter = module.getCounterManager().get(CounterCategoryEnum.BASIC_COUNTERS.getToken(),
                CitrixCounter.getName());
        if (counter instanceof CoreReferenceRequired) {
            ((CoreReferenceRequired) counter).setCoreReference(core);
        }
        ManagedApplicationDTO managedObject = new ManagedApplicationDTO();
        managedObject.setId(1L);

        // The discover, probe and doc commands read args[4], and request reads args[4] and
        // args[5]. If that argument is missing, main throws ArrayIndexOutOfBoundsException.
        switch (args[3]) {
            case "form":
                printSettings(module.getMoSpecificData());
                break;
            case "discover":
                IPDeviceDTO device = new IPDeviceDTO();
                // The address lives on the nested DeviceDTO, so that object must exist before
                // setAddress is called.
                device.setNmsDevice(new DeviceDTO());
                device.getNmsDevice().setAddress(args[4]);
                for (CredentialLessDiscoveredResponseDTO response : module.credentialLessDiscover(device)) {
                    System.out.println(response.getCredentialLessDiscoveryStatus());
                    // Only responses that have specific parameters print a suggested name and
                    // settings. For a found server the first parameter's value is the address as
                    // given, which CitrixXenServerTest checks.
                    if (response.getSpecificParameters() != null) {
                        System.out.println("suggested name: " + response.getSuggestedObjectName());
                        printSettings(response.getSpecificParameters());
                    }
                }
                break;
            case "test":
                System.out.println(module.testConnection(settings));
                break;
            case "properties":
                // Each property is an Object[] of type, subtype, name and value, and the value may
                // itself be an array. deepToString prints nested arrays element by element instead
                // of as references.
                for (Object property : module.loadManagedObjectPropertiesData((ManagedObjectDTO) managedObject)) {
                    System.out.println(Arrays.deepToString((Object[]) property));
                }
                break;
            case "monitor":
                HypervisorMonitor sensor = (HypervisorMonitor) module.getSensorManager().get(
                        SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(), "Citrix Monitor");
                // The list starts empty and is printed only after monitor returns, so anything
                // printed from it was added during that call.
                List<VirtualHostManagedObjectDTO> vms = new ArrayList<VirtualHostManagedObjectDTO>();
                // Copying the result into a TreeMap sorts the checks by name, so the output order
                // does not depend on the map that monitor returns.
                for (Map.Entry<String, Map<HypervisorMonitor.StatisticName, Object>> check
                        : new TreeMap<String, Map<HypervisorMonitor.StatisticName, Object>>(
                                sensor.monitor(parameters, vms)).entrySet()) {
                    for (Map.Entry<HypervisorMonitor.StatisticName, Object> statistic : check.getValue().entrySet()) {
                        System.out.println(check.getKey() + " - " + statistic.getKey() + " = " + statistic.getValue());
                    }
                }
                for (VirtualHostManagedObjectDTO vm : vms) {
                    System.out.println(vm);
                }
                break;
            case "counters":
                for (ProbingObjectParameterDefinitionDTO parameter
                        : ((SelfDescribing) counter).getDefinition("en", 1L, args[0], true).getParameters()) {
                    System.out.println(parameter.getName() + " (" + parameter.getType() + ")");
                    for (ProbingObjectParameterAdditionalPropertyDTO property : parameter.additionalProperties) {
                        System.out.println(property.getValue());
                    }
                }
                break;
            case "probe":
                // The counter path quotes each name and joins them with dots, e.g. "xen1"."cpu0".
                // It goes into the map that was already copied into settings, so the settings keep
                // their three entries.
                parameters.put("counter", args[4]);
                // This prints the newest value as text, or null for an unknown counter. A failed
                // login throws VxGeneralException out of main.
                System.out.println(((CounterProbingModule) counter).probeStatistics(null, 1L, parameters, 30));
                break;
            case "request":
                // The action follows the RequestState. prefix, e.g. start, pause, unpaused or
                // hardShutdown. The tests show process returning null on success and error text on
                // failure.
                System.out.println(module.process("RequestState." + args[4], Arrays.asList(managedObject, args[5])));
                break;
            case "doc":
                // The URL is printed exactly as it was given.
                System.out.println(new CitrixAction(null).openDocumentation(args[4]));
                break;
            default:
                System.out.println("Unknown command " + args[3]);
        }
    }

    /**
     * Each setting prints on one line, led by its dataOrder and ending with a note when it is
     * flagged to be displayed as a password.
     */
    private static void printSettings(Collection<ManagedObjectSpecificDataDTO> settings) {
        for (ManagedObjectSpecificDataDTO setting : settings) {
            System.out.println(setting.getDataOrder() + ". " + setting.getName() + " (" + setting.getCode() + ") = "
                    + setting.getValue() + ", config " + setting.getConfig()
                    + (setting.isDisplayAsPassword() ? ", shown as a password" : ""));
        }
    }
}
