/*
 * Ties the coupon features together: stock and coupon changes are first applied in Redis, then
 * published to RabbitMQ so CouponWorker can write them to the database later. Construction
 * declares the exchange, queues and bindings, schedules the nightly audit and starts the worker's
 * listeners, which CouponModule itself never calls afterwards.
 */
package com.github.elrarel.coupon

import com.github.elrarel.coupon.pojo.Wxcouponcollect
import com.github.elrarel.coupon.pojo.Wxcoupondetails
import com.github.elrarel.rabbit.CachingRabbitConnFactory
import com.github.elrarel.rabbit.EnhancedChannel
import com.github.elrarel.rabbit.RabbitClient
import redis.clients.jedis.JedisPool
import java.util.Calendar
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class CouponModule(
        pool: JedisPool,
        rabbitConnFactory: CachingRabbitConnFactory,
        dao: RedisDaoSupport
) {
    private val rabbit = RabbitClient(rabbitConnFactory)
    private val redis = CouponRedis(pool, dao)

    private val caller = CouponCaller(rabbit)

    private val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1)

    /**
     * Properties and init blocks run top to bottom, so the queues are declared here before worker,
     * defined below, starts listening on them.
     */
    init {
        rabbitConnFactory.enhancedChannel.prepare()
        midnightJob()
    }

    private val worker = CouponWorker(rabbit, dao)

    // first run at the next day boundary, then every 24 hours
    private fun midnightJob() {
        // Example: at 15:40 HOUR_OF_DAY is 15, so the first delay is 24 - 15 = 9 hours, giving
        // 00:40; minutes are ignored, and at hour 0 the delay is a full 24 hours.
        scheduler.scheduleAtFixedRate(
                NightAuditJob(redis)::execute,
                24 - Calendar.getInstance().get(Calendar.HOUR_OF_DAY).toLong(),
                24,
                TimeUnit.HOURS)
    }

    private fun EnhancedChannel.prepare() {
        declareDirectExchange(exchange)

        declareOnlyDurableQueue(deliverQueue)
        declareOnlyDurableQueue(consumeQueue)

        declareBinding(
                deliverQueue,
                exchange,
                rk_deliver_cp
        )
        declareBinding(
                consumeQueue,
                exchange,
                rk_consume_cp
        )
    }

    fun deliverCoupons(delivery: Delivery): List<Wxcoupondetails> {
        val list = redis.deliverCoupons(delivery)
        // Messages go out only after Redis returns the delivered list; the database update happens
        // later, in CouponWorker.
        caller.sendDeliverMessage(list)
        return list
    }

    fun refreshStockByBatch(batchName: String) {
        redis.refreshStockByBatch(batchName)
    }

    fun refreshBatch(batch: Wxcouponcollect) {
        redis.refreshBatch(batch)
    }

    fun consumeCoupon(openId: String,
                      coupon: Wxcoupondetails,
                      couponUpdate: (Wxcoupondetails) -> Wxcoupondetails = { it }) {
        // With the default couponUpdate the coupon is passed on unchanged.
        val updated = redis.consumeCoupon(openId, coupon, couponUpdate)
        caller.sendConsumeMessage(updated)

    }
}
