/*
 * Filter field whose hash value is the payload value itself, null included, so only equal values
 * hash alike.
 */
package com.talbero.control.esb.mule;

import org.jetbrains.annotations.Nullable;

/**
 * Just returns the value passed in.
 */
public class PayloadMessageFilterFieldDefault extends PayloadMessageFilterFieldBase {
    public PayloadMessageFilterFieldDefault(Object inField) {
        super(inField);
    }

    @Override
    public Object calcHashValueFromPayloadValue(@Nullable Object inPayloadValue) {
        return inPayloadValue;
    }
}
