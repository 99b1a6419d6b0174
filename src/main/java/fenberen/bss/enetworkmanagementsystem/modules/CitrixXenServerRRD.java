package fenberen.bss.enetworkmanagementsystem.modules;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Citrix XenServer RRD statistics, read from the server's rrd_updates xport.
 *
 * Each legend entry (e.g. "AVERAGE:host:UUID:cpu0") names one column; the rows come newest first.
 */
public class CitrixXenServerRRD {
    private static final Logger logger = Logger.getLogger(CitrixXenServerRRD.class);

    private ArrayList<String> legends = new ArrayList<String>();
    private Date[] timeStamps;
    private Double[][] rows;

    /**
     * Fetch statistics from the given time, less the offset in seconds
     *
     * @param address
     * @param user
     * @param password
     * @param date
     * @param offset
     * @return statistics, or null when they could not be fetched
     */
    public static CitrixXenServerRRD getStatistics(String address, String user, String password, Date date,
                                                   Long offset) {
        HttpURLConnection httpConnection = null;
        try {
            // The start is in seconds since the epoch. For example, a date of 1,000,000 ms with
            // offset 600 gives start 1000 - 600 = 400. A negative offset puts the start in the
            // future. A null date or offset throws here and ends in the null return.
            Long time = (date.getTime() / 1000) - offset;
            // Only HTTPS is used. The address may carry a port, as in host:port.
            URL url = new URL("https://" + address.trim() + "/rrd_updates?cf=AVERAGE&host=true&start=" + time);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("GET");

            // Unless both user and password are given, no Authorization header is sent.
            if (user != null && password != null) {
                String userPassword = user.trim() + ":" + password.trim();
                String credential = new String(Base64.encodeBase64(userPassword.getBytes()));
                httpConnection.setRequestProperty("Authorization", "Basic " + credential);
            }

            // Any error status from the server throws here and leads to the null return.
            InputStream stream = httpConnection.getInputStream();
            try {
                return parse(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream));
            }
            finally {
                stream.close();
            }
        }
        catch (Throwable e) {
            logger.error("Could not load CitrixXenServer statistics, " + e.getMessage());
            return null;
        }
        finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    private static CitrixXenServerRRD parse(Document document) {
        CitrixXenServerRRD statistics = new CitrixXenServerRRD();

        // Legends are kept in document order, so legend i names the i-th v value of every row.
        NodeList entries = document.getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            statistics.legends.add(entries.item(i).getTextContent().trim());
        }

        NodeList rowList = document.getElementsByTagName("row");
        statistics.timeStamps = new Date[rowList.getLength()];
        statistics.rows = new Double[rowList.getLength()][];
        for (int i = 0; i < rowList.getLength(); i++) {
            Element row = (Element) rowList.item(i);
            // t is in seconds; multiplying by 1000 gives milliseconds, e.g. 400 gives 400,000 ms.
            String seconds = row.getElementsByTagName("t").item(0).getTextContent().trim();
            statistics.timeStamps[i] = new Date(Long.parseLong(seconds) * 1000);

            NodeList values = row.getElementsByTagName("v");
            statistics.rows[i] = new Double[values.getLength()];
            for (int j = 0; j < values.getLength(); j++) {
                // Double.valueOf also accepts "NaN" and "Infinity".
                statistics.rows[i][j] = Double.valueOf(values.item(j).getTextContent().trim());
            }
        }
        return statistics;
    }

    public Date[] getTimeStamps() {
        return timeStamps;
    }

    public ArrayList<String> getLegends() {
        // The copy keeps callers from changing the legend order, which maps names to columns.
        return new ArrayList<String>(legends);
    }

    /**
     * Values of one metric, newest first
     *
     * @param name legend of the metric
     * @return a new array, one value per row, or null when there is no such metric
     */
    public Double[] getMetric(String name) {
        int column = legends.indexOf(name);
        if (column < 0) {
            return null;
        }

        // A new array, so callers may scale it without changing the stored rows.
        Double[] result = new Double[rows.length];
        for (int i = 0; i < rows.length; i++) {
            result[i] = rows[i][column];
        }
        return result;
    }

    /**
     * Newest value of one metric
     *
     * @param name legend of the metric
     * @return the value, or null when there is no such metric or no row
     */
    public Double getMetricValue(String name) {
        Double[] values = getMetric(name);
        if (values == null || values.length == 0) {
            return null;
        }
        // Index 0 is the newest row because the rows come newest first.
        return values[0];
    }
}
