/*
 * Keeps one AMQP connection alive while started, funnelling every state change through a
 * single-thread executor. start queues connect, which opens a consuming channel and a publishing
 * channel. A failure or an unrequested shutdown schedules another attempt three seconds later
 * until stop. publish appends to a pending deque that flush drains in order whenever a connection
 * exists. Incoming deliveries are parsed on the AMQP consumer thread: CONFIG records are written
 * to the config table and CONFIG-REQ records are turned into a request. The message is then handed
 * to CommsNotify on the main thread.
 */
package com.galritro.apac.common.net

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.net.CommsConstants.AMQP_EXCHANGE_NAME
import com.galritro.apac.common.net.CommsConstants.AMQP_MESSAGE_FORMAT
import com.galritro.apac.common.net.CommsConstants.EXCHANGE_NGT
import com.galritro.apac.common.net.CommsConstants.MSG_RECORD_TYPE

import com.rabbitmq.client.AMQP
import com.rabbitmq.client.BuiltinExchangeType
import com.rabbitmq.client.CancelCallback
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.DeliverCallback
import com.rabbitmq.client.Delivery
import com.rabbitmq.client.LongString

import java.util.Date
import java.util.UUID
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * The app's connection to the server over AMQP 0-9-1.
 *
 * Device to server: each message goes to the topic exchange named by its exchangeName header (NGT
 * when it has none). Server to device: exchange NGT, routing key = the device's IMEI, into a queue
 * this client consumes. All connection work and publishing happens on one background thread; the
 * CommsNotify calls are made on the main thread.
 */
class CommsClient(private val context: Context, private val url: String, private val notify: CommsNotify) : CommsPublisher {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread serialises every task, which is what lets connection, pending and
     * declaredExchanges go without locks.
     */
    private val executor = ScheduledThreadPoolExecutor(1) { r -> Thread(r, "CommsClient").apply { isDaemon = true } }

    // Touched only on the executor's thread.
    private var connection: Connection? = null
    private var publishChannel: Channel? = null
    private var connectedBefore = false
    private val declaredExchanges = HashSet<String>()
    private val pending = ArrayDeque<CommsMessage>()

    @Volatile private var running = false

    init {
        // Once stop has shut the executor down, a reconnect still waiting in the delay queue is
        // discarded rather than run.
        executor.executeExistingDelayedTasksAfterShutdownPolicy = false
    }

    /** Connects in the background, and reconnects whenever the connection is lost, until stop(). */
    fun start() {
        running = true
        executor.execute { connect() }
    }

    fun stop() {
        // Cleared first so that any connect or scheduleReconnect already queued returns early.
        running = false
        try {
            executor.execute {
                closeConnection()
                pending.clear()
            }
        } catch (e: Exception) {
            Timber.w(e, "CommsClient already stopped")
        }
        // Tasks queued before this, including the close above, still run. Later execute calls
        // throw, which publish and scheduleReconnect catch.
        executor.shutdown()
    }

    /** Queued for the background thread; waits there while disconnected. */
    override fun publish(msg: CommsMessage) {
        try {
            // The deque is only touched on the executor thread. When disconnected, flush returns
            // at once and the message waits at the tail.
            executor.execute {
                pending.addLast(msg)
                flush()
            }
        } catch (e: Exception) {
            Timber.e(e, "CommsClient stopped, message ${msg.id} dropped")
        }
    }

    private fun connect() {
        // Keeps a repeated start, or a reconnect racing a successful attempt, from opening a
        // second connection.
        if (!running || connection != null) return

        var conn: Connection? = null
        val imei: String
        try {
            // The device queue is bound by the IMEI, so there is nothing to connect for without it.
            imei = Utils(context).deviceImei() ?: throw IllegalStateException("no IMEI yet")

            val factory = ConnectionFactory()
            factory.setUri(url)
            // Recovery is done by this class, through the shutdown listener and scheduleReconnect.
            factory.isAutomaticRecoveryEnabled = false
            factory.connectionTimeout = 5000
            // A 10 s heartbeat lets a dead link be noticed, which fires the shutdown listener
            // below.
            factory.requestedHeartbeat = 10
            factory.threadFactory = ThreadFactory { r -> Thread(r, "CommsClient-amqp").apply { isDaemon = true } }
            conn = factory.newConnection()

            val consumeChannel = conn.createChannel()
            consumeChannel.exchangeDeclare(EXCHANGE_NGT, BuiltinExchangeType.TOPIC, true)
            val queue = consumeChannel.queueDeclare().queue
            consumeChannel.queueBind(queue, EXCHANGE_NGT, imei)
            // With auto-acknowledge, a delivery that fails inside onDelivery is not redelivered.
            consumeChannel.basicConsume(queue, true, DeliverCallback { _, delivery -> onDelivery(delivery) }, CancelCallback { })

            // Set only after the consumer is running, so a failure partway through leaves
            // connection null and the catch aborts conn.
            connection = conn
            publishChannel = conn.createChannel()
            // Channels from an older connection are gone, so every exchange is checked again. NGT
            // was just declared on the consuming channel.
            declaredExchanges.clear()
            declaredExchanges.add(EXCHANGE_NGT)

            // The listener hands over this exact connection so that onConnectionLost can ignore a
            // shutdown of one already replaced.
            val lostConn: Connection = conn
            conn.addShutdownListener { cause ->
                if (!cause.isInitiatedByApplication) {
                    Timber.w("Connection lost: ${cause.message}")
                    executor.execute { onConnectionLost(lostConn) }
                }
            }
        } catch (e: Exception) {
            Timber.w("Connecting to the server failed: ${e.message}")
            try {
                // Releases a half-opened connection; its own errors are ignored.
                conn?.abort()
            } catch (ignored: Exception) {
            }
            connection = null
            publishChannel = null
            // A missing IMEI, for example, is retried every RECONNECT_SECONDS while running.
            scheduleReconnect()
            return
        }

        Timber.d("Connected to the server, device queue bound to $imei")
        // Only the first success has isReconnect false, so onInit runs once per client.
        val isReconnect = connectedBefore
        connectedBefore = true
        mainHandler.post {
            if (!isReconnect) notify.onInit(this)
            // A false return makes the client ask for all config, with null payload ids.
            if (!notify.onConnect(isReconnect)) notify.requestConfig(null)
        }
        // Sends what was queued while disconnected.
        flush()
    }

    private fun onConnectionLost(conn: Connection) {
        // The identity check makes a late shutdown event from an older connection a no-op.
        if (connection !== conn) return
        connection = null
        publishChannel = null
        mainHandler.post { notify.onDisconnect() }
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        if (!running) return
        try {
            executor.schedule({ connect() }, RECONNECT_SECONDS, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Timber.w(e, "CommsClient stopped")
        }
    }

    private fun closeConnection() {
        // connection is cleared before closing, so a failing close still leaves the client
        // disconnected.
        val conn = connection ?: return
        connection = null
        publishChannel = null
        try {
            conn.close()
        } catch (e: Exception) {
            Timber.w(e, "Closing the connection failed")
        }
    }

    /** Sends the queued messages in order while connected; what can't go now waits for the next connection. */
    private fun flush() {
        while (pending.isNotEmpty()) {
            val conn = connection ?: return
            val msg = pending.first()
            try {
                send(conn, msg)
                pending.removeFirst()
            } catch (e: Exception) {
                // If the connection dropped, the message stays at the head and is retried on the
                // next connection. If it is still open, the message is dropped so it cannot block
                // the rest. With queue [a, b, c] and the connection closing while b is sent: a is
                // gone, and b and c wait.
                if (!conn.isOpen) {
                    Timber.w("Connection lost while publishing ${msg.id}, it waits for the next connection")
                    return
                }
                Timber.e(e, "Publishing ${msg.id} failed, message dropped")
                pending.removeFirst()
            }
        }
    }

    private fun send(conn: Connection, msg: CommsMessage) {
        // A missing header map or header falls back to NGT; any other value is used through
        // toString.
        val exchange = msg.headers?.get(AMQP_EXCHANGE_NAME)?.toString() ?: EXCHANGE_NGT
        val channel = channelWithExchange(conn, exchange)

        val props = AMQP.BasicProperties.Builder()
            .messageId(msg.id)
            .headers(msg.headers)
            .contentType(msg.headers?.get(AMQP_MESSAGE_FORMAT)?.toString())
            .build()
        // A null routing key becomes "" and a null body becomes zero bytes.
        channel.basicPublish(exchange, msg.routingKey ?: "", props, msg.body ?: ByteArray(0))
        Timber.d("Published ${msg.id} to $exchange ${msg.routingKey}")
    }

    /**
     * The publishing channel, with the exchange declared once per connection: an exchange that
     * already exists is used as it is (whatever its type), else it is declared a durable topic.
     */
    private fun channelWithExchange(conn: Connection, exchange: String): Channel {
        var channel = openPublishChannel(conn)
        // The empty name is the default exchange, which cannot be declared.
        if (exchange.isEmpty() || declaredExchanges.contains(exchange)) return channel
        try {
            channel.exchangeDeclarePassive(exchange)
        } catch (e: Exception) {
            // A failed passive declare closes the channel.
            publishChannel = null
            // If this declare also throws, the exception reaches flush and the exchange stays
            // unrecorded, so the next message tries again.
            channel = openPublishChannel(conn)
            channel.exchangeDeclare(exchange, BuiltinExchangeType.TOPIC, true)
        }
        declaredExchanges.add(exchange)
        return channel
    }

    private fun openPublishChannel(conn: Connection): Channel {
        val current = publishChannel
        // A channel closed by a channel-level error is replaced rather than reused.
        if (current != null && current.isOpen) return current
        val channel = conn.createChannel()
        publishChannel = channel
        return channel
    }

    /** Runs on the AMQP client's consumer thread. */
    private fun onDelivery(delivery: Delivery) {
        val props = delivery.properties
        // A message without an id gets a random UUID.
        val msg = CommsMessage(props.messageId ?: UUID.randomUUID().toString())
        msg.routingKey = delivery.envelope.routingKey
        // LongString header values become Strings for the listener.
        msg.headers = props.headers?.mapValues { (_, v) -> if (v is LongString) v.toString() else v }
        msg.body = delivery.body

        var configReq: Pair<String, ArrayList<String>>? = null
        try {
            // A body that is not JSON is still forwarded to onMessage; only the config handling is
            // skipped.
            val jo = JSONObject(String(delivery.body, Charsets.UTF_8))
            when (jo.optString(MSG_RECORD_TYPE)) {
                "CONFIG" -> storeConfig(jo)
                "CONFIG-REQ" -> {
                    val payloadIds = ArrayList<String>()
                    val ids = jo.optJSONArray("PayloadIds")
                    if (ids != null) {
                        for (i in 0 until ids.length()) payloadIds.add(ids.optString(i))
                    }
                    configReq = Pair(jo.optString("Service"), payloadIds)
                }
            }
        } catch (e: JSONException) {
            Timber.w("Message ${msg.id} on ${msg.routingKey} is not JSON: ${e.message}")
        } catch (e: Exception) {
            Timber.e(e, "Handling message ${msg.id} failed")
        }

        // storeConfig has already finished on the consumer thread. Within this runnable, the
        // config request is handled before onMessage.
        mainHandler.post {
            configReq?.let { notify.requestConfigOnRequestedService(it.first, it.second) }
            notify.onMessage(msg)
        }
    }

    /**
     * Each service's settings become rows (env, Code, key, value) with source SERVER; the codes
     * whose Enabled is true become the (env, COMMON, enabled.services) row as a JSON array.
     */
    private fun storeConfig(jo: JSONObject) {
        val utils = Utils(context)
        val env = utils.environment()
        val dao = CommonDatabase.get(context).configDao()
        // All rows of one CONFIG share this timestamp.
        val now = utils.dateTimeFormatter.format(Date())

        val enabled = JSONArray()
        // Example: Services [{Code:"A", Enabled:true, Settings:{x:"1"}}, {Code:"B"}] stores (env,
        // A, x, 1) and (env, COMMON, enabled.services, ["A"]).
        val services = jo.optJSONArray("Services") ?: JSONArray()
        for (i in 0 until services.length()) {
            val so = services.optJSONObject(i) ?: continue
            val code = so.optString("Code")
            if (code.isEmpty()) continue
            if (so.optBoolean("Enabled")) enabled.put(code)

            // The Enabled check comes before this, so a service without Settings can still be
            // enabled.
            val settings = so.optJSONObject("Settings") ?: continue
            settings.keys().forEach { key ->
                dao.add(serverConfig(env, code, key, settings.optString(key), now))
            }
        }
        // Written even when empty, so a CONFIG naming no enabled service stores "[]".
        dao.add(serverConfig(env, "COMMON", "enabled.services", enabled.toString(), now))
        Timber.d("Config stored, enabled services: $enabled")
    }

    private fun serverConfig(env: String, code: String, key: String, value: String, now: String): Config {
        return Config().apply {
            this.environment = env
            this.scope = code
            this.key = key
            this.value = value
            this.createdAt = now
            this.source = "SERVER"
        }
    }

    companion object {
        /**
         * Applies to every failed attempt and every lost connection, with no backoff.
         */
        private const val RECONNECT_SECONDS = 3L
    }
}
