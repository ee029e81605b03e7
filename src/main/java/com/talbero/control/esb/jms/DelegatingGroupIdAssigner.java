package com.talbero.control.esb.jms;

import com.google.common.base.Function;
import com.talbero.control.esb.mule.AbstractGroupIDAssigner;
import com.talbero.framework.util.BizViolation;

import org.jetbrains.annotations.Nullable;

/**
 * Group ID assigner that delegates to an optional transformer; without one, the object itself is the group ID.
 */
public class DelegatingGroupIdAssigner extends AbstractGroupIDAssigner {

    /**
     * The message ID is ignored. With a transformer set, its result, which may be null, is the
     * group ID.
     */
    @Override
    @Nullable
    protected Object getJmsGroupIdObject(@Nullable Object inObject, @Nullable String inMessageId) throws BizViolation {
        if (_objectToGroupIdTransformer != null) {
            return _objectToGroupIdTransformer.apply(inObject);
        }
        return inObject;
    }

    public void setObjectToGroupIdTransformer(@Nullable Function<Object, Object> inObjectToGroupIdTransformer) {
        _objectToGroupIdTransformer = inObjectToGroupIdTransformer;
    }

    private Function<Object, Object> _objectToGroupIdTransformer;

}
