package com.github.elrarel.coupon;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: Tool for the conversion between JSON and Object.
 * (De-)serialization exceptions are logged and thrown as RuntimeException
 * Using jackson stuff
 */
class JsonUtils {
    private JsonUtils() {
    }

    private final static ObjectMapper objectMapper = new ObjectMapper();
    private final static Logger logger = LoggerFactory.getLogger(JsonUtils.class);

    /**
     * Failures surface as a RuntimeException with no message; the detail is only logged.
     */
    static String toJson(Object obj) {
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (Exception e) {
            logger.error("cannot generate json, {}, {}", obj, e.getMessage());
            throw new RuntimeException();
        }
    }

    /**
     * Same failure rule as toJson; the offending JSON text is written to the log.
     */
    static <T> T fromJson(String json, Class<T> clz) {
        try {
            return objectMapper.readValue(json, clz);
        } catch (Exception e) {
            logger.error("cannot parse json, {}, {}", json, e.getMessage());
            throw new RuntimeException();
        }
    }
}
