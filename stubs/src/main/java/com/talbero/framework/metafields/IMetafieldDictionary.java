package com.talbero.framework.metafields;

import com.talbero.framework.metafields.entity.EntityEntry;
import com.talbero.framework.metafields.entity.EntityId;

/** Stand-in for the host platform's metafield dictionary: only what this module calls. */
public interface IMetafieldDictionary {

    /** @return the description of the given field, or null if the dictionary does not know it */
    Metafield findMetafield(MetafieldId inMetafieldId);

    /** @return the entry of the given entity */
    EntityEntry getEntityEntry(EntityId inEntityId);
}
