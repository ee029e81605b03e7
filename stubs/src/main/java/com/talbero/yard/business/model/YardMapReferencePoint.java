package com.talbero.yard.business.model;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;

/** Stand-in for the host platform's yard map reference point (a map point tied to a spatial point): only what this module calls. */
public class YardMapReferencePoint extends HibernatingEntity {

    private Long _ymrpGkey;
    private Double _ymrpMapXCoord;
    private Double _ymrpMapYCoord;
    private Double _ymrpSpatialXCoord;
    private Double _ymrpSpatialYCoord;
    private Serializable _ymrpBinModel;

    @Override
    public Serializable getPrimaryKey() {
        return _ymrpGkey;
    }

    /** @return the key */
    public Long getYmrpGkey() {
        return _ymrpGkey;
    }

    /** Sets the key. */
    public void setYmrpGkey(final Long inGkey) {
        _ymrpGkey = inGkey;
    }

    /** @return the map x coordinate */
    public Double getYmrpMapXCoord() {
        return _ymrpMapXCoord;
    }

    /** Sets the map x coordinate. */
    public void setYmrpMapXCoord(final Double inValue) {
        _ymrpMapXCoord = inValue;
    }

    /** @return the map y coordinate */
    public Double getYmrpMapYCoord() {
        return _ymrpMapYCoord;
    }

    /** Sets the map y coordinate. */
    public void setYmrpMapYCoord(final Double inValue) {
        _ymrpMapYCoord = inValue;
    }

    /** @return the spatial x coordinate */
    public Double getYmrpSpatialXCoord() {
        return _ymrpSpatialXCoord;
    }

    /** Sets the spatial x coordinate. */
    public void setYmrpSpatialXCoord(final Double inValue) {
        _ymrpSpatialXCoord = inValue;
    }

    /** @return the spatial y coordinate */
    public Double getYmrpSpatialYCoord() {
        return _ymrpSpatialYCoord;
    }

    /** Sets the spatial y coordinate. */
    public void setYmrpSpatialYCoord(final Double inValue) {
        _ymrpSpatialYCoord = inValue;
    }

    /** @return the key of the bin model */
    public Serializable getYmrpBinModel() {
        return _ymrpBinModel;
    }

    /** Sets the key of the bin model. */
    public void setYmrpBinModel(final Serializable inValue) {
        _ymrpBinModel = inValue;
    }
}
