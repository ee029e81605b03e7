package com.talbero.framework.portal.query;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.ValueHolder;
import org.jetbrains.annotations.NotNull;

/** The values of a value holder as a value source, for evaluating predicates in memory. */
class ValueHolderValueSource implements ValueSource {

    private final ValueHolder _valueHolder;

    ValueHolderValueSource(@NotNull final ValueHolder inValueHolder) {
        _valueHolder = inValueHolder;
    }

    @Override
    public Object getFieldValue(final MetafieldId inMetafieldId) {
        return _valueHolder.getFieldValue(inMetafieldId);
    }

    ValueHolder getValueHolder() {
        return _valueHolder;
    }
}
