/*
 * Checks CitrixXenServerRRD against the HTTPS server that StandInCase starts for each test. The
 * tests cover the column order, rows that come newest first, the copies the getters hand out, and
 * the null results for an absent metric, an empty set of rows and a failed fetch.
 */
package fenberen.bss.enetworkmanagementsystem.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class CitrixXenServerRRDTest extends StandInCase {
    private static final String HOST_CPU0 = "AVERAGE:host:6c1b2b1e-0d4f-4c8e-9a57-1b2c3d4e5f60:cpu0";

    @Test
    public void metricsComeNewestFirst() {
        Date now = new Date();
        // The start is now less 600 seconds. The rows returned are three, five seconds (5000 ms)
        // apart, and the newest lies within five seconds of now.
        CitrixXenServerRRD statistics = CitrixXenServerRRD.getStatistics(address, "root", "secret", now, 600L);

        assertEquals(16, statistics.getLegends().size());
        assertEquals(HOST_CPU0, statistics.getLegends().get(0));
        assertEquals(Double.valueOf(0.25), statistics.getMetricValue(HOST_CPU0));
        assertArrayEquals(new Double[] {0.25, 0.2, 0.15}, statistics.getMetric(HOST_CPU0));

        Date[] timeStamps = statistics.getTimeStamps();
        assertEquals(3, timeStamps.length);
        assertTrue(Math.abs(timeStamps[0].getTime() - now.getTime()) < 5000);
        assertEquals(5000, timeStamps[0].getTime() - timeStamps[1].getTime());
        assertEquals(5000, timeStamps[1].getTime() - timeStamps[2].getTime());
    }

    @Test
    public void metricIsAFreshArrayThatCallersMayScale() {
        CitrixXenServerRRD statistics = CitrixXenServerRRD.getStatistics(address, "root", "secret", new Date(), 600L);
        // Writing into the array from getMetric and clearing the list from getLegends must leave
        // the object unchanged, because both getters return new copies.
        statistics.getMetric(HOST_CPU0)[0] = 25.0;
        statistics.getLegends().clear();
        assertEquals(Double.valueOf(0.25), statistics.getMetricValue(HOST_CPU0));
    }

    @Test
    public void absentMetricOrRowGivesNull() {
        CitrixXenServerRRD statistics = CitrixXenServerRRD.getStatistics(address, "root", "secret", new Date(), 600L);
        assertNull(statistics.getMetric("AVERAGE:host:other:cpu0"));
        assertNull(statistics.getMetricValue("AVERAGE:host:other:cpu0"));

        // a start in the future gives the legends without rows
        CitrixXenServerRRD legendsOnly = CitrixXenServerRRD.getStatistics(address, "root", "secret", new Date(), -600L);
        assertEquals(16, legendsOnly.getLegends().size());
        assertEquals(0, legendsOnly.getTimeStamps().length);
        assertNull(legendsOnly.getMetricValue(HOST_CPU0));
    }

    @Test
    public void failedFetchGivesNoStatistics() {
        // getStatistics catches every Throwable and returns null. That covers the rejected login
        // here and, once the server stops, the refused connection.
        assertNull(CitrixXenServerRRD.getStatistics(address, "root", "wrong", new Date(), 600L));
        standIn.stop();
        assertNull(CitrixXenServerRRD.getStatistics(address, "root", "secret", new Date(), 600L));
    }
}
