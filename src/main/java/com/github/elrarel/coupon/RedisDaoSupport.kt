package com.github.elrarel.coupon

import com.github.elrarel.coupon.pojo.Wxcouponcollect
import com.github.elrarel.coupon.pojo.Wxcoupondetails

/**
 * Database access that the embedding back end hands to CouponModule.
 */
interface RedisDaoSupport {
    /**
     * Coupons matching every non-null field of the given one.
     */
    fun selectCoupon(coupon: Wxcoupondetails): List<Wxcoupondetails>

    /**
     * Batches matching every non-null field of the given one.
     */
    fun selectBatch(batch: Wxcouponcollect): List<Wxcouponcollect>

    /**
     * Writes the non-null fields to the coupon with the same couponId or, when it has none, to every
     * coupon of its couponBatch; returns the rows updated.
     */
    fun updateCoupon(coupon: Wxcoupondetails): Int

    /**
     * Stocked (0) and delivered (99) coupons.
     */
    fun notConsumedCoupons(): List<Wxcoupondetails>
}
