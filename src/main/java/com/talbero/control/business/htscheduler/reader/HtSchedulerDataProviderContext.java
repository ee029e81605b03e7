/*
 * Holds one TypedMap per context instance and hands that same map to every caller.
 */
package com.talbero.control.business.htscheduler.reader;

import com.talbero.framework.util.typedkey.TypedMap;

public class HtSchedulerDataProviderContext implements IHtSchedulerDataProviderContext {

    private final TypedMap _map = TypedMap.create();

    @Override
    public TypedMap getTypedMap() {
        return _map;
    }
}
