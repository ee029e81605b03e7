package com.talbero.spatial.business.model;

import com.talbero.framework.persistence.HibernatingEntity;
import com.vividsolutions.jts.geom.Geometry;

import java.io.Serializable;

/** Stand-in for the host platform's generated persistent base of a bin: its fields, only what this module calls. */
public abstract class AbstractBinHbr extends HibernatingEntity {

    private Long _abnGkey;
    private String _abnName;
    private String _abnNameAlt;
    private String _abnSubType;
    private AbstractBin _abnParentBin;
    private BinType _abnBinType;
    private Long _abnBinLevel;
    private Geometry _abnPolygon;
    private Geometry _abnCenterline;
    private Long _abnZIndexMin;
    private Long _abnZIndexMax;
    private Double _abnGeodeticAnchorLatitude;
    private Double _abnGeodeticAnchorLongitude;
    private Double _abnGeodeticAnchorOrientation;

    /** @return the primary key: the bin's gkey */
    @Override
    public Serializable getPrimaryKey() {
        return _abnGkey;
    }

    /** @return the bin's gkey */
    public Long getAbnGkey() {
        return _abnGkey;
    }

    /** Sets the bin's gkey. */
    public void setAbnGkey(final Long inAbnGkey) {
        _abnGkey = inAbnGkey;
    }

    /** @return the bin's standard name */
    public String getAbnName() {
        return _abnName;
    }

    /** Sets the bin's standard name. */
    public void setAbnName(final String inAbnName) {
        _abnName = inAbnName;
    }

    /** @return the bin's alternate name */
    public String getAbnNameAlt() {
        return _abnNameAlt;
    }

    /** Sets the bin's alternate name. */
    public void setAbnNameAlt(final String inAbnNameAlt) {
        _abnNameAlt = inAbnNameAlt;
    }

    /** @return the bin's sub-type code */
    public String getAbnSubType() {
        return _abnSubType;
    }

    /** @return the parent bin, or null for a model */
    public AbstractBin getAbnParentBin() {
        return _abnParentBin;
    }

    /** Sets the parent bin. */
    public void setAbnParentBin(final AbstractBin inAbnParentBin) {
        _abnParentBin = inAbnParentBin;
    }

    /** @return the bin's type */
    public BinType getAbnBinType() {
        return _abnBinType;
    }

    /** @return the stored level of the bin in its model, or null when not stored */
    public Long getAbnBinLevel() {
        return _abnBinLevel;
    }

    /** Sets the level of the bin in its model. */
    public void setAbnBinLevel(final Long inAbnBinLevel) {
        _abnBinLevel = inAbnBinLevel;
    }

    /** @return the bin's outline */
    public Geometry getAbnPolygon() {
        return _abnPolygon;
    }

    /** Sets the bin's outline. */
    public void setAbnPolygon(final Geometry inAbnPolygon) {
        _abnPolygon = inAbnPolygon;
    }

    /** @return the bin's centre line */
    public Geometry getAbnCenterline() {
        return _abnCenterline;
    }

    /** Sets the bin's centre line. */
    public void setAbnCenterline(final Geometry inAbnCenterline) {
        _abnCenterline = inAbnCenterline;
    }

    /** @return the lowest tier index */
    public Long getAbnZIndexMin() {
        return _abnZIndexMin;
    }

    /** Sets the lowest tier index. */
    public void setAbnZIndexMin(final Long inAbnZIndexMin) {
        _abnZIndexMin = inAbnZIndexMin;
    }

    /** @return the highest tier index */
    public Long getAbnZIndexMax() {
        return _abnZIndexMax;
    }

    /** Sets the highest tier index. */
    public void setAbnZIndexMax(final Long inAbnZIndexMax) {
        _abnZIndexMax = inAbnZIndexMax;
    }

    /** @return the latitude of the geodetic anchor */
    public Double getAbnGeodeticAnchorLatitude() {
        return _abnGeodeticAnchorLatitude;
    }

    /** Sets the latitude of the geodetic anchor. */
    public void setAbnGeodeticAnchorLatitude(final Double inValue) {
        _abnGeodeticAnchorLatitude = inValue;
    }

    /** @return the longitude of the geodetic anchor */
    public Double getAbnGeodeticAnchorLongitude() {
        return _abnGeodeticAnchorLongitude;
    }

    /** Sets the longitude of the geodetic anchor. */
    public void setAbnGeodeticAnchorLongitude(final Double inValue) {
        _abnGeodeticAnchorLongitude = inValue;
    }

    /** @return the orientation of the geodetic anchor */
    public Double getAbnGeodeticAnchorOrientation() {
        return _abnGeodeticAnchorOrientation;
    }

    /** Sets the orientation of the geodetic anchor. */
    public void setAbnGeodeticAnchorOrientation(final Double inValue) {
        _abnGeodeticAnchorOrientation = inValue;
    }
}
