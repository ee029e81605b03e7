package com.talbero.framework.persistence.uniqueness;

import com.talbero.framework.metafields.MetafieldId;

/** Stand-in for the host platform's entity that names the fields which make it unique: only what this module implements. */
public interface IEntityUniquenessAware {

    /** @return the fields whose values together are unique among the entities */
    MetafieldId[] getUniqueKeyFieldIds();

    /** @return the main business key field */
    MetafieldId getPrimaryBusinessKey();
}
