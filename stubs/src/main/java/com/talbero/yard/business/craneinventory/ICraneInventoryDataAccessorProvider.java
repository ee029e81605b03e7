package com.talbero.yard.business.craneinventory;

/** Stand-in for the host platform's provider of the crane inventory data accessor: only what this module calls. */
public interface ICraneInventoryDataAccessorProvider {

    /** @return the data access of crane slot occupants */
    ICraneSlotOccupantDataAccessor getCraneSlotOccupantDataAccessor();
}
