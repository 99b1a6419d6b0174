/*
 * Stand-in for the host network management system's plug-in API, which no registry serves:
 * only the members that citrix-xenserver-module and its example host use.
 */
package com.veraxsystems.eNetworkManagementSystem.core.sensor.tester;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Checks a service at a URL: the connection is opened and the subclass's scenario decides whether the
 * answer is the expected service.
 */
public abstract class URLServiceTester {
    protected HttpURLConnection connection;

    protected abstract void scenario() throws IOException, ProtocolException;

    public boolean simpleTest(String url) {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            scenario();
            return true;
        }
        catch (IOException e) {
            return false;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
