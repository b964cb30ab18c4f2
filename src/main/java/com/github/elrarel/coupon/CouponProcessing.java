package com.github.elrarel.coupon;

import com.github.elrarel.coupon.pojo.Wxcoupondetails;

/**
 * @Description: Interface of updating the status of a coupon from one to another.
 * The input should be the after-operation result of a coupon.
 */
@FunctionalInterface
public interface CouponProcessing {
    /**
     * Receives the coupon already in its new state; implementations persist that state.
     */
    void updateCoupon(Wxcoupondetails coupon);
}
