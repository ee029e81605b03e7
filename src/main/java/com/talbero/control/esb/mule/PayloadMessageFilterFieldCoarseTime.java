package com.talbero.control.esb.mule;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * Returns a bucket for a time value, such that all times within the same bucket interval return the same value.
 * Values that are not dates are returned unchanged.
 */
public class PayloadMessageFilterFieldCoarseTime extends PayloadMessageFilterFieldBase {

    /**
     * The bucket size must be positive: zero makes the modulo below throw ArithmeticException.
     */
    public PayloadMessageFilterFieldCoarseTime(Object inField, long inBucketSizeSeconds) {
        super(inField);
        _bucketSizeMillis = TimeUnit.SECONDS.toMillis(inBucketSizeSeconds);
    }

    @Override
    public Object calcHashValueFromPayloadValue(@Nullable Object inPayloadValue) {
        if (!(inPayloadValue instanceof Date)) {
            return inPayloadValue;
        }

        long payloadMillis = ((Date) inPayloadValue).getTime();
        // Returns a Long, not a Date. With a 60 s bucket, 125000 ms becomes 120000 ms. Times
        // before the epoch give a negative remainder, so they round up toward zero: -1000 becomes
        // 0.
        return payloadMillis - (payloadMillis % _bucketSizeMillis);
    }

    private final long _bucketSizeMillis;
}
