package com.talbero.framework.esb.transformers;

/** Stand-in for the host platform's group-id transformer that keeps the value as it is. */
public class IdentityGroupIdValueTransformer implements IGroupIdValueTransformer {

    @Override
    public Object transform(final Object inGroupId) {
        return inGroupId;
    }
}
