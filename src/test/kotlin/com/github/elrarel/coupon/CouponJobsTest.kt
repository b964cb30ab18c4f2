/*
 * Exercises the shared CouponModule's delivery, consumption and refresh calls against the Redis
 * pool and MemoryDao from Shared, with every user, batch and coupon name suffixed by run so
 * repeated runs and other test classes do not collide. Redis state is asserted right after each
 * call, while DAO rows, which queue workers write, are polled with waitFor for up to ten seconds.
 */
package com.github.elrarel.coupon

import com.github.elrarel.coupon.Shared.dao
import com.github.elrarel.coupon.Shared.jedis
import com.github.elrarel.coupon.Shared.module
import com.github.elrarel.coupon.Shared.run
import com.github.elrarel.coupon.pojo.Wxcouponcollect
import com.github.elrarel.coupon.pojo.Wxcoupondetails
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.Date

class CouponJobsTest {
    /**
     * Each coupon popped from the "spring" stock is turned into its delivered form: this user,
     * status 99 and received now.
     */
    private fun deliver(user: String, quantity: Int) = module.deliverCoupons(Delivery(user, "spring", quantity) {
        it.copy(openId = user, status = 99, sourceDate = Date())
    })

    /**
     * Reads the first DAO row with that id; indexing throws if the row does not exist.
     */
    private fun daoStatus(couponId: String?) = dao.selectCoupon(Wxcoupondetails(couponId = couponId))[0].status

    @Test
    fun `deliver pops coupons into the user's hand and the worker writes them`() {
        val user = "deliver-$run"
        val coupons = deliver(user, 2)
        assertEquals(listOf(user, user), coupons.map { it.openId })
        assertEquals(coupons.getCouponIds().toSet(), jedis { smembers(userKey(user)) })
        // The DAO write comes from the deliver worker, so it is awaited rather than checked at
        // once.
        waitFor("the deliver worker") { coupons.all { daoStatus(it.couponId) == 99 } }

        // Asking for one more coupon than is left, e.g. 2 when 1 remains, must throw and leave the
        // stock list length unchanged, so nothing is popped for a failed delivery.
        val left = jedis { llen(stockKey("spring")) }
        assertThrows<NoEnoughInventoryException> { deliver(user, left.toInt() + 1) }
        assertEquals(left, jedis { llen(stockKey("spring")) })
    }

    @Test
    fun `consume records the receipt, the worker writes it, and invalid coupons are rejected`() {
        val user = "consume-$run"
        val coupon = deliver(user, 1)[0]
        // Waiting here means the later status 1 check can only be met by the consume worker's
        // write.
        waitFor("the deliver worker") { daoStatus(coupon.couponId) == 99 }
        module.consumeCoupon(user, coupon) { it.copy(status = 1) }
        // Consuming records the coupon id under the user in the receipt hash and removes it from
        // the user's set and the coupon hash.
        assertEquals(user, jedis { hget(receiptKey(), coupon.couponId) })
        assertFalse(jedis { sismember(userKey(user), coupon.couponId) || hexists(couponKey(), coupon.couponId) })
        waitFor("the consume worker") { daoStatus(coupon.couponId) == 1 }

        // The held coupon is moved to "welcome" (valid 7 days after receipt) and dated 8 days
        // back, so its interval has passed.
        val stale = Shared.held.copy(couponBatch = "welcome", sourceDate = plusDays(-8))
        // The rejections are the same coupon consumed twice, a coupon shown by someone who does
        // not hold it, and a stale coupon shown by its real holder; each message must contain the
        // reason.
        val rejections = listOf(Triple(user, coupon, "already consumed"),
                Triple("stranger", Shared.held, "not in user's hand"), Triple(Shared.holder, stale, "staled"))
        for ((openId, cp, reason) in rejections) {
            val e = assertThrows<CouponValidException> { module.consumeCoupon(openId, cp) }
            assertTrue(e.message!!.contains(reason), e.message)
        }
        // Failed attempts must leave no receipt and keep Shared.held in the holder's set, which
        // CouponModuleTest also expects.
        assertFalse(jedis { hexists(receiptKey(), Shared.held.couponId) })
        assertTrue(jedis { sismember(userKey(Shared.holder), Shared.held.couponId) })
    }

    @Test
    fun `refresh batch writes it to Redis and the cache`() {
        // An activated batch whose coupons are valid 3 days after receipt.
        val batch = Wxcouponcollect(couponBatch = "refreshed-$run", issueType = 1, ref1 = "3", ref2 = "1")
        module.refreshBatch(batch)
        assertEquals(batch, jedis { hget(batchKey(), batch.couponBatch) }.toBatch())
        assertEquals(batch, BatchCache.getBatch(Wxcoupondetails(couponBatch = batch.couponBatch)))
    }

    @Test
    fun `refresh stock rebuilds the list from the DAO's stocked coupons`() {
        val name = "restocked-$run"
        // A leftover entry is pushed first, so the assertion shows the list is replaced rather
        // than appended to.
        jedis { rpush(stockKey(name), "gone") }
        // Only the status 0 coupon counts as stock; the status 99 one is already delivered.
        dao.coupons += listOf(Wxcoupondetails(couponId = "$run-new", couponBatch = name, status = 0),
                Wxcoupondetails(couponId = "$run-given", couponBatch = name, openId = "u", status = 99))
        module.refreshStockByBatch(name)
        assertEquals(listOf("$run-new"), jedis { lrange(stockKey(name), 0, -1) })
        assertEquals(dao.coupons.last { it.couponId == "$run-new" }, jedis { hget(couponKey(), "$run-new") }.toCoupon())
    }
}
