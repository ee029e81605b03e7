package com.talbero.inventory.business.units;

import com.talbero.framework.persistence.HibernatingEntity;

/** Stand-in for the host platform's unit hbr: only what this module calls. */
public abstract class UnitHbr extends HibernatingEntity {
}
