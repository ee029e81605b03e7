/*
 * Stores the payload field key that the filter fields read from a payload; subclasses decide how
 * that field's value becomes a hash value.
 */
package com.talbero.control.esb.mule;

import com.talbero.control.esb.api.IPayloadMessageFilterField;

import org.jetbrains.annotations.NotNull;

public abstract class PayloadMessageFilterFieldBase implements IPayloadMessageFilterField {
    public PayloadMessageFilterFieldBase(@NotNull Object inField) {
        _field = inField;
    }

    @NotNull
    @Override
    public Object getField() {
        return _field;
    }

    private final Object _field;
}
