package com.talbero.yard.portal.yardbinstore.response;

import java.io.Serializable;

/** Stand-in for the host platform's transfer zone association held in the yard store: only what this module calls. */
public interface IYardStoreTzAssociation {

    /** @return the key of the transfer zone block */
    Serializable getTzBlockGKey();
}
