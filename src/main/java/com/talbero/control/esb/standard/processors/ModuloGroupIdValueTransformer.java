/*
 * Maps any non-null group id onto one of a configured number of message groups, and returns null
 * for null.
 */
package com.talbero.control.esb.standard.processors;

import com.talbero.framework.esb.transformers.IGroupIdValueTransformer;
import com.talbero.xpscache.esb.message.ClientHelper;

import org.jetbrains.annotations.Nullable;

public class ModuloGroupIdValueTransformer implements IGroupIdValueTransformer {

    @Override
    @Nullable
    public Object transform(@Nullable final Object inGroupId) {
        if (inGroupId == null) {
            return null;
        }

        final long modulus = ClientHelper.getNumberOfMessageGroups();
        final int groupIdHash = inGroupId.hashCode();
        // Math.abs keeps the result within 0 to modulus-1. A hash of -7 with 4 groups gives -7 % 4
        // = -3, so group 3.
        return Math.abs(groupIdHash % modulus);
    }
}
