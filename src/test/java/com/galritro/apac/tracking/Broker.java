package com.galritro.apac.tracking;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.DataItem;

/**
 * The server's side of the local broker for tests: takes the records the device sends (exchange
 * NGT, tracking.*) and sends the device messages (routing key = its IMEI).
 */
public class Broker implements AutoCloseable {

    public static class Record {
        public final String routingKey;
        public final Map<String, Object> headers;
        public final byte[] body;

        Record(String routingKey, Map<String, Object> headers, byte[] body) {
            this.routingKey = routingKey;
            this.headers = headers;
            this.body = body;
        }

        public JSONObject json() {
            try {
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        public String type() {
            return json().optString("RecordType");
        }

        /** The gzipped CBOR body of a PR2. */
        public DataItem cbor() throws Exception {
            return CborDecoder.decode(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes()).get(0);
        }
    }

    private final Connection connection;
    private final Channel channel;
    private final String imei;
    private final String queue;
    private final List<Record> records = new ArrayList<>();
    private int taken = 0;

    public Broker(String imei) throws Exception {
        this.imei = imei;
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqp://guest:guest@localhost:5672");
        connection = factory.newConnection();
        channel = connection.createChannel();
        channel.exchangeDeclare("NGT", BuiltinExchangeType.TOPIC, true);
        queue = channel.queueDeclare().getQueue();
        channel.queueBind(queue, "NGT", "tracking.#");
        channel.basicConsume(queue, true, (tag, delivery) -> {
            Map<String, Object> headers = delivery.getProperties().getHeaders();
            String body = new String(delivery.getBody(), StandardCharsets.UTF_8);
            boolean ours = (headers != null && imei.equals(String.valueOf(headers.get("deviceId"))))
                    || body.contains("\"" + imei + "\"");
            if (ours) {
                synchronized (records) {
                    records.add(new Record(delivery.getEnvelope().getRoutingKey(), headers, delivery.getBody()));
                }
            }
        }, tag -> { });
    }

    /** The next record (after those already taken) that matches, running the app meanwhile. */
    public Record await(AppHost host, long ms, Predicate<Record> match) {
        Record[] found = new Record[1];
        host.runUntil(ms, () -> {
            synchronized (records) {
                for (int i = taken; i < records.size(); i++) {
                    if (match.test(records.get(i))) {
                        found[0] = records.get(i);
                        taken = i + 1;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** The device's next config request (no back-end stand-in may run beside the tests). */
    public Record awaitConfigRequest(AppHost host, long ms) {
        return await(host, ms, r -> r.routingKey.equals("tracking.config"));
    }

    public Record await(AppHost host, long ms, String recordType) {
        return await(host, ms, r -> recordType.equals(r.type()));
    }

    /** All records so far. */
    public List<Record> all() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    /** Sends the device a JSON message as the server does. */
    public void send(JSONObject message) throws Exception {
        send(message.toString());
    }

    public void send(String body) throws Exception {
        channel.basicPublish("NGT", imei, new AMQP.BasicProperties.Builder().contentType("application/json").build(), body.getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the exchange exists; with delete, it is removed as well. */
    public boolean exchangeExists(String exchange, boolean delete) {
        try (Channel probe = connection.createChannel()) {
            probe.exchangeDeclarePassive(exchange);
            if (delete) probe.exchangeDelete(exchange);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Also takes the device's records sent to another exchange under the routing key. */
    public void bind(String exchange, String routingKey) throws Exception {
        channel.exchangeDeclare(exchange, BuiltinExchangeType.TOPIC, true);
        channel.queueBind(queue, exchange, routingKey);
    }

    /** A CONFIG with the given codes enabled, each with the settings given as code, key, value triples. */
    public void sendConfig(String[] enabled, String... settings) throws Exception {
        JSONArray services = new JSONArray();
        for (String code : new String[] {"TRACKING", "SPEED", "GEOFENCE", "ROUTECOMPLIANCE", "COMMON"}) {
            JSONObject service = new JSONObject().put("Code", code).put("Enabled", List.of(enabled).contains(code));
            JSONObject values = new JSONObject();
            for (int i = 0; i + 2 < settings.length + 1; i += 3) {
                if (settings[i].equals(code)) values.put(settings[i + 1], settings[i + 2]);
            }
            services.put(service.put("Settings", values));
        }
        send(new JSONObject().put("RecordType", "CONFIG").put("Services", services));
    }

    @Override
    public void close() throws Exception {
        connection.close();
    }
}
