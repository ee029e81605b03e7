package com.talbero.yard.business;

import com.talbero.yard.data.access.IYardDeckingDataAccessor;

/** Stand-in for the host platform's provider of the yard decking data accessor: only what this module calls. */
public interface IYardDeckingDataAccessorProvider {

    /** @return the decking data accessor */
    IYardDeckingDataAccessor getYardDeckingDataAccessor();
}
