package com.talbero.yard.portal;

/** Stand-in for the host platform's ICraneInventoryBizFacade: only what this module calls. */
public interface ICraneInventoryBizFacade {
}
