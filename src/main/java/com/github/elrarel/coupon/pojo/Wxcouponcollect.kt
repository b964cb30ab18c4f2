package com.github.elrarel.coupon.pojo

import java.util.Date

/**
 * A batch of coupons. issueType: 0 fixed window (startDate, endDate), 1 valid ref1 days after receipt;
 * ref2 "1" means activated.
 */
data class Wxcouponcollect(
        var couponBatch: String? = null,
        var issueType: Int? = null,
        var startDate: Date? = null,
        var endDate: Date? = null,
        var ref1: String? = null,
        var ref2: String? = null,
        var depreciation: Int? = null
)
