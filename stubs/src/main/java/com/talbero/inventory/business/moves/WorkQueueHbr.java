/*
 * Each persisted field is a plain private value that WorkQueue reads through a getter and, for
 * most fields, writes through a protected setter, and the gkey also serves as the primary key.
 */
package com.talbero.inventory.business.moves;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.inventory.business.atoms.WqTypeEnum;

import java.io.Serializable;
import java.util.Date;

/** Stand-in for the host platform's persisted fields of a work queue: values kept as set. */
public abstract class WorkQueueHbr extends HibernatingEntity implements Serializable {

    private Long _wqGkey;
    private Long _wqPkey;
    private String _wqName;
    private String _wqCode;
    private Double _wqOrder;
    private String _wqDeck;
    private String _wqRow;
    private WqTypeEnum _wqType;
    private String _wqPosLocId;
    private LocTypeEnum _wqPosLocType;
    private PointOfWork _wqPow;
    private WorkShift _wqFirstRelatedShift;
    private Long _wqFirstRelatedShiftPkey;
    private Yard _wqYard;
    private Long _wqVesselLcg;
    private Boolean _wqIsBlue;
    private Boolean _wqAllowCntr40;
    private WorkQueue _wqCycleCompanion;
    private Date _wqLastActivationChange;
    private Boolean _wqPermanent;
    private Long _wqProductivityStd;
    private Long _wqDriveInstructionPlannedCount;
    private Long _wqDriveInstructionUnderwayCount;
    private Boolean _wqhasWisSentToTLS;

    /** @return the wq gkey */
    public Long getWqGkey() {
        return _wqGkey;
    }

    /** Sets the wq gkey. */
    public void setWqGkey(final Long inWqGkey) {
        _wqGkey = inWqGkey;
    }

    /** @return the wq pkey */
    public Long getWqPkey() {
        return _wqPkey;
    }

    /** Sets the wq pkey. */
    protected void setWqPkey(final Long inWqPkey) {
        _wqPkey = inWqPkey;
    }

    /** @return the wq name */
    public String getWqName() {
        return _wqName;
    }

    /** Sets the wq name. */
    protected void setWqName(final String inWqName) {
        _wqName = inWqName;
    }

    /** Sets the wq code. */
    protected void setWqCode(final String inWqCode) {
        _wqCode = inWqCode;
    }

    /** @return the wq order */
    public Double getWqOrder() {
        return _wqOrder;
    }

    /** Sets the wq order. */
    protected void setWqOrder(final Double inWqOrder) {
        _wqOrder = inWqOrder;
    }

    /** @return the wq deck */
    public String getWqDeck() {
        return _wqDeck;
    }

    /** Sets the wq deck. */
    protected void setWqDeck(final String inWqDeck) {
        _wqDeck = inWqDeck;
    }

    /** @return the wq row */
    public String getWqRow() {
        return _wqRow;
    }

    /** Sets the wq row. */
    protected void setWqRow(final String inWqRow) {
        _wqRow = inWqRow;
    }

    /** @return the wq type */
    public WqTypeEnum getWqType() {
        return _wqType;
    }

    /** Sets the wq type. */
    protected void setWqType(final WqTypeEnum inWqType) {
        _wqType = inWqType;
    }

    /** @return the wq pos loc id */
    public String getWqPosLocId() {
        return _wqPosLocId;
    }

    /** Sets the wq pos loc id. */
    protected void setWqPosLocId(final String inWqPosLocId) {
        _wqPosLocId = inWqPosLocId;
    }

    /** @return the wq pos loc type */
    public LocTypeEnum getWqPosLocType() {
        return _wqPosLocType;
    }

    /** Sets the wq pos loc type. */
    protected void setWqPosLocType(final LocTypeEnum inWqPosLocType) {
        _wqPosLocType = inWqPosLocType;
    }

    /** @return the wq pow */
    public PointOfWork getWqPow() {
        return _wqPow;
    }

    /** Sets the wq pow. */
    protected void setWqPow(final PointOfWork inWqPow) {
        _wqPow = inWqPow;
    }

    /** @return the wq first related shift */
    public WorkShift getWqFirstRelatedShift() {
        return _wqFirstRelatedShift;
    }

    /** Sets the wq first related shift. */
    protected void setWqFirstRelatedShift(final WorkShift inWqFirstRelatedShift) {
        _wqFirstRelatedShift = inWqFirstRelatedShift;
    }

    /** Sets the wq first related shift pkey. */
    protected void setWqFirstRelatedShiftPkey(final Long inWqFirstRelatedShiftPkey) {
        _wqFirstRelatedShiftPkey = inWqFirstRelatedShiftPkey;
    }

    /** @return the wq yard */
    public Yard getWqYard() {
        return _wqYard;
    }

    /** Sets the wq yard. */
    protected void setWqYard(final Yard inWqYard) {
        _wqYard = inWqYard;
    }

    /** @return the wq vessel lcg */
    public Long getWqVesselLcg() {
        return _wqVesselLcg;
    }

    /** Sets the wq vessel lcg. */
    protected void setWqVesselLcg(final Long inWqVesselLcg) {
        _wqVesselLcg = inWqVesselLcg;
    }

    /** @return the wq is blue */
    public Boolean getWqIsBlue() {
        return _wqIsBlue;
    }

    /** Sets the wq is blue. */
    protected void setWqIsBlue(final Boolean inWqIsBlue) {
        _wqIsBlue = inWqIsBlue;
    }

    /** @return the wq allow cntr40 */
    public Boolean getWqAllowCntr40() {
        return _wqAllowCntr40;
    }

    /** @return the wq cycle companion */
    public WorkQueue getWqCycleCompanion() {
        return _wqCycleCompanion;
    }

    /** @return the wq last activation change */
    public Date getWqLastActivationChange() {
        return _wqLastActivationChange;
    }

    /** Sets the wq last activation change. */
    protected void setWqLastActivationChange(final Date inWqLastActivationChange) {
        _wqLastActivationChange = inWqLastActivationChange;
    }

    /** @return the wq permanent */
    public Boolean getWqPermanent() {
        return _wqPermanent;
    }

    /** Sets the wq permanent. */
    protected void setWqPermanent(final Boolean inWqPermanent) {
        _wqPermanent = inWqPermanent;
    }

    /** @return the wq productivity std */
    public Long getWqProductivityStd() {
        return _wqProductivityStd;
    }

    /** @return the wq drive instruction planned count */
    public Long getWqDriveInstructionPlannedCount() {
        return _wqDriveInstructionPlannedCount;
    }

    /** Sets the wq drive instruction planned count. */
    protected void setWqDriveInstructionPlannedCount(final Long inWqDriveInstructionPlannedCount) {
        _wqDriveInstructionPlannedCount = inWqDriveInstructionPlannedCount;
    }

    /** @return the wq drive instruction underway count */
    public Long getWqDriveInstructionUnderwayCount() {
        return _wqDriveInstructionUnderwayCount;
    }

    /** Sets the wq drive instruction underway count. */
    protected void setWqDriveInstructionUnderwayCount(final Long inWqDriveInstructionUnderwayCount) {
        _wqDriveInstructionUnderwayCount = inWqDriveInstructionUnderwayCount;
    }

    /** @return the wqhas wis sent to tls */
    public Boolean getWqhasWisSentToTLS() {
        return _wqhasWisSentToTLS;
    }

    /** Sets the wqhas wis sent to tls. */
    protected void setWqhasWisSentToTLS(final Boolean inWqhasWisSentToTLS) {
        _wqhasWisSentToTLS = inWqhasWisSentToTLS;
    }

    /** @return the primary key: the gkey */
    @Override
    public Serializable getPrimaryKey() {
        return _wqGkey;
    }
}
