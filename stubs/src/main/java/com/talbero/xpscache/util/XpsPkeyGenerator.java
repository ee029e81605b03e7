package com.talbero.xpscache.util;

import com.talbero.framework.metafields.MetafieldId;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the host platform's generator of equipment-cache primary keys: only what this module calls. It
 * hands out keys in memory, one after the other for each entity and scope, starting at the low end of the range.
 */
public final class XpsPkeyGenerator {

    private static final Map<String, Long> LAST_KEYS = new HashMap<>();

    private XpsPkeyGenerator() {
    }

    /**
     * @param inDbManagerId the entity's equipment-cache table id
     * @param inEntityName the entity's name
     * @param inPkeyField the entity's primary key field
     * @param inScopeField the entity's scope field
     * @param inScopeGkey the scope's key
     * @return the next free key of the entity in the scope
     */
    public static Long generate(final int inDbManagerId, final String inEntityName, final MetafieldId inPkeyField,
                                final MetafieldId inScopeField, final Serializable inScopeGkey) {
        return generate(0L, Long.MAX_VALUE, inDbManagerId, inEntityName, inPkeyField, inScopeField, inScopeGkey);
    }

    /**
     * @param inMinKey the lowest key allowed
     * @param inMaxKey the highest key allowed
     * @param inDbManagerId the entity's equipment-cache table id
     * @param inEntityName the entity's name
     * @param inPkeyField the entity's primary key field
     * @param inScopeField the entity's scope field
     * @param inScopeGkey the scope's key
     * @return the next free key of the entity in the scope
     */
    public static synchronized Long generate(final long inMinKey, final long inMaxKey, final int inDbManagerId,
                                             final String inEntityName, final MetafieldId inPkeyField,
                                             final MetafieldId inScopeField, final Serializable inScopeGkey) {
        final String slot = inEntityName + '|' + inPkeyField + '|' + inScopeField + '|' + Objects.toString(inScopeGkey);
        final Long last = LAST_KEYS.get(slot);
        final long next = last == null || last < inMinKey ? inMinKey : last + 1;
        if (next > inMaxKey || (last != null && last == Long.MAX_VALUE)) {
            throw new IllegalStateException("No free key left for " + inEntityName + " in scope " + inScopeGkey);
        }
        LAST_KEYS.put(slot, next);
        return next;
    }
}
