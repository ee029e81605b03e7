package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.base.Predicates;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.ControlUtils;
import com.talbero.control.portal.optimization.asc.BasicCandidateMove;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.util.IAscBlockCache;
import com.talbero.control.portal.optimization.asc.util.IStackStatusProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Loads work instructions (bounded to the main stowage block) for a
 * single asc
 * snapshot and creates an ascMove ghost object for each work instruction
 * which is to be examined more closely and possibly scheduled for the
 * imminent time horizon.<p>
 * <p>
 * The new work instructions are placed in this task's sequenced list of
 * candidate moves. <p>
 * <p>
 * Two major pieces of work are done by this component:<p>
 * <p>
 * 1. identify new work instructions that are UTR moves within the block
 * <p>
 * 2. from the list of candidate moves, delete all staleUtrMoves
 */
public class AscUtrWorkInstructionFinderComponent extends AbstractAscModelReaderComponent {
  /**
   * These are keys for candidate-move properties. They are written by the transfer-zone checks and
   * read by updateAscMoveFromWorkInstruction.
   */
  private static final String UTR_MOVE_FROM_POSITION = "UTR_MOVE_FROM_POSITION";
  private static final String UTR_MOVE_TO_POSITION = "UTR_MOVE_TO_POSITION";
  private static final String UTR_MOVE_PURPOSE = "UTR_MOVE_PURPOSE";

  private Yard _yard;
  private StackBlock _mainStowageBlock;
  private ICandidateMoveCollection _candidateMoves;

  // time when this snapshot was started, used as the default time when no other value can be found
  private Date _snapshotTime;
  private IStackStatusProvider _stackStatusProvider;

  /**
   * Null means the decoupled setting has not been looked up yet.
   */
  private Boolean _isDecoupledOperation;

  @Override
  protected void beforeProcess(final IAscModelReaderContext inContext) {
    super.beforeProcess(inContext);
    // The snapshot time is the fallback transfer time when no estimate can be found.
    _snapshotTime = inContext.getModel().getSnapshotTime();
    _candidateMoves = inContext.getCandidateMoves();
    IAscBlockCache blockCache = (IAscBlockCache) inContext.getOptionalProperty("ASC_BLOCK_CACHE");
    _mainStowageBlock = blockCache.getMainStowageBlock();
    _yard = blockCache.getYard();
    _stackStatusProvider = (IStackStatusProvider) inContext.getOptionalProperty("STACK_STATUS_PROVIDER");
  }

  @Override
  protected void doRun(final IAscModelReaderContext inContext) throws BizViolation {
    // Pre-existing moves must be loaded before candidates are created, because findOrCreateAscMove
    // reuses them and removes each one it matches. deleteStaleUtrMoves must run last, so that only
    // the unmatched ones are marked DELETED.
    findPreExistingUtrMoves();
    Collection<WorkInstruction> workInstructions = queryWorkInstructions();
    Collection<ICandidateMove> candidateMoves = createCandidateMoves(workInstructions);

    // filterAndExclude and exclude moves that are not in the transfer zone
    for (ICandidateMove m : candidateMoves) {
      filterAndExclude(m);
    }

    // accept all new CandidateMoves that are still INCLUDED
    for (ICandidateMove move : _candidateMoves.filter(Predicates.and(CandidateMoveState.INCLUDED, Predicates.in(candidateMoves)))) {
      updateAscMoveFromWorkInstruction(move);
      move.updateWaypoints();
      acceptCandidateMove(move, "accepting all work instruction moves that are currently included");
    }
    // Delete the pre-existing UTR moves that were not matched to a work instruction
    deleteStaleUtrMoves();
  }

  /**
   * The work instruction, the asc move entity and the INCLUDED state are all asserted before
   * anything is saved.
   */
  private void acceptCandidateMove(final ICandidateMove inMove, final String inReason) {
    assertTrue("candidate move must have a work instruction in order to be accepted",
      inMove.hasWorkInstruction());
    assertTrue("candidate move must have an asc move entity in order to be accepted",
      inMove.hasAscMoveEntity());
    assertTrue("candidate move must be INCLUDED",
      inMove.isIncluded());

    // The entity is saved before the state changes, so an accepted move always has a saved asc
    // move.
    HibernateApi.getInstance().save(inMove.getAscMoveEntity());
    inMove.setStateAccepted(inReason);
  }

  @Deprecated
  private boolean isMoveKindAndStackStatusOk(@NotNull ICandidateMove inMove) {
    WorkInstruction wi = inMove.getWorkInstruction();
    assertNotNull(_stackStatusProvider);
    assertNotNull(wi);

    WiMoveKindEnum moveKind = inMove.getWorkInstruction().getWiMoveKind();
    AbstractBin toStack = inMove.getWiToPositionCached().getPosBin();
    assertNotNull(toStack);

    // note that in most cases, only one of the two top if statements will be true
    if (inMove.getEndWaypoint() != null && inMove.getEndWaypoint().isInTransferZone() &&
      !_stackStatusProvider.isMoveKindAllowed(toStack, moveKind)) {
      inMove.setStateExcluded(prependClassName("'to' bin [" + toStack.getAbnName() + "] does not allow move kind " + moveKind));
      return false;
    }
    AbstractBin fromStack = inMove.getWiFromPositionCached().getPosBin();
    if (inMove.getStartWaypoint() != null && inMove.getStartWaypoint().isInTransferZone()
      && !_stackStatusProvider.isMoveKindAllowed(fromStack, moveKind)) {
      inMove.setStateExcluded(prependClassName("'from' bin [" + fromStack.getAbnName() + "] does not allow move kind " + moveKind));
      return false;
    }

    if (_stackStatusProvider.rangeHasMenWorking(inMove.getStartWaypoint().getCoordinates().getBayCoord(),
      inMove.getEndWaypoint().getCoordinates().getBayCoord())) {
      inMove.setStateExcluded("Men working in/between move range (start="
        + inMove.getStartWaypoint().getCoordinates().getBayCoord()
        + ", end="
        + inMove.getEndWaypoint().getCoordinates().getBayCoord() + ")");
      return false;
    }
    return true;
  }

  /**
   * This creates a new asc move only when the candidate has none attached.
   */
  protected void createAscMoveIfRequired(final ICandidateMove inMove) {
    if (!inMove.hasAscMoveEntity()) {
      AscMove ascMove = new AscMove();
      inMove.addAuditMessage("no pre-existing asc move was found for this candidate, creating one now");
      inMove.setAscMoveEntity(ascMove);
    }
  }

  /**
   * Returns the work instructions for UTR's only within the scope of this
   * ASC
   */
  private Set<WorkInstruction> queryWorkInstructions() {
    markTime();
    List<WorkInstruction> wiList = YardBinInventoryQueryManager.findWorkInstructionUnderwayAndPlannedForBin(_mainStowageBlock);
    reportTime(Level.DEBUG, "findWorkInstructionUnderwayForBin returned " + wiList.size() + " work instructions");

    // The set removes duplicate work instructions returned by the query, so each one yields at
    // most one candidate.
    Set<WorkInstruction> wiSet = new HashSet<WorkInstruction>(wiList);

    // Work instructions of ongoing moves are dropped, so an ongoing move is never also turned into
    // a new candidate.
    for (ICandidateMove m : _candidateMoves.filter(ICandidateMove.ONGOING)) {
      if (wiSet.remove(m.getWorkInstruction())) {
        LOGGER.debug("query for underway work instructions picked up the ongoing work instruction: " + m.getWorkInstruction());
      }
    }

    // keep only the UTR work instructions
    Set<WorkInstruction> utrWiSet = new HashSet<WorkInstruction>();
    for (WorkInstruction wi : wiSet) {
      if (isUtrWorkInstruction(wi)) {
        utrWiSet.add(wi);
      }
    }
    return utrWiSet;
  }

  /**
   * Creates candidate moves from each work instruction ... does not perform any filters or
   * validations. Note that if a pre-existing ascMove refers to a work instruction, then that
   * ascMove is used as the candidateMove's business entity, otherwise a new ascMove
   * ghost object will be created.
   *
   * @param inWorkInstructions a collection of work instructions for which to find or create a candidate move and asc
   *                           move.
   * @return a list of the candidate moves that were created
   */
  private List<ICandidateMove> createCandidateMoves(final Collection<WorkInstruction> inWorkInstructions) {
    List<ICandidateMove> myMoves = new ArrayList<ICandidateMove>(inWorkInstructions.size());
    for (WorkInstruction wi : inWorkInstructions) {
      myMoves.add(createCandidateMove(wi));
    }
    return myMoves;
  }

  /**
   * The candidate is added to the shared collection at once. doRun later finds it there by
   * intersecting the collection with the new candidates.
   */
  protected ICandidateMove createCandidateMove(final WorkInstruction inWorkInstruction) {
    AscMove move = findOrCreateAscMove(inWorkInstruction);
    ICandidateMove myMove = new BasicCandidateMove(move, prependClassName("inbound/outbound query for work instructions"));
    myMove.setWorkInstruction(inWorkInstruction);
    _candidateMoves.addCandidateMove(myMove);
    return myMove;
  }

  /**
   * Runs data-consistency and other asc filters on the work instruction to determine whether or
   * not to exclude the candidate move.
   *
   * @throws com.talbero.framework.util.BizViolation if a business violation is encountered.
   */
  private void filterAndExclude(final ICandidateMove inMove) throws BizViolation {
    WorkInstruction wi = inMove.getWorkInstruction();
    LocPosition wiToPosition = inMove.getWiToPositionCached();
    LocPosition wiFromPosition = inMove.getWiFromPositionCached();

    if (wiToPosition == null || wiFromPosition == null) {
      inMove.setStateExcluded("filter work instruction, because WI from or to position is null [ to position=" +
        wiToPosition + ", from position=" + wiFromPosition + "]");
      return;
    }

    // exclude work instructions where neither the origin nor the destination is in the main stowage block
    if (!inMove.isWiOriginInStowageBlock() && !inMove.isWiDestinationInStowageBlock()) {
      inMove.setStateExcluded(prependClassName("both from and to positions are not in main stowage block"));
      return;
    }

    // When this returns true the move is already excluded. When it returns false, the
    // inbound/outbound checks still decide.
    if (excludeIfFromAndToPositionAreEqual(inMove)) {
      // the filter filterAndExcluded this work instruction, no need to keep evaluating it.
      return;
    }

    if (inMove.isWiInbound()) {
      if (isContainerInTransferZone(wi, inMove)) {
        return;
      }
      LOGGER.warn("filterAndExclude: excluding " + wi.describeWi());
    } else if (inMove.isWiOutbound()) {
      // The decoupled setting decides the outbound check. Decoupled mode looks for the assigned
      // chassis in the transfer zone, and coupled mode looks for the UTR itself.
      if (isDecoupledOperation()) { // get the gen charge parameter
        LOGGER.debug("EC Parameter GENCHS indicates decoupled operations");
        if (isChassisInTransferZoneToCollect(inMove, wi)) {
          return;
        }
        LOGGER.warn("filterAndExclude: excluding " + wi.describeWi());
      } else {
        LOGGER.debug("EC Parameter GENCHS indicates coupled operations");
        if (isCoupledUtrInTransferZoneToCollect(inMove, wi)) {
          return;
        }
        LOGGER.warn("filterAndExclude: excluding " + wi.describeWi());
      }
    }

    // the state of the UTR or chassis could not be determined
    // note that nothing about an accepted state has been set here, it is done by the outer function based on
    // the candidate move state and whether the candidate has an ASC move entity.
    String message = "UTR or chassis cannot be determined to be in the transfer zone.";
    // This is reached by every path that did not return early, including a move that is neither
    // inbound nor outbound.
    inMove.setStateExcluded(message);
  }

  protected boolean isContainerInTransferZone(@NotNull final WorkInstruction inWorkInstruction, @NotNull final ICandidateMove inMove) {
    UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
    if (ufv == null) {
      LOGGER.debug("filterAndExclude.Inbound Move: There is no ufv associated with the work instruction ["
        + inWorkInstruction.describeWi() + "]");
      return false;
    }

    LocPosition lastKnownPosition = ufv.getUfvLastKnownPosition();

    // container has no last known position or the position has no bin
    if (lastKnownPosition == null || lastKnownPosition.getPosBin() == null) {
      LOGGER.debug("filterAndExclude.Inbound Move: the ufv last known location does not exist " +
        "or does not have a bin [" + inWorkInstruction.describeWi() + ", last known position=" +
        lastKnownPosition + "]");
      return false;
    }

    if (isUfvInTransferZone(ufv)) {
      LOGGER.debug("filterAndExclude.Inbound Move: Container referenced by work instruction is in transfer zone ["
        + inWorkInstruction.describeWi() + ", last known position=" + lastKnownPosition + "]");
      // Inbound: the move runs from the container's last known position in the transfer zone to
      // the work instruction's destination.
      inMove.setOptionalProperty(UTR_MOVE_PURPOSE, WaMovePurposeEnum.TRANSFER_IN);
      inMove.setOptionalProperty(UTR_MOVE_FROM_POSITION, lastKnownPosition);
      inMove.setOptionalProperty(UTR_MOVE_TO_POSITION, inWorkInstruction.getWiToPosition());
      return true;
    }

    LOGGER.debug("filterAndExclude.Inbound Move: Container referenced by work instruction is not in an associated " +
      "transfer zone [" + inWorkInstruction.describeWi() + ", last known position=" + lastKnownPosition + "]");
    return false;
  }

  protected boolean isCoupledUtrInTransferZoneToCollect(@NotNull final ICandidateMove inMove, @NotNull final WorkInstruction inWorkInstruction) {
    WorkAssignment utrWa = inWorkInstruction.getWiItvWorkAssignment();
    if (utrWa == null) {
      LOGGER.debug("There is no work assignment referenced by the work instruction for this UTR move ["
        + inWorkInstruction.describeWi() + "]");
      return false;
    }

    Che utr = utrWa.getWorkassignmentChe();
    if (utr == null) {
      LOGGER.debug("There is no che referenced by the work assignment which is referenced by the wi ["
        + inWorkInstruction.describeWi() + ", " + utrWa.describeWa() + "]");
      return false;
    }

    CheJobStepStateEnum utrJobStepState = utr.getCheJobStepStateEnum();
    // The UTR must be waiting at the row to collect. Any other job step state means it is not
    // ready for the transfer.
    if (!CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(utrJobStepState)) {
      LOGGER.debug("The job step state on the work assignment is not 'at row to collect' " + utr
        + ", " + inWorkInstruction.describeWi() + ", " + utrWa.describeWa()
        + ", job step state=" + utrJobStepState + "]"
      );
      return false;
    }

    LocPosition utrLastKnownPosition = utr.getCheLastKnownLocPos();
    if (utrLastKnownPosition == null || utrLastKnownPosition.getPosBin() == null) {
      LOGGER.debug("The UTR's last known position is null or has no bin [" + utr
        + ", " + inWorkInstruction.describeWi() + ", " + utrWa.describeWa()
        + ", last known position=" + utrLastKnownPosition + "]");
      return false;
    }

    if (!isCheInTransferZone(utr)) {
      LOGGER.debug("The UTR's last known position is not in the block [" + utr
        + ", " + inWorkInstruction.describeWi() + ", " + utrWa.describeWa()
        + ", last known position=" + utrLastKnownPosition + "]");
      return false;
    }

    LOGGER.debug("filterAndExclude: the UTR was found in the transfer zone [" + inWorkInstruction.describeWi()
      + ", " + utrWa.describeWa() + ", " + utr + "]");
    // Outbound coupled: the move runs from the work instruction's origin to the UTR's current
    // position.
    inMove.setOptionalProperty(UTR_MOVE_PURPOSE, WaMovePurposeEnum.TRANSFER_OUT);
    inMove.setOptionalProperty(UTR_MOVE_TO_POSITION, utrLastKnownPosition);
    inMove.setOptionalProperty(UTR_MOVE_FROM_POSITION, inWorkInstruction.getWiFromPosition());

    return true;
  }

  protected boolean isChassisInTransferZoneToCollect(@NotNull final ICandidateMove inMove, @NotNull final WorkInstruction inWorkInstruction) throws BizViolation {
    String wiAssignedChassis = inWorkInstruction.getWiAssignedChassId();
    if (wiAssignedChassis == null || StringUtils.isEmpty(wiAssignedChassis)) {
      LOGGER.warn("filterAndExclude: detected a work instruction with no assigned chassis. Excluding " + inWorkInstruction.describeWi());
    }
    UnitManager um = (UnitManager) Roastery.getBean("unitManager");
    UnitFacilityVisit chsUfv = um.findActiveUfvForUnitDigits(wiAssignedChassis);
    if (chsUfv != null && chsUfv.getUfvLastKnownPosition() != null) {
      if (isUfvInTransferZone(chsUfv)) {
        // The chassis counts only if it is in the transfer zone and can also carry this container.
        if (ControlUtils.canChassisMarryToContainer(inWorkInstruction.getWiUfv(), chsUfv)) {
          // at this point we have verified:
          //  there is an active ufv for the chassis
          //  the ufv has an associated last known position
          //  the ufv is in the transfer zone
          //  the container can marry with the chassis
          LOGGER.debug("filterAndExclude.Outbound Move: Chassis assigned to work instruction is in exchange lane [" +
            inWorkInstruction.describeWi() + ", chassis " + chsUfv.getUfvUnit().getUnitId()
          );
          // set the move purpose to TRANSFER_OUT with the chassis location as the destination
          inMove.setOptionalProperty(UTR_MOVE_PURPOSE, WaMovePurposeEnum.TRANSFER_OUT);
          // Outbound decoupled: the destination is the chassis position, not the UTR's.
          inMove.setOptionalProperty(UTR_MOVE_TO_POSITION, chsUfv.getUfvLastKnownPosition());
          inMove.setOptionalProperty(UTR_MOVE_FROM_POSITION, inWorkInstruction.getWiFromPosition());
          return true;
        } else {
          LOGGER.warn("filterAndExclude.Outbound Move: Cannot marry Chassis to container [" + inWorkInstruction.describeWi() + ", chassis=" + chsUfv.getUfvUnit().getUnitId() + "]");
        }
      } else {
        LOGGER.debug("filterAndExclude.Outbound Move: Chassis assigned to work instruction is not in exchange lane. " +
          "Chassis is known to be at " + chsUfv.getUfvLastKnownPosition() + " [" + inWorkInstruction.describeWi() +
          ", chassis=" + chsUfv.getUfvUnit().getUnitId() + "]");
      }
    } else {
      LOGGER.debug("filterAndExclude.Outbound Move: could not find an active ufv for the Chassis or the ufv has no last known location [" +
        inWorkInstruction.describeWi() + ", chassis id=" + wiAssignedChassis + ", last known location="
        + ((chsUfv == null) ? "null" : chsUfv.getUfvLastKnownPosition()) + "]");
    }
    return false;
  }

  /**
   * When the from/to positions of the work instruction are the same, the work
   * instruction should be filterAndExcluded so it does not cause problems in the ASC
   * algorithm.
   *
   * @return true if the move was excluded, i.e. a position is null or the container's yard stack does not change
   */
  private boolean excludeIfFromAndToPositionAreEqual(@NotNull final ICandidateMove inMove) {
    WorkInstruction wi = inMove.getWorkInstruction();
    LocPosition wiToPosition = inMove.getWiToPositionCached();
    LocPosition wiFromPosition = inMove.getWiFromPositionCached();

    if (wiToPosition == null || wiFromPosition == null) {
      inMove.setStateExcluded("filter work instruction, the from or to position is null [from pos=" +
        wiFromPosition + ", to pos=" + wiToPosition + "]");
      return true;
    }

    // A from position without a bin is only audited, not excluded, and filtering goes on to the
    // transfer-zone checks.
    if (wiFromPosition.getPosBin() == null) {
      inMove.addAuditMessage("The from position does not have an associated bin [wi gkey=" + wi.getWiGkey() +
        ", from pos=" + wiFromPosition + ", to pos=" + wiToPosition + "]");
      return false;
    }
    AbstractBin fromBin = wiFromPosition.getPosBin();
    AbstractBin toBin  = wiToPosition.getPosBin();

    // For now we are not concerned about from bins of other types
    if ( AbstractBin.isBinInstanceOf( fromBin , YardStack.class)) {
      // the fromBin is a YardStack, compare it with the toBin
      YardStack owningToYardStack = YardStack.downcast(fromBin);
      // A move whose destination bin is the same yard stack it sits in now is excluded as having
      // nothing to carry.
      if (owningToYardStack != null && !owningToYardStack.equals(toBin)) {
        return false;
      } else {
        inMove.setStateExcluded( "the WI destination is planned to the same Yard Stack as where it is current stowed; to yard stack gkey="
          + owningToYardStack + ", to pos=" + wiToPosition
          + "; from yard stack gkey=" + fromBin.getAbnGkey() + ", from pos=" + wiFromPosition + "]"
        );
        return true;
      }
     }

    return false;
  }

  protected void updateAscMoveFromWorkInstruction(final ICandidateMove inMove) {
    WorkInstruction wi = inMove.getWorkInstruction();
    AscMove ascMove = inMove.getAscMoveEntity();

    FieldChanges fieldChanges = new FieldChanges();
    fieldChanges.setFieldChange(ControlField.ASCMOVE_YARD, _yard);
    fieldChanges.setFieldChange(ControlField.ASCMOVE_BLOCK_GKEY, _mainStowageBlock.getAbnGkey());
    fieldChanges.setFieldChange(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY, wi.getWiGkey());
    // New asc moves from this component are always placed in the IMMINENT time horizon and marked
    // as not initiated.
    fieldChanges.setFieldChange(ControlField.ASCMOVE_TIME_HORIZON, ControlAscTimeHorizonEnum.IMMINENT);

    LocPosition fromPosition = (LocPosition) inMove.getOptionalProperty(UTR_MOVE_FROM_POSITION);
    // The from position is dereferenced without a null check. It relies on one of the
    // transfer-zone checks having stored UTR_MOVE_FROM_POSITION, which holds for every INCLUDED
    // move.
    fieldChanges.setFieldChange(ControlField.ASCMOVE_ORIGIN_YARD_STACK_GKEY, fromPosition.getPosBin().getAbnGkey());
    fieldChanges.setFieldChange(ControlField.ASCMOVE_ORIGIN_TIER, fromPosition.getPosTier());

    LocPosition toPosition = (LocPosition) inMove.getOptionalProperty(UTR_MOVE_TO_POSITION);
    // The to position may be absent, for example when the work instruction has no to position. The
    // destination stack and tier are then left unchanged.
    if (toPosition != null) {
      fieldChanges.setFieldChange(ControlField.ASCMOVE_DEST_YARD_STACK_GKEY, toPosition.getPosBin().getAbnGkey());
      fieldChanges.setFieldChange(ControlField.ASCMOVE_DEST_TIER, toPosition.getPosTier());
    }

    ControlHorizTransferTypeEnum transferType = calculateTransferTypeForCandidateMove(inMove);
    fieldChanges.setFieldChange(ControlField.ASCMOVE_TRANSFER_TYPE, transferType);

    WaMovePurposeEnum movePurposeEnum = (WaMovePurposeEnum) inMove.getOptionalProperty(UTR_MOVE_PURPOSE);
    fieldChanges.setFieldChange(ControlField.ASCMOVE_PURPOSE, movePurposeEnum);
    fieldChanges.setFieldChange(ControlField.ASCMOVE_IS_INITIATED, Boolean.FALSE);

    // The purpose passed here is the one confirmed by filtering, which may differ from the work
    // instruction's expected purpose.
    Date transferTime = findTransferTime(inMove, movePurposeEnum);
    fieldChanges.setFieldChange(ControlField.ASCMOVE_INTERCHANGE_TIME, transferTime);

    ascMove.applyFieldChanges(fieldChanges);
  }

  /**
   * Does the following steps to set a time at which the transfer will be idea to occur.
   * <ol>
   * <li>
   * For intrastack move purposes, no transfer time is needed and the return value is null.
   * </li>
   * <li>
   * For inbound move purposes, the return value is the time that the ITV is expected to arrive;
   * if there is none, the unit is taken to be in the transfer zone already and the default
   * transfer time for a ready inbound move is used.
   * </li>
   * <li>
   * For outbound move purposes, the return value is the transfer time found for the outbound ITV.
   * </li>
   * </ol>
   * In all other cases, if a value cannot be determined, then a default value is used, simply the
   * time that this ASC snapshot began.
   *
   * @param inMove         the candidate moves for which to calculate the asc transfer time
   * @param inMovePurpose  the move purpose, this may be different from the work instruction's "expected" move purpose
   *                       because it must be confirmed, the work instruction's currently location must be validated against
   *                       the expected location.
   * @return a date object indicating when the move should occur
   */
  protected Date findTransferTime(final ICandidateMove inMove, final WaMovePurposeEnum inMovePurpose) {
    // intrastack moves need no transfer time
    if (AscMove.isIntrastack(inMovePurpose)) {
      // An intrastack move has no transfer, so no audit message is written and the interchange
      // time is set to null.
      return null;
    }

    WorkInstruction ascWi = inMove.getWorkInstruction();
    Date transferTime = null;
    if (AscMove.isInbound(inMovePurpose)) {
      transferTime = findTransferTimeForInboundItv(ascWi);
      // For an inbound move, no ITV arrival time means the unit is taken to be already in the
      // transfer zone.
      if (transferTime == null) {
        LOGGER.debug("findTransferTime for inbound move: unit is already in transfer zone, transfer may " +
          "proceed immediately: " + ascWi);
        transferTime = getDefaultTransferTimeForReadyInboundMove();
      }
    } else if (AscMove.isOutbound(inMovePurpose)) {
      transferTime = findTransferTimeForOutboundItv(ascWi);
    }

    // Any move still without a time, such as an outbound move whose ITV time is unknown, falls
    // back to the snapshot start time.
    if (transferTime == null) {
      transferTime = _snapshotTime;
      LOGGER.warn("transfer time estimate was null, using default value of: " + transferTime);
    }

    inMove.addAuditMessage(prependClassName("transfer time " + transferTime));
    return transferTime;
  }

  /**
   * This set holds the pre-existing moves not yet matched to a work instruction. Entries leave it
   * only when findOrCreateAscMove matches them.
   */
  private final Set<AscMove> _preExistingUtrMoves = new HashSet<AscMove>();

  /**
   * Finds the pre-existing Utr moves, i.e., moves that are already part of
   * this models seed solution.
   */
  protected void findPreExistingUtrMoves() {
    // These three purposes count as UTR moves when loading pre-existing moves.
    WaMovePurposeEnum[] utrWaMovePurposes = {
      WaMovePurposeEnum.TRANSFER_IN,
      WaMovePurposeEnum.TRANSFER_OUT,
      WaMovePurposeEnum.SPLIT_TRANSFER_IN};

    // filterAndExclude based on block, move purpose and not already ongoing
    DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
    dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, _mainStowageBlock.getAbnGkey()));
    dq.addDqPredicate(PredicateFactory.in(ControlField.ASCMOVE_PURPOSE, utrWaMovePurposes));

    // filterAndExclude out the ongoing ASC moves from the list of rescheduled asc moves
    Collection<Serializable> ongoingMoveGkeys = getAscMoveGkeysForOngoingMoves();
    // The NOT IN predicate is added only when there are ongoing gkeys, so an empty IN list never
    // reaches the query. With no ongoing moves, every matching move in the block qualifies.
    if (!ongoingMoveGkeys.isEmpty()) {
      dq.addDqPredicate(PredicateFactory.not(PredicateFactory.in(ControlField.ASCMOVE_GKEY, ongoingMoveGkeys)));
    }

    List<AscMove> ascMoveList = (ArrayList) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

    // keep only the moves whose work instruction is a UTR work instruction
    Set<AscMove> utrAscMoveList = new HashSet<AscMove>();
    for (AscMove move : ascMoveList) {
      // need not filterAndExclude based on whether wi is visible to ASC again
      // here because that was already done in the DB query
      if (move.getAscmoveWorkInstruction() != null
        && isUtrWorkInstruction(move.getAscmoveWorkInstruction())) {
        utrAscMoveList.add(move);
      }
    }
    // Only moves whose work instruction passes isUtrWorkInstruction are kept. Moves without a work
    // instruction are skipped.
    _preExistingUtrMoves.addAll(utrAscMoveList);
  }

  /**
   * This is a linear scan over the remaining pre-existing moves. The first move whose work
   * instruction equals this one is removed and reused, so each pre-existing move backs at most one
   * candidate.
   */
  protected AscMove findOrCreateAscMove(final WorkInstruction inWorkInstruction) {
    Iterator<AscMove> it = _preExistingUtrMoves.iterator();
    while (it.hasNext()) {
      AscMove move = it.next();
      if (inWorkInstruction.equals(move.getAscmoveWorkInstruction())) {
        // Removing the match here is what leaves only stale moves in the set for
        // deleteStaleUtrMoves.
        it.remove();
        return move;
      }
    }
    return createAscMove();
  }

  /**
   * Creates a new ascMove instance suitable for use in this model.
   *
   * @return the ascMove instance which will appear in the candidateMoves
   */
  protected AscMove createAscMove() {
    return new AscMove();
  }

  protected void deleteStaleUtrMoves() {
    for (AscMove move : _preExistingUtrMoves) {
      // A pre-existing move with no matching work instruction in this run is added as a DELETED
      // candidate.
      BasicCandidateMove candidateMove = new BasicCandidateMove(move, "Utr moves no longer appears necessary", CandidateMoveState.DELETED);
      _candidateMoves.addCandidateMove(candidateMove);
    }
  }

  /**
   * Calculates and returns the transfer type for the candidate move. An inbound move whose work instruction is
   * carry complete and whose unit is in the transfer zone gets ASYNC_PUT_HARD, otherwise the default is SYNC_SOFT.
   *
   * @param inCandidateMove the candidate move to calculate the transfer type for
   * @return the transfer type that can be applied.
   */
  @NotNull
  protected ControlHorizTransferTypeEnum calculateTransferTypeForCandidateMove(@NotNull final ICandidateMove inCandidateMove) {
    WorkInstruction wi = inCandidateMove.getWorkInstruction();
    // ASYNC_PUT_HARD applies only to an inbound move that is carry complete with its unit in the
    // transfer zone. Everything else gets SYNC_SOFT.
    if (inCandidateMove.isWiInbound() && WiMoveStageEnum.CARRY_COMPLETE.equals(wi.getWiMoveStage())) {
      UnitFacilityVisit ufv = wi.getWiUfv();
      if (isUfvInTransferZone(ufv)) {
        return ControlHorizTransferTypeEnum.ASYNC_PUT_HARD;
      }
    }
    return ControlHorizTransferTypeEnum.SYNC_SOFT;
  }

  /**
   * Primarily a *cached* accessor for the @Link ArgoXpsUtils#isDecoupledTruckOperation() method.
   *
   * @return a boolean flag indicating whether to use decoupled operations
   */
  protected boolean isDecoupledOperation() {
    // The setting is looked up once per component instance and then reused.
    if (_isDecoupledOperation == null) {
      _isDecoupledOperation = ArgoXpsUtils.isDecoupledTruckOperation();
    }
    return _isDecoupledOperation;
  }

  /**
   * Gets the LOGGER attribute of the AscUtrWorkInstructionFinderComponent object
   *
   * @return   The LOGGER value
   */
  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(AscUtrWorkInstructionFinderComponent.class);
}
