package com.talbero.yard.business.craneinventory;

/** Stand-in for the host platform's ICraneInventoryDataAccessorProvider: only what this module calls. */
public interface ICraneInventoryDataAccessorProvider {
}
