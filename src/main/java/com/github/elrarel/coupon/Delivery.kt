package com.github.elrarel.coupon

import com.github.elrarel.coupon.pojo.Wxcoupondetails

/**
 * couponUpdate 用于更新优惠券信息
 */
data class Delivery(val openId: String,
               val batchName: String,
               val quantity: Int,
               val couponUpdate: (Wxcoupondetails) -> Wxcoupondetails)
