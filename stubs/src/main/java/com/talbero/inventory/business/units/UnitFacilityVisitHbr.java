package com.talbero.inventory.business.units;

import com.talbero.framework.persistence.HibernatingEntity;

/** Stand-in for the host platform's unit facility visit hbr: only what this module calls. */
public abstract class UnitFacilityVisitHbr extends HibernatingEntity {
}
