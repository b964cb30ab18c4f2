/*
 * Checks DefaultCouponValidStrategy with a delivered coupon received two days ago against two
 * activated batches: a fixed window from yesterday to tomorrow and a three-day interval.
 */
package com.github.elrarel.coupon

import com.github.elrarel.coupon.pojo.Wxcouponcollect
import com.github.elrarel.coupon.pojo.Wxcoupondetails
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CouponValidStrategyTest {
    private val strategy = DefaultCouponValidStrategy()
    private val coupon = Wxcoupondetails(couponId = "c", status = 99, sourceDate = plusDays(-2))
    private val open = Wxcouponcollect(issueType = 0, startDate = plusDays(-1), endDate = plusDays(1), ref2 = "1")
    private val threeDays = Wxcouponcollect(issueType = 1, ref1 = "3", ref2 = "1")

    @Test
    fun `valid only for an active batch, an unexpired coupon and inside its window or interval`() {
        assertTrue(strategy.valid(coupon, open))
        assertTrue(CouponValidator.validCoupon(coupon, threeDays))
        // ref2 "0" means the batch is not activated.
        assertFalse(strategy.valid(coupon, open.copy(ref2 = "0")))
        // Status 2 marks the coupon expired.
        assertFalse(strategy.valid(coupon.copy(status = 2), open))
        assertFalse(strategy.valid(coupon, open.copy(startDate = plusDays(1), endDate = plusDays(2))))
        assertFalse(strategy.valid(coupon, open.copy(endDate = plusDays(-1))))
        // A one-day interval has elapsed for a coupon received two days ago.
        assertFalse(strategy.valid(coupon, threeDays.copy(ref1 = "1")))
        // An issueType other than 0 or 1 is an error, not a false result.
        assertThrows<RuntimeException> { strategy.valid(coupon, open.copy(issueType = 5)) }
    }
}
