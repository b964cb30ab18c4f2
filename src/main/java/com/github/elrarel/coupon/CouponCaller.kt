/*
 * Publishes coupons as JSON to the coupon exchange, with one sender per routing key created at
 * construction. Delivery sends one message per coupon in the list, consumption sends one per call,
 * and each payload is logged before sending.
 */
package com.github.elrarel.coupon

import com.github.elrarel.coupon.pojo.Wxcoupondetails
import com.github.elrarel.rabbit.RabbitClient
import org.slf4j.LoggerFactory

class CouponCaller(val rabbit: RabbitClient) {
    private val logger = LoggerFactory.getLogger(CouponCaller::class.java)
    private val consumeCaller = rabbit.sendTo(
            exchange,
            rk_consume_cp)
    private val deliverCaller = rabbit.sendTo(
            exchange,
            rk_deliver_cp
    )

    fun sendDeliverMessage(coupons: List<Wxcoupondetails>) {
        coupons.forEach {
            // apply logs the JSON string and then passes that same string on to sendJson.
            deliverCaller.sendJson(it.toJson().apply {
                logger.info("Coupon Delivery Message: $this")
            })
        }
    }

    fun sendConsumeMessage(coupon: Wxcoupondetails) {
        consumeCaller.sendJson(coupon.toJson().apply {
            logger.info("Coupon Consumption Message: $this")
        })
    }
}
