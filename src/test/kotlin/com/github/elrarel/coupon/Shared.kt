package com.github.elrarel.coupon

import com.github.elrarel.coupon.pojo.Wxcoupondetails
import com.github.elrarel.rabbit.CachingRabbitConnFactory
import redis.clients.jedis.Jedis
import redis.clients.jedis.JedisPool
import java.util.Date

/**
 * The one CouponModule of the test JVM (each instance keeps consuming both queues), on the example's
 * seed plus a coupon delivered to the holder.
 */
object Shared {
    val run = "t${System.currentTimeMillis()}"
    val holder = "holder-$run"
    val held = Wxcoupondetails(couponId = "$run-held", couponBatch = "spring", openId = holder, status = 99, sourceDate = Date())
    val dao = seedDao(run).apply { coupons += held.copy() }
    val pool = JedisPool("localhost", 6379)
    val rabbitConnFactory = CachingRabbitConnFactory()
    val module = CouponModule(pool, rabbitConnFactory, dao)

    // the night job's CouponRedis, built as CouponModule builds its own
    val redis = CouponRedis(pool, dao)

    fun <T> jedis(op: Jedis.() -> T): T = pool.resource.use(op)
}
