package com.talbero.argo.business.reference;

import com.talbero.framework.util.typedkey.BasePropertyBuilder;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host platform's crane delay type builder: only what this module calls. */
public class CraneDelayTypeBuilder extends BasePropertyBuilder<CraneDelayTypeBuilder> {

    /** Whether a delay of the type stops dispatching. */
    public static final TypedKey<Boolean> IS_DISPATCH_STOPPED = TypedKey.booleanKey("isDispatchStopped");

    private static final AtomicLong NEXT_GKEY = new AtomicLong(1);

    private final String _delayTypeId;

    /**
     * Creates a builder of the delay type with the given id.
     *
     * @param inDelayTypeId the id
     */
    public CraneDelayTypeBuilder(final String inDelayTypeId) {
        _delayTypeId = inDelayTypeId;
    }

    /**
     * Sets whether a delay of the type stops dispatching.
     *
     * @param inIsDispatchStopped true if it does
     * @return this builder
     */
    public CraneDelayTypeBuilder setIsDispatchStopped(final boolean inIsDispatchStopped) {
        return withProperty(IS_DISPATCH_STOPPED, inIsDispatchStopped);
    }

    /**
     * Builds the delay type; it can then be found by its id.
     *
     * @return the delay type
     */
    public CraneDelayType build() {
        final CraneDelayType delayType = new CraneDelayType();
        delayType.setCrndlyGkey(NEXT_GKEY.getAndIncrement());
        delayType.setCrndlyIsDispatchStopped(containsKey(IS_DISPATCH_STOPPED) && Boolean.TRUE.equals(getValue(IS_DISPATCH_STOPPED)));
        delayType.setCrndlyId(_delayTypeId);
        return delayType;
    }
}
