/*
 * Consumes the delivery and consumption queues and writes each received coupon to the database
 * through dao.updateCoupon. Both listeners are registered in the constructor, so creating an
 * instance starts consumption at once. Failures, including an update that touches no rows, are
 * logged and caught inside each handler, so the handler returns normally and the coupon is not
 * retried here.
 */
package com.github.elrarel.coupon

import com.github.elrarel.coupon.pojo.Wxcoupondetails
import com.github.elrarel.rabbit.RabbitClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CouponWorker(
        val rabbit: RabbitClient,
        val dao: RedisDaoSupport
) {

    private val logger: Logger = LoggerFactory.getLogger(CouponWorker::class.java)

    init {
        listenAvailableCoupon()
        listenCouponConsumption()
    }

    private fun listenAvailableCoupon() {
        // Each message on the delivery queue is handled as a Wxcoupondetails.
        rabbit.from(deliverQueue).work<Wxcoupondetails> { cp ->
            logger.info("DB: delivering cp to user{}... {}", cp.openId, cp)
            try {
                // Zero updated rows counts as a failure, as in consumption.
                if (dao.updateCoupon(cp) < 1) throw Exception("no data updated in DB")
                logger.info("DB success: deliver cp to user, {}", cp.openId, cp)
            } catch (e: Exception) {
                // Only the message text is logged; the stack trace is dropped.
                logger.error("DB failure: deliver cp to user {}，{}", cp.openId, e.message)
            }
        }
    }

    private fun listenCouponConsumption() {
        // The consumption queue is handled the same way as delivery, with the coupon id in the log
        // lines.
        rabbit.from(consumeQueue).work<Wxcoupondetails> { cp ->
            try {
                logger.info("consuming coupon {}: {}...", cp.couponId, cp)
                if (dao.updateCoupon(cp) < 1) throw Exception("no data updated in DB")
                logger.info("DB success: consumed coupon {}, {}", cp.couponId, cp)
                logger.info("DB success: consumed coupon {}, {}", cp.couponId, cp)
            } catch (e: Exception) {
                logger.error("DB failure: when consuming coupon {}, exception: {}", cp, e.message)
            }
        }
    }
}
