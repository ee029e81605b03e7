/*
 * Lane fields are held in memory, and only the carrier visit and the in-lane time have setters.
 * Cleared time, id, key, area and yard stack therefore stay null here, and create, both finds and
 * isCarrierInLane always throw.
 */
package com.talbero.argo.business.model;

/** Stand-in for the host platform's ExchangeLane: only what this module calls. */
public class ExchangeLane extends com.talbero.framework.persistence.HibernatingEntity {
    private com.talbero.argo.business.model.CarrierVisit _laneCarrierVisit;
    private java.util.Date _laneClearedTime;
    private Long _laneGkey;
    private String _laneId;
    private java.util.Date _laneInLaneTime;
    private com.talbero.argo.business.model.ExchangeArea _xchlnXcharea;
    private com.talbero.spatial.business.model.AbstractBin _yardStack;

    /** @return the LaneCarrierVisit value held. */
    public com.talbero.argo.business.model.CarrierVisit getLaneCarrierVisit() {
        return _laneCarrierVisit;
    }

    /** Keeps the LaneCarrierVisit value. */
    public void setLaneCarrierVisit(final com.talbero.argo.business.model.CarrierVisit inValue) {
        _laneCarrierVisit = inValue;
    }

    /** @return the LaneClearedTime value held. */
    public java.util.Date getLaneClearedTime() {
        return _laneClearedTime;
    }

    /** @return the LaneGkey value held. */
    public Long getLaneGkey() {
        return _laneGkey;
    }

    /** @return the LaneId value held. */
    public String getLaneId() {
        return _laneId;
    }

    /** @return the LaneInLaneTime value held. */
    public java.util.Date getLaneInLaneTime() {
        return _laneInLaneTime;
    }

    /** Keeps the LaneInLaneTime value. */
    public void setLaneInLaneTime(final java.util.Date inValue) {
        _laneInLaneTime = inValue;
    }

    /** @return the XchlnXcharea value held. */
    public com.talbero.argo.business.model.ExchangeArea getXchlnXcharea() {
        return _xchlnXcharea;
    }

    /** @return the YardStack value held. */
    public com.talbero.spatial.business.model.AbstractBin getYardStack() {
        return _yardStack;
    }

    /** @return the primary key: the LaneGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _laneGkey;
    }

    /** Host operation create; not available outside the host platform. */
    public static com.talbero.argo.business.model.ExchangeLane create(final Object inLaneName, final com.talbero.argo.business.model.ExchangeArea inArea) {
        throw new UnsupportedOperationException("create needs the host platform");
    }

    /** Host operation findById; not available outside the host platform. */
    public static com.talbero.argo.business.model.ExchangeLane findById(final String inAbnName) {
        throw new UnsupportedOperationException("findById needs the host platform");
    }

    /** Host operation findOrCreate; not available outside the host platform. */
    public static com.talbero.argo.business.model.ExchangeLane findOrCreate(final String inExchangeAreaLane, final com.talbero.argo.business.model.ExchangeArea inArea) {
        throw new UnsupportedOperationException("findOrCreate needs the host platform");
    }

    /** Host operation isCarrierInLane; not available outside the host platform. */
    public boolean isCarrierInLane(final com.talbero.argo.business.model.CarrierVisit inCvdCv) {
        throw new UnsupportedOperationException("isCarrierInLane needs the host platform");
    }
}
