package com.github.elrarel.coupon;

import com.github.elrarel.coupon.pojo.Wxcouponcollect;
import com.github.elrarel.coupon.pojo.Wxcoupondetails;

/**
 * @Description: Strategy to check if a coupon is valid
 */
@FunctionalInterface
public interface CouponValidStrategy {
    /**
     * Returns true when the coupon may be used under this batch.
     */
    boolean valid(Wxcoupondetails cp, Wxcouponcollect batch);
}
