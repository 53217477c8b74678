/*
 * Stand-in for the two servers the app posts JSON to (its URLs name the placeholder hosts auth.example and
 * stats.example; persist.sys.zlink.server points both at this one server on 127.0.0.1):
 * - the licence server (/check-regV4, /regV4, /unbindTdKeyV4): it ALWAYS refuses, answering
 *   {"code":<non-zero>,"msg":"..."} with the device id or code it was sent; it never activates anything;
 * - the stats server (/stat): it records each report body, prints it and answers {"code":0}.
 * While `unavailable` is set, the server is out of service: it answers every request with 503 and records nothing.
 * Run alone: java standin.ServerStandIn [port] (default 18080); in a test: new ServerStandIn(0).start().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerStandIn {
    /** Bodies of the stat reports received, in order. */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    /** Licence requests received, each as "path body". */
    public final List<String> licenceRequests = new CopyOnWriteArrayList<>();
    public volatile boolean unavailable;

    private final int port;
    private HttpServer server;

    public ServerStandIn(int port) {
        this.port = port;
    }

    public ServerStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/check-regV4", ex -> refuse(ex, 1, "Device %s is not activated", "d_id"));
        server.createContext("/regV4", ex -> refuse(ex, 2, "Activation code %s is not valid", "td_key"));
        server.createContext("/unbindTdKeyV4", ex -> refuse(ex, 3, "Device %s has no binding", "d_id"));
        server.createContext("/stat", ex -> {
            if (outOfService(ex)) {
                return;
            }
            String body = read(ex);
            reports.add(body);
            System.out.println("[stats] report " + body);
            answer(ex, 200, "{\"code\":0}");
        });
        server.start();
        System.out.println("[servers] listening on 127.0.0.1:" + getPort());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void refuse(HttpExchange ex, int code, String msg, String field) throws IOException {
        if (outOfService(ex)) {
            return;
        }
        String body = read(ex);
        String path = ex.getRequestURI().getPath();
        licenceRequests.add(path + " " + body);
        System.out.println("[licence] " + path + " refused: " + body);
        answer(ex, 200, "{\"code\":" + code + ",\"msg\":\"" + String.format(msg, field(body, field)) + "\"}");
    }

    private boolean outOfService(HttpExchange ex) throws IOException {
        if (unavailable) {
            read(ex);
            answer(ex, 503, "{\"msg\":\"Service Unavailable\"}");
        }
        return unavailable;
    }

    /** The string value of one field of a flat JSON body, "" if absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"\\\\]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String read(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 18080).start();
    }
}
