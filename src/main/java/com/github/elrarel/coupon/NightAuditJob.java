package com.github.elrarel.coupon;

/**
 * @Description: Report generated coupons and expire staled batches
 */
public class NightAuditJob {

    private CouponRedis redis;

    public NightAuditJob(CouponRedis redis) {
        this.redis = redis;
    }

    /**
     * Report runs before expiry; if report throws, stale batches are not expired.
     */
    public void execute() {
        redis.excelReport();
        redis.expireStaled();
    }
}
