/*
 * Shared Redis key builders and RabbitMQ names for the coupon package, exposed to Java as static
 * members of CouponModuleContext.
 */
@file:JvmName("CouponModuleContext")

package com.github.elrarel.coupon

import com.github.elrarel.coupon.pojo.Wxcouponcollect

fun stockKey(batchName: String): String {
    return "stock:$batchName"
}

fun batchKey(): String {
    return "batch"
}

fun couponKey(): String {
    return "cps"
}

fun userKey(openId: String): String {
    return "usr:cp:$openId"
}

fun receiptKey(): String {
    return "receipt"
}

/**
 * Wraps any other key, for example lockKey(stockKey("a")) gives "lock:stock:a".
 */
fun lockKey(key: String): String {
    return "lock:$key"
}

val exchange = "exchange.coupon"

// routing keys
val rk_deliver_cp = "get.available.cp"
val rk_consume_cp = "consume.cp"

val deliverQueue = "queue.coupon.deliver"
val consumeQueue = "queue.coupon.consume"

/**
 * Returned by BatchCache for batch names it does not hold.
 */
val nullBatch = Wxcouponcollect(couponBatch = "_null_batch", depreciation = 99)
