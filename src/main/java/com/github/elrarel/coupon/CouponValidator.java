package com.github.elrarel.coupon;

import com.github.elrarel.coupon.pojo.Wxcouponcollect;
import com.github.elrarel.coupon.pojo.Wxcoupondetails;

/**
 * @Description: Verify if a coupon is valid by given business logic
 */
class CouponValidator {
    private CouponValidator() {
    }

    /**
     * The strategy decides alone; no checks are added around it.
     */
    static boolean validCoupon(Wxcoupondetails cp, Wxcouponcollect batch, CouponValidStrategy validStrategy) {
        return validStrategy.valid(cp, batch);
    }

    /**
     * Verify a coupon using the default strategies
     */
    static boolean validCoupon(Wxcoupondetails cp, Wxcouponcollect batch) {
        // A new default strategy is built on every call.
        return validCoupon(cp, batch, new DefaultCouponValidStrategy());
    }
}
