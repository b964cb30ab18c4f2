/*
 * Unchecked exception for coupon validation failures, carrying only a message.
 */
package com.github.elrarel.coupon

class CouponValidException(message: String) : RuntimeException(message)
