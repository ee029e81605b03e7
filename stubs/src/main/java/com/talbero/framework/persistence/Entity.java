package com.talbero.framework.persistence;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.util.ValueObject;

import java.io.Serializable;

/** Stand-in for the host platform's entity type: only what this module calls. */
public interface Entity {

    /** @return the primary key, or null before the entity is saved */
    Serializable getPrimaryKey();

    /** @return the name of the entity */
    String getEntityName();

    /** Sets the given field of this entity. */
    void setFieldValue(MetafieldId inMetafieldId, Object inValue);

    /** @return the values of the given fields */
    ValueObject getValueObject(MetafieldIdList inFields);
}
