/*
 * Stand-in for the fleet back-end server (not a rebuild of it): registration over HTTP and the
 * device records over AMQP on this machine's RabbitMQ broker.
 *
 *   java -cp "$(cat target/classpath.txt)" stubs/server/BackendStandIn.java serve stubs/server/config.json CODE...
 *       POST /register on :8080 (the CODEs given are accepted, others get 401); prints every record
 *       the devices send to exchange NGT; answers each CONFIG request with the services in the file.
 *   java -cp "$(cat target/classpath.txt)" stubs/server/BackendStandIn.java send IMEI FILE.json
 *       sends one JSON record (GEO-MFT, ROUTE-TO, CONFIG-REQ) to the device with that IMEI.
 *
 * Broker URL: env AMQP_URL, default amqp://guest:guest@localhost:5672.
 */

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class BackendStandIn {
    static final String EXCHANGE = "NGT";

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && args[0].equals("serve")) {
            serve(Files.readString(Path.of(args[1])), Set.copyOf(Arrays.asList(args).subList(2, args.length)));
        } else if (args.length == 3 && args[0].equals("send")) {
            send(args[1], Files.readString(Path.of(args[2])));
        } else {
            System.err.println("usage: BackendStandIn serve CONFIG.json CODE... | send IMEI FILE.json");
            System.exit(2);
        }
    }

    static Connection connect() throws Exception {
        String url = System.getenv().getOrDefault("AMQP_URL", "amqp://guest:guest@localhost:5672");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(url);
        factory.setNetworkRecoveryInterval(2000);
        return factory.newConnection("backend-stand-in");
    }

    static void send(String imei, String json) throws Exception {
        try (Connection conn = connect(); Channel ch = conn.createChannel()) {
            ch.exchangeDeclare(EXCHANGE, BuiltinExchangeType.TOPIC, true);
            ch.confirmSelect();
            publishJson(ch, imei, json);
            ch.waitForConfirmsOrDie(5000);
            System.out.println("sent to " + imei + ": " + json.trim());
        }
    }

    static void publishJson(Channel ch, String routingKey, String json) throws IOException {
        java.util.Map<String, Object> headers = new HashMap<>();
        headers.put("messageFormat", "application/json");
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                .messageId(UUID.randomUUID().toString())
                .contentType("application/json")
                .headers(headers)
                .build();
        ch.basicPublish(EXCHANGE, routingKey, props, json.getBytes(StandardCharsets.UTF_8));
    }

    static void serve(String configJson, Set<String> codes) throws Exception {
        // The answer's services are taken from the file as they are.
        JSONObject config = new JSONObject(configJson);
        JSONObject answer = new JSONObject()
                .put("RecordType", "CONFIG")
                .put("Services", config.getJSONArray("Services"));

        HttpServer http = HttpServer.create(new InetSocketAddress(8080), 0);
        http.createContext("/register", ex -> register(ex, codes));
        http.start();
        System.out.println("POST /register on :8080, accepting codes " + codes);

        Connection conn = connect();
        Channel ch = conn.createChannel();
        ch.exchangeDeclare(EXCHANGE, BuiltinExchangeType.TOPIC, true);
        String queue = ch.queueDeclare().getQueue();
        for (String key : new String[] {"tracking.#", "#.config", "*.reg"}) {
            ch.queueBind(queue, EXCHANGE, key);
        }
        DeliverCallback onRecord = (tag, d) -> {
            java.util.Map<String, Object> headers = d.getProperties().getHeaders();
            Object format = headers == null ? null : headers.get("messageFormat");
            String body = readable(d.getBody(), format == null ? null : format.toString());
            System.out.println("<< " + d.getEnvelope().getRoutingKey() + " " + headers + "\n   " + body);
            try {
                JSONObject record = new JSONObject(body);
                if (record.optString("RecordType").equals("CONFIG") && !record.optString("DeviceId").isEmpty()) {
                    publishJson(ch, record.getString("DeviceId"), answer.toString());
                    System.out.println(">> CONFIG to " + record.getString("DeviceId"));
                }
            } catch (org.json.JSONException notJson) {
                // CBOR records and anything else are only printed.
            }
        };
        ch.basicConsume(queue, true, onRecord, tag -> { });
        System.out.println("Listening on exchange " + EXCHANGE + " (tracking.#, #.config, *.reg); Ctrl-C stops");

        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            http.stop(0);
            try {
                conn.close();
            } catch (Exception ignored) {
            }
            stopped.countDown();
        }));
        stopped.await();
    }

    static void register(HttpExchange ex, Set<String> codes) throws IOException {
        int status;
        String message;
        if (!ex.getRequestMethod().equals("POST")) {
            status = 405;
            message = "POST only";
        } else {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("<< POST /register " + body);
            String code = "";
            try {
                code = new JSONObject(body).optString("Code");
            } catch (org.json.JSONException e) {
                // no code: refused below
            }
            status = codes.contains(code) ? 200 : 401;
            message = status == 200 ? "Registered" : "Unknown registration code";
        }
        byte[] answer = ("{\"Message\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    /** JSON as it is; gzipped CBOR decoded; anything else as text. */
    static String readable(byte[] body, String format) {
        if (format != null && format.startsWith("application/cbor")) {
            try {
                byte[] cbor = format.endsWith("+gzip")
                        ? new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes()
                        : body;
                StringBuilder sb = new StringBuilder();
                for (DataItem item : CborDecoder.decode(cbor)) {
                    append(sb, item);
                }
                return sb.toString();
            } catch (Exception e) {
                return "(undecodable " + format + ": " + e + ")";
            }
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    static void append(StringBuilder sb, DataItem item) {
        if (item.hasTag()) {
            sb.append(item.getTag().getValue()).append('(');
        }
        if (item instanceof Map) {
            Map map = (Map) item;
            sb.append('{');
            Iterator<DataItem> keys = map.getKeys().iterator();
            while (keys.hasNext()) {
                DataItem key = keys.next();
                append(sb, key);
                sb.append(": ");
                append(sb, map.get(key));
                if (keys.hasNext()) sb.append(", ");
            }
            sb.append('}');
        } else if (item instanceof Array) {
            List<DataItem> items = ((Array) item).getDataItems();
            sb.append('[');
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) sb.append(", ");
                append(sb, items.get(i));
            }
            sb.append(']');
        } else if (item instanceof co.nstant.in.cbor.model.UnicodeString) {
            sb.append('"').append(item).append('"');
        } else if (item instanceof co.nstant.in.cbor.model.AbstractFloat) {
            sb.append(((co.nstant.in.cbor.model.AbstractFloat) item).getValue());
        } else if (item instanceof co.nstant.in.cbor.model.DoublePrecisionFloat) {
            sb.append(((co.nstant.in.cbor.model.DoublePrecisionFloat) item).getValue());
        } else {
            sb.append(item);
        }
        if (item.hasTag()) {
            sb.append(')');
        }
    }
}
