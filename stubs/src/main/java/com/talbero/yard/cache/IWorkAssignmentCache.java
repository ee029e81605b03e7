package com.talbero.yard.cache;

import com.talbero.framework.util.ValueHolder;

import java.io.Serializable;
import java.util.Map;

/** Stand-in for the host platform's yard cache of work assignments: only what this module calls. */
public interface IWorkAssignmentCache {

    /**
     * @return the cached work assignments by primary key
     */
    Map<Serializable, ValueHolder> getCachedEntityMap();
}
