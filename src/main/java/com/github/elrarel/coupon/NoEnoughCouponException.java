package com.github.elrarel.coupon;

/**
 * @Description: There are not enough coupons for the request
 */
public class NoEnoughCouponException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public NoEnoughCouponException() {
    }

    NoEnoughCouponException(String message) {
        super(message);
    }
}
