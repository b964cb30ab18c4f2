// Stand-in for com.github.elrarel.rabbit, a RabbitMQ helper library that no registry serves: a small
// replacement over com.rabbitmq:amqp-client with only the members the coupon module calls.
package com.github.elrarel.rabbit

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.rabbitmq.client.AMQP
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.DefaultConsumer
import com.rabbitmq.client.Envelope

/**
 * Opens one connection to the broker on first use and keeps it; each channel is new.
 */
class CachingRabbitConnFactory(host: String = "localhost", port: Int = 5672,
                               username: String = "guest", password: String = "guest") {
    private val factory = ConnectionFactory().also {
        it.host = host
        it.port = port
        it.username = username
        it.password = password
    }

    val connection: Connection by lazy { factory.newConnection() }

    val enhancedChannel: EnhancedChannel
        get() = EnhancedChannel(connection.createChannel())
}

class EnhancedChannel(val channel: Channel) {
    fun declareDirectExchange(name: String) {
        channel.exchangeDeclare(name, "direct", true)
    }

    fun declareOnlyDurableQueue(name: String) {
        channel.queueDeclare(name, true, false, false, null)
    }

    fun declareBinding(queue: String, exchange: String, routingKey: String) {
        channel.queueBind(queue, exchange, routingKey)
    }
}

class RabbitClient(private val factory: CachingRabbitConnFactory) {
    fun sendTo(exchange: String, routingKey: String) = Sender(factory.connection.createChannel(), exchange, routingKey)

    fun from(queue: String) = Receiver(factory.connection.createChannel(), queue)
}

class Sender(private val channel: Channel, private val exchange: String, private val routingKey: String) {
    fun sendJson(json: String) {
        val props = AMQP.BasicProperties.Builder().contentType("application/json").deliveryMode(2).build()
        channel.basicPublish(exchange, routingKey, props, json.toByteArray())
    }
}

class Receiver(private val channel: Channel, private val queue: String) {
    inline fun <reified T> work(noinline handler: (T) -> Unit) = work(T::class.java, handler)

    /**
     * Reads each message from JSON into type and hands it to handler; the message is acknowledged after.
     */
    fun <T> work(type: Class<T>, handler: (T) -> Unit) {
        channel.basicConsume(queue, false, object : DefaultConsumer(channel) {
            override fun handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: ByteArray) {
                try {
                    handler(mapper.readValue(body, type))
                } finally {
                    channel.basicAck(envelope.deliveryTag, false)
                }
            }
        })
    }

    private companion object {
        val mapper = jacksonObjectMapper()
    }
}
