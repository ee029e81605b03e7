/*
 * Fields here are plain getters and setters with no persistence behind them. Every static create
 * or find, and getOrderedLanes, throws UnsupportedOperationException, so code that reaches them
 * cannot run outside the host.
 */
package com.talbero.argo.business.model;

/** Stand-in for the host platform's ExchangeArea: only what this module calls. */
public class ExchangeArea extends com.talbero.framework.persistence.HibernatingEntity {
    private Long _xchareaGkey;
    private String _xchareaId;
    private com.talbero.argo.business.atoms.LaneAssignmentSequenceEnum _xchareaLaneAssignmentSequence;
    private Integer _xchareaLaneAssignmentTolerance;
    private java.util.Set _xchareaLanes;

    /** @return the XchareaGkey value held. */
    public Long getXchareaGkey() {
        return _xchareaGkey;
    }

    /** @return the XchareaId value held. */
    public String getXchareaId() {
        return _xchareaId;
    }

    /** @return the XchareaLaneAssignmentSequence value held. */
    public com.talbero.argo.business.atoms.LaneAssignmentSequenceEnum getXchareaLaneAssignmentSequence() {
        return _xchareaLaneAssignmentSequence;
    }

    /** Keeps the XchareaLaneAssignmentSequence value. */
    public void setXchareaLaneAssignmentSequence(final com.talbero.argo.business.atoms.LaneAssignmentSequenceEnum inValue) {
        _xchareaLaneAssignmentSequence = inValue;
    }

    /** @return the XchareaLaneAssignmentTolerance value held. */
    public Integer getXchareaLaneAssignmentTolerance() {
        return _xchareaLaneAssignmentTolerance;
    }

    /** Keeps the XchareaLaneAssignmentTolerance value. */
    public void setXchareaLaneAssignmentTolerance(final Integer inValue) {
        _xchareaLaneAssignmentTolerance = inValue;
    }

    /** @return the XchareaLanes value held. */
    public java.util.Set getXchareaLanes() {
        return _xchareaLanes;
    }

    /** Keeps the XchareaLanes value. */
    public void setXchareaLanes(final java.util.Set inValue) {
        _xchareaLanes = inValue;
    }

    /** @return the primary key: the XchareaGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _xchareaGkey;
    }

    /** Host operation create; not available outside the host platform. */
    public static com.talbero.argo.business.model.ExchangeArea create(final Object inBlockName) {
        throw new UnsupportedOperationException("create needs the host platform");
    }

    /** Host operation findById; not available outside the host platform. */
    public static com.talbero.argo.business.model.ExchangeArea findById(final String inBlockName) {
        throw new UnsupportedOperationException("findById needs the host platform");
    }

    /** Host operation findOrCreate; not available outside the host platform. */
    public static com.talbero.argo.business.model.ExchangeArea findOrCreate(final String inExchangeArea) {
        throw new UnsupportedOperationException("findOrCreate needs the host platform");
    }

    /** Host operation getOrderedLanes; not available outside the host platform. */
    public java.util.List getOrderedLanes(final com.talbero.argo.business.atoms.LaneAssignmentSequenceEnum inLaneAssignmentSequence) {
        throw new UnsupportedOperationException("getOrderedLanes needs the host platform");
    }
}
