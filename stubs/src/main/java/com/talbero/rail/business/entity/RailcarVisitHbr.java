package com.talbero.rail.business.entity;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.rail.business.atoms.SpottingStatusEnum;
import com.talbero.rail.business.atoms.WorkPatternEnum;

import java.io.Serializable;

/** Stand-in for the host platform's generated persistent base of a railcar visit: its fields, only what this module calls. */
public abstract class RailcarVisitHbr extends HibernatingEntity {

    private Long _rcarvGkey;
    private String _rcarvId;
    private Railcar _rcarvRailcar;
    private TrainVisitDetails _rcarvTrainVisitInbound;
    private TrainVisitDetails _rcarvTrainVisitOutbound;
    private Long _rcarvInSeq;
    private Long _rcarvOutSeq;
    private LocPosition _rcarvPosition;
    private String _rcarvTrack;
    private Long _rcarvRailTrackXCoord;
    private Boolean _rcarvIsActive;
    private Boolean _rcarvIsDirFlipped;
    private WorkPatternEnum _rcarvLoadPattern;
    private RoutingPoint _rcarvLoadPoint;
    private RoutingPoint _rcarvDischargePoint;
    private String _rcarvPlatTransferPoints;
    private SpottingStatusEnum _rcarvSpottingStatus;
    private RailcarState _rcarvRailcarState;
    private String _rcarvLowerPinSettings;
    private String _rcarvUpperPinSettings;

    @Override
    public Serializable getPrimaryKey() {
        return _rcarvGkey;
    }

    /** @return the rcarv gkey */
    public Long getRcarvGkey() {
        return _rcarvGkey;
    }

    /** Sets the rcarv gkey. */
    public void setRcarvGkey(final Long inValue) {
        _rcarvGkey = inValue;
    }

    /** @return the rcarv id */
    public String getRcarvId() {
        return _rcarvId;
    }

    /** Sets the rcarv id. */
    public void setRcarvId(final String inValue) {
        _rcarvId = inValue;
    }

    /** @return the rcarv railcar */
    public Railcar getRcarvRailcar() {
        return _rcarvRailcar;
    }

    /** Sets the rcarv railcar. */
    public void setRcarvRailcar(final Railcar inValue) {
        _rcarvRailcar = inValue;
    }

    /** @return the rcarv train visit inbound */
    public TrainVisitDetails getRcarvTrainVisitInbound() {
        return _rcarvTrainVisitInbound;
    }

    /** Sets the rcarv train visit inbound. */
    public void setRcarvTrainVisitInbound(final TrainVisitDetails inValue) {
        _rcarvTrainVisitInbound = inValue;
    }

    /** @return the rcarv train visit outbound */
    public TrainVisitDetails getRcarvTrainVisitOutbound() {
        return _rcarvTrainVisitOutbound;
    }

    /** Sets the rcarv train visit outbound. */
    public void setRcarvTrainVisitOutbound(final TrainVisitDetails inValue) {
        _rcarvTrainVisitOutbound = inValue;
    }

    /** @return the rcarv in seq */
    public Long getRcarvInSeq() {
        return _rcarvInSeq;
    }

    /** Sets the rcarv in seq. */
    public void setRcarvInSeq(final Long inValue) {
        _rcarvInSeq = inValue;
    }

    /** @return the rcarv out seq */
    public Long getRcarvOutSeq() {
        return _rcarvOutSeq;
    }

    /** Sets the rcarv out seq. */
    public void setRcarvOutSeq(final Long inValue) {
        _rcarvOutSeq = inValue;
    }

    /** @return the rcarv position */
    public LocPosition getRcarvPosition() {
        return _rcarvPosition;
    }

    /** Sets the rcarv position. */
    public void setRcarvPosition(final LocPosition inValue) {
        _rcarvPosition = inValue;
    }

    /** @return the rcarv track */
    public String getRcarvTrack() {
        return _rcarvTrack;
    }

    /** Sets the rcarv track. */
    public void setRcarvTrack(final String inValue) {
        _rcarvTrack = inValue;
    }

    /** @return the rcarv rail track x coord */
    public Long getRcarvRailTrackXCoord() {
        return _rcarvRailTrackXCoord;
    }

    /** Sets the rcarv rail track x coord. */
    public void setRcarvRailTrackXCoord(final Long inValue) {
        _rcarvRailTrackXCoord = inValue;
    }

    /** @return the rcarv is active */
    public Boolean getRcarvIsActive() {
        return _rcarvIsActive;
    }

    /** Sets the rcarv is active. */
    public void setRcarvIsActive(final Boolean inValue) {
        _rcarvIsActive = inValue;
    }

    /** @return the rcarv is dir flipped */
    public Boolean getRcarvIsDirFlipped() {
        return _rcarvIsDirFlipped;
    }

    /** Sets the rcarv is dir flipped. */
    public void setRcarvIsDirFlipped(final Boolean inValue) {
        _rcarvIsDirFlipped = inValue;
    }

    /** @return the rcarv load pattern */
    public WorkPatternEnum getRcarvLoadPattern() {
        return _rcarvLoadPattern;
    }

    /** Sets the rcarv load pattern. */
    public void setRcarvLoadPattern(final WorkPatternEnum inValue) {
        _rcarvLoadPattern = inValue;
    }

    /** Sets the rcarv load point. */
    public void setRcarvLoadPoint(final RoutingPoint inValue) {
        _rcarvLoadPoint = inValue;
    }

    /** @return the rcarv discharge point */
    public RoutingPoint getRcarvDischargePoint() {
        return _rcarvDischargePoint;
    }

    /** Sets the rcarv discharge point. */
    public void setRcarvDischargePoint(final RoutingPoint inValue) {
        _rcarvDischargePoint = inValue;
    }

    /** @return the rcarv plat transfer points */
    public String getRcarvPlatTransferPoints() {
        return _rcarvPlatTransferPoints;
    }

    /** Sets the rcarv plat transfer points. */
    public void setRcarvPlatTransferPoints(final String inValue) {
        _rcarvPlatTransferPoints = inValue;
    }

    /** @return the rcarv spotting status */
    public SpottingStatusEnum getRcarvSpottingStatus() {
        return _rcarvSpottingStatus;
    }

    /** Sets the rcarv spotting status. */
    public void setRcarvSpottingStatus(final SpottingStatusEnum inValue) {
        _rcarvSpottingStatus = inValue;
    }

    /** @return the rcarv railcar state */
    public RailcarState getRcarvRailcarState() {
        return _rcarvRailcarState;
    }

    /** Sets the rcarv lower pin settings. */
    public void setRcarvLowerPinSettings(final String inValue) {
        _rcarvLowerPinSettings = inValue;
    }

    /** Sets the rcarv upper pin settings. */
    public void setRcarvUpperPinSettings(final String inValue) {
        _rcarvUpperPinSettings = inValue;
    }
}
