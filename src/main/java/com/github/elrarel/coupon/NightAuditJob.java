package com.github.elrarel.coupon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: Report generated coupons and expire staled batches
 */
public class NightAuditJob {

    private static final Logger logger = LoggerFactory.getLogger(NightAuditJob.class);

    private CouponRedis redis;

    public NightAuditJob(CouponRedis redis) {
        this.redis = redis;
    }

    /**
     * Report runs before expiry; if report throws, stale batches are not expired that night. A failure
     * is logged and not thrown, so the scheduler keeps running the job every night.
     */
    public void execute() {
        try {
            redis.excelReport();
            redis.expireStaled();
        } catch (Exception e) {
            logger.error("night audit failed", e);
        }
    }
}
