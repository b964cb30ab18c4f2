/*
 * Builds the Redis key strings for coupon data. Batch info, coupon details and consumption records
 * each use one fixed key. Per-user coupons and per-batch stock use a prefix with an argument
 * appended. Passing "*" as that argument gives a pattern rather than a key, and allStockRedisKeys
 * resolves it with KEYS.
 */
package com.github.elrarel.coupon;

import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * @Description: RedisKeys are used to access data in Redis.
 * • batches:          batch info
 * • cps:              coupon details
 * • usr:cps:xxx:      coupons of user xxx
 * • cp:stock:xxx:     stocked coupons of batch xxx
 * • cp:receipt:       coupon consumption records
 */
final class RedisContext {

    private RedisContext() {
    }

    static String stockRedisKey(String batch) {
        return RedisKeys.SINGLE_BATCH_STOCK.getKey(batch);
    }

    static Set<String> allStockRedisKeys(Jedis jedis) {
        // stockRedisKey("*") yields "cp:stock:*", so every per-batch stock key is matched.
        return jedis.keys(stockRedisKey("*"));
    }

    static String couponDetailsRedisKey() {
        return RedisKeys.COUPON_INFO.toString();
    }

    static String userCouponRedisKey(String openId) {
        return RedisKeys.USER_COUPONS.getKey(openId);
    }

    static String allUserCouponRedisKey() {
        // Returns the pattern "usr:cps:*", not a single key.
        return RedisKeys.USER_COUPONS.getKey("*");
    }

    static String batchInfoRedisKey() {
        return RedisKeys.BATCH_INFO.toString();
    }

    static String consumeRecordRedisKey() {
        return RedisKeys.CP_CONSUMPTION_RECORD.toString();
    }

    private enum RedisKeys {
        /**
         * Constants that override getKey ignore the argument, e.g. BATCH_INFO.getKey("x") gives
         * "batches".
         */
        BATCH_INFO("batches") {
            @Override
            public String getKey(String arg) {
                return this.toString();
            }
        },
        COUPON_INFO("cps") {
            @Override
            public String getKey(String arg) {
                return this.toString();
            }
        },
        USER_COUPONS("usr:cps:"),
        SINGLE_BATCH_STOCK("cp:stock:"),

        CP_CONSUMPTION_RECORD("cp:receipt") {
            @Override
            public String getKey(String arg) {
                return toString();
            }
        };

        private String val;

        public String getKey(String arg) {
            // Prefix constants append the argument as is, e.g. SINGLE_BATCH_STOCK.getKey("B1")
            // gives "cp:stock:B1"; string concatenation turns a null argument into "null".
            return this.toString() + arg;
        }

        RedisKeys(String val) {
            this.val = val;
        }

        @Override
        public String toString() {
            return val;
        }
    }
}
