package com.talbero.control.portal.optimization.agv.model;

import com.talbero.framework.persistence.Entity;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * A scheduling model object that can be quarantined when a calculator fails on it, and that names the
 * entity and equipment a service event is recorded against.
 */
public interface IAhtQuarantineExceptionAware {

    /**
     * @return the class of the entity behind this object, or null if there is none
     */
    @Nullable
    Class<? extends Entity> getRelatedEntityClass();

    /**
     * @return the primary key of the entity behind this object, or null if there is none
     */
    @Nullable
    Serializable getRelatedEntityPrimaryKey();

    /**
     * @return the key of the equipment an alarm event is recorded against, or null if there is none
     */
    @Nullable
    Serializable getEcAlarmCheKey();

    /**
     * @return a description of this object for the event's note
     */
    String getQuarantineDescription();
}
