package com.talbero.inventory.business.units;

import com.talbero.argo.business.reference.Commodity;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.inventory.business.imdg.Hazards;
import com.talbero.inventory.business.imdg.ImdgClass;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/** Stand-in for the host platform's goods entity of a unit: only what this module calls. */
public class GoodsBase extends HibernatingEntity {

    private Long _gdsGkey;
    private Unit _gdsUnit;
    private Hazards _gdsHazards;
    private Commodity _gdsCommodity;

    /** @return the gkey */
    public Long getGdsGkey() {
        return _gdsGkey;
    }

    /** Sets the gkey. */
    public void setGdsGkey(final Long inGkey) {
        _gdsGkey = inGkey;
    }

    /** @return the unit */
    public Unit getGdsUnit() {
        return _gdsUnit;
    }

    /** Sets the unit. */
    protected void setGdsUnit(final Unit inUnit) {
        _gdsUnit = inUnit;
    }

    /** Sets the commodity of the goods. */
    public void setCommodity(@Nullable final Commodity inCommodity) {
        _gdsCommodity = inCommodity;
    }

    /** @return the hazards, or null */
    @Nullable
    public Hazards getGdsHazards() {
        return _gdsHazards;
    }

    /** @return whether the goods have a hazard item */
    public Boolean getGdsIsHazardous() {
        return _gdsHazards != null && !_gdsHazards.getHazardItems().isEmpty();
    }

    /** Adds a hazard of the given IMDG class code and UN number. */
    public void attachHazard(final String inImdgCode, final String inUnNbr) {
        if (_gdsHazards == null) {
            _gdsHazards = Hazards.createHazardsEntity();
        }
        _gdsHazards.addHazardItem(ImdgClass.getEnum(inImdgCode), inUnNbr);
        updateUnitHazard();
    }

    /** Sets the hazards. */
    public void attachHazards(@Nullable final Hazards inHazards) {
        _gdsHazards = inHazards;
        updateUnitHazard();
    }

    /** Sets the hazards; a hazards record given again is cleared. The other values are not kept. */
    public void attachHazards(@Nullable final Hazards inHazards, @Nullable final String inNotes, @Nullable final String inSource) {
        _gdsHazards = inHazards == _gdsHazards ? null : inHazards;
        updateUnitHazard();
    }

    private void updateUnitHazard() {
        if (_gdsUnit != null) {
            _gdsUnit.setUnitIsHazard(getGdsIsHazardous());
        }
    }

    /** @return the primary key: the gkey */
    @Override
    public Serializable getPrimaryKey() {
        return _gdsGkey;
    }
}
