/*
 * A placeholder quarantine-aware object: its entity class, primary key and alarm equipment key are
 * always null, so code that records events must handle all three being absent. Only the
 * description has a value.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.framework.persistence.Entity;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Stands for a model object that has no entity or equipment behind it: every key is null, so no
 * service event can be recorded for it.
 */
public class DummyAhtQuarantineExceptionAware implements IAhtQuarantineExceptionAware {

    /**
     * @return null: there is no related entity
     */
    @Nullable
    @Override
    public Class<? extends Entity> getRelatedEntityClass() {
        return null;
    }

    /**
     * @return null: there is no related entity
     */
    @Nullable
    @Override
    public Serializable getRelatedEntityPrimaryKey() {
        return null;
    }

    /**
     * @return null: there is no equipment to record an alarm against
     */
    @Nullable
    @Override
    public Serializable getEcAlarmCheKey() {
        return null;
    }

    /**
     * @return the simple name of this class
     */
    @Override
    public String getQuarantineDescription() {
        // This is the runtime class, so a subclass reports its own name rather than this one.
        return getClass().getSimpleName();
    }
}
