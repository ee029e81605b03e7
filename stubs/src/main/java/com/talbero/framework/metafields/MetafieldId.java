package com.talbero.framework.metafields;

import java.io.Serializable;

/** Stand-in for the host platform's metafield id: only what this module calls. */
public interface MetafieldId extends Serializable {

    /** The id that stands for an entity's primary key, whatever its field is named. */
    MetafieldId PRIMARY_KEY = MetafieldIdFactory.valueOf("primaryKey");

    /** @return the id of the field (dotted path for a compound field) */
    String getFieldId();

    /** @return the fully qualified id of the field */
    String getQualifiedId();

    /** @return the first node of a compound field, or this field */
    MetafieldId getMfidLeftMostNode();

    /** @return the last node of a compound field, or this field */
    MetafieldId getMfidRightMostNode();
}
