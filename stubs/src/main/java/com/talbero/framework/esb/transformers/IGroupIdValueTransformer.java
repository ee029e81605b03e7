package com.talbero.framework.esb.transformers;

/** Stand-in for the host platform's transformer of JMS group ids: only what this module implements and calls. */
public interface IGroupIdValueTransformer {

    /** @return the transformed group id */
    Object transform(Object inGroupId);
}
