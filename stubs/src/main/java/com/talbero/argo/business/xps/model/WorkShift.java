/*
 * Imitates the host's work shift as plain fields that tests fill through the setters. Every
 * finder, hydrate and updateWorkShiftNextShift throws UnsupportedOperationException here, so no
 * shift is ever loaded or saved.
 */
package com.talbero.argo.business.xps.model;

/** Stand-in for the host platform's WorkShift: only what this module calls. */
public class WorkShift extends com.talbero.framework.persistence.HibernatingEntity {
    private com.talbero.argo.business.atoms.PowDispatchModeEnum _pointofworkDispatchModeEnum;
    private String _pointofworkName;
    private Object _primaryKey;
    private Long _workshiftDuration;
    private Long _workshiftGkey;
    private com.talbero.argo.business.xps.model.WorkShift _workshiftNextShift;
    private com.talbero.argo.business.xps.model.PointOfWork _workshiftOwnerPow;
    private Long _workshiftPkey;
    private Long _workshiftProduction;
    private String _workshiftShiftName;
    private java.util.Date _workshiftStartTime;
    private String _workshiftVisit;
    private com.talbero.argo.business.atoms.WsWorkStateEnum _workshiftWorkStateEnum;
    private com.talbero.argo.business.model.Yard _workshiftYard;

    /** Keeps the PointofworkDispatchModeEnum value. */
    public void setPointofworkDispatchModeEnum(final com.talbero.argo.business.atoms.PowDispatchModeEnum inValue) {
        _pointofworkDispatchModeEnum = inValue;
    }

    /** @return the PointofworkName value held. */
    public String getPointofworkName() {
        return _pointofworkName;
    }

    /** Keeps the PrimaryKey value. */
    public void setPrimaryKey(final Object inValue) {
        _primaryKey = inValue;
    }

    /** @return the WorkshiftDuration value held. */
    public Long getWorkshiftDuration() {
        return _workshiftDuration;
    }

    /** Keeps the WorkshiftDuration value. */
    public void setWorkshiftDuration(final Long inValue) {
        _workshiftDuration = inValue;
    }

    /** @return the WorkshiftGkey value held. */
    public Long getWorkshiftGkey() {
        return _workshiftGkey;
    }

    /** Keeps the WorkshiftGkey value. */
    public void setWorkshiftGkey(final Long inValue) {
        _workshiftGkey = inValue;
    }

    /** @return the WorkshiftNextShift value held. */
    public com.talbero.argo.business.xps.model.WorkShift getWorkshiftNextShift() {
        return _workshiftNextShift;
    }

    /** Keeps the WorkshiftNextShift value. */
    public void setWorkshiftNextShift(final com.talbero.argo.business.xps.model.WorkShift inValue) {
        _workshiftNextShift = inValue;
    }

    /** @return the WorkshiftOwnerPow value held. */
    public com.talbero.argo.business.xps.model.PointOfWork getWorkshiftOwnerPow() {
        return _workshiftOwnerPow;
    }

    /** Keeps the WorkshiftOwnerPow value. */
    public void setWorkshiftOwnerPow(final com.talbero.argo.business.xps.model.PointOfWork inValue) {
        _workshiftOwnerPow = inValue;
    }

    /** @return the WorkshiftPkey value held. */
    public Long getWorkshiftPkey() {
        return _workshiftPkey;
    }

    /** Keeps the WorkshiftPkey value. */
    public void setWorkshiftPkey(final Long inValue) {
        _workshiftPkey = inValue;
    }

    /** @return the WorkshiftProduction value held. */
    public Long getWorkshiftProduction() {
        return _workshiftProduction;
    }

    /** Keeps the WorkshiftProduction value. */
    public void setWorkshiftProduction(final Long inValue) {
        _workshiftProduction = inValue;
    }

    /** @return the WorkshiftShiftName value held. */
    public String getWorkshiftShiftName() {
        return _workshiftShiftName;
    }

    /** Keeps the WorkshiftShiftName value. */
    public void setWorkshiftShiftName(final String inValue) {
        _workshiftShiftName = inValue;
    }

    /** @return the WorkshiftStartTime value held. */
    public java.util.Date getWorkshiftStartTime() {
        return _workshiftStartTime;
    }

    /** Keeps the WorkshiftStartTime value. */
    public void setWorkshiftStartTime(final java.util.Date inValue) {
        _workshiftStartTime = inValue;
    }

    /** @return the WorkshiftVisit value held. */
    public String getWorkshiftVisit() {
        return _workshiftVisit;
    }

    /** Keeps the WorkshiftVisit value. */
    public void setWorkshiftVisit(final String inValue) {
        _workshiftVisit = inValue;
    }

    /** Keeps the WorkshiftWorkStateEnum value. */
    public void setWorkshiftWorkStateEnum(final com.talbero.argo.business.atoms.WsWorkStateEnum inValue) {
        _workshiftWorkStateEnum = inValue;
    }

    /** Keeps the WorkshiftYard value. */
    public void setWorkshiftYard(final com.talbero.argo.business.model.Yard inValue) {
        _workshiftYard = inValue;
    }

    /** @return the primary key: the WorkshiftGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        // Returns the gkey, not the value given to setPrimaryKey. This stub stores that value in a
        // field that nothing reads.
        return _workshiftGkey;
    }

    /** Host operation findByPkey; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.WorkShift findByPkey(final Object inThreadYardKey, final Object inCraneactivityPositioningObjPkey) {
        throw new UnsupportedOperationException("findByPkey needs the host platform");
    }

    /** Host operation findByPow; not available outside the host platform. */
    public static java.util.List findByPow(final com.talbero.argo.business.xps.model.PointOfWork inPow) {
        throw new UnsupportedOperationException("findByPow needs the host platform");
    }

    /** Host operation findByVesselVisitRefAndChePow; not available outside the host platform. */
    public static java.util.List findByVesselVisitRefAndChePow(final Object inLocId, final Object inPointofworkName) {
        throw new UnsupportedOperationException("findByVesselVisitRefAndChePow needs the host platform");
    }

    /** Host operation hydrate; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.WorkShift hydrate(final Object inWorkshiftGkey) {
        throw new UnsupportedOperationException("hydrate needs the host platform");
    }

    /** Host operation updateWorkShiftNextShift; not available outside the host platform. */
    public void updateWorkShiftNextShift(final com.talbero.argo.business.xps.model.WorkShift inNextWs) {
        throw new UnsupportedOperationException("updateWorkShiftNextShift needs the host platform");
    }

    /** Updates the held workshiftOwnerPow value. */
    public void updateWorkshiftOwnerPow(final com.talbero.argo.business.xps.model.PointOfWork inPow) {
        setWorkshiftOwnerPow(inPow);
    }
}
