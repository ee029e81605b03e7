/*
 * Holds one TypedMap, created with the context instance, and returns that same map on every
 * getTypedMap call.
 */
package com.talbero.control.business.ash.brpriority.reader;

import com.talbero.framework.util.typedkey.TypedMap;

public class AshPrioritySchedulerDataProviderContext implements IAshPrioritySchedulerDataProviderContext {

    private final TypedMap _map = TypedMap.create();

    @Override
    public TypedMap getTypedMap() {
        return _map;
    }
}
