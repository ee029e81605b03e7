package com.talbero.inventory.portal;

/** Stand-in for the host platform's iinventory biz facade: only what this module calls. */
public interface IInventoryBizFacade {
}
