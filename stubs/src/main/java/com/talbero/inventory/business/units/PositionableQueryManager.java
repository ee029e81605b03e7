package com.talbero.inventory.business.units;

import com.talbero.framework.portal.query.DomainQuery;

import java.io.Serializable;
import java.util.Collection;

/** Stand-in for the host platform's queries of positionable things; the queries run on the host database. */
public final class PositionableQueryManager {

    private PositionableQueryManager() {
    }

    /** Not available: the query needs the host's entity mapping. */
    public static DomainQuery getUfvsInBinsDq(final Collection<? extends Serializable> inBinGkeys) {
        // Always throws in this stub and never reads its argument, while the host platform builds
        // and returns the query.
        throw new UnsupportedOperationException("the units-in-bins query needs the host database");
    }

    /** Not available: the query needs the host's entity mapping. */
    public static DomainQuery getWorkInstructionPlannedToStacksDq(final Collection<? extends Serializable> inStackGkeys, final boolean inIncludeComplete) {
        throw new UnsupportedOperationException("the planned-to-stacks query needs the host database");
    }
}
