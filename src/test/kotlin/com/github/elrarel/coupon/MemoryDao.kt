package com.github.elrarel.coupon

import com.github.elrarel.coupon.pojo.Wxcouponcollect
import com.github.elrarel.coupon.pojo.Wxcoupondetails
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The embedding back end's part: a RedisDaoSupport over lists of batches and coupons.
 */
class MemoryDao(batches: List<Wxcouponcollect>, coupons: List<Wxcoupondetails>) : RedisDaoSupport {
    val batches = CopyOnWriteArrayList(batches)
    val coupons = CopyOnWriteArrayList(coupons)

    override fun selectCoupon(coupon: Wxcoupondetails) = coupons.matching(coupon).map { it.copy() }

    override fun selectBatch(batch: Wxcouponcollect) = batches.matching(batch).map { it.copy() }

    @Synchronized
    override fun updateCoupon(coupon: Wxcoupondetails): Int {
        val rows = coupons.filter {
            if (coupon.couponId != null) it.couponId == coupon.couponId else it.couponBatch == coupon.couponBatch
        }
        rows.forEach {
            it.openId = coupon.openId ?: it.openId
            it.status = coupon.status ?: it.status
            it.sourceDate = coupon.sourceDate ?: it.sourceDate
        }
        return rows.size
    }

    override fun notConsumedCoupons() = coupons.filter { it.isStocked() || it.isBlocked() }.map { it.copy() }

    // rows whose fields equal every non-null field of the model
    private fun <T : Any> List<T>.matching(model: T): List<T> {
        val fields = getMapper().convertValue(model, Map::class.java).filterValues { it != null }
        return filter { getMapper().convertValue(it, Map::class.java).entries.containsAll(fields.entries) }
    }
}

/**
 * Two active batches, "spring" (fixed window from yesterday to 30 days ahead) and "welcome" (7 days
 * after receipt), with three stocked coupons each; the coupon ids start with run.
 */
fun seedDao(run: String) = MemoryDao(
        listOf(Wxcouponcollect(couponBatch = "spring", issueType = 0, startDate = plusDays(-1), endDate = plusDays(30), ref2 = "1"),
                Wxcouponcollect(couponBatch = "welcome", issueType = 1, ref1 = "7", ref2 = "1")),
        listOf("spring", "welcome").flatMap { batch ->
            (1..3).map { Wxcoupondetails(couponId = "$run-$batch-$it", couponBatch = batch, status = 0) }
        })

/**
 * Waits up to ten seconds for a queue worker's write.
 */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
}
