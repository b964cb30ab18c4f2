/*
 * Static checks that read a coupon's numeric status, its owner and its source date, or a batch's
 * activation flag, issue type, interval and end date. Two helpers build a stocked-coupon query for
 * one batch through a RedisDaoSupport and pull the coupon ids out of a result list.
 */
package com.github.elrarel.coupon;

import com.github.elrarel.coupon.pojo.Wxcouponcollect;
import com.github.elrarel.coupon.pojo.Wxcoupondetails;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * @Description: Static methods to verify the status of a coupon or a batch
 */
public class CouponUtils {

    private CouponUtils() {
    }

    /**
     * Status codes read by these checks: 0 stocked, 1 consumed, 2 expired, 99 blocked.
     */
    static boolean isStocked(Wxcoupondetails cp) {
        return cp.getStatus() == 0;
    }

    static boolean isBlocked(Wxcoupondetails cp) {
        return cp.getStatus() == 99;
    }

    public static boolean isConsumed(Wxcoupondetails cp) {
        return cp.getStatus() == 1;
    }

    static boolean isExpired(Wxcoupondetails cp) {
        return cp.getStatus() == 2;
    }

    static boolean hasUser(Wxcoupondetails cp) {
        String openId = cp.getOpenId();
        // A null and an empty open id both count as no user.
        return openId != null && !openId.isEmpty();
    }

    static boolean isBatchActivated(Wxcouponcollect batch) {
        // Calling equals on the literal makes a null ref2 count as not activated instead of
        // throwing.
        return "1".equals(batch.getRef2());
    }

    static boolean isBatchDurationFixed(Wxcouponcollect batch) {
        return batch.getIssueType() == 0;
    }

    static boolean isBatchDurationInterval(Wxcouponcollect batch) {
        return batch.getIssueType() == 1;
    }

    static Date userGetCouponTime(Wxcoupondetails cp) {
        return cp.getSourceDate();
    }

    static int batchValidIntervalInDays(Wxcouponcollect batch) {
        // ref1 holds the day count as text; null or non-numeric text throws NumberFormatException.
        return Integer.parseInt(batch.getRef1());
    }

    static List<Wxcoupondetails> getStockCouponsByBatch(String batch, RedisDaoSupport dao) {
        Wxcoupondetails model = new Wxcoupondetails();
        model.setCouponBatch(batch);
        // The probe model carries only the batch and stocked status 0 as criteria for
        // selectCoupon.
        model.setStatus(0);
        return dao.selectCoupon(model);
    }

    static List<String> getCouponIds(List<Wxcoupondetails> coupons) {
        return coupons.stream()
                .map(Wxcoupondetails::getCouponId)
                .collect(Collectors.toList());
    }

    /**
     * @param batch: a batch of coupons (a Wxcouponcollect object)
     * @return true if the batch is fixed-duration and the last day has passed
     */
    public static boolean isFixedDurationBatchStaled(Wxcouponcollect batch) {
        // Non-fixed batches stop at the first test, so their end date is never read; the end date
        // must be strictly before now.
        return isBatchDurationFixed(batch) && batch.getEndDate().before(new Date());
    }
}
