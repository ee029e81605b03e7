/*
 * Builds database fixtures from an in-memory QC scheduling model so that dispatch and crane
 * handling can be run against them. writeModelToDatabase runs a fixed sequence of steps. First it
 * creates the yard blocks and the ASC block. It then creates the QC and its point of work, and one
 * transport che per arrival. Next it writes every move through a move writer chosen by the move's
 * load, discharge, twin and tandem flags. Last it creates crane activities. The steps share state
 * through _relatedEntities, which links each model object to the entities made for it, and through
 * per-queue sequence counters. A failed assertion is rethrown, so writing stops at the first
 * failed check.
 */
package com.talbero.control.business.qc;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.CaCategoryEnum;
import com.talbero.argo.business.atoms.CaKindEnum;
import com.talbero.argo.business.atoms.CaPlanStatusEnum;
import com.talbero.argo.business.atoms.CaPositioningEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CraneActivity;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.asc.AscSnapshotWriter;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.model.BasicQcMove;
import com.talbero.control.portal.optimization.qc.model.IQcActivity;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcActivityIncedenceType;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.NonStackBlock;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Writes a QC scheduling model into the database.
 */
public class QcModelWriter extends AssertionCollector {
  //
  // MEMBERS

  private final List<IQcMoveWriter> _moveWriters;
  /**
   * Source of all moves, arrivals and activities. shiftTime rewrites its reference time and
   * activities, and createPowAndQc writes the QC and point-of-work gkeys back into it.
   */
  private final IQcModel _model;

  //
  // CONSTRUCTORS

  public QcModelWriter(final IQcModel inModel) {
    // findWriter returns the first writer whose predicate matches. Each predicate tests a
    // different combination of load/discharge, twin and tandem, so a move that is both twin and
    // tandem matches none of them and makes findWriter throw.
    _model = Preconditions.checkNotNull(inModel);
    _moveWriters = new ArrayList<IQcMoveWriter>();
    _moveWriters.add(new TwinLoadWriter());
    _moveWriters.add(new TwinDischargeWriter());
    _moveWriters.add(new LoadWriter());
    _moveWriters.add(new DischargeWriter());
    _moveWriters.add(new TandemDischargeWriter());
    _moveWriters.add(new TandemLoadWriter());
  }

  /**
   * The order is required. createPowAndQc sets _pow, which the work-instruction planners use.
   * createItvsForArrivals registers the che that each arrival's receive dispatch looks up.
   * writeMoves registers the work instructions that createActivities needs to find a work queue.
   * The returned value is the point-of-work gkey that createPowAndQc stored.
   */
  public Long writeModelToDatabase() throws Exception {
    createGeneralYardBlocks();
    createDefaultAscBlock();
    createPowAndQc();
    createItvsForArrivals();
    writeMoves();
    createActivities();
    return _pow.getPointofworkGkey();
  }

  /**
   * Moves the model's times forward by the gap between the old reference time and now, keeping
   * every offset. For example, with reference 10:00:00, now 10:05:00 and an EMT of 10:01:00, the
   * shift is 300000 ms and the EMT becomes 10:06:00. Every move gets its create reference time set
   * to now.
   */
  private void shiftTime() {
    Date now = ArgoUtils.timeNow();
    Date old = _model.getReferenceTime();
    final long shift = now.getTime() - old.getTime();
    _model.setReferenceTime(now);
    for (IQcMove move : _model.getMoves()) {
      move.setCreateReferenceTime(now);
      if (move.getEmt() != null) {
        move.setEmt(new Date(move.getEmt().getTime() + shift));
      }
      if (move.getLastKnownMoveTime() != null) {
        move.setLastKnownMoveTime(new Date(move.getLastKnownMoveTime().getTime() + shift));
      }
      ITransportArrival arrival = move.getTransportArrival();
      if (arrival != null) {
        arrival.setArrivalTime(new Date(arrival.getArrivalTime().getTime() + shift));
      }
    }

    // Activities are rebuilt only when the model is a QcModelBuilder. They are copied out before
    // the clear, because clear would otherwise empty the collection being walked. An activity is
    // re-added only for the three positioning types below, and only if it finds its anchor.
    if (_model instanceof QcModelBuilder) {
      QcModelBuilder builder = (QcModelBuilder) _model;
      Collection<IQcActivity> oldActivities = new ArrayList<IQcActivity>(_model.getCraneActivities().getCollection());
      _model.getCraneActivities().clear();

      for (IQcActivity act : oldActivities) {
        // A fixed-start activity is re-added with every move state that any move maps it to. Its
        // start is given in whole seconds after the old reference time. For example, a ready time
        // 90500 ms after the reference gives 90, because the long division truncates before the
        // Double is made.
        if (CaPositioningEnum.FIXED_START.equals(act.getActivityCategory().getPositioningType())) {
          Set<QcMoveState> trolleys = new HashSet<>();
          for (IQcMove move : _model.getMoves()) {
            trolleys.addAll(act.getIncidenceTypes(move).keySet());
          }
          int startTime = new Double((act.getActivityReadyTime().getTime() - old.getTime()) / 1000).intValue();
          builder.addShiftActivity(trolleys, startTime, act.getActivityDuration());
        } else if (CaPositioningEnum.PRE_WQ.equals(act.getActivityCategory().getPositioningType())) {
          IQcMove anchor = null;
          for (IQcMove move : _model.getMoves()) {
            if (act.getIncidenceTypes(move).values().contains(QcActivityIncedenceType.START_RIGHT_AFTER_ACTIVITY)) {
              anchor = move;
              break;
            }
          }
          if (anchor != null) {
            builder.addPreQueueActivity(anchor, act.getActivityDuration());
          }
        } else if (CaPositioningEnum.POST_WQ.equals(act.getActivityCategory().getPositioningType())) {
          IQcMove anchor = null;
          for (IQcMove move : _model.getMoves()) {
            if (act.getIncidenceTypes(move).values().contains(QcActivityIncedenceType.END_RIGHT_BEFORE_ACTIVITY)) {
              anchor = move;
              break;
            }
          }
          if (anchor != null) {
            builder.addPostQueueActivity(anchor, act.getActivityDuration());
          }
        }
      }
    }
  }

  /**
   * The find-or-create calls let repeated runs reuse blocks that already exist.
   */
  protected void createGeneralYardBlocks() {
    YardTestUtils.findOrCreateLogicalBlock(APRON_BLOCK_ID, YardBlockPurposeEnum.APRN);
    YardTestUtils.findOrCreateLogicalBlock(EC_BLOCK_ID, YardBlockPurposeEnum.EQPC);
    YardTestUtils.findOrCreateLogicalBlock(FTD_BLOCK_ID, YardBlockPurposeEnum.FDEC);
    createWheeledHeap();
  }

  /**
   * The heap is the yard block for units and discharges whose transport is not automated. See
   * createUyvInHeap and resolveDestinationForDischarge.
   */
  protected void createWheeledHeap() {
    NonStackBlock heap = YardTestUtils.findOrCreateHeapBlock(HEAP_BLOCK_ID);
    heap.setFieldValue(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.WHEELED_HEAP);
  }

  /**
   * Stacks from the spreadsheet are written only when block ZZ is absent, so a second run reuses
   * them. Ches, allowed move kinds, stack status and rack status are written on every run. The ZW
   * check matters because createUyvInWatersideTz places units there.
   */
  protected void createDefaultAscBlock() throws Exception {
    final String filepath = "testdata/qcscheduler/QcScheduler.defaultAscBlock.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    AscSnapshotWriter writer = new AscSnapshotWriter(excelModel);

    StackBlock b = StackBlock.findStackBlock("ZZ");
    if (b == null) {
      LOGGER.debug("creating default block...");
      writer.writeStacks();
    } else {
      LOGGER.debug("re-using existing block ZZ");
    }
    assertNotNull("transfer zone ZW is missing", StackBlock.findStackBlock("ZW"));
    assertNotNull("transfer zone ZE is missing", StackBlock.findStackBlock("ZE"));
    writer.writeChes();
    writer.writeMoveKindsAllowed();
    writer.writeStackStatus();
    writer.writeTransferZoneRackStatus();

    // lay out slot blocks for the test
    ControlTestUtils.layoutYardWithParallelBuffers();
  }

  /**
   * Must run before any work instruction is planned, because planUnitDsch and planUnitLoad receive
   * _pow. The point of work is looked up by the QC che id in the thread's yard, not created here.
   */
  protected void createPowAndQc() {
    _qc = ControlTestUtils.initQcChe(getQcName(), getLocSlotQcTz(), _model.isSingleTrolleyCrane());
    assertNotNull("qc was not created", _qc);

    _pow = PointOfWork.findPointOfWorkByQCCheId(_qc.getCheId(), ContextHelper.getThreadYard());
    assertNotNull("pow was not created for " + _qc, _pow);
    _model.setPowGkey(_pow.getPointofworkGkey());
    _model.setQcGkey(_qc.getCheGkey());
  }

  /**
   * The chosen name also feeds the ECI position strings built by the getters at the end of the
   * class.
   */
  protected String getQcName() {
    // user can choose between dual and single QC
    return _model.isSingleTrolleyCrane() ? SINGLE_TROLLEY_QC_CHE_NAME : DUAL_TROLLEY_QC_CHE_NAME;
  }

  /**
   * Each arrival gets its own AGV, named from the shared id counter, for example AGV001 on the
   * first call. The AGV is registered under the arrival object, where resolveItvForReceive later
   * reads it.
   */
  protected void createItvsForArrivals() {
    for (ITransportArrival a : _model.getTransportArrivals()) {
      Che c = ControlTestUtils.initAhtChe(nextName(AGV_NAME_PREFIX), CheKindEnum.AGV, AGV_POOL_NAME);
      LOGGER.debug("created " + c + " for " + a);
      putRelatedEntity(a, c);
    }
  }

  /**
   * If no move has a registered work instruction, no crane activity is created at all.
   */
  protected void createActivities() {
    // use the work queue of the first move that has a work instruction.
    WorkQueue wq = null;
    for (IQcMove m : _model.getMoves()) {
      WorkInstruction wi = getRelatedEntity(m, WorkInstruction.class);
      if (wi != null) {
        wq = wi.getWiWorkQueue();
        break;
      }
    }
    if (wq != null) {
      for (IQcActivity a : _model.getCraneActivities()) {
        Date start = a.getActivityReadyTime();
        // The model gives durations in seconds and the entity stores milliseconds, so 120 becomes
        // 120000.
        long duration = a.getActivityDuration() * 1000;
        CaPositioningEnum type = a.getActivityCategory().getPositioningType();

        // Fixed-start activities are positioned against the queue's first related work shift.
        // Every other type is positioned against the work queue itself.
        Long pkey = CaPositioningEnum.FIXED_START.equals(type) ?
            wq.getWqFirstRelatedShift().getWorkshiftPkey() : wq.getWqPkey();

        CraneActivity ca = CraneActivity.create(ContextHelper.getThreadYard(),
            type,
            CaPlanStatusEnum.PRE_PLANNED,
            CaKindEnum.USER_DEFINED,
            CaCategoryEnum.NON_TERMINAL,
            null);
        ca.setCraneactivityUserDefined("Test activity " + a.getNameKey());
        ca.setCraneactivityAbsoluteStartTime(start);
        ca.setCraneactivityDuration(duration);
        ca.setCraneactivityPositioningObjPkey(pkey);
        LOGGER.debug("created " + ca + " for " + a);
        // Registered under the model activity, so the activity can be resolved to its
        // CraneActivity later.
        putRelatedEntity(a, ca);
      }
    }
  }

  /**
   * Optional properties are applied after the writer runs because they need the work instruction
   * that the writer registers for the move.
   */
  protected void writeMoves() throws Exception {
    for (IQcMove m : _model.getMoves()) {
      LOGGER.info("writing information for move: " + m);
      findWriter(m).writeMove(m);
      applyOptionalProperties(m);
    }
  }

  /**
   * Apply optional properties if any
   */
  protected void applyOptionalProperties(final IQcMove inMove) {
    // Each of the four optional properties is applied only when present. The casts assume the
    // model stores each one with the matching type.
    WorkInstruction wi = getRelatedEntity(inMove, WorkInstruction.class);
    assertNotNull("Work instruction not found for move=" + inMove, wi);

    WiSuspendStateEnum suspendStateEnum = (WiSuspendStateEnum) inMove
        .getOptionalProperty(MovesField.WI_SUSPEND_STATE.getFieldId());
    if (suspendStateEnum != null) {
      wi.updateWiSuspendState(suspendStateEnum);
    }

    TwinWithEnum twinWithEnum = (TwinWithEnum) inMove
        .getOptionalProperty(MovesField.WI_TWIN_WITH.getFieldId());
    if (twinWithEnum != null) {
      wi.updateWiTwinWith(twinWithEnum);
    }

    Boolean tandemWithPrevious = (Boolean) inMove
        .getOptionalProperty(MovesField.WI_IS_TANDEM_WITH_PREVIOUS.getFieldId());
    if (tandemWithPrevious != null) {
      wi.updateWiIsTandemWithPrevious(tandemWithPrevious);
    }

    Boolean tandemWithNext = (Boolean) inMove
        .getOptionalProperty(MovesField.WI_IS_TANDEM_WITH_NEXT.getFieldId());
    if (tandemWithNext != null) {
      wi.updateWiIsTandemWithNext(tandemWithNext);
    }
  }

  /**
   * Throws when no writer's predicate accepts the move, for example a move flagged as both twin
   * and tandem.
   */
  protected IQcMoveWriter findWriter(final IQcMove inMove) {
    for (IQcMoveWriter w : _moveWriters) {
      if (w.apply(inMove)) {
        LOGGER.debug("using " + w.getClass() + " for " + inMove);
        return w;
      }
    }
    throw new IllegalStateException("cannot find move writer for " + inMove);
  }

  /**
   * Unit ids come from nextUnit, such as QCTT000004. The vessel visit defaults to CV_ID unless the
   * move carries a VESSEL_VISIT string. Registering under the move replaces any earlier unit for
   * it, so after two calls for one twin move only the second unit is registered.
   */
  protected UnitYardVisit createUyvInVessel(final IQcMove inMove) throws Exception {
    String unitId = nextUnit(UNIT_PREFIX);
    String eqType = resolveEqType(inMove);
    String pos = getPosOnVessel(inMove);

    String vesselVisitId = inMove.containsOptionalProperty(VESSEL_VISIT, String.class) ?
        (String) inMove.getOptionalProperty(VESSEL_VISIT) : CV_ID;
    UnitYardVisit uyv = ControlTestUtils.createUnitOnVessel(unitId, eqType, vesselVisitId, pos);
    LOGGER.info("Uyv created. " + uyv);

    putRelatedEntity(inMove, uyv);
    return uyv;
  }

  /**
   * The transport che kind decides where a unit starts. Automated kinds start in the waterside
   * transfer zone and all others start in the heap.
   */
  protected UnitYardVisit createUyvInYard(final IQcMove inMove) throws BizViolation {
    if (isSuitableForAutomatedTransport(inMove)) {
      return createUyvInWatersideTz(inMove);
    }
    return createUyvInHeap(inMove);
  }

  /**
   * Every unit except a second twin takes the next column, and a second twin reuses the current
   * one. For example, column 3 gives ZW0013.1, and a second twin in that column gives ZW0033.1.
   * The assertion limits columns to 1 through 9 for one writer instance.
   */
  protected UnitYardVisit createUyvInWatersideTz(final IQcMove inMove) throws BizViolation {
    String eqType = resolveEqType(inMove);

    int column = isSecondTwin(inMove) ? _tzCounter.get() : _tzCounter.incrementAndGet();
    assertTrue("ran out of space in the tz", column < 10);
    String pos = isSecondTwin(inMove) ? ("ZW" + "003" + column + ".1") : ("ZW" + "001" + column + ".1");

    UnitYardVisit uyv = ControlTestUtils.createUnitInYard(nextUnit(UNIT_PREFIX), eqType, pos);
    LOGGER.debug("created: " + uyv);
    return uyv;
  }

  /**
   * The position is only the heap block id, so no slot inside the heap is chosen.
   */
  protected UnitYardVisit createUyvInHeap(final IQcMove inMove) throws BizViolation {
    String eqType = resolveEqType(inMove);
    UnitYardVisit uyv = ControlTestUtils.createUnitInYard(nextUnit(UNIT_PREFIX), eqType, HEAP_BLOCK_ID);
    LOGGER.debug("created: " + uyv);
    return uyv;
  }

  /**
   * The equipment type defaults by the twin flag. An EQ_EQUIP_TYPE optional property always
   * overrides the default.
   */
  protected String resolveEqType(final IQcMove inMove) {
    String eqType = inMove.isTwin() ? "2200" : "4200";

    String preferredEqType = (String) inMove.getOptionalProperty(ArgoRefField.EQ_EQUIP_TYPE.getFieldId());
    if (preferredEqType != null) {
      eqType = preferredEqType;
    }
    return eqType;
  }

  /**
   * Becomes true once a work instruction is registered for a twin move. The first planned work
   * instruction therefore marks every later call for the same move as the second twin.
   */
  private boolean isSecondTwin(final IQcMove inMove) {
    return inMove.isTwin() && getRelatedEntity(inMove, WorkInstruction.class) != null;
  }

  /**
   * The table key is the model object plus the entity's runtime class. A second put with the same
   * pair replaces the first, and null entities are ignored.
   */
  protected <T extends Entity> void putRelatedEntity(final Object inKey, final T inEntity) {
    if (inEntity != null) {
      _relatedEntities.put(inKey, inEntity.getClass(), inEntity);
    }
  }

  /**
   * Lookup needs the exact class used at put time. Asking with a superclass of the stored runtime
   * class returns null.
   */
  protected <T> T getRelatedEntity(final Object inKey, final Class<T> inClass) {
    return inClass.cast(_relatedEntities.get(inKey, inClass));
  }

  /**
   * Fails unless exactly one projection exists for the work assignment and job step.
   */
  protected JobStepProjection findJobStepProjection(final WorkAssignment inWa,
                                                    final CheJobStepStateEnum inJobStep) {
    List<JobStepProjection> list = JobStepProjection.findJobStepProjection(inWa.getWorkassignmentGkey(), inJobStep);
    assertEquals("unexpected number of job step projections: "
            + inWa + ":" + inJobStep.getName(),
        1, list.size());
    return list.get(0);
  }

  /**
   * Only automated transports get projections. Start and end are both set to the arrival time,
   * which by this point may already be shifted by shiftTime.
   */
  protected void updateArriveAtQcProjection(final WorkAssignment inWa,
                                            final CheJobStepStateEnum inArriveAtQcStep,
                                            final ITransportArrival inTransportArrival) {
    if (isProjectionsApplicable(inWa)) {
      JobStepProjection p = findJobStepProjection(inWa, inArriveAtQcStep);
      p.updateStartTime(inTransportArrival.getArrivalTime());
      p.updateEndTime(inTransportArrival.getArrivalTime());
    }
  }

  protected WorkAssignment createQcLiftFromAgvWa(final IQcMove inMove) throws Exception {
    // Passing null makes the overload generate a fresh transaction id.
    return createQcLiftFromAgvWa(inMove, null);
  }

  /**
   * The tandem handlers pass one transaction id so that both lifts of a tandem share it. The QC
   * dispatch time is set to the move's last known move time, or to now, before dispatching. The
   * new assignment must come back as a QC move with status UNKNOWN.
   */
  protected WorkAssignment createQcLiftFromAgvWa(final IQcMove inMove, final String inTransactionId) throws Exception {
    WorkInstruction wi = getRelatedEntity(inMove, WorkInstruction.class);
    assertNotNull("work instruction cannot be null: " + inMove, wi);

    String unitId = wi.getWiUfv().getUfvUnit().getUnitId();
    final String unitRefId = unitId + "_REF";
    String transactionId = inTransactionId != null ? inTransactionId : nextName(TRANS_PREFIX);

    String commandIdentifier = null;
    LocPosition pos = null;

    Date lastKnowMoveTime = inMove.getLastKnownMoveTime() == null ?
        new Date() : inMove.getLastKnownMoveTime();
    _qc.setCheTimeDispatch(lastKnowMoveTime);

    WorkAssignment liftFromAgvWa = getControlDispatcher().dispatchQcAssignment(_qc,
        unitRefId,
        transactionId,
        unitId,
        commandIdentifier,
        pos);
    assertEquals("invalid move purpose: " + liftFromAgvWa,
        WaMovePurposeEnum.QC_MOVE, liftFromAgvWa.getWorkassignmentMovePurposeEnum());
    assertEquals("invalid wa status: " + liftFromAgvWa,
        WaStatusEnum.UNKNOWN, liftFromAgvWa.getWorkassignmentStatusEnum());

    LOGGER.debug("created wa " + liftFromAgvWa.describeWa());
    return liftFromAgvWa;
  }

  protected WorkAssignment createQcLiftFromVesselWa(final IQcMove inMove) throws Exception {
    // Passing null makes the overload generate a fresh transaction id.
    return createQcLiftFromVesselWa(inMove, null);
  }

  /**
   * Dispatches a lift from the fixed vessel position. For a twin it also dispatches the companion
   * under the same transaction id. Only the first assignment is returned and checked.
   */
  protected WorkAssignment createQcLiftFromVesselWa(final IQcMove inMove, final String inTransactionId) throws Exception {
    WorkInstruction wi = getRelatedEntity(inMove, WorkInstruction.class);
    assertNotNull("work instruction cannot be null: " + inMove, wi);

    String unitId = wi.getPrimaryEqId();
    EciPosition origEciPos = ControlTestUtils.getEciPositionFromPos(ContextHelper.getThreadUserContext(), AUTODB_POS_VESSEL);
    assertNotNull("origEciPos cannot be null ", origEciPos);

    Date lastKnowMoveTime = inMove.getLastKnownMoveTime() == null ?
        new Date() : inMove.getLastKnownMoveTime();
    _qc.setCheTimeDispatch(lastKnowMoveTime);
    String transId = inTransactionId != null ? inTransactionId : nextName(TRANS_PREFIX);
    WorkAssignment liftWa = getControlDispatcher().dispatchQcAssignment(_qc,
        unitId + "_REF",
        transId,
        null,
        null,
        origEciPos.getLocPosition());

    WorkInstruction twin = wi.getTwinCompanion();
    if (twin != null) {
      // short pause before dispatching the twin companion
      Thread.currentThread().sleep(100);
      String twinUnitId = twin.getPrimaryEqId();
      getControlDispatcher().dispatchQcAssignment(_qc,
          twinUnitId + "_REF",
          transId,
          null,
          null,
          origEciPos.getLocPosition());
    }

    assertNotNull("liftWa cannot be null", liftWa);
    assertEquals("invalid move purpose: " + liftWa,
        WaMovePurposeEnum.QC_MOVE, liftWa.getWorkassignmentMovePurposeEnum());
    assertEquals("invalid wa status: " + liftWa,
        WaStatusEnum.UNKNOWN, liftWa.getWorkassignmentStatusEnum());

    LOGGER.debug("created wa " + liftWa.describeWa());
    return liftWa;
  }

  /**
   * Requires an arrival and a che registered for it. The resulting WA's gkey is recorded on the
   * arrival and the WA is registered under it, replacing any WA registered there before.
   */
  protected WorkAssignment createAndDispatchWaReceive(final IQcMove inMove) throws Exception {
    ITransportArrival arrival = inMove.getTransportArrival();
    assertNotNull("arrival cannot be null: " + inMove, arrival);

    Che agv = resolveItvForReceive(inMove);
    assertNotNull("che cannot be null: " + arrival, agv);

    WorkAssignment receiveWa = agv.isAutomatedItv() ?
        handleAutomatedTransportDispatch(agv, inMove) :
        handleNonAutomatedTransportDispatch(agv, inMove);

    arrival.setArrivalWaGkey(receiveWa.getWorkassignmentGkey());
    putRelatedEntity(arrival, receiveWa);

    LOGGER.debug("created " + receiveWa + " for " + arrival);
    return receiveWa;
  }

  /**
   * For a twin whose scheduled carry companion is found, one pending assignment carries both work
   * instructions, first then second. Otherwise a single unit move is pre-dispatched. The transfer
   * arguments depend on direction. A discharge passes NONE with synchronous transfer for the first
   * pair and ROWLOW with asynchronous for the second, and a load passes the reverse.
   */
  protected WorkAssignment handleAutomatedTransportDispatch(final Che inAht, final IQcMove inMove) throws BizViolation {
    WorkInstruction wi = getRelatedEntity(inMove, WorkInstruction.class);
    assertNotNull("work instruction cannot be null: " + inMove, wi);

    WorkInstruction twin = inMove.isTwin() ?
        getControlFinder().findScheduledTwinCarryCompanion(wi) :
        null;

    WorkAssignment receiveWa;
    if (twin != null) {
      receiveWa = getWorkAssignmentManager().createPendingDispatchWorkAssignment(inAht, WaMovePurposeEnum.ITV_RECEIVE);

      // pick up first
      getControlManager().preDispatchUnitMoveToPendingAssignment(wi,
          receiveWa, JobExecutionOrderEnum.TWIN_FIRST, true,
          inMove.isDischarge() ? TransferLocationEnum.NONE : TransferLocationEnum.ROWLOW,
          inMove.isDischarge() ? QueueServerClass.getSynchronousTransferType() : QueueServerClass.getAsynchronousTransferType(),
          inMove.isLoad() ? TransferLocationEnum.NONE : TransferLocationEnum.ROWLOW,
          inMove.isLoad() ? QueueServerClass.getSynchronousTransferType() : QueueServerClass.getAsynchronousTransferType());

      // pick up second
      getControlManager().preDispatchUnitMoveToPendingAssignment(twin, receiveWa,
          JobExecutionOrderEnum.TWIN_SECOND, true,
          inMove.isDischarge() ? TransferLocationEnum.NONE : TransferLocationEnum.ROWLOW,
          inMove.isDischarge() ? QueueServerClass.getSynchronousTransferType() : QueueServerClass.getAsynchronousTransferType(),
          inMove.isLoad() ? TransferLocationEnum.NONE : TransferLocationEnum.ROWLOW,
          inMove.isLoad() ? QueueServerClass.getSynchronousTransferType() : QueueServerClass.getAsynchronousTransferType());

      // Writes the pending changes from both pre-dispatch calls to the database before the job
      // step projection is created for the shared assignment.
      HibernateApi.getInstance().flush();
      getJobStepManager().createOrUpdateJobStepProjection(receiveWa, new Date(), JobStepRevisionReasonEnum.WA_PREDISPATCH);
    } else {
      receiveWa = getControlDispatcher().preDispatchUnitMove(wi,
          inAht.getCheGkey(),
          WaMovePurposeEnum.ITV_RECEIVE,
          inMove.isDischarge() ?
              TransferLocationEnum.NONE : TransferLocationEnum.ROWLOW,
          inMove.isDischarge() ?
              QueueServerClass.getSynchronousTransferType() : QueueServerClass.getAsynchronousTransferType(),
          inMove.isLoad() ?
              TransferLocationEnum.NONE : TransferLocationEnum.ROWLOW,
          inMove.isLoad() ?
              QueueServerClass.getSynchronousTransferType() : QueueServerClass.getAsynchronousTransferType(),
          new Date());
    }

    assertEquals("invalid move purpose: " + receiveWa,
        WaMovePurposeEnum.ITV_RECEIVE, receiveWa.getWorkassignmentMovePurposeEnum());

    // The pending assignment is dispatched only when the move asks for it. Otherwise it stays
    // pending.
    if (isTransportDispatchRequested(inMove)) {
      getControlDispatcher().dispatchPendingWorkAssignment(receiveWa);
      assertEquals("invalid wa status: " + receiveWa,
          WaStatusEnum.UNKNOWN, receiveWa.getWorkassignmentStatusEnum());
    }
    return receiveWa;
  }

  /**
   * Manual transports get a bare assignment with UNKNOWN status and purpose, attached to the work
   * instruction, which is then flagged as dispatched.
   */
  protected WorkAssignment handleNonAutomatedTransportDispatch(final Che inItv, final IQcMove inMove) throws BizViolation {
    WorkInstruction wi = getRelatedEntity(inMove, WorkInstruction.class);
    assertNotNull("work instruction cannot be null: " + inMove, wi);

    WorkAssignment wa = WorkAssignment.create(inItv, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.UNKNOWN);
    wi.updateWiItvWorkAssignment(wa);
    wi.updateWiEcStateDispatch(true);
    return wa;
  }

  /**
   * Returns 'true' if we should update job step and taskorder projections.
   */
  protected boolean isProjectionsApplicable(final WorkAssignment inTransportWa) {
    // Only assignments whose che is an automated ITV get job step and task order projections.
    return inTransportWa.getWorkassignmentChe().isAutomatedItv();
  }

  protected boolean isTransportDispatchRequested(final IQcMove inMove) {
    // Boolean.TRUE.equals turns a missing property into false. The assertion forbids this property
    // on ongoing moves.
    boolean value = Boolean.TRUE.equals(inMove.getOptionalProperty(DISPATCH_AGV_TO_RECEIVE));
    if (value) {
      assertFalse("DISPATCH_AGV_TO_RECEIVE cannot be used with ongoing moves", inMove.isOngoingMove());
    }
    return value;
  }

  /**
   * An intended-che property creates or reuses the che with that id and registers it under the
   * arrival, replacing the che from createItvsForArrivals. A TRANSPORT_CHE_KIND property then
   * changes the kind of whichever che is registered.
   */
  protected Che resolveItvForReceive(final IQcMove inQcMove) {
    String itvId = (String) inQcMove.getOptionalProperty(MovesField.WI_INTENDED_CHE.getFieldId());
    if (itvId != null) {
      Che intendedItv = ControlTestUtils.initAhtChe(itvId, resolveTransportCheKind(inQcMove), AGV_POOL_NAME);
      putRelatedEntity(inQcMove.getTransportArrival(), intendedItv);
    }
    if (inQcMove.containsOptionalProperty(TRANSPORT_CHE_KIND, CheKindEnum.class)) {
      // update the Che to reflect the requested transport che kind
      Che itv = getRelatedEntity(inQcMove.getTransportArrival(), Che.class);
      itv.setCheKindEnum(resolveTransportCheKind(inQcMove));
    }

    return getRelatedEntity(inQcMove.getTransportArrival(), Che.class);
  }

  protected boolean isSuitableForAutomatedTransport(final IQcMove inMove) {
    // Uses the AGV default when no kind is given, so a move without TRANSPORT_CHE_KIND counts as
    // automated.
    CheKindEnum cheKind = resolveTransportCheKind(inMove);
    return Che.isAutomatedItv(cheKind);
  }

  protected CheKindEnum resolveTransportCheKind(final IQcMove inQcMove) {
    CheKindEnum result = (CheKindEnum) inQcMove.getOptionalProperty(TRANSPORT_CHE_KIND);
    return result != null ? result : CheKindEnum.AGV;
  }

  /**
   * Runs the full run-up to delivery. It creates the receive assignment, simulates loading at the
   * ASC for automated transports, and then dispatches the laden delivery. For manual transports
   * the receive assignment doubles as the delivery. The arrival ends up pointing at the delivery
   * assignment.
   */
  protected WorkAssignment createWaDeliverToQc(final IQcMove inMove) throws Exception {
    WorkAssignment receiveWa = createAndDispatchWaReceive(inMove);
    doArriveAgvAtAscToLoad(receiveWa);

    ITransportArrival arrival = inMove.getTransportArrival();
    Che che = getRelatedEntity(arrival, Che.class);
    WorkAssignment deliverWa = doLadenDispatchToQcDeliver(che, receiveWa);

    arrival.setArrivalWaGkey(deliverWa.getWorkassignmentGkey());
    putRelatedEntity(arrival, deliverWa);
    return deliverWa;
  }

  /**
   * Automated transports discharge into the ASC block, all others into the wheeled heap.
   */
  protected String resolveDestinationForDischarge(final IQcMove inMove) {
    // Automated transports get a fixed slot in block ZZ. Others get the heap block id.
    if (isSuitableForAutomatedTransport(inMove)) {
      return isSecondTwin(inMove) ? "ZZ" + "0134.2" : "ZZ" + "0134.2";
    }
    return HEAP_BLOCK_ID;
  }

  /**
   * The destination and twin role are read before planning, while the registry still reflects only
   * earlier work instructions. Only the first work instruction of a twin pair is recorded on the
   * move and registered.
   */
  protected WorkInstruction createDischargeWi(final UnitYardVisit inUyv, final IQcMove inMove) throws Exception {
    String dest = resolveDestinationForDischarge(inMove);
    WorkInstruction wi = ControlTestUtils.planUnitDsch(inUyv, dest, _pow);
    refreshPow(wi);
    assertEquals("invalid move kind: " + wi, WiMoveKindEnum.VeslDisch, wi.getWiMoveKind());

    if (!isSecondTwin(inMove)) {
      inMove.setWiGkey(wi.getWiGkey());
      putRelatedEntity(inMove, wi);
    }
    LOGGER.info("created DischargeWi: " + wi.describeWi());
    return wi;
  }

  /**
   * Plans the load to the vessel visit and vessel position resolved for the move, at this writer's
   * point of work. As with discharges, only the first work instruction of a twin pair is recorded
   * on the move and registered.
   */
  protected WorkInstruction createLoadWi(final UnitYardVisit inUyv, final IQcMove inMove) {
    String vesselVisitId = inMove.containsOptionalProperty(VESSEL_VISIT, String.class) ?
        (String) inMove.getOptionalProperty(VESSEL_VISIT) : CV_ID;
    WorkInstruction loadWi = ControlTestUtils.planUnitLoad(inUyv, vesselVisitId, getPosOnVessel(inMove), _pow);
    refreshPow(loadWi);

    if (!isSecondTwin(inMove)) {
      inMove.setWiGkey(loadWi.getWiGkey());
      putRelatedEntity(inMove, loadWi);
    }

    // Stow factor defaults to the unit id unless given as an optional property.
    UnitFacilityVisit ufv = loadWi.getWiUfv();
    String stowFactor = inMove.containsOptionalProperty(STOW_FACTOR, String.class) ?
        (String) inMove.getOptionalProperty(STOW_FACTOR) : ufv.getUfvUnit().getUnitId();
    ufv.setFieldValue(InventoryField.UFV_STOW_FACTOR, stowFactor);

    LOGGER.debug("created LoadWi: " + loadWi.describeWi());
    return loadWi;
  }

  /**
   * Reloads the point of work from the database, so its in-memory state includes the work
   * instruction just planned.
   */
  protected void refreshPow(final WorkInstruction inWi) {
    PointOfWork pow = inWi.getWiWorkQueue().getWqPowViaWorkShift();
    Roastery.getHibernateApi().refresh(pow);
  }

  /**
   * Uses the move's POS_ON_VESSEL string when present. Otherwise it uses DESTINATION, which
   * concatenates to 010182.
   */
  protected String getPosOnVessel(final IQcMove inMove) {
    final String destination = isSecondTwin(inMove) ?
        DESTINATION :
        DESTINATION;

    return inMove.containsOptionalProperty(POS_ON_VESSEL, String.class) ?
        (String) inMove.getOptionalProperty(POS_ON_VESSEL) : destination;
  }

  /**
   * The collector records the failure first, and the rethrow then aborts writing so that later
   * steps never run on broken fixtures.
   */
  @Override
  protected void handleAssertionError(final AssertionError inError) {
    super.handleAssertionError(inError);
    throw inError;
  }

  /**
   * nextName and nextUnit share _idCounter, so every call uses up one number across names and
   * units. Padding only adds zeros: a counter of 7 gives trans007 here and QCTT000007 in nextUnit,
   * while 1234 gives trans1234.
   */
  protected String nextName(final String inPrefix) {
    return inPrefix + Strings.padStart(Integer.toString(_idCounter.incrementAndGet()), 3, '0');
  }

  protected String nextUnit(final String inPrefix) {
    return inPrefix + Strings.padStart(Integer.toString(_idCounter.incrementAndGet()), 6, '0');
  }

  //
  // BEANS

  static IControlDispatcher getControlDispatcher() {
    // Each dispatcher, manager and finder is looked up from Roastery on every call rather than
    // cached.
    return (IControlDispatcher) Roastery.getBean("controlDispatcher");
  }

  static IControlManager getControlManager() {
    return (IControlManager) Roastery.getBean("controlManager");
  }

  static IControlFinder getControlFinder() {
    return (IControlFinder) Roastery.getBean("controlFinder");
  }

  static IWorkAssignmentManager getWorkAssignmentManager() {
    return (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
  }

  static IJobStepManager getJobStepManager() {
    return (IJobStepManager) Roastery.getBean("jobStepManager");
  }

  //
  // GETTERS
  protected EciPosition getEciPositionFor(String inEciPos) {
    // Builds a 20-foot position for the given string, with no che kind. Unlike the getters below,
    // it asserts nothing about the resulting type.
    return new EciPosition(ContextHelper.getThreadUserContext(),
        inEciPos,
        EquipBasicLengthEnum.BASIC20,
        null,
        null);
  }

  protected EciPosition getEciPositionForTz() {
    // The transfer-point position of the current QC must resolve to the QCTP type.
    EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(),
        getAutodbPosQcTp(),
        EquipBasicLengthEnum.BASIC20,
        null,
        CheKindEnum.QC);
    assertNotNull("eciPos cannot be null. ", eciPos);
    assertEquals("Invalid EciPosType", EciPosType.QCTP, eciPos.getEciPosType());

    return eciPos;
  }

  /**
   * The position is fixed to one AGV slot, whichever transport actually carries the unit.
   */
  @NotNull
  protected EciPosition getEciPositionForAgv() {
    CheKindEnum expectedCheKind = CheKindEnum.AGV;
    //for now always feeding agv as the consuming che
    EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(),
        AUTODB_POS_AGV,
        EquipBasicLengthEnum.BASIC20,
        null,
        expectedCheKind);
    assertNotNull("eciPos cannot be null. ", eciPos);
    assertEquals("Unexpected eci position", expectedCheKind, eciPos.getCheKindEnum());
    assertEquals("Invalid EciPosType", EciPosType.AHT, eciPos.getEciPosType());

    return eciPos;
  }

  /**
   * The main and portal trolley positions differ only in their M and P path segments. Both must
   * resolve to QCSPREADER.
   */
  protected EciPosition getEciPositionForQcMainTrolley() {
    CheKindEnum expectedCheKind = CheKindEnum.QC;
    //for now always feeding qc as the consuming che
    EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(),
        getAutodb40PosQcMainTrolley(),
        EquipBasicLengthEnum.BASIC20,
        null,
        expectedCheKind);
    assertNotNull("eciPos cannot be null. ", eciPos);
    assertEquals("Unexpected eci position", expectedCheKind, eciPos.getCheKindEnum());
    assertEquals("Invalid EciPosType", EciPosType.QCSPREADER, eciPos.getEciPosType());
    return eciPos;
  }

  protected EciPosition getEciPositionForQcPortalTrolley() {
    CheKindEnum expectedCheKind = CheKindEnum.QC;
    //for now always feeding qc as the consuming che
    EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(),
        getAutodb40PosQcPortalTrolley(),
        EquipBasicLengthEnum.BASIC20,
        null,
        expectedCheKind);
    assertNotNull("eciPos cannot be null. ", eciPos);
    assertEquals("Unexpected eci position", expectedCheKind, eciPos.getCheKindEnum());
    assertEquals("Invalid EciPosType", EciPosType.QCSPREADER, eciPos.getEciPosType());
    return eciPos;
  }

  protected EciPosition getEciPositionForPlatform() {
    // Must resolve to the QC platform type with a QC che kind.
    CheKindEnum expectedCheKind = CheKindEnum.QC;
    EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(),
        getAutodbPosQcPlatform(),
        EquipBasicLengthEnum.BASIC20,
        null,
        expectedCheKind);
    assertNotNull("eciPos cannot be null. ", eciPos);
    assertEquals("Invalid eci position chekind", expectedCheKind, eciPos.getCheKindEnum());
    assertEquals("Invalid EciPosType", EciPosType.QCPLATFORM, eciPos.getEciPosType());
    return eciPos;
  }

  protected EciPosition getEciPositionForVessel() {
    // Uses the fixed vessel position string, also used by createQcLiftFromVesselWa.
    EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(),
        AUTODB_POS_VESSEL,
        EquipBasicLengthEnum.BASIC20,
        null,
        null);
    assertNotNull("eciPos cannot be null. ", eciPos);
    assertEquals("Invalid EciPosType", EciPosType.VESSEL, eciPos.getEciPosType());
    return eciPos;
  }

  //
  // SHORTCUTS FOR COMMON SEQUENCES

  protected void doArriveAgvAtAscToLoad(final WorkAssignment inWa) throws Exception {
    // For automated transports, sends the four AGV events in order: travel to the ASC, exit from
    // the origin, arrival at the ASC, and loaded. Manual transports are left untouched.
    assertNotNull("null work assignment", inWa);

    if (inWa.getWorkassignmentChe().isAutomatedItv()) {
      assertEquals("invalid move purpose: " + inWa,
          WaMovePurposeEnum.ITV_RECEIVE, inWa.getWorkassignmentMovePurposeEnum());

      LOGGER.debug("doArriveAgvAtAscToLoad: " + inWa);
      _agvTasks.processAhtTravelToAscToLoad(inWa, new Date());
      _agvTasks.processAhtExitedOrigin(inWa, new Date());
      _agvTasks.processAhtAtAscToLoad(inWa, null, new Date());
      _agvTasks.processAhtLoadedAtAsc(inWa, new Date());
    }
  }

  protected WorkAssignment doLadenDispatchToQcDeliver(final Che inAgv,
                                                      final WorkAssignment inReceiveWa) throws Exception {
    LOGGER.debug("doLadenDispatchToQcDeliver: " + inAgv);

    // Automated AGVs get a new laden dispatch, which must come back as a delivery. Manual ITVs
    // keep using the receive assignment.
    if (inAgv.isAutomatedItv()) {
      WorkAssignment wa = getControlDispatcher().attemptLadenItvDispatch(inAgv);
      assertNotNull("dispatch resulted in null work assignment", wa);
      assertEquals("invalid move purpose: " + wa,
          WaMovePurposeEnum.ITV_DELIVER, wa.getWorkassignmentMovePurposeEnum());

      LOGGER.debug("created: " + wa.describeWa());
      return wa;
    } else {
      return inReceiveWa;
    }
  }

  /**
   * Move the ITV to the QC pos.  This method handles both manual and auto ITV.
   *
   * @param inUnladenWa the unladen receive movement WA
   */
  protected void doAdvanceAgvToQcToReceive(final WorkAssignment inUnladenWa, final Date inArriveAtQcTime) throws Exception {
    // Automated transports receive AGV travel, exit and arrival events, with the arrival stamped
    // at the given time. Manual ones get an EC event instead.
    if (inUnladenWa.getWorkassignmentChe().isAutomatedItv()) {
      _agvTasks.processAhtTravelToQcToLoad(inUnladenWa, new Date());
      _agvTasks.processAhtExitedOrigin(inUnladenWa, new Date());
      _agvTasks.processAhtAtQcToLoad(inUnladenWa, null, inArriveAtQcTime);
    } else {
      arriveItvAtQcToReceive(inUnladenWa, inArriveAtQcTime);
    }
  }

  /**
   * The event is registered and the che's job step state is set only if no event of this name
   * exists yet for the assignment, so repeated calls have no effect. A null assignment is ignored.
   */
  protected void arriveItvAtQcToReceive(final WorkAssignment inUnladenWa, final Date inArriveAtQcTime) {
    String ecEventName = "AVCO";

    if (inUnladenWa != null) {
      List<EcEvent> events = EcEvent.findByWaAndEventType(inUnladenWa.getWorkassignmentGkey(), ecEventName);
      if (events == null || events.isEmpty()) {
        getControlManager().registerEcEvent(ecEventName, inArriveAtQcTime, inUnladenWa, (LocPosition) null);
        inUnladenWa.getWorkassignmentChe().setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
      }
    }
  }

  /**
   * Mirrors arriveItvAtQcToReceive with its own event name and the drop-container job step state.
   * It is likewise a no-op for a null assignment or an event already registered.
   */
  protected void arriveItvAtQcToDeliver(final WorkAssignment inLadenWa, final Date inArriveAtQcTime) {
    String ecEventName = "AVDR";

    if (inLadenWa != null) {
      List<EcEvent> events = EcEvent.findByWaAndEventType(inLadenWa.getWorkassignmentGkey(), ecEventName);
      if (events == null || events.isEmpty()) {
        getControlManager().registerEcEvent(ecEventName, inArriveAtQcTime, inLadenWa, (LocPosition) null);
        Che itv = inLadenWa.getWorkassignmentChe();
        itv.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTODROPCNTR);
      }
    }
  }

  /**
   * An automated delivery must already be an ITV_DELIVER assignment. Its arrival at the QC is
   * reported at the transfer-point position.
   */
  protected void doAdvanceAgvDeliverToQc(final WorkAssignment inWa,
                                         final Date inArriveAtQcTime) throws Exception {
    assertNotNull("work assignment cannot be null", inWa);

    if (inWa.getWorkassignmentChe().isAutomatedItv()) {
      assertEquals("invalid move purpose",
          WaMovePurposeEnum.ITV_DELIVER, inWa.getWorkassignmentMovePurposeEnum());

      _agvTasks.processAhtTravelToQcToUnload(inWa, new Date());
      _agvTasks.processAhtExitedOrigin(inWa, new Date());
      _agvTasks.processAhtAtQcToUnload(inWa, getEciPositionFor(getAutodbPosQcTp()), inArriveAtQcTime);
    } else {
      arriveItvAtQcToDeliver(inWa, inArriveAtQcTime);
    }
  }

  protected void completeLoadMove(final WorkAssignment inDeliverWa) throws BizViolation {
    // Reports the unit unloaded at the QC. LoadWriter calls this only for arrivals that have
    // departed the transfer zone.
    _agvTasks.processAhtUnloadedAtQc(inDeliverWa, new Date());
  }

  protected void doAdvanceQcPortalTrolleyPutOnPlatform(final WorkAssignment inQcPutWa, final IQcMove inMove) throws Exception {
    // Passing null makes the overload generate a fresh transaction id.
    doAdvanceQcPortalTrolleyPutOnPlatform(inQcPutWa, inMove, null);
  }

  /**
   * Reports a known container moving from the portal trolley to the platform, timed at the move's
   * last known move time or now. The unit must be registered, but the report uses a fresh
   * reference instead of the unit's id.
   */
  protected void doAdvanceQcPortalTrolleyPutOnPlatform(final WorkAssignment inQcPutWa, final IQcMove inMove, final String inTransactionId) throws Exception {
    UnitYardVisit uyv = getRelatedEntity(inMove, UnitYardVisit.class);
    assertNotNull("uyv cannot be null. ", uyv);

    String unitRef = nextName(UNIT_PREFIX) + "_REF";
    EciPosition previousPosition = getEciPositionForQcPortalTrolley();
    EciPosition currentPosition = getEciPositionForPlatform();
    String transId = inTransactionId != null ? inTransactionId : nextName(TRANS_PREFIX);
    Date lastKnowMoveTime = inMove.getLastKnownMoveTime() == null ?
        new Date() : inMove.getLastKnownMoveTime();
    _qcTasks.processQcKnownCntrHandled(inQcPutWa,
        unitRef,
        transId,
        previousPosition,
        currentPosition,
        EciCraneLiftMode.SINGLE,
        new Double(1000),
        lastKnowMoveTime);
  }

  protected void doAdvanceQcMainToLiftFromPlatForm(final WorkAssignment inQcPutWa, final IQcMove inMove) throws Exception {
    doAdvanceQcMainToLiftFromPlatForm(inQcPutWa, inMove, null);
  }

  /**
   * Same report pattern, from the platform to the main trolley.
   */
  protected void doAdvanceQcMainToLiftFromPlatForm(final WorkAssignment inQcPutWa, final IQcMove inMove, final String inTransactionId) throws Exception {
    UnitYardVisit uyv = getRelatedEntity(inMove, UnitYardVisit.class);
    assertNotNull("uyv cannot be null. ", uyv);

    String unitRef = nextName(UNIT_PREFIX) + "_REF";
    EciPosition previousPosition = getEciPositionForPlatform();
    EciPosition currentPosition = getEciPositionForQcMainTrolley();
    String transId = inTransactionId != null ? inTransactionId : nextName(TRANS_PREFIX);
    Date lastKnowMoveTime = inMove.getLastKnownMoveTime() == null ?
        new Date() : inMove.getLastKnownMoveTime();
    _qcTasks.processQcKnownCntrHandled(inQcPutWa,
        unitRef,
        transId,
        previousPosition,
        currentPosition,
        EciCraneLiftMode.SINGLE,
        new Double(1000),
        lastKnowMoveTime);
  }

  protected void doAdvanceQcTrolleyLiftFromAgv(final WorkAssignment inQcLiftFromAgvWa, final IQcMove inMove) throws Exception {
    doAdvanceQcTrolleyLiftFromAgv(inQcLiftFromAgvWa, inMove, null);
  }

  /**
   * Same report pattern, from the AGV slot to the portal trolley.
   */
  protected void doAdvanceQcTrolleyLiftFromAgv(final WorkAssignment inQcLiftFromAgvWa, final IQcMove inMove, final String inTransactionId) throws Exception {
    UnitYardVisit uyv = getRelatedEntity(inMove, UnitYardVisit.class);
    assertNotNull("uyv cannot be null. ", uyv);

    final String unitRefId = nextName(UNIT_PREFIX) + "_REF";
    final String transactionId = inTransactionId != null ? inTransactionId : nextName(TRANS_PREFIX);
    EciPosition previousPosition = getEciPositionForAgv();
    EciPosition currentPosition = getEciPositionForQcPortalTrolley();
    Date lastKnowMoveTime = inMove.getLastKnownMoveTime() == null ?
        new Date() : inMove.getLastKnownMoveTime();

    _qcTasks.processQcKnownCntrHandled(inQcLiftFromAgvWa,
        unitRefId,
        transactionId,
        previousPosition,
        currentPosition,
        EciCraneLiftMode.SINGLE,
        new Double(1000),
        lastKnowMoveTime);
  }

  protected void doAdvanceQcMainToLiftFromAgv(final WorkAssignment inWa, final IQcMove inMove) throws Exception {
    doAdvanceQcMainToLiftFromAgv(inWa, inMove, null);
  }

  /**
   * Same report pattern, from the AGV slot directly to the main trolley.
   */
  protected void doAdvanceQcMainToLiftFromAgv(final WorkAssignment inWa, final IQcMove inMove, final String inTransactionId) throws Exception {
    UnitYardVisit uyv = getRelatedEntity(inMove, UnitYardVisit.class);
    assertNotNull("uyv cannot be null. ", uyv);

    final String unitRef = nextName(UNIT_PREFIX) + "_REF";
    final String transactionId = inTransactionId != null ? inTransactionId : nextName(TRANS_PREFIX);
    EciPosition previousPostion = getEciPositionForAgv();
    EciPosition currentPosition = getEciPositionForQcMainTrolley();
    Date lastKnowMoveTime = inMove.getLastKnownMoveTime() == null ?
        new Date() : inMove.getLastKnownMoveTime();

    _qcTasks.processQcKnownCntrHandled(inWa,
        unitRef,
        transactionId,
        previousPostion,
        currentPosition,
        EciCraneLiftMode.SINGLE,
        new Double(1000),
        lastKnowMoveTime);
  }

  protected void doAdvanceQcMainToPutOnTz(final WorkAssignment inWa, final IQcMove inMove) throws Exception {
    doAdvanceQcMainToPutOnTz(inWa, inMove, null);
  }

  /**
   * Reports an unknown container put by the main trolley on the transfer point. Unlike the
   * known-container reports, it sends the unit's reefer creation reference id.
   */
  protected void doAdvanceQcMainToPutOnTz(final WorkAssignment inWa,
                                          final IQcMove inMove,
                                          final String inTransactionId) throws Exception {

    EciPosition previousEciPos = getEciPositionForQcMainTrolley();
    EciPosition currentEciPos = getEciPositionForTz();
    assertNotNull("currentEciPos cannot be null", currentEciPos);

    UnitYardVisit uyv = getRelatedEntity(inMove, UnitYardVisit.class);
    assertNotNull("uyv cannot be null. ", uyv);

    final String unitRef = uyv.getUyvUfv().getUfvUnit().getReeferCreationRefId();
    final String transId = inTransactionId != null ? inTransactionId : nextName(TRANS_PREFIX);
    Date lastKnowMoveTime = inMove.getLastKnownMoveTime() == null ?
        new Date() : inMove.getLastKnownMoveTime();

    _qcTasks.processQcUnknownCntrHandled(inWa,
        unitRef,
        transId,
        previousEciPos,
        currentEciPos,
        EciCraneLiftMode.SINGLE,
        lastKnowMoveTime);
  }

  protected void doAdvanceQcMainToPutOnPlatform(final WorkAssignment inWa, final IQcMove inMove) throws Exception {
    doAdvanceQcMainToPutOnPlatform(inWa, inMove, null);
  }

  /**
   * Reports an unknown container put by the main trolley on the platform, using the unit's reefer
   * creation reference id.
   */
  protected void doAdvanceQcMainToPutOnPlatform(final WorkAssignment inWa, final IQcMove inMove, final String inTransactionId) throws Exception {
    EciPosition previousEciPos = getEciPositionForQcMainTrolley();
    EciPosition currentEciPos = getEciPositionForPlatform();

    UnitYardVisit uyv = getRelatedEntity(inMove, UnitYardVisit.class);
    assertNotNull("uyv cannot be null. ", uyv);
    final String unitRef = uyv.getUyvUfv().getUfvUnit().getReeferCreationRefId();
    final String transactionId = inTransactionId != null ? inTransactionId : nextName(TRANS_PREFIX);
    Date lastKnowMoveTime = inMove.getLastKnownMoveTime() == null ?
        new Date() : inMove.getLastKnownMoveTime();

    _qcTasks.processQcUnknownCntrHandled(inWa,
        unitRef,
        transactionId,
        previousEciPos,
        currentEciPos,
        EciCraneLiftMode.SINGLE,
        lastKnowMoveTime);
  }

  protected void doAdvanceQcPortalToLiftFromPlatForm(final WorkAssignment inWa, final IQcMove inMove) throws Exception {
    doAdvanceQcPortalToLiftFromPlatForm(inWa, inMove, null);
  }

  /**
   * Reports the portal trolley lifting from the platform. This report uses the unit's flag-1
   * reference id as the unit reference.
   */
  protected void doAdvanceQcPortalToLiftFromPlatForm(final WorkAssignment inWa, final IQcMove inMove, String inTransactionId) throws Exception {
    EciPosition previousPostion = getEciPositionForPlatform();
    EciPosition currentPosition = getEciPositionForQcPortalTrolley();
    UnitYardVisit uyv = (UnitYardVisit) _relatedEntities.get(inMove, UnitYardVisit.class);
    assertNotNull("uyv cannot be null. ", uyv);
    final String unitRefId = uyv.getUyvUfv().getUfvUnit().getUnitFlag1ReferenceId();
    final String transactionId = inTransactionId != null ? inTransactionId : nextName(TRANS_PREFIX);
    Date lastKnowMoveTime = inMove.getLastKnownMoveTime() == null ?
        new Date() : inMove.getLastKnownMoveTime();

    _qcTasks.processQcUnknownCntrHandled(inWa,
        unitRefId,
        transactionId,
        previousPostion,
        currentPosition,
        EciCraneLiftMode.SINGLE,
        lastKnowMoveTime);
  }

  protected void doAdvanceQcPortalToPutInTz(final WorkAssignment inWa, final IQcMove inMove) throws Exception {
    doAdvanceQcPortalToPutInTz(inWa, inMove, null);
  }

  /**
   * Reports the portal trolley putting the unit on the transfer point with a freshly generated
   * reference.
   */
  protected void doAdvanceQcPortalToPutInTz(final WorkAssignment inWa, final IQcMove inMove, final String inTransactionId) throws Exception {
    EciPosition previousEciPos = getEciPositionForQcPortalTrolley();
    EciPosition currentEciPos = getEciPositionForTz();
    UnitYardVisit uyv = (UnitYardVisit) _relatedEntities.get(inMove, UnitYardVisit.class);
    assertNotNull("uyv cannot be null. ", uyv);
    final String unitRefId = nextName(UNIT_PREFIX) + "_REF";
    final String transactionId = inTransactionId != null ? inTransactionId : nextName(TRANS_PREFIX);
    Date lastKnowMoveTime = inMove.getLastKnownMoveTime() == null ?
        new Date() : inMove.getLastKnownMoveTime();

    _qcTasks.processQcUnknownCntrHandled(inWa,
        unitRefId,
        transactionId,
        previousEciPos,
        currentEciPos,
        EciCraneLiftMode.SINGLE,
        lastKnowMoveTime);
  }

  protected void doAdvanceQcMainToLiftFromVessel(final WorkAssignment inLiftFromVesselWa, final IQcMove inMove) throws Exception {
    doAdvanceQcMainToLiftFromVessel(inLiftFromVesselWa, inMove, null);
  }

  /**
   * Reports the main trolley lifting from the vessel. The unit must be registered, but the report
   * carries a fresh reference.
   */
  protected void doAdvanceQcMainToLiftFromVessel(final WorkAssignment inLiftFromVesselWa, final IQcMove inMove, final String inTransactionId) throws Exception {
    Date lastKnowMoveTime = inMove.getLastKnownMoveTime() == null ?
        new Date() : inMove.getLastKnownMoveTime();
    EciPosition previousEciPos = getEciPositionForVessel();
    EciPosition currentEciPos = getEciPositionForQcMainTrolley();
    UnitYardVisit uyv = (UnitYardVisit) _relatedEntities.get(inMove, UnitYardVisit.class);
    assertNotNull("uyv cannot be null", uyv);
    String unitRefId = nextName(UNIT_PREFIX) + "_REF";
    String transactionId = inTransactionId != null ? inTransactionId : nextName(TRANS_PREFIX);

    _qcTasks.processQcUnknownCntrHandled(inLiftFromVesselWa,
        unitRefId,
        transactionId,
        previousEciPos,
        currentEciPos,
        EciCraneLiftMode.SINGLE,
        lastKnowMoveTime);
  }

  //
  // MOVE WRITERS

  interface IQcMoveWriter extends Predicate<IQcMove> {
    /**
     * apply, inherited from Predicate, picks the writer. writeMove is called only on moves the
     * writer accepted.
     */
    void writeMove(IQcMove inMove) throws Exception;
  }

  class TwinLoadWriter implements IQcMoveWriter {
    /**
     * Both units are created before either load is planned, so neither counts as a second twin
     * when its column is chosen. Only the first unit is registered under the move.
     */
    @Override
    public void writeMove(final IQcMove inMove) throws Exception {
      UnitYardVisit uyv1 = createUyvInYard(inMove);
      UnitYardVisit uyv2 = createUyvInYard(inMove);
      WorkInstruction loadWi1 = createLoadWi(uyv1, inMove);
      WorkInstruction loadWi2 = createLoadWi(uyv2, inMove);

      WorkQueue wq = loadWi1.getWiWorkQueue();
      // Each work queue has its own sequence counter. The first time a queue is seen, it also gets
      // the next queue order. For example, the first queue gets order 1.0 and its twins get
      // sequences 1 and 2, and a later move on the same queue continues at 3.
      AtomicInteger seqTracker = _seqTracker.get(wq.getPrimaryKey());
      if (seqTracker == null) {
        seqTracker = new AtomicInteger();
        _seqTracker.put(wq.getPrimaryKey(), seqTracker);
        wq.setFieldValue(MovesField.WQ_ORDER, new Double(_wqCounter.incrementAndGet()));
      }

      // at this point, we know that all work instructions have identical work queues
      // hence we superimpose the same incremental sequence types for both work instructions
      loadWi1.setFieldValue(MovesField.WI_SEQUENCE, new Long(seqTracker.incrementAndGet()));
      loadWi2.setFieldValue(MovesField.WI_SEQUENCE, new Long(seqTracker.incrementAndGet()));

      // May move the work instructions to another queue or shift and renumber them, overriding the
      // sequences just set.
      updateWorkShiftAndQueueIfNecessary(Arrays.asList(loadWi1, loadWi2), inMove);
      ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

      ITransportArrival arrival = inMove.getTransportArrival();
      putRelatedEntity(inMove, uyv1);

      WorkAssignment deliverWa = null;
      if (arrival != null) {
        deliverWa = createWaDeliverToQc(inMove);
        // Arrivals that have not arrived yet stop after dispatch, and arrivals in the transfer
        // zone are advanced to the QC. Any other state throws here, because only LoadWriter
        // handles a departed arrival.
        switch (arrival.getArrivalState()) {
          case HAS_NOT_ARRIVED_YET:
            // CASE: ITV was not dispatched to QC and hence, we are not moving on.
            break;
          case IN_TRANSFER_ZONE:
            doAdvanceAgvDeliverToQc(deliverWa, arrival.getArrivalTime());
            break;
          default:
            throw new IllegalStateException("cannot handle this case: " + arrival);
        }
      }

      // Only the move with index 1 can shift time. The shift runs after arrival handling and
      // before the projection update and EMT, so both of those see shifted times.
      if (inMove.getIndex() == 1 &&
          inMove.containsOptionalProperty(SHIFT_TIME, Boolean.class)) {
        shiftTime();
      }


      if (arrival != null) {
        updateArriveAtQcProjection(deliverWa, CheJobStepStateEnum.ATSHIPTODROPCNTR, arrival);
      }

      Date emt = inMove.getEmt();
      if (emt != null) {
        loadWi1.setEstimatedMoveTime(emt);
        loadWi2.setEstimatedMoveTime(emt);
      }

      // Ongoing moves are then pushed through the crane steps for their flow and state.
      if (inMove.isOngoingMove()) {
        handleOngoingLoadMove(inMove);
      }
    }

    @Override
    public boolean apply(final IQcMove inMove) {
      return inMove.isLoad()
             && inMove.isTwin()
             && !inMove.isTandem();
    }
  }

  class TandemLoadWriter implements IQcMoveWriter {
    /**
     * Only a BasicQcMove is handled. Any other move type gets nothing written, and
     * applyOptionalProperties then fails its work-instruction assertion. The clone stands for the
     * second container of the tandem and gets its own AGV when it has an arrival.
     */
    @Override
    public void writeMove(IQcMove inMove) throws Exception {
      if (inMove instanceof BasicQcMove) {
        BasicQcMove move = (BasicQcMove) inMove;
        IQcMove clone = move.clone();

        if (clone.getTransportArrival() != null) {
          Che c = ControlTestUtils.initAhtChe(nextName(AGV_NAME_PREFIX), CheKindEnum.AGV, AGV_POOL_NAME);
          LOGGER.debug("created " + c + " for " + clone.getTransportArrival());
          putRelatedEntity(clone.getTransportArrival(), c);
        }

        List<IQcMove> moves = Arrays.asList(inMove, clone);

        final UnitYardVisit uyv1 = createUyvInYard(inMove);
        final UnitYardVisit uyv2 = createUyvInYard(clone);
        WorkInstruction loadWi1 = createLoadWi(uyv1, inMove);
        WorkInstruction loadWi2 = createLoadWi(uyv2, clone);

        WorkQueue wq = loadWi1.getWiWorkQueue();
        AtomicInteger seqTracker = _seqTracker.get(wq.getPrimaryKey());
        if (seqTracker == null) {
          seqTracker = new AtomicInteger();
          _seqTracker.put(wq.getPrimaryKey(), seqTracker);
          wq.setFieldValue(MovesField.WQ_ORDER, new Double(_wqCounter.incrementAndGet()));
        }

        // at this point, we know that all work instructions have identical work queues
        // hence we superimpose the same incremental sequence types for both work instructions
        loadWi1.setFieldValue(MovesField.WI_SEQUENCE, new Long(seqTracker.incrementAndGet()));
        loadWi2.setFieldValue(MovesField.WI_SEQUENCE, new Long(seqTracker.incrementAndGet()));

        updateWorkShiftAndQueueIfNecessary(Arrays.asList(loadWi1, loadWi2), inMove);
        loadWi1.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.TRUE);
        loadWi1.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.FALSE);
        loadWi2.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.FALSE);
        loadWi2.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.TRUE);

        ITransportArrival arrival = inMove.getTransportArrival();
        putRelatedEntity(inMove, uyv1);
        putRelatedEntity(clone, uyv2);

        // The loop dispatches a delivery for each of the two moves. isTimeShifted limits shiftTime
        // to one run even though the loop visits both moves.
        boolean isTimeShifted = false;
        for (IQcMove move1 : moves) {
          WorkAssignment deliverWa = null;
          if (arrival != null) {
            deliverWa = createWaDeliverToQc(move1);
            switch (arrival.getArrivalState()) {
              case HAS_NOT_ARRIVED_YET:
                // CASE: ITV was not dispatched to QC and hence, we are not moving on.
                break;
              case IN_TRANSFER_ZONE:
                doAdvanceAgvDeliverToQc(deliverWa, arrival.getArrivalTime());
                break;
              default:
                throw new IllegalStateException("cannot handle this case: " + arrival);
            }
          }

          if (!isTimeShifted && inMove.getIndex() == 1
              && inMove.containsOptionalProperty(SHIFT_TIME, Boolean.class)) {
            shiftTime();
            isTimeShifted = true;

          }

          if (arrival != null) {
            updateArriveAtQcProjection(deliverWa, CheJobStepStateEnum.ATSHIPTODROPCNTR, arrival);
          }
        }

        Date emt = inMove.getEmt();
        if (emt != null) {
          loadWi1.setEstimatedMoveTime(emt);
          loadWi2.setEstimatedMoveTime(emt);
        }

        if (inMove.isOngoingMove()) {
          handleOngoingTandemLoadMoves(moves);
        }
      }
    }

    @Override
    public boolean apply(final IQcMove inMove) {
      return inMove.isLoad()
             && !inMove.isTwin()
             && inMove.isTandem();
    }
  }

  class TwinDischargeWriter implements IQcMoveWriter {
    /**
     * Each createUyvInVessel call registers its unit under the move, so the second unit replaces
     * the first in the registry. The second createDischargeWi sees the first work instruction and
     * is treated as the second twin.
     */
    @Override
    public void writeMove(final IQcMove inMove) throws Exception {
      // create Uyvs
      UnitYardVisit uyv1 = createUyvInVessel(inMove);
      UnitYardVisit uyv2 = createUyvInVessel(inMove);

      // create Wis
      WorkInstruction workInstruction1 = createDischargeWi(uyv1, inMove);
      WorkQueue wq = workInstruction1.getWiWorkQueue();
      AtomicInteger seqTracker = _seqTracker.get(wq.getPrimaryKey());
      if (seqTracker == null) {
        seqTracker = new AtomicInteger();
        _seqTracker.put(wq.getPrimaryKey(), seqTracker);
        wq.setFieldValue(MovesField.WQ_ORDER, new Double(_wqCounter.incrementAndGet()));
      }
      workInstruction1.setFieldValue(MovesField.WI_SEQUENCE, new Long(seqTracker.incrementAndGet()));

      WorkInstruction workInstruction2 = createDischargeWi(uyv2, inMove);
      workInstruction2.setFieldValue(MovesField.WI_SEQUENCE, new Long(seqTracker.incrementAndGet()));

      updateWorkShiftAndQueueIfNecessary(Arrays.asList(workInstruction1, workInstruction2), inMove);
      ControlTestUtils.twinUpPlans(workInstruction1, workInstruction2);

      ITransportArrival arrival = inMove.getTransportArrival();
      WorkAssignment wa = null;
      if (arrival != null) {
        ITransportArrival.ArrivalState arrivalState = arrival.getArrivalState();
        // The arrival state is read before the receive dispatch, so the switch acts on the state
        // the model gave.
        wa = createAndDispatchWaReceive(inMove);

        switch (arrivalState) {
          case HAS_NOT_ARRIVED_YET:
            // CASE: ITV was not dispatched to QC and hence, we are not moving on.
            break;
          case IN_TRANSFER_ZONE:
            doAdvanceAgvToQcToReceive(wa, arrival.getArrivalTime());
            break;
          default:
            throw new IllegalStateException("cannot handle this case: " + arrival);
        }
      }

      if (inMove.getIndex() == 1
          && inMove.containsOptionalProperty(SHIFT_TIME, Boolean.class)) {
        shiftTime();
      }
      // Discharges project the collect-container step, while loads project the drop-container
      // step.
      if (arrival != null) {
        updateArriveAtQcProjection(wa, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR, arrival);

      }

      Date emt = inMove.getEmt();
      if (emt != null) {
        workInstruction1.setEstimatedMoveTime(emt);
        workInstruction2.setEstimatedMoveTime(emt);
      }

      if (inMove.isOngoingMove()) {
        handleOnGoingDischargeMove(inMove);
      }
    }

    @Override
    public boolean apply(IQcMove inMove) {
      return inMove.isDischarge()
             && inMove.isTwin()
             && !inMove.isTandem();
    }
  }

  class TandemDischargeWriter implements IQcMoveWriter {
    /**
     * Like TandemLoadWriter, this handles only BasicQcMove. Both units start on the vessel, and
     * the first and second work instructions are linked as tandem next and previous.
     */
    @Override
    public void writeMove(IQcMove inMove) throws Exception {
      if (inMove instanceof BasicQcMove) {
        BasicQcMove move = (BasicQcMove) inMove;
        IQcMove clone = move.clone();

        if (clone.getTransportArrival() != null) {
          Che c = ControlTestUtils.initAhtChe(nextName(AGV_NAME_PREFIX), CheKindEnum.AGV, AGV_POOL_NAME);
          LOGGER.debug("created " + c + " for " + clone.getTransportArrival());
          putRelatedEntity(clone.getTransportArrival(), c);
        }

        List<IQcMove> moves = Arrays.asList(inMove, clone);

        UnitYardVisit uyv1 = createUyvInVessel(inMove);
        UnitYardVisit uyv2 = createUyvInVessel(clone);

        // create Wis
        WorkInstruction workInstruction1 = createDischargeWi(uyv1, inMove);
        WorkQueue wq = workInstruction1.getWiWorkQueue();
        AtomicInteger seqTracker = _seqTracker.get(wq.getPrimaryKey());
        if (seqTracker == null) {
          seqTracker = new AtomicInteger();
          _seqTracker.put(wq.getPrimaryKey(), seqTracker);
          wq.setFieldValue(MovesField.WQ_ORDER, new Double(_wqCounter.incrementAndGet()));
        }
        workInstruction1.setFieldValue(MovesField.WI_SEQUENCE, new Long(seqTracker.incrementAndGet()));

        WorkInstruction workInstruction2 = createDischargeWi(uyv2, clone);
        workInstruction2.setFieldValue(MovesField.WI_SEQUENCE, new Long(seqTracker.incrementAndGet()));

        updateWorkShiftAndQueueIfNecessary(Arrays.asList(workInstruction1, workInstruction2), inMove);
        workInstruction1.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.TRUE);
        workInstruction1.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.FALSE);
        workInstruction2.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, Boolean.FALSE);
        workInstruction2.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, Boolean.TRUE);

        // Each loop pass dispatches a receive for one of the two moves. Time is shifted at most
        // once across both passes.
        boolean isTimeShifted = false;
        for (IQcMove move1 : moves) {
          ITransportArrival arrival = inMove.getTransportArrival();
          WorkAssignment wa = null;
          if (arrival != null) {
            ITransportArrival.ArrivalState arrivalState = arrival.getArrivalState();
            wa = createAndDispatchWaReceive(move1);
            switch (arrivalState) {
              case HAS_NOT_ARRIVED_YET:
                // CASE: ITV was not dispatched to QC and hence, we are not moving on.
                break;
              case IN_TRANSFER_ZONE:
                doAdvanceAgvToQcToReceive(wa, arrival.getArrivalTime());
                break;
              default:
                throw new IllegalStateException("cannot handle this case: " + arrival);
            }
          }
          if (!isTimeShifted && inMove.getIndex() == 1
              && inMove.containsOptionalProperty(SHIFT_TIME, Boolean.class)) {
            shiftTime();
            isTimeShifted = true;
          }

          if (arrival != null) {
            updateArriveAtQcProjection(wa, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR, arrival);
          }
        }

        Date emt = inMove.getEmt();
        if (emt != null) {
          workInstruction1.setEstimatedMoveTime(emt);
          workInstruction2.setEstimatedMoveTime(emt);
        }

        if (inMove.isOngoingMove()) {
          handleOnGoingTandemDischargeMoves(moves);
        }
      }
    }

    @Override
    public boolean apply(IQcMove inMove) {
      return inMove.isDischarge()
             && !inMove.isTwin()
             && inMove.isTandem();
    }
  }

  class LoadWriter implements IQcMoveWriter {
    /**
     * The only writer that accepts DEPARTED_TRANSFER_ZONE, which it finishes by reporting the unit
     * unloaded at the QC.
     */
    @Override
    public void writeMove(final IQcMove inMove) throws Exception {
      final UnitYardVisit uyv = createUyvInYard(inMove);
      WorkInstruction loadWi = createLoadWi(uyv, inMove);

      // Same per-queue sequence and queue-order bookkeeping as the twin writers, with one work
      // instruction.
      WorkQueue wq = loadWi.getWiWorkQueue();
      AtomicInteger seqTracker = _seqTracker.get(wq.getPrimaryKey());
      if (seqTracker == null) {
        seqTracker = new AtomicInteger();
        _seqTracker.put(wq.getPrimaryKey(), seqTracker);
        wq.setFieldValue(MovesField.WQ_ORDER, new Double(_wqCounter.incrementAndGet()));
      }
      loadWi.setFieldValue(MovesField.WI_SEQUENCE, new Long(seqTracker.incrementAndGet()));

      updateWorkShiftAndQueueIfNecessary(Arrays.asList(loadWi), inMove);
      ITransportArrival arrival = inMove.getTransportArrival();
      putRelatedEntity(inMove, uyv);

      WorkAssignment deliverWa = null;
      if (arrival != null) {
        deliverWa = createWaDeliverToQc(inMove);
        switch (arrival.getArrivalState()) {
          case HAS_NOT_ARRIVED_YET:
            // CASE: ITV was not dispatched to QC and hence, we are not moving on.
            break;
          case IN_TRANSFER_ZONE:
            doAdvanceAgvDeliverToQc(deliverWa, arrival.getArrivalTime());
            break;
          case DEPARTED_TRANSFER_ZONE:
            completeLoadMove(deliverWa);
            break;
          default:
            throw new IllegalStateException("cannot handle this case: " + arrival);
        }
      }

      if (inMove.getIndex() == 1 &&
          inMove.containsOptionalProperty(SHIFT_TIME, Boolean.class)) {
        shiftTime();
      }

      if (arrival != null) {
        updateArriveAtQcProjection(deliverWa, CheJobStepStateEnum.ATSHIPTODROPCNTR, arrival);
      }

      Date emt = inMove.getEmt();
      if (emt != null) {
        loadWi.setEstimatedMoveTime(emt);
      }

      if (inMove.isOngoingMove()) {
        handleOngoingLoadMove(inMove);
      }
    }

    @Override
    public boolean apply(final IQcMove inMove) {
      return inMove.isLoad()
             && !inMove.isTwin()
             && !inMove.isTandem();
    }
  }

  /**
   * Each handler performs the crane steps of its flow in order and returns as soon as the move's
   * current state is reached. A state that is not on the path throws after all steps have run. For
   * example, PORTAL creates the lift, reports the lift from the AGV onto the portal trolley, and
   * returns.
   */
  private void handleOnGoingLoadToPlatform(IQcMove inMove) throws Exception {
    final QcMoveFlow qcMoveFlow = inMove.getMoveFlow();
    final QcMoveState moveState = inMove.getCurrentMoveState();
    assertEquals("unexpected move flow", QcMoveFlow.LOAD_TO_PLATFORM, qcMoveFlow);

    WorkAssignment wa2 = createQcLiftFromAgvWa(inMove);
    if (QcMoveState.TZ.equals(moveState)) {
      return;
    }
    doAdvanceQcTrolleyLiftFromAgv(wa2, inMove);

    if (QcMoveState.PORTAL.equals(moveState)) {
      return;
    }
    doAdvanceQcPortalTrolleyPutOnPlatform(wa2, inMove);

    if (QcMoveState.PLATFORM.equals(moveState)) {
      return;
    }

    final String msg = String.format("Case not support move state %s", moveState);
    throw new IllegalStateException(msg);
  }

  /**
   * The stopping states for a direct load are TZ and MAIN.
   */
  private void handleOnGoingDirectLoad(IQcMove inMove) throws Exception {
    final QcMoveFlow qcMoveFlow = inMove.getMoveFlow();
    final QcMoveState moveState = inMove.getCurrentMoveState();
    assertEquals("unexpected move flow", QcMoveFlow.DIRECT_LOAD, qcMoveFlow);

    WorkAssignment wa2 = createQcLiftFromAgvWa(inMove);
    if (QcMoveState.TZ.equals(moveState)) {
      return;
    }
    doAdvanceQcMainToLiftFromAgv(wa2, inMove);

    if (QcMoveState.MAIN.equals(moveState)) {
      return;
    }

    final String msg = String.format("Case not supported. move flow %s,  move state %s", qcMoveFlow, moveState);
    throw new IllegalStateException(msg);

  }

  /**
   * Both tandem moves share one transaction id. Each move is advanced independently up to its own
   * state.
   */
  private void handleOnGoingDirectLoadTandems(List<IQcMove> inMoves) throws Exception {
    String transactionId = nextName(TRANS_PREFIX);
    for (IQcMove move : inMoves) {
      final QcMoveFlow qcMoveFlow = move.getMoveFlow();
      final QcMoveState moveState = move.getCurrentMoveState();
      assertEquals("unexpected move flow", QcMoveFlow.DIRECT_LOAD, qcMoveFlow);

      WorkAssignment wa2 = createQcLiftFromAgvWa(move, transactionId);
      if (QcMoveState.TZ.equals(moveState)) {
        continue;
      }
      doAdvanceQcMainToLiftFromAgv(wa2, move, transactionId);

      if (QcMoveState.MAIN.equals(moveState)) {
        continue;
      }

      final String msg = String.format("Case not supported. move flow %s,  move state %s", qcMoveFlow, moveState);
      throw new IllegalStateException(msg);
    }

  }

  /**
   * Stops at PLATFORM or MAIN. The QC lift is created even when the move is still at the platform.
   */
  private void handleOnGoingLoadFromPlatform(IQcMove inMove) throws Exception {
    final QcMoveFlow qcMoveFlow = inMove.getMoveFlow();
    final QcMoveState moveState = inMove.getCurrentMoveState();
    assertEquals("unexpected move flow", QcMoveFlow.LOAD_FROM_PLATFORM, qcMoveFlow);

    WorkAssignment wa = createQcLiftFromAgvWa(inMove);
    if (QcMoveState.PLATFORM.equals(moveState)) {
      return;
    }
    doAdvanceQcMainToLiftFromPlatForm(wa, inMove);

    if (QcMoveState.MAIN.equals(moveState)) {
      return;
    }

    final String msg = String.format("Case not supported. move flow %s,  move state %s", qcMoveFlow, moveState);
    throw new IllegalStateException(msg);

  }

  /**
   * Walks the longest load path: from the AGV to the portal trolley, then to the platform, then to
   * the main trolley.
   */
  private void handleOnGoingLoadThroughPlatform(IQcMove inMove) throws Exception {
    final QcMoveFlow qcMoveFlow = inMove.getMoveFlow();
    final QcMoveState moveState = inMove.getCurrentMoveState();
    assertEquals("unexpected move flow", QcMoveFlow.LOAD_THROUGH_PLATFORM, qcMoveFlow);

    WorkAssignment wa = createQcLiftFromAgvWa(inMove);
    if (QcMoveState.TZ.equals(moveState)) {
      return;
    }
    doAdvanceQcTrolleyLiftFromAgv(wa, inMove);

    if (QcMoveState.PORTAL.equals(moveState)) {
      return;
    }
    doAdvanceQcPortalTrolleyPutOnPlatform(wa, inMove);

    if (QcMoveState.PLATFORM.equals(moveState)) {
      return;
    }
    doAdvanceQcMainToLiftFromPlatForm(wa, inMove);

    if (QcMoveState.MAIN.equals(moveState)) {
      return;
    }

    final String msg = String.format("Case not supported. move flow %s,  move state %s", qcMoveFlow, moveState);
    throw new IllegalStateException(msg);

  }

  /**
   * skipSecondPortal is set once a move stops at PORTAL, and every later move then skips its own
   * lift from the AGV. For example, with states PORTAL then PLATFORM, the first move is lifted and
   * stops. The second move gets its assignment and is put on the platform without a lift of its
   * own.
   */
  private void handleOnGoingLoadThroughPlatformTandems(List<IQcMove> inMoves) throws Exception {

    String transactionId = nextName(TRANS_PREFIX);
    boolean skipSecondPortal = false;
    for (IQcMove move : inMoves) {

      final QcMoveFlow qcMoveFlow = move.getMoveFlow();
      final QcMoveState moveState = move.getCurrentMoveState();
      assertEquals("unexpected move flow", QcMoveFlow.LOAD_THROUGH_PLATFORM, qcMoveFlow);

      WorkAssignment wa = createQcLiftFromAgvWa(move, transactionId);
      if (QcMoveState.TZ.equals(moveState)) {
        continue;
      }
      if (!skipSecondPortal) {
        doAdvanceQcTrolleyLiftFromAgv(wa, move, transactionId);
      }
      if (QcMoveState.PORTAL.equals(moveState)) {
        skipSecondPortal = true;
        continue;
      }

      doAdvanceQcPortalTrolleyPutOnPlatform(wa, move, transactionId);

      if (QcMoveState.PLATFORM.equals(moveState)) {
        continue;
      }

      doAdvanceQcMainToLiftFromPlatForm(wa, move, transactionId);

      if (QcMoveState.MAIN.equals(moveState)) {
        continue;
      }

      final String msg = String.format("Case not supported. move flow %s,  move state %s", qcMoveFlow, moveState);
      throw new IllegalStateException(msg);
    }

  }

  /**
   * The flow of the first move decides the handler for both. Only direct-load and through-platform
   * tandems are supported.
   */
  protected void handleOngoingTandemLoadMoves(List<IQcMove> inMoves) throws Exception {
    final QcMoveFlow qcMoveFlow = inMoves.get(0).getMoveFlow();
    switch (qcMoveFlow) {
      case DIRECT_LOAD:
        handleOnGoingDirectLoadTandems(inMoves);
        break;
      case LOAD_THROUGH_PLATFORM:
        handleOnGoingLoadThroughPlatformTandems(inMoves);
        break;
      default:
        throw new IllegalStateException("Case not supported. move flow" + qcMoveFlow);
    }


  }

  /**
   * Four single-move load flows are supported. Any other flow throws.
   */
  protected void handleOngoingLoadMove(IQcMove inMove) throws Exception {
    final QcMoveFlow qcMoveFlow = inMove.getMoveFlow();
    switch (qcMoveFlow) {
      case DIRECT_LOAD:
        handleOnGoingDirectLoad(inMove);
        break;
      case LOAD_THROUGH_PLATFORM:
        handleOnGoingLoadThroughPlatform(inMove);
        break;
      case LOAD_TO_PLATFORM:
        handleOnGoingLoadToPlatform(inMove);
        break;
      case LOAD_FROM_PLATFORM:
        handleOnGoingLoadFromPlatform(inMove);
        break;
      default:
        throw new IllegalStateException("Case not supported. move flow" + qcMoveFlow);
    }
  }

  class DischargeWriter implements IQcMoveWriter {
    /**
     * Single discharge: one vessel unit, one work instruction and one receive dispatch. The writer
     * otherwise follows the same order as TwinDischargeWriter.
     */
    @Override
    public void writeMove(IQcMove inMove) throws Exception {
      final UnitYardVisit uyv = createUyvInVessel(inMove);
      WorkInstruction workInstruction = createDischargeWi(uyv, inMove);

      WorkQueue wq = workInstruction.getWiWorkQueue();
      AtomicInteger seqTracker = _seqTracker.get(wq.getPrimaryKey());
      if (seqTracker == null) {
        seqTracker = new AtomicInteger(0);
        _seqTracker.put(wq.getPrimaryKey(), seqTracker);
        wq.setFieldValue(MovesField.WQ_ORDER, new Double(_wqCounter.incrementAndGet()));
      }
      workInstruction.setFieldValue(MovesField.WI_SEQUENCE, new Long(seqTracker.incrementAndGet()));

      updateWorkShiftAndQueueIfNecessary(Arrays.asList(workInstruction), inMove);
      ITransportArrival arrival = inMove.getTransportArrival();
      WorkAssignment wa = null;
      if (arrival != null) {
        ITransportArrival.ArrivalState arrivalState = arrival.getArrivalState();
        wa = createAndDispatchWaReceive(inMove);

        switch (arrivalState) {
          case HAS_NOT_ARRIVED_YET:
            // CASE: ITV was not dispatched to QC and hence, we are not moving on.
            break;
          case IN_TRANSFER_ZONE:
            doAdvanceAgvToQcToReceive(wa, arrival.getArrivalTime());
            break;
          default:
            throw new IllegalStateException("cannot handle this case: " + arrival);
        }
      }

      if (inMove.getIndex() == 1
          && inMove.containsOptionalProperty(SHIFT_TIME, Boolean.class)) {
        shiftTime();
      }

      if (arrival != null) {
        updateArriveAtQcProjection(wa, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR, arrival);
      }

      Date emt = inMove.getEmt();
      if (emt != null) {
        workInstruction.setEstimatedMoveTime(emt);
      }

      if (inMove.isOngoingMove()) {
        handleOnGoingDischargeMove(inMove);
      }
    }

    @Override
    public boolean apply(IQcMove inMove) {
      return inMove.isDischarge()
             && !inMove.isTwin()
             && !inMove.isTandem();

    }
  }

  /**
   * Moves the work instructions into the first move's work queue for dual cycling on the same vessel visit,
   * or into the first move's work shift when the vessel visits differ.
   */
  protected void updateWorkShiftAndQueueIfNecessary(final List<WorkInstruction> inWorkInstructions, final IQcMove inMove) {
    // The reference is the move with index 1. Its work instruction exists only after that move has
    // been planned, and before then nothing changes. When the vessel visits match, work
    // instructions are moved only when DUAL_CYCLE is true. Work instructions not already in the
    // reference queue are moved into it and numbered from its next sequence, for example 5 and 6.
    // When the visits differ, every given queue is pointed at the reference queue's first shift.
    Boolean dualCycle = (Boolean) inMove.getOptionalProperty(DUAL_CYCLE);

    IQcMove move = _model.getMoves().getByIndex(1);
    WorkInstruction firstWi = getRelatedEntity(move, WorkInstruction.class);

    if (firstWi != null) {
      String vesselVisitId1 = inMove.containsOptionalProperty(VESSEL_VISIT, String.class) ?
          (String) inMove.getOptionalProperty(VESSEL_VISIT) : CV_ID;

      String vesselVisitId2 = move.containsOptionalProperty(VESSEL_VISIT, String.class) ?
          (String) move.getOptionalProperty(VESSEL_VISIT) : CV_ID;

      if (Objects.equals(vesselVisitId1, vesselVisitId2)) {
        if (dualCycle == null || !dualCycle) {
          return;
        }
        int newSeq = firstWi.getWiWorkQueue().getNextSequenceNbrForNewWi();
        for (WorkInstruction wi : inWorkInstructions) {
          if (!wi.getWiWorkQueue().equals(firstWi.getWiWorkQueue())) {
            wi.updateWiWorkQueue(firstWi.getWiWorkQueue());
            wi.setFieldValue(MovesField.WI_SEQUENCE, (long) newSeq);
            newSeq++;
          }
        }
      } else {
        WorkShift cs = firstWi.getWiWorkQueue().getWqFirstRelatedShift();
        // Sets the production value on the shared shift before the other queues are attached to
        // it.
        cs.setFieldValue(ArgoField.WORKSHIFT_PRODUCTION, 30L);
        for (WorkInstruction wi : inWorkInstructions) {
          wi.getWiWorkQueue().setFieldValue(MovesField.WQ_FIRST_RELATED_SHIFT, cs.getPrimaryKey());
        }
      }
    }
  }

  /**
   * Every discharge path starts with a lift from the vessel. The through-platform path then goes
   * to the platform, then to the portal trolley, then to the transfer point, stopping at MAIN,
   * PLATFORM, PORTAL or TZ.
   */
  protected void handleOnGoingMoveDischargeThroughPlatform(IQcMove inMove) throws Exception {
    final QcMoveFlow qcMoveFlow = inMove.getMoveFlow();
    final QcMoveState moveState = inMove.getCurrentMoveState();
    assertEquals("unexpected move flow", QcMoveFlow.DSCH_THROUGH_PLATFORM, qcMoveFlow);

    WorkAssignment wa = createQcLiftFromVesselWa(inMove);
    doAdvanceQcMainToLiftFromVessel(wa, inMove);
    if (QcMoveState.MAIN.equals(moveState)) {
      return;
    }
    doAdvanceQcMainToPutOnPlatform(wa, inMove);

    if (QcMoveState.PLATFORM.equals(moveState)) {
      return;
    }
    doAdvanceQcPortalToLiftFromPlatForm(wa, inMove);

    if (QcMoveState.PORTAL.equals(moveState)) {
      return;
    }
    doAdvanceQcPortalToPutInTz(wa, inMove);

    if (QcMoveState.TZ.equals(moveState)) {
      return;
    }

    final String msg = String.format("Case not supported. move flow %s,  move state %s", qcMoveFlow, moveState);
    throw new IllegalStateException(msg);
  }

  /**
   * Both tandem moves share one transaction id. As with loads, skipSecondPortal stops later moves
   * from repeating the portal lift from the platform once a move has stopped at PORTAL.
   */
  protected void handleOnGoingMoveDischargeThroughPlatformTandem(List<IQcMove> inMoves) throws Exception {
    String transactionId = nextName(TRANS_PREFIX);

    boolean skipSecondPortal = false;
    for (IQcMove move : inMoves) {
      final QcMoveFlow qcMoveFlow = move.getMoveFlow();
      final QcMoveState moveState = move.getCurrentMoveState();
      assertEquals("unexpected move flow", QcMoveFlow.DSCH_THROUGH_PLATFORM, qcMoveFlow);

      WorkAssignment wa = createQcLiftFromVesselWa(move, transactionId);
      doAdvanceQcMainToLiftFromVessel(wa, move, transactionId);
      if (QcMoveState.MAIN.equals(moveState)) {
        continue;
      }
      doAdvanceQcMainToPutOnPlatform(wa, move, transactionId);

      if (QcMoveState.PLATFORM.equals(moveState)) {
        continue;
      }
      if (!skipSecondPortal) {
        doAdvanceQcPortalToLiftFromPlatForm(wa, move, transactionId);
      }

      if (QcMoveState.PORTAL.equals(moveState)) {
        skipSecondPortal = true;
        continue;
      }
      doAdvanceQcPortalToPutInTz(wa, move, transactionId);

      if (QcMoveState.TZ.equals(moveState)) {
        continue;
      }

      final String msg = String.format("Case not supported. move flow %s,  move state %s", qcMoveFlow, moveState);
      throw new IllegalStateException(msg);
    }
  }

  /**
   * The put on the platform runs unconditionally after the vessel lift. The first stopping state
   * is therefore PLATFORM, then PORTAL, then TZ.
   */
  protected void handleOnGoingMoveDischargeFromPlatform(IQcMove inMove) throws Exception {
    final QcMoveFlow qcMoveFlow = inMove.getMoveFlow();
    final QcMoveState moveState = inMove.getCurrentMoveState();
    assertEquals("unexpected move flow", QcMoveFlow.DSCH_FROM_PLATFORM, qcMoveFlow);

    WorkAssignment wa = createQcLiftFromVesselWa(inMove);
    doAdvanceQcMainToLiftFromVessel(wa, inMove);
    doAdvanceQcMainToPutOnPlatform(wa, inMove);

    if (QcMoveState.PLATFORM.equals(moveState)) {
      return;
    }

    doAdvanceQcPortalToLiftFromPlatForm(wa, inMove);

    if (QcMoveState.PORTAL.equals(moveState)) {
      return;
    }
    doAdvanceQcPortalToPutInTz(wa, inMove);

    if (QcMoveState.TZ.equals(moveState)) {
      return;
    }

    final String msg = String.format("Case not supported. move flow %s,  move state %s", qcMoveFlow, moveState);
    throw new IllegalStateException(msg);
  }

  /**
   * A direct discharge goes from the vessel to the main trolley and then to the transfer point,
   * with stopping states MAIN and TZ.
   */
  protected void handleOnGoingMoveDischargeDirectDsch(IQcMove inMove) throws Exception {
    final QcMoveFlow qcMoveFlow = inMove.getMoveFlow();
    final QcMoveState moveState = inMove.getCurrentMoveState();
    assertEquals("unsupported move flow", QcMoveFlow.DIRECT_DSCH, qcMoveFlow);

    WorkAssignment wa = createQcLiftFromVesselWa(inMove);
    doAdvanceQcMainToLiftFromVessel(wa, inMove);

    if (QcMoveState.MAIN.equals(moveState)) {
      return;
    }
    doAdvanceQcMainToPutOnTz(wa, inMove);

    if (QcMoveState.TZ.equals(moveState)) {
      return;
    }
    final String msg = String.format("Case not supported. move flow %s,  move state %s", qcMoveFlow, moveState);
    throw new IllegalStateException(msg);
  }

  /**
   * Both tandem moves share one transaction id, and each is advanced to its own state.
   */
  protected void handleOnGoingMoveDischargeDirectDschTandems(List<IQcMove> inMoves) throws Exception {
    String transactionId = nextName(TRANS_PREFIX);
    for (IQcMove move : inMoves) {
      final QcMoveFlow qcMoveFlow = move.getMoveFlow();
      final QcMoveState moveState = move.getCurrentMoveState();
      assertEquals("unsupported move flow", QcMoveFlow.DIRECT_DSCH, qcMoveFlow);

      WorkAssignment wa = createQcLiftFromVesselWa(move, transactionId);
      doAdvanceQcMainToLiftFromVessel(wa, move, transactionId);
      if (QcMoveState.MAIN.equals(moveState)) {
        continue;
      }
      doAdvanceQcMainToPutOnTz(wa, move, transactionId);

      if (QcMoveState.TZ.equals(moveState)) {
        continue;
      }
      final String msg = String.format("Case not supported. move flow %s,  move state %s", qcMoveFlow, moveState);
      throw new IllegalStateException(msg);
    }
  }

  /**
   * Stops at MAIN or PLATFORM. No portal or transfer-point step exists on this path.
   */
  protected void handleOnGoingMoveDischargeToPlatform(IQcMove inMove) throws Exception {
    final QcMoveFlow qcMoveFlow = inMove.getMoveFlow();
    final QcMoveState moveState = inMove.getCurrentMoveState();
    assertEquals("unsupported move flow", QcMoveFlow.DSCH_TO_PLATFORM, qcMoveFlow);

    WorkAssignment wa = createQcLiftFromVesselWa(inMove);
    doAdvanceQcMainToLiftFromVessel(wa, inMove);

    if (QcMoveState.MAIN.equals(moveState)) {
      return;
    }
    doAdvanceQcMainToPutOnPlatform(wa, inMove);

    if (QcMoveState.PLATFORM.equals(moveState)) {
      return;
    }
    final String msg = String.format("Case not supported. move flow %s,  move state %s", qcMoveFlow, moveState);
    throw new IllegalStateException(msg);
  }

  /**
   * Four single-move discharge flows are supported. Any other flow throws.
   */
  protected void handleOnGoingDischargeMove(IQcMove inMove) throws Exception {
    final QcMoveFlow qcMoveFlow = inMove.getMoveFlow();
    switch (qcMoveFlow) {
      case DSCH_THROUGH_PLATFORM:
        handleOnGoingMoveDischargeThroughPlatform(inMove);
        break;

      case DSCH_FROM_PLATFORM:
        handleOnGoingMoveDischargeFromPlatform(inMove);
        break;
      case DIRECT_DSCH:
        handleOnGoingMoveDischargeDirectDsch(inMove);
        break;
      case DSCH_TO_PLATFORM:
        handleOnGoingMoveDischargeToPlatform(inMove);
        break;
      default: {
        final String msg = String.format("Case not supported. move flow %s ", qcMoveFlow);
        throw new IllegalStateException(msg);
      }
    }


  }

  /**
   * The flow of the first move decides the handler for the pair. Only through-platform and direct
   * discharges are supported for tandems.
   */
  protected void handleOnGoingTandemDischargeMoves(List<IQcMove> inMoves) throws Exception {

    final QcMoveFlow qcMoveFlow = inMoves.get(0).getMoveFlow();
    switch (qcMoveFlow) {
      case DSCH_THROUGH_PLATFORM:
        handleOnGoingMoveDischargeThroughPlatformTandem(inMoves);
        break;
      case DIRECT_DSCH:
        handleOnGoingMoveDischargeDirectDschTandems(inMoves);
        break;
      default: {
        final String msg = String.format("Case not supported. move flow %s ", qcMoveFlow);
        throw new IllegalStateException(msg);
      }
    }

  }

  private UnitManager getUnitManagerPea() {
    return (UnitManager) Roastery.getBean("unitManager");
  }


  //
  // MEMBERS

  private final AtomicInteger _idCounter = new AtomicInteger();
  /**
   * _tzCounter gives transfer-zone columns in createUyvInWatersideTz. It is never reset, so
   * columns run out after nine units for one writer instance.
   */
  private final AtomicInteger _tzCounter = new AtomicInteger();

  /**
   * Keyed by work-queue primary key. A queue with no entry has not yet received a queue order from
   * _wqCounter.
   */
  private final Map<Serializable, AtomicInteger> _seqTracker = new HashMap<>();
  private final AtomicInteger _wqCounter = new AtomicInteger();

  private final AgvTasks _agvTasks = new AgvTasks();
  private final QcTasks _qcTasks = new QcTasks();

  /**
   * Rows are model objects (moves, arrivals, activities) and columns are entity classes. It is the
   * only link from the model to the entities written for it.
   */
  private final Table<Object, Class, Object> _relatedEntities = HashBasedTable.<Object, Class, Object>create();

  /**
   * _qc and _pow are null until createPowAndQc runs. Everything that dispatches or plans relies on
   * them.
   */
  private Che _qc;
  private PointOfWork _pow;

  /**
   * The public string constants are the keys under which a move's optional properties are read.
   * DUAL_CYCLE's key is the string it is assigned, not its field name.
   */
  public static final String UNIT_PREFIX = "QCTT";
  public static final String TRANS_PREFIX = "trans";
  public static final String POS_ON_VESSEL = "POS_ON_VESSEL";
  public static final String DISPATCH_AGV_TO_RECEIVE = "DISPATCH_AGV_TO_RECEIVE";
  public static final String TRANSPORT_CHE_KIND = "TRANSPORT_CHE_KIND";
  public static final String DUAL_CYCLE = "USE_SAME_QUEUE";
  public static final String SHIFT_TIME = "SHIFT_TIME";
  private static final String DUAL_TROLLEY_QC_CHE_NAME = "QC101";
  private static final String SINGLE_TROLLEY_QC_CHE_NAME = "QC110";
  public static final String STOW_FACTOR = "STOW_FACTOR";
  public static final String VESSEL_VISIT = "VESSEL_VISIT";

  private static final String UNIT_ID = "TEST0000001";
  private static final String AGV_POOL_NAME = "AGVPOOL";
  private static final String AGV_NAME_PREFIX = "AGV";
  private static final String CV_ID = "C11";
  private static final String BAY = "01";
  private static final String TWIN_BAY = "01";
  private static final String ROW = "01";
  private static final String TIER = "82";
  /**
   * DESTINATION concatenates to 010182. getPosOnVessel uses it as the default vessel position.
   */
  private static final String DESTINATION = BAY + ROW + TIER;
  private static final String TWIN_DESTINATION = BAY + ROW + TIER;
  private static final String LOC_SLOT_AGV = "AGV01.C.F";

  private static final String AUTODB_POS_ORIGIN = "YARD.01ASC.1.014.1";
  private static final String AUTODB_POS_DESTINATION = "VESSEL.C11.01.01.82";
  private static final String AUTODB_POS_WSTZ_SLOT = "WSTP.01WS.1";
  private static final String AUTODB_ASC_POS_WSTZ_SLOT = "WSTP.01WS.1";
  private static final String AUTODB_POS_VESSEL = "VESSEL.C11.01.01.82";
  private static final String AUTODB_POS_AGV = "AGV.AGV01.C.F";
  private static final String AUTODB_POS_UNKNOWN_AGV = "AGV.UNKNOWN";
  private static final String SHIP_FILE = "testdata/APL.C11.nsd";
  private static final String HEAP_BLOCK_ID = "ZHEAP";
  private static final String APRON_BLOCK_ID = "APRN";
  private static final String EC_BLOCK_ID = "EQPC";
  private static final String FTD_BLOCK_ID = "FDEC";

  private static final String AUTODB_APRON_POSITION_PREFIX = "QCSTACK";
  private static final String AUTODB_POSITION_DELIMITER = ".";
  private static final String AUTODB_APRON_POSITION_SUFFIX = "C";

  private static final String ORIENTATION_AFT = "A";
  private static final String ORIENTATION_FWD = "F";
  private static final Logger LOGGER = Logger.getLogger(QcModelWriter.class);

  /**
   * These getters build position strings from the QC name. For a single-trolley crane this one
   * gives QCSPREADER.QC110.M.C.C.
   */
  protected String getAutodb40PosQcMainTrolley() {
    return "QCSPREADER." + getQcName() + ".M.C.C";
  }

  /**
   * The QC's transfer-zone slot is the QC name plus T. createPowAndQc passes it when creating the
   * QC che.
   */
  protected String getLocSlotQcTz() {
    return getQcName() + "T";
  }

  /**
   * The transfer-point position that getEciPositionForTz expects to resolve to QCTP.
   */
  protected String getAutodbPosQcTp() {
    return "QCTP." + getQcName();
  }

  /**
   * The platform position that getEciPositionForPlatform expects to resolve to QCPLATFORM.
   */
  protected String getAutodbPosQcPlatform() {
    return "QCPLATFORM." + getQcName() + ".WS.C";
  }

  /**
   * Differs from the main trolley string only in the P segment.
   */
  protected String getAutodb40PosQcPortalTrolley() {
    return "QCSPREADER." + getQcName() + ".P.C.C";
  }
}
