package com.github.elrarel.coupon.pojo

import java.util.Date

/**
 * A coupon. status: 0 stocked, 1 consumed, 2 expired, 99 delivered; sourceDate is when the user got it.
 */
data class Wxcoupondetails(
        var couponId: String? = null,
        var couponBatch: String? = null,
        var openId: String? = null,
        var status: Int? = null,
        var sourceDate: Date? = null
)
