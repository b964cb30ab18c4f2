/*
 * Shows the module embedded as a back end would use it: it seeds a MemoryDao, builds CouponModule
 * on local Redis and RabbitMQ, delivers two "spring" coupons, consumes one, and waits for each
 * worker's DAO write before printing the rows.
 */
package com.github.elrarel.coupon

import com.github.elrarel.coupon.pojo.Wxcoupondetails
import com.github.elrarel.rabbit.CachingRabbitConnFactory
import redis.clients.jedis.JedisPool
import java.util.Date
import kotlin.system.exitProcess

/**
 * Embeds the module as a back end does: delivers two coupons to a user and consumes one.
 */
fun main() {
    // The timestamp prefix keeps coupon ids distinct from entries earlier runs left in Redis.
    val dao = seedDao("ex${System.currentTimeMillis()}")
    val module = CouponModule(JedisPool("localhost", 6379), CachingRabbitConnFactory("localhost", 5672), dao)
    val user = "user-1"

    val delivered = module.deliverCoupons(Delivery(user, "spring", 2) {
        it.copy(openId = user, status = 99, sourceDate = Date())
    })
    println("delivered: $delivered")
    val ids = delivered.map { it.couponId }
    waitFor("the deliver worker") { dao.selectCoupon(Wxcoupondetails(openId = user, status = 99)).size == 2 }

    module.consumeCoupon(user, delivered[0]) { it.copy(status = 1) }
    println("consumed: ${delivered[0].couponId}")
    waitFor("the consume worker") { dao.selectCoupon(Wxcoupondetails(couponId = ids[0], status = 1)).size == 1 }

    dao.coupons.filter { it.couponId in ids }.forEach { println("DAO row: $it") }
    // Ends the JVM explicitly while the module's broker connection is still open.
    exitProcess(0)
}
