package com.github.elrarel.coupon;

/**
 * @Description: RabbitMQ settings
 */
public enum RabbitContext {
    // exchange's name
    EXCHANGE("exchange.coupon"),

    // RK: get available coupons
    RK_GET_AVAILABLE_CP("get.available.cp"),

    // RK: consume coupons
    RK_CONSUME_CP("consume.cp"),

    // message queue: deliver coupons
    DELIVER_COUPON_QUEUE("queue.coupon.deliver"),

    // message queue: consume coupons
    CONSUME_COUPON_QUEUE("queue.coupon.consume");

    private String val;

    RabbitContext(String val) {
        this.val = val;
    }

    /**
     * @return the setting in string
     */
    @Override
    public String toString() {
        // Returns the raw value, so the constants can be used directly as exchange, routing-key
        // and queue names.
        return val;
    }
}
