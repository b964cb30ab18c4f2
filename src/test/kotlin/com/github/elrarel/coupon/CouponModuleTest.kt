/*
 * Checks what building the shared CouponModule leaves behind: batches in BatchCache and the Redis
 * batch hash, seeded stock lists, the held coupon in its holder's set and the coupon hash, and
 * both queues on the broker.
 */
package com.github.elrarel.coupon

import com.github.elrarel.coupon.Shared.jedis
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CouponModuleTest {
    @Test
    fun `start loads batches and coupons into Redis and declares the queues`() {
        val dao = Shared.dao
        // Touching any member of Shared builds the module; this line names that dependence.
        Shared.module
        assertTrue(BatchCache.getBatchNames().containsAll(listOf("spring", "welcome")))
        for (batch in dao.batches) {
            assertEquals(batch, jedis { hget(batchKey(), batch.couponBatch) }.toBatch())
        }
        // "welcome" is never delivered from in these tests, so its stock list still holds all
        // seeded ids in seed order.
        assertEquals(dao.coupons.filter { it.couponBatch == "welcome" }.getCouponIds(),
                jedis { lrange(stockKey("welcome"), 0, -1) })
        assertEquals(setOf(Shared.held.couponId), jedis { smembers(userKey(Shared.holder)) })
        assertEquals(Shared.held, jedis { hget(couponKey(), Shared.held.couponId) }.toCoupon())
        // queueDeclarePassive fails when a queue is missing, so these calls assert that both
        // queues exist.
        Shared.rabbitConnFactory.connection.createChannel().use {
            it.queueDeclarePassive(deliverQueue)
            it.queueDeclarePassive(consumeQueue)
        }
    }
}
