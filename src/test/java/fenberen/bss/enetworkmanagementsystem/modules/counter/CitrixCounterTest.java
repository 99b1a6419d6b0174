/*
 * Tests CitrixCounter as registered in the module's counter manager. The tests cover the tree of
 * selectable counters it describes, probing by a quoted path of host, optional VM and counter
 * name, and parameter validation. Each test runs against the HTTPS server StandInCase starts, and
 * some first merge JSON into its data.
 */
package fenberen.bss.enetworkmanagementsystem.modules.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.veraxsystems.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.veraxsystems.eNetworkManagementSystem.probing.SelfDescribing;
import com.veraxsystems.eNetworkManagementSystem.probing.counter.CounterProbingModule;

import fenberen.bss.enetworkmanagementsystem.modules.StandInCase;

public class CitrixCounterTest extends StandInCase {
    /**
     * The counter is held as Object and cast to whichever interface a test needs: SelfDescribing,
     * CounterProbingModule or CoreReferenceRequired.
     */
    private Object counter;

    @Before
    public void takeTheRegisteredCounter() {
        // The counter gets the core reference before every test, the same way HostExample sets it,
        // so it can read the connection settings.
        counter = module.getCounterManager().get(CounterCategoryEnum.BASIC_COUNTERS.getToken(),
                CitrixCounter.getName());
        ((CoreReferenceRequired) counter).setCoreReference(core);
    }

    @Test
    public void counterTreeListsHostAndRunningVirtualMachines() {
        ProbingObjectParameterDefinitionDTO parameter =
                ((SelfDescribing) counter).getDefinition("en", 1L, address, true).getParameters().iterator().next();
        assertEquals("counter", parameter.getName());
        assertEquals("TreeSelector", parameter.getType());

        // The tree is XML in the first additional property. Each host node holds its counters and
        // running VMs, and every counter is a selectable leaf.
        String tree = parameter.additionalProperties.get(0).getValue();
        // This is the closing part shared by every leaf node.
        String leaf = "\" selectable=\"true\" selection=\"one\">\n</node>\n";
        assertTrue(tree, tree.contains("<root>\n<node name=\"xen1\" selectable=\"false\" selection=\"one\">\n"
                + "<node name=\"cpu0" + leaf + "<node name=\"cpu1" + leaf));
        assertTrue(tree, tree.contains("<node name=\"vm1\" selectable=\"false\" selection=\"one\">\n"
                + "<node name=\"cpu0" + leaf + "<node name=\"cpu1" + leaf + "<node name=\"memory" + leaf));
        assertTrue(tree, tree.endsWith("</node>\n</node>\n</root>\n"));
        // a halted virtual machine and the control domain have no counters
        assertFalse(tree.contains("vm2") || tree.contains("Control domain"));
    }

    @Test
    public void probeGivesTheNewestValueOfHostAndVirtualMachineCounters() throws Throwable {
        // Paths quote each name and join them with dots. The result is the newest value as text
        // and is not scaled, e.g. 0.25 for the host's cpu0.
        assertEquals("0.25", probe("\"xen1\".\"cpu0\"", "secret"));
        assertEquals("0.3", probe("\"xen1\".\"vm1\".\"cpu1\"", "secret"));
    }

    @Test
    public void probeFindsTheCountersHostInAPool() throws Throwable {
        // With a second host in the pool, the counter still finds xen1 and its VM by name.
        change(POOL);
        assertEquals("0.25", probe("\"xen1\".\"cpu0\"", "secret"));
        assertEquals("0.3", probe("\"xen1\".\"vm1\".\"cpu1\"", "secret"));
    }

    @Test
    public void counterTreeLeavesOutVirtualMachinesRunningElsewhere() {
        change(VM2_RUNS_ELSEWHERE);
        String tree = ((SelfDescribing) counter).getDefinition("en", 1L, address, true).getParameters().iterator()
                .next().additionalProperties.get(0).getValue();
        assertTrue(tree.contains("vm1") && !tree.contains("vm2"));
    }

    @Test
    public void probeOfAnUnknownCounterGivesNull() throws Throwable {
        // An unknown host, VM or counter gives null rather than an exception.
        assertNull(probe("\"xen2\".\"cpu0\"", "secret"));
        assertNull(probe("\"xen1\".\"vm3\".\"cpu0\"", "secret"));
        assertNull(probe("\"xen1\".\"fan0\"", "secret"));
    }

    @Test
    public void probeFailsWithVxGeneralExceptionWhenItCannotConnect() throws Throwable {
        try {
            // A failed login, unlike an unknown counter, throws VxGeneralException carrying the
            // server's message. The fail() call catches the case where nothing is thrown.
            probe("\"xen1\".\"cpu0\"", "wrong");
            fail();
        }
        catch (VxGeneralException e) {
            assertEquals("Authentication error", e.getMessage());
        }
    }

    @Test
    public void validateParamChecksTheChosenCounter() {
        SelfDescribing definition = (SelfDescribing) counter;
        // An empty string means the value is valid, and an empty counter returns the parameter's
        // name.
        assertEquals("", definition.validateParam("counter", "\"xen1\".\"cpu0\""));
        assertEquals("counter", definition.validateParam("counter", ""));
        assertEquals("" + "limit".hashCode(), definition.validateParam("limit", "10"));
    }

    /**
     * Adds the counter path to the parameters StandInCase builds for the given password. The first
     * argument is null and 30 is passed through as is.
     */
    private String probe(String counterPath, String password) throws Throwable {
        Map<String, Object> parameters = parameters(password);
        parameters.put("counter", counterPath);
        return ((CounterProbingModule) counter).probeStatistics(null, 1L, parameters, 30);
    }
}
