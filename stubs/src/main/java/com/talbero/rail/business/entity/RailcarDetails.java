package com.talbero.rail.business.entity;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;

/** Stand-in for the host platform's railcar details (dimensions and limits of a railcar or railcar type): only what this module calls. */
public class RailcarDetails extends HibernatingEntity {

    private Long _rcdGkey;
    private Double _rcdLengthCm;
    private Double _rcdTareWeightKg;
    private Double _rcdSafeWeightKg;
    private Long _rcdMax20sPerPlatform;
    private Long _rcdMaxTiersPerPlatform;
    private Boolean _rcdIsHighSide;

    @Override
    public Serializable getPrimaryKey() {
        return _rcdGkey;
    }

    /** @return the rcd gkey */
    public Long getRcdGkey() {
        return _rcdGkey;
    }

    /** Sets the rcd gkey. */
    public void setRcdGkey(final Long inValue) {
        _rcdGkey = inValue;
    }

    /** @return the rcd length cm */
    public Double getRcdLengthCm() {
        return _rcdLengthCm;
    }

    /** Sets the rcd length cm. */
    public void setRcdLengthCm(final Double inValue) {
        _rcdLengthCm = inValue;
    }

    /** @return the rcd tare weight kg */
    public Double getRcdTareWeightKg() {
        return _rcdTareWeightKg;
    }

    /** @return the rcd safe weight kg */
    public Double getRcdSafeWeightKg() {
        return _rcdSafeWeightKg;
    }

    /** Sets the rcd safe weight kg. */
    public void setRcdSafeWeightKg(final Double inValue) {
        _rcdSafeWeightKg = inValue;
    }

    /** @return the rcd max20s per platform */
    public Long getRcdMax20sPerPlatform() {
        return _rcdMax20sPerPlatform;
    }

    /** Sets the rcd max20s per platform. */
    public void setRcdMax20sPerPlatform(final Long inValue) {
        _rcdMax20sPerPlatform = inValue;
    }

    /** @return the rcd max tiers per platform */
    public Long getRcdMaxTiersPerPlatform() {
        return _rcdMaxTiersPerPlatform;
    }

    /** Sets the rcd max tiers per platform. */
    public void setRcdMaxTiersPerPlatform(final Long inValue) {
        _rcdMaxTiersPerPlatform = inValue;
    }

    /** @return the rcd is high side */
    public Boolean getRcdIsHighSide() {
        return _rcdIsHighSide;
    }

    /** Sets the rcd is high side. */
    public void setRcdIsHighSide(final Boolean inValue) {
        _rcdIsHighSide = inValue;
    }
}
