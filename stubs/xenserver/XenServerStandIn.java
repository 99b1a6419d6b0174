/*
 * Stand-in for a Citrix XenServer host, which can't be had here: not a rebuild of one. It listens on
 * 127.0.0.1, over HTTP on one port and over HTTPS on another, and serves on both, from the records of a
 * JSON data file, what the module asks of http://<host> and https://<host>: XenAPI over XML-RPC (POST /),
 * the rrd_updates statistics (GET /rrd_updates) and the welcome page (GET /). Its HTTPS key and
 * certificate (for 127.0.0.1, password changeit) are xenserver.p12 beside the data file.
 * Started as: XenServerStandIn <port> <https port> <data file>.
 */
package xenserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class XenServerStandIn {
    /** VM power calls: the call, the state it needs and the state it leaves. */
    private static final String[][] POWER_CALLS = {
            {"start", "Halted", "Running"}, {"suspend", "Running", "Suspended"}, {"resume", "Suspended", "Running"},
            {"unpause", "Paused", "Running"}, {"pause", "Running", "Paused"}, {"clean_shutdown", "Running", "Halted"},
            {"hard_shutdown", "Running", "Halted"}, {"clean_reboot", "Running", "Running"},
            {"hard_reboot", "Running", "Running"}};

    private final Map<String, Object> data;
    private final Set<String> sessions = new HashSet<String>();
    private final HttpServer server;
    private final HttpsServer httpsServer;
    private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() { };
    private int sessionCount = 0;

    public static void main(String[] args) throws Exception {
        XenServerStandIn standIn = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("XenServer stand-in listening on 127.0.0.1:" + standIn.getPort() + " (HTTP) and 127.0.0.1:"
                + standIn.getHttpsPort() + " (HTTPS)");
    }

    @SuppressWarnings("unchecked")
    public static XenServerStandIn start(int port, int httpsPort, File dataFile) throws Exception {
        InputStreamReader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8);
        try {
            return new XenServerStandIn(new Gson().fromJson(reader, Map.class), port, httpsPort,
                    new File(dataFile.getParentFile(), "xenserver.p12"));
        }
        finally {
            reader.close();
        }
    }

    private XenServerStandIn(Map<String, Object> data, int port, int httpsPort, File keyFile) throws Exception {
        this.data = data;
        rpc.setHandlerMapping(name -> this::call);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream keys = new FileInputStream(keyFile)) {
            keyStore.load(keys, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer listener : new HttpServer[] {server, httpsServer}) {
            listener.createContext("/", this::handle);
            listener.start();
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getHttpsPort() {
        return httpsServer.getAddress().getPort();
    }

    /** The records and statistics it serves, live: a change shows in the next answer. */
    public Map<String, Object> getData() {
        return data;
    }

    public void stop() {
        server.stop(0);
        httpsServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Type", "text/xml");
                rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
                    public InputStream newInputStream() {
                        return exchange.getRequestBody();
                    }

                    public OutputStream newOutputStream() throws IOException {
                        exchange.sendResponseHeaders(200, 0);
                        return exchange.getResponseBody();
                    }

                    public void close() {
                        exchange.close();
                    }
                });
            }
            else if (exchange.getRequestURI().getPath().equals("/rrd_updates")) {
                // Only HTTP Basic credentials with the data file's user and password are accepted;
                // XenServer also takes a session_id query parameter on rrd_updates, which here
                // gets 401.
                String credential = "Basic " + Base64.getEncoder().encodeToString(
                        (data.get("user") + ":" + data.get("password")).getBytes(StandardCharsets.UTF_8));
                if (credential.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    reply(exchange, 200, "text/xml", rrdUpdates(exchange.getRequestURI().getQuery()));
                }
                else {
                    reply(exchange, 401, "text/plain", "Unauthorized");
                }
            }
            else {
                reply(exchange, 200, "text/html", "<html><head><title>" + data.get("title")
                        + "</title></head><body></body></html>");
            }
        }
        catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The xport of the data file's RRD: row i is stamped now - i * step, and rows before start are left out. */
    @SuppressWarnings("unchecked")
    private synchronized String rrdUpdates(String query) {
        long start = 0;
        // Only start is read, and a missing one counts as 0, so every row is sent; XenServer also
        // reads cf, interval and host, which are ignored here.
        for (String parameter : String.valueOf(query).split("&")) {
            if (parameter.startsWith("start=")) {
                start = Long.parseLong(parameter.substring("start=".length()));
            }
        }
        Map<String, Object> rrd = (Map<String, Object>) data.get("rrd");
        long step = ((Number) rrd.get("step")).longValue();
        long now = System.currentTimeMillis() / 1000;

        StringBuilder xml = new StringBuilder("<xport><meta><step>" + step + "</step><legend>");
        for (Object legend : (List<Object>) rrd.get("legend")) {
            xml.append("<entry>").append(legend).append("</entry>");
        }
        xml.append("</legend></meta><data>");
        List<List<Object>> rows = (List<List<Object>>) rrd.get("rows");
        for (int i = 0; i < rows.size() && now - i * step >= start; i++) {
            xml.append("<row><t>").append(now - i * step).append("</t>");
            for (Object value : rows.get(i)) {
                xml.append("<v>").append(((Number) value).doubleValue()).append("</v>");
            }
            xml.append("</row>");
        }
        return xml.append("</data></xport>").toString();
    }

    /** One XenAPI call: a generic dispatch over the data file's records, by class and field name. */
    @SuppressWarnings("unchecked")
    private synchronized Object call(XmlRpcRequest request) {
        String[] method = request.getMethodName().split("\\.", 2);
        String type = method[0];
        String call = method.length > 1 ? method[1] : "";
        Object[] params = new Object[request.getParameterCount()];
        for (int i = 0; i < params.length; i++) {
            params[i] = request.getParameter(i);
        }
        String reference = params.length > 1 ? String.valueOf(params[1]) : "";

        if (request.getMethodName().equals("session.login_with_password")) {
            if (params.length > 1 && data.get("user").equals(params[0]) && data.get("password").equals(params[1])) {
                String session = "OpaqueRef:session-" + (++sessionCount);
                sessions.add(session);
                return success(session);
            }
            return failure("SESSION_AUTHENTICATION_FAILED", String.valueOf(params.length > 0 ? params[0] : ""),
                    "Authentication failure");
        }
        if (params.length == 0 || !sessions.contains(params[0])) {
            return failure("SESSION_INVALID", String.valueOf(params.length > 0 ? params[0] : ""));
        }
        if (request.getMethodName().equals("session.logout")) {
            sessions.remove(params[0]);
            return success("");
        }

        Map<String, Object> records = (Map<String, Object>) ((Map<String, Object>) data.get("records")).get(
                type.equals("session") ? "host" : type);
        if (records == null) {
            return failure("MESSAGE_METHOD_UNKNOWN", request.getMethodName());
        }
        // The first host in the data file is returned whatever the session, where XenServer gives
        // the host the session was opened on; with one host the two agree.
        if (request.getMethodName().equals("session.get_this_host")) {
            return success(records.keySet().iterator().next());
        }
        if (call.equals("get_all_records")) {
            return success(records);
        }
        if (call.equals("get_by_uuid")) {
            for (Map.Entry<String, Object> entry : records.entrySet()) {
                if (((Map<String, Object>) entry.getValue()).get("uuid").equals(reference)) {
                    return success(entry.getKey());
                }
            }
            return failure("UUID_INVALID", type, reference);
        }

        Map<String, Object> record = (Map<String, Object>) records.get(reference);
        if (record == null) {
            return failure("HANDLE_INVALID", type, reference);
        }
        if (call.equals("get_record")) {
            return success(record);
        }
        if (call.startsWith("get_") && record.containsKey(call.substring(4))) {
            return success(record.get(call.substring(4)));
        }
        for (String[] power : POWER_CALLS) {
            // Arguments after the VM reference are ignored, so start always leaves the VM Running,
            // where XenServer's start with start_paused set to true leaves it Paused.
            if (type.equals("VM") && call.equals(power[0])) {
                if (!power[1].equals(record.get("power_state"))) {
                    return failure("VM_BAD_POWER_STATE", reference, power[1].toLowerCase(),
                            String.valueOf(record.get("power_state")).toLowerCase());
                }
                record.put("power_state", power[2]);
                // a running or paused VM is resident on this host, a halted or suspended one nowhere
                Map<String, Object> hosts = (Map<String, Object>) ((Map<String, Object>) data.get("records")).get("host");
                record.put("resident_on", power[2].equals("Running") || power[2].equals("Paused")
                        ? hosts.keySet().iterator().next() : "OpaqueRef:NULL");
                return success("");
            }
        }
        return failure("MESSAGE_METHOD_UNKNOWN", request.getMethodName());
    }

    private static Map<String, Object> success(Object value) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("Status", "Success");
        result.put("Value", value);
        return result;
    }

    private static Map<String, Object> failure(String... errorDescription) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("Status", "Failure");
        result.put("ErrorDescription", Arrays.asList(errorDescription));
        return result;
    }
}
