package com.github.elrarel.coupon;

import com.github.elrarel.coupon.pojo.Wxcouponcollect;
import com.github.elrarel.coupon.pojo.Wxcoupondetails;

import java.util.Date;

/**
 * @Description: The default coupon-valid strategies for our business
 * Coupons following the strategies are valid
 */
public class DefaultCouponValidStrategy implements CouponValidStrategy {

    /**
     * 0. activated
     * 1. never expired
     * 2. fixed time duration -> today is between start-date and last-date
     * 3. interval time duration -> the interval since the user got the coupon has not passed
     */
    @Override
    public boolean valid(Wxcoupondetails cp, Wxcouponcollect batch) {
        // The activation check runs before the expiry check, so inactive batches fail first.
        if (!CouponUtils.isBatchActivated(batch)) return false;
        if (CouponUtils.isExpired(cp)) return false;
        if (CouponUtils.isBatchDurationFixed(batch)) {
            return isDateBetween(new Date(), batch.getStartDate(), batch.getEndDate());
        }

        if (CouponUtils.isBatchDurationInterval(batch)) {
            return inInterval(CouponUtils.userGetCouponTime(cp), CouponUtils.batchValidIntervalInDays(batch));
        }
        // Any issue type other than 0 or 1 throws instead of returning false.
        throw new RuntimeException("unsupported issue type:" + batch.getIssueType());
    }

    private boolean isDateBetween(Date now, Date start, Date end) {
        // Both bounds are exclusive, so the exact start and end instants are invalid.
        return start.before(now) && now.before(end);
    }

    private boolean inInterval(Date userGetCpTime, int intervalInDays) {
        // The 24L keeps the product in long: 30 days is 2,592,000,000 ms, beyond int range.
        long deadLine = userGetCpTime.getTime() + intervalInDays * 24L * 60 * 60 * 1000;
        // The deadline instant itself is still valid.
        return deadLine >= System.currentTimeMillis();
    }
}
