/*
 * Holds a work instruction's persisted fields as plain private fields, and each getter returns
 * exactly what its setter last stored, with no checks, defaults or derived values, so every field
 * reads null until it is set. Most setters are protected, so only subclasses can write those
 * fields, while the gkey and the from and to positions can also be set publicly. getPrimaryKey
 * returns the same gkey value that getWiGkey returns.
 */
package com.talbero.inventory.business.moves;

import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.units.TbdUnit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

/** Stand-in for the host platform's persisted fields of a work instruction: values kept as set. */
public abstract class WorkInstructionHbr extends HibernatingEntity implements Serializable {

    private Long _wiGkey;
    private Long _wiCraneLane;
    private Long _wiPkey;
    private Long _wiSequence;
    private Long _wiActualSequence;
    private String _wiAssignedChassId;
    private Che _wiAssignedYardCrane;
    private String _wiCarrierLocId;
    private Che _wiChe;
    private WorkAssignment _wiCheWorkAssignment;
    private Long _wiCheWorkAssignmentPkey;
    private DeckingRestrictionEnum _wiDeckingRestrict;
    private DoorDirectionEnum _wiDoorDirection;
    private CarryPositionEnum _wiCarryPosition;
    private Boolean _wiEcStateDispatch;
    private Boolean _wiEcStateDispatchRequest;
    private WiEcStateEnum _wiEcStateFetch;
    private Boolean _wiEcStateItvDispatch;
    private Long _wiEmtTimeHorizonMin;
    private Date _wiEstimatedMoveTime;
    private LocPosition _wiFromPosition;
    private Boolean _wiHasActiveAlarm;
    private Che _wiIntendedChe;
    private Long _wiIntendedCheIndex;
    private Boolean _wiIsAlmostCurrent;
    private Boolean _wiIsDefiniteMove;
    private Boolean _wiIsImminentMove;
    private Boolean _wiIsN4ToCompleteMove;
    private Boolean _wiIsStrictLoad;
    private Boolean _wiIsTandemWithNext;
    private Boolean _wiIsTandemWithPrevious;
    private Che _wiItv;
    private Long _wiItvId;
    private Long _wiItvDispatchOrder;
    private WorkAssignment _wiItvWorkAssignment;
    private Long _wiItvWorkAssignmentPkey;
    private LiftModeEnum _wiLiftModePreference;
    private MoveHistory _wiMoveHistory;
    private WiMoveKindEnum _wiMoveKind;
    private Double _wiMoveNumber;
    private WiMoveStageEnum _wiMoveStage;
    private WiMoveStageEnum _wiConfirmedMoveStage;
    private Che _wiNominatedChe;
    private String _wiOriginalFromQual;
    private LocPosition _wiPosition;
    private TransferLocationEnum _wiPreferredTransferLocation;
    private Long _wiPushrateTimeOffset;
    private Boolean _wiSetAside;
    private WiSuspendStateEnum _wiSuspendState;
    private TbdUnit _wiTbdUnit;
    private Date _wiTimeCreated;
    private Date _wiTimeModified;
    private LocPosition _wiToPosition;
    private Long _wiTranGkey;
    private Long _wiTvGkey;
    private Boolean _wiTwinIntendedCarry;
    private Boolean _wiTwinIntendedFetch;
    private Boolean _wiTwinIntendedPut;
    private TwinWithEnum _wiTwinWith;
    private UnitFacilityVisit _wiUfv;
    private UnitYardVisit _wiUyv;
    private WorkQueue _wiWorkQueue;
    private Long _wiWqPkey;
    private Long _wiXpsObjectVersion;
    private Long _wiYardCraneSequence;
    private WorkInstruction _wiYardShiftTargetWi;
    private Long _wiYardShiftTargetWiPkey;
    private Long _ycTwinCompanionWiGkey;
    private WorkInstruction _wiActualVesselTwinWi;
    private List<WorkInstruction> _wiMoveChain;
    private Set _wiAlarms;

    /** @return the wi gkey */
    public Long getWiGkey() {
        return _wiGkey;
    }

    /** Sets the wi gkey. */
    public void setWiGkey(final Long inWiGkey) {
        _wiGkey = inWiGkey;
    }

    /** @return the wi pkey */
    public Long getWiPkey() {
        return _wiPkey;
    }

    /** Sets the wi pkey. */
    protected void setWiPkey(final Long inWiPkey) {
        _wiPkey = inWiPkey;
    }

    /** @return the wi sequence */
    public Long getWiSequence() {
        return _wiSequence;
    }

    /** Sets the wi sequence. */
    protected void setWiSequence(final Long inWiSequence) {
        _wiSequence = inWiSequence;
    }

    /** @return the wi actual sequence */
    public Long getWiActualSequence() {
        return _wiActualSequence;
    }

    /** Sets the wi actual sequence. */
    protected void setWiActualSequence(final Long inWiActualSequence) {
        _wiActualSequence = inWiActualSequence;
    }

    /** @return the wi assigned chass id */
    public String getWiAssignedChassId() {
        return _wiAssignedChassId;
    }

    /** Sets the wi assigned chass id. */
    protected void setWiAssignedChassId(final String inWiAssignedChassId) {
        _wiAssignedChassId = inWiAssignedChassId;
    }

    /** @return the wi assigned yard crane */
    public Che getWiAssignedYardCrane() {
        return _wiAssignedYardCrane;
    }

    /** Sets the wi assigned yard crane. */
    protected void setWiAssignedYardCrane(final Che inWiAssignedYardCrane) {
        _wiAssignedYardCrane = inWiAssignedYardCrane;
    }

    /** @return the wi carrier loc id */
    public String getWiCarrierLocId() {
        return _wiCarrierLocId;
    }

    /** Sets the wi carrier loc id. */
    protected void setWiCarrierLocId(final String inWiCarrierLocId) {
        _wiCarrierLocId = inWiCarrierLocId;
    }

    /** @return the wi che */
    public Che getWiChe() {
        return _wiChe;
    }

    /** Sets the wi che. */
    protected void setWiChe(final Che inWiChe) {
        _wiChe = inWiChe;
    }

    /** @return the wi che work assignment */
    public WorkAssignment getWiCheWorkAssignment() {
        return _wiCheWorkAssignment;
    }

    /** Sets the wi che work assignment. */
    protected void setWiCheWorkAssignment(final WorkAssignment inWiCheWorkAssignment) {
        _wiCheWorkAssignment = inWiCheWorkAssignment;
    }

    /** @return the wi che work assignment pkey */
    public Long getWiCheWorkAssignmentPkey() {
        return _wiCheWorkAssignmentPkey;
    }

    /** Sets the wi che work assignment pkey. */
    protected void setWiCheWorkAssignmentPkey(final Long inWiCheWorkAssignmentPkey) {
        _wiCheWorkAssignmentPkey = inWiCheWorkAssignmentPkey;
    }

    /** @return the wi decking restrict */
    public DeckingRestrictionEnum getWiDeckingRestrict() {
        return _wiDeckingRestrict;
    }

    /** Sets the wi decking restrict. */
    protected void setWiDeckingRestrict(final DeckingRestrictionEnum inWiDeckingRestrict) {
        _wiDeckingRestrict = inWiDeckingRestrict;
    }

    /** @return the wi door direction */
    public DoorDirectionEnum getWiDoorDirection() {
        return _wiDoorDirection;
    }

    /** Sets the wi door direction. */
    protected void setWiDoorDirection(final DoorDirectionEnum inWiDoorDirection) {
        _wiDoorDirection = inWiDoorDirection;
    }

    /** Sets the wi carry position. */
    protected void setWiCarryPosition(final CarryPositionEnum inWiCarryPosition) {
        _wiCarryPosition = inWiCarryPosition;
    }

    /** @return the wi ec state dispatch */
    public Boolean getWiEcStateDispatch() {
        return _wiEcStateDispatch;
    }

    /** Sets the wi ec state dispatch. */
    protected void setWiEcStateDispatch(final Boolean inWiEcStateDispatch) {
        _wiEcStateDispatch = inWiEcStateDispatch;
    }

    /** @return the wi ec state dispatch request */
    public Boolean getWiEcStateDispatchRequest() {
        return _wiEcStateDispatchRequest;
    }

    /** @return the wi ec state fetch */
    public WiEcStateEnum getWiEcStateFetch() {
        return _wiEcStateFetch;
    }

    /** Sets the wi ec state fetch. */
    protected void setWiEcStateFetch(final WiEcStateEnum inWiEcStateFetch) {
        _wiEcStateFetch = inWiEcStateFetch;
    }

    /** @return the wi ec state itv dispatch */
    public Boolean getWiEcStateItvDispatch() {
        return _wiEcStateItvDispatch;
    }

    /** Sets the wi ec state itv dispatch. */
    protected void setWiEcStateItvDispatch(final Boolean inWiEcStateItvDispatch) {
        _wiEcStateItvDispatch = inWiEcStateItvDispatch;
    }

    /** @return the wi emt time horizon min */
    public Long getWiEmtTimeHorizonMin() {
        return _wiEmtTimeHorizonMin;
    }

    /** Sets the wi emt time horizon min. */
    protected void setWiEmtTimeHorizonMin(final Long inWiEmtTimeHorizonMin) {
        _wiEmtTimeHorizonMin = inWiEmtTimeHorizonMin;
    }

    /** @return the wi estimated move time */
    public Date getWiEstimatedMoveTime() {
        return _wiEstimatedMoveTime;
    }

    /** Sets the wi estimated move time. */
    protected void setWiEstimatedMoveTime(final Date inWiEstimatedMoveTime) {
        _wiEstimatedMoveTime = inWiEstimatedMoveTime;
    }

    /** @return the wi from position */
    public LocPosition getWiFromPosition() {
        return _wiFromPosition;
    }

    /** Sets the wi from position. */
    public void setWiFromPosition(final LocPosition inWiFromPosition) {
        _wiFromPosition = inWiFromPosition;
    }

    /** @return the wi has active alarm */
    public Boolean getWiHasActiveAlarm() {
        return _wiHasActiveAlarm;
    }

    /** Sets the wi has active alarm. */
    protected void setWiHasActiveAlarm(final Boolean inWiHasActiveAlarm) {
        _wiHasActiveAlarm = inWiHasActiveAlarm;
    }

    /** @return the wi intended che */
    public Che getWiIntendedChe() {
        return _wiIntendedChe;
    }

    /** Sets the wi intended che. */
    protected void setWiIntendedChe(final Che inWiIntendedChe) {
        _wiIntendedChe = inWiIntendedChe;
    }

    /** @return the wi intended che index */
    public Long getWiIntendedCheIndex() {
        return _wiIntendedCheIndex;
    }

    /** @return the wi is almost current */
    public Boolean getWiIsAlmostCurrent() {
        return _wiIsAlmostCurrent;
    }

    /** Sets the wi is almost current. */
    protected void setWiIsAlmostCurrent(final Boolean inWiIsAlmostCurrent) {
        _wiIsAlmostCurrent = inWiIsAlmostCurrent;
    }

    /** @return the wi is definite move */
    public Boolean getWiIsDefiniteMove() {
        return _wiIsDefiniteMove;
    }

    /** Sets the wi is definite move. */
    protected void setWiIsDefiniteMove(final Boolean inWiIsDefiniteMove) {
        _wiIsDefiniteMove = inWiIsDefiniteMove;
    }

    /** @return the wi is imminent move */
    public Boolean getWiIsImminentMove() {
        return _wiIsImminentMove;
    }

    /** Sets the wi is imminent move. */
    protected void setWiIsImminentMove(final Boolean inWiIsImminentMove) {
        _wiIsImminentMove = inWiIsImminentMove;
    }

    /** @return the wi is n4 to complete move */
    public Boolean getWiIsN4ToCompleteMove() {
        return _wiIsN4ToCompleteMove;
    }

    /** Sets the wi is n4 to complete move. */
    protected void setWiIsN4ToCompleteMove(final Boolean inWiIsN4ToCompleteMove) {
        _wiIsN4ToCompleteMove = inWiIsN4ToCompleteMove;
    }

    /** @return the wi is strict load */
    public Boolean getWiIsStrictLoad() {
        return _wiIsStrictLoad;
    }

    /** Sets the wi is strict load. */
    protected void setWiIsStrictLoad(final Boolean inWiIsStrictLoad) {
        _wiIsStrictLoad = inWiIsStrictLoad;
    }

    /** @return the wi is tandem with next */
    public Boolean getWiIsTandemWithNext() {
        return _wiIsTandemWithNext;
    }

    /** Sets the wi is tandem with next. */
    protected void setWiIsTandemWithNext(final Boolean inWiIsTandemWithNext) {
        _wiIsTandemWithNext = inWiIsTandemWithNext;
    }

    /** @return the wi is tandem with previous */
    public Boolean getWiIsTandemWithPrevious() {
        return _wiIsTandemWithPrevious;
    }

    /** Sets the wi is tandem with previous. */
    protected void setWiIsTandemWithPrevious(final Boolean inWiIsTandemWithPrevious) {
        _wiIsTandemWithPrevious = inWiIsTandemWithPrevious;
    }

    /** @return the wi itv */
    public Che getWiItv() {
        return _wiItv;
    }

    /** Sets the wi itv. */
    protected void setWiItv(final Che inWiItv) {
        _wiItv = inWiItv;
    }

    /** @return the wi itv id */
    public Long getWiItvId() {
        return _wiItvId;
    }

    /** Sets the wi itv id. */
    protected void setWiItvId(final Long inWiItvId) {
        _wiItvId = inWiItvId;
    }

    /** @return the wi itv dispatch order */
    public Long getWiItvDispatchOrder() {
        return _wiItvDispatchOrder;
    }

    /** Sets the wi itv dispatch order. */
    protected void setWiItvDispatchOrder(final Long inWiItvDispatchOrder) {
        _wiItvDispatchOrder = inWiItvDispatchOrder;
    }

    /** @return the wi itv work assignment */
    public WorkAssignment getWiItvWorkAssignment() {
        return _wiItvWorkAssignment;
    }

    /** Sets the wi itv work assignment. */
    protected void setWiItvWorkAssignment(final WorkAssignment inWiItvWorkAssignment) {
        _wiItvWorkAssignment = inWiItvWorkAssignment;
    }

    /** @return the wi itv work assignment pkey */
    public Long getWiItvWorkAssignmentPkey() {
        return _wiItvWorkAssignmentPkey;
    }

    /** Sets the wi itv work assignment pkey. */
    protected void setWiItvWorkAssignmentPkey(final Long inWiItvWorkAssignmentPkey) {
        _wiItvWorkAssignmentPkey = inWiItvWorkAssignmentPkey;
    }

    /** @return the wi lift mode preference */
    public LiftModeEnum getWiLiftModePreference() {
        return _wiLiftModePreference;
    }

    /** Sets the wi lift mode preference. */
    protected void setWiLiftModePreference(final LiftModeEnum inWiLiftModePreference) {
        _wiLiftModePreference = inWiLiftModePreference;
    }

    /** @return the wi move history */
    public MoveHistory getWiMoveHistory() {
        return _wiMoveHistory;
    }

    /** Sets the wi move history. */
    protected void setWiMoveHistory(final MoveHistory inWiMoveHistory) {
        _wiMoveHistory = inWiMoveHistory;
    }

    /** @return the wi move kind */
    public WiMoveKindEnum getWiMoveKind() {
        return _wiMoveKind;
    }

    /** Sets the wi move kind. */
    protected void setWiMoveKind(final WiMoveKindEnum inWiMoveKind) {
        _wiMoveKind = inWiMoveKind;
    }

    /** @return the wi move number */
    public Double getWiMoveNumber() {
        return _wiMoveNumber;
    }

    /** Sets the wi move number. */
    protected void setWiMoveNumber(final Double inWiMoveNumber) {
        _wiMoveNumber = inWiMoveNumber;
    }

    /** @return the wi move stage */
    public WiMoveStageEnum getWiMoveStage() {
        return _wiMoveStage;
    }

    /** Sets the wi move stage. */
    protected void setWiMoveStage(final WiMoveStageEnum inWiMoveStage) {
        _wiMoveStage = inWiMoveStage;
    }

    /** @return the wi confirmed move stage */
    public WiMoveStageEnum getWiConfirmedMoveStage() {
        return _wiConfirmedMoveStage;
    }

    /** Sets the wi confirmed move stage. */
    protected void setWiConfirmedMoveStage(final WiMoveStageEnum inWiConfirmedMoveStage) {
        _wiConfirmedMoveStage = inWiConfirmedMoveStage;
    }

    /** @return the wi nominated che */
    public Che getWiNominatedChe() {
        return _wiNominatedChe;
    }

    /** Sets the wi nominated che. */
    protected void setWiNominatedChe(final Che inWiNominatedChe) {
        _wiNominatedChe = inWiNominatedChe;
    }

    /** @return the wi original from qual */
    public String getWiOriginalFromQual() {
        return _wiOriginalFromQual;
    }

    /** Sets the wi original from qual. */
    protected void setWiOriginalFromQual(final String inWiOriginalFromQual) {
        _wiOriginalFromQual = inWiOriginalFromQual;
    }

    /** @return the wi position */
    public LocPosition getWiPosition() {
        return _wiPosition;
    }

    /** Sets the wi position. */
    protected void setWiPosition(final LocPosition inWiPosition) {
        _wiPosition = inWiPosition;
    }

    /** @return the wi preferred transfer location */
    public TransferLocationEnum getWiPreferredTransferLocation() {
        return _wiPreferredTransferLocation;
    }

    /** Sets the wi preferred transfer location. */
    protected void setWiPreferredTransferLocation(final TransferLocationEnum inWiPreferredTransferLocation) {
        _wiPreferredTransferLocation = inWiPreferredTransferLocation;
    }

    /** @return the wi pushrate time offset */
    public Long getWiPushrateTimeOffset() {
        return _wiPushrateTimeOffset;
    }

    /** Sets the wi pushrate time offset. */
    protected void setWiPushrateTimeOffset(final Long inWiPushrateTimeOffset) {
        _wiPushrateTimeOffset = inWiPushrateTimeOffset;
    }

    /** @return the wi set aside */
    public Boolean getWiSetAside() {
        return _wiSetAside;
    }

    /** @return the wi suspend state */
    public WiSuspendStateEnum getWiSuspendState() {
        return _wiSuspendState;
    }

    /** Sets the wi suspend state. */
    protected void setWiSuspendState(final WiSuspendStateEnum inWiSuspendState) {
        _wiSuspendState = inWiSuspendState;
    }

    /** @return the wi tbd unit */
    public TbdUnit getWiTbdUnit() {
        return _wiTbdUnit;
    }

    /** Sets the wi tbd unit. */
    protected void setWiTbdUnit(final TbdUnit inWiTbdUnit) {
        _wiTbdUnit = inWiTbdUnit;
    }

    /** @return the wi time created */
    public Date getWiTimeCreated() {
        return _wiTimeCreated;
    }

    /** Sets the wi time created. */
    protected void setWiTimeCreated(final Date inWiTimeCreated) {
        _wiTimeCreated = inWiTimeCreated;
    }

    /** @return the wi time modified */
    public Date getWiTimeModified() {
        return _wiTimeModified;
    }

    /** Sets the wi time modified. */
    protected void setWiTimeModified(final Date inWiTimeModified) {
        _wiTimeModified = inWiTimeModified;
    }

    /** @return the wi to position */
    public LocPosition getWiToPosition() {
        return _wiToPosition;
    }

    /** Sets the wi to position. */
    public void setWiToPosition(final LocPosition inWiToPosition) {
        _wiToPosition = inWiToPosition;
    }

    /** @return the wi tran gkey */
    public Long getWiTranGkey() {
        return _wiTranGkey;
    }

    /** Sets the wi tran gkey. */
    protected void setWiTranGkey(final Long inWiTranGkey) {
        _wiTranGkey = inWiTranGkey;
    }

    /** @return the wi tv gkey */
    public Long getWiTvGkey() {
        return _wiTvGkey;
    }

    /** Sets the wi tv gkey. */
    protected void setWiTvGkey(final Long inWiTvGkey) {
        _wiTvGkey = inWiTvGkey;
    }

    /** @return the wi twin intended carry */
    public Boolean getWiTwinIntendedCarry() {
        return _wiTwinIntendedCarry;
    }

    /** Sets the wi twin intended carry. */
    protected void setWiTwinIntendedCarry(final Boolean inWiTwinIntendedCarry) {
        _wiTwinIntendedCarry = inWiTwinIntendedCarry;
    }

    /** @return the wi twin intended fetch */
    public Boolean getWiTwinIntendedFetch() {
        return _wiTwinIntendedFetch;
    }

    /** Sets the wi twin intended fetch. */
    protected void setWiTwinIntendedFetch(final Boolean inWiTwinIntendedFetch) {
        _wiTwinIntendedFetch = inWiTwinIntendedFetch;
    }

    /** @return the wi twin intended put */
    public Boolean getWiTwinIntendedPut() {
        return _wiTwinIntendedPut;
    }

    /** Sets the wi twin intended put. */
    protected void setWiTwinIntendedPut(final Boolean inWiTwinIntendedPut) {
        _wiTwinIntendedPut = inWiTwinIntendedPut;
    }

    /** @return the wi twin with */
    public TwinWithEnum getWiTwinWith() {
        return _wiTwinWith;
    }

    /** Sets the wi twin with. */
    protected void setWiTwinWith(final TwinWithEnum inWiTwinWith) {
        _wiTwinWith = inWiTwinWith;
    }

    /** @return the wi ufv */
    public UnitFacilityVisit getWiUfv() {
        return _wiUfv;
    }

    /** Sets the wi ufv. */
    protected void setWiUfv(final UnitFacilityVisit inWiUfv) {
        _wiUfv = inWiUfv;
    }

    /** @return the wi uyv */
    public UnitYardVisit getWiUyv() {
        return _wiUyv;
    }

    /** Sets the wi uyv. */
    protected void setWiUyv(final UnitYardVisit inWiUyv) {
        _wiUyv = inWiUyv;
    }

    /** @return the wi work queue */
    public WorkQueue getWiWorkQueue() {
        return _wiWorkQueue;
    }

    /** Sets the wi work queue. */
    protected void setWiWorkQueue(final WorkQueue inWiWorkQueue) {
        _wiWorkQueue = inWiWorkQueue;
    }

    /** @return the wi wq pkey */
    public Long getWiWqPkey() {
        return _wiWqPkey;
    }

    /** Sets the wi wq pkey. */
    protected void setWiWqPkey(final Long inWiWqPkey) {
        _wiWqPkey = inWiWqPkey;
    }

    /** @return the wi xps object version */
    public Long getWiXpsObjectVersion() {
        return _wiXpsObjectVersion;
    }

    /** Sets the wi xps object version. */
    protected void setWiXpsObjectVersion(final Long inWiXpsObjectVersion) {
        _wiXpsObjectVersion = inWiXpsObjectVersion;
    }

    /** @return the wi yard crane sequence */
    public Long getWiYardCraneSequence() {
        return _wiYardCraneSequence;
    }

    /** Sets the wi yard crane sequence. */
    protected void setWiYardCraneSequence(final Long inWiYardCraneSequence) {
        _wiYardCraneSequence = inWiYardCraneSequence;
    }

    /** @return the wi yard shift target wi */
    public WorkInstruction getWiYardShiftTargetWi() {
        return _wiYardShiftTargetWi;
    }

    /** Sets the wi yard shift target wi. */
    protected void setWiYardShiftTargetWi(final WorkInstruction inWiYardShiftTargetWi) {
        _wiYardShiftTargetWi = inWiYardShiftTargetWi;
    }

    /** @return the wi yard shift target wi pkey */
    public Long getWiYardShiftTargetWiPkey() {
        return _wiYardShiftTargetWiPkey;
    }

    /** @return the yc twin companion wi gkey */
    public Long getYcTwinCompanionWiGkey() {
        return _ycTwinCompanionWiGkey;
    }

    /** Sets the yc twin companion wi gkey. */
    protected void setYcTwinCompanionWiGkey(final Long inYcTwinCompanionWiGkey) {
        _ycTwinCompanionWiGkey = inYcTwinCompanionWiGkey;
    }

    /** Sets the wi actual vessel twin wi. */
    protected void setWiActualVesselTwinWi(final WorkInstruction inWiActualVesselTwinWi) {
        _wiActualVesselTwinWi = inWiActualVesselTwinWi;
    }

    /** @return the wi move chain */
    public List<WorkInstruction> getWiMoveChain() {
        return _wiMoveChain;
    }

    /** Sets the wi move chain. */
    protected void setWiMoveChain(final List<WorkInstruction> inWiMoveChain) {
        _wiMoveChain = inWiMoveChain;
    }

    /** @return the wi alarms */
    public Set getWiAlarms() {
        return _wiAlarms;
    }

    /** Sets the wi alarms. */
    protected void setWiAlarms(final Set inWiAlarms) {
        _wiAlarms = inWiAlarms;
    }

    /** @return the crane lane */
    public Long getWiCraneLane() {
        return _wiCraneLane;
    }

    /** @return the primary key: the gkey */
    @Override
    public Serializable getPrimaryKey() {
        return _wiGkey;
    }
}
