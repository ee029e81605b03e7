package com.talbero.control.business.asc.reader.st;

import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AbstractWorkInstructionComponent;
import com.talbero.control.business.asc.reader.IAscBlockCache;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinPath;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Reads candidate ASC moves from work instructions and includes those whose container, chassis or
 * UTR is in the transfer zone. It then sets waypoints, transfer type, purpose and time, and for
 * coupled UTR moves the transport sequence.
 */
public class ShortTermUtrMovesComponent
    extends AbstractWorkInstructionComponent
{

  /**
   * These three settings are read lazily on first use and kept for the life of this instance; null
   * means not yet read.
   */
  private Boolean _setTTRearFirst;
  private Boolean _liftTTRearFirst;
  private Boolean _followTRKDIR;

  @Override
  protected void doRun(IAscModelReaderContext inContext) throws BizViolation
  {
    // findAndSetExistingAscMove runs before maybeInclude so the existing move fields are already
    // on the candidate when it is examined.
    for (ICandidateMove m : getCandidateMovesFromWiQuery()) {
      // from candidate move, discover if there is an existing move, and set the
      // .wiMove, .wiMoveKey, and .transportInMoveKey fields if we find one.
      findAndSetExistingAscMove(m);


      // Should fully examine this candidate move now and determine if it should be
      // included in the ASC model.
      maybeInclude(m);

      // Check if the move was accepted.  If so, the moves' start/end waypoints
      // have been set.
      if (m.isIncluded()) {
        // verify the candidate move has the necessary waypoints
        assertNotNull("must have start waypoint", m.getStartWaypoint());
        // updateMoveFields reads the end waypoint through isInbound, so both waypoints must be set
        // before it runs.
        assertNotNull("must have end waypoint", m.getEndWaypoint());

        // The candidate move has passed all conditions and its fields can be
        // updated with values expected/derived from the work instruction.
        updateMoveFields(m);

        acceptCandidateMove(m);

      }
    }

    // Runs once after every candidate has been examined and accepted, so it can see all included
    // moves together. It does nothing here.
    blockInvalidTwinMoves();
  }

  protected void blockInvalidTwinMoves()
  {
  }

  /**
   * Included moves always get both waypoints. A move that is neither inbound nor outbound gets no
   * inclusion state here.
   */
  protected void maybeInclude(ICandidateMove inMove) throws BizViolation
  {
    WorkInstruction wi = inMove.getWorkInstruction();

    LocPosition wiToPosition = inMove.getWiToPositionCached();
    LocPosition wiFromPosition = inMove.getWiFromPositionCached();

    // If this is an inbound move
    if (inMove.isWiInbound()) {
      // Wi move is inbound, so the start position is where the container stands in the transfer
      // zone and the end position is the "to" position ie. the main stow location).

      // Verify that the container is in the transfer zone
      if (isContainerInTransferZone(wi, inMove)) {
        inMove.setStateIncluded("inbound move, container is ready in exchange lane");

        inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(wi.getWiUfv().getUfvLastKnownPosition()));
        inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(wiToPosition));
      } else {
        inMove.setStateExcluded("inbound move, container could not be located in transfer zone");
      }
    }

    // If this is an outbound move
    else if (inMove.isWiOutbound()) {
      WorkInstruction utrWi = inMove.getRelatedUtrWi();
      assertNotNull("move must have a related UTR work instruction " + inMove, utrWi);

      // In decoupled exchanges, validate exchange lane position using the Chassis
      // UFV last known position.
      if (isDecoupledOperation()) {
        // Verify that the chassis is in the exchange lane. Look up the
        // chassis position from the assigned chassis in the UTR WI.
        String wiAssignedChassis = utrWi.getWiAssignedChassId();
        // A blank chassis id excludes the move before any unit lookup.
        if (wiAssignedChassis == null || wiAssignedChassis.trim().isEmpty()) {
          inMove.setStateExcluded("wiAssignedChassis is null or empty, utrWi=" + utrWi);
          return;
        }

        UnitManager um = (UnitManager) Roastery.getBean("unitManager");

        UnitFacilityVisit chassisUfv = um.findActiveUfvForUnitDigits(wiAssignedChassis);
        if (chassisUfv == null) {
          inMove.setStateExcluded("chassis [" + wiAssignedChassis + "] has no active facility visit");
          return;
        }

        LocPosition chassisLastKnownPosition = chassisUfv.getUfvLastKnownPosition();

        if (chassisLastKnownPosition == null) {
          inMove.setStateExcluded("chassis [" + wiAssignedChassis
                                  + "] last known position is null: " + chassisUfv);
          return;
        }

        if (isChassisInTransferZoneToCollect(inMove, utrWi)) {
          inMove.setStateIncluded("outbound move, chassis is ready in exchange lane, "
                                  + wiAssignedChassis);

          // The move ends at the chassis position in the exchange lane.
          inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(wiFromPosition));
          // In decoupled operation the move ends at the chassis's last known position, not the WI
          // to-position.
          inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(
              chassisLastKnownPosition));
        } else {
          inMove.setStateExcluded(
              "outbound move, chassis could not be located in transfer zone, utrWi="
              + utrWi + ", chassis=" + wiAssignedChassis);
          return;
        }
      } else { // coupled operation
        if (isCoupledUtrInTransferZoneToCollect(inMove, utrWi)) {
          inMove.setStateIncluded("outbound move, container is ready in exchange lane");

          inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(wiFromPosition));

          // The move ends at the UTR position in the exchange lane.
          LocPosition toPosition = (LocPosition) inMove.getOptionalProperty("UTR_MOVE_POSITION");
          // In coupled operation the end comes from the move's UTR_MOVE_POSITION property, not
          // from the WI to-position.
          inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(toPosition));
        } else {
          inMove.setStateExcluded("outbound move, utr could not be located in transfer zone, utrWi="
                                  + utrWi);
        }
      }
    }
  }

  protected void updateMoveFields(ICandidateMove inMove)
  {
    // Transfer mode/type
    ControlHorizTransferTypeEnum transferType = findTransferType(inMove);
    inMove.setTransferType(transferType);

    // Move purpose: either IN or OUT.
    WaMovePurposeEnum movePurpose = findMovePurpose(inMove);
    inMove.setMovePurpose(movePurpose);

    // Transfer Time: Inbound/Outbound
    Date transferTime = findTransferTime(inMove);
    inMove.setTransportInterchangeTime(transferTime);

    // Transport sequence
    setUtrMoveSequenceIfNeeded(inMove);
  }

  @NotNull
  protected ControlHorizTransferTypeEnum findTransferType(ICandidateMove inMove)
  {
    // Inbound moves whose carry is complete are ASYNC_PUT_HARD; all others are SYNC_SOFT.
    WorkInstruction wi = inMove.getWorkInstruction();
    // Only inbound moves at CARRY_COMPLETE are ASYNC_PUT_HARD; everything else, including every
    // outbound move, is SYNC_SOFT.
    if (isInbound(inMove) && WiMoveStageEnum.CARRY_COMPLETE.equals(wi.getWiMoveStage())) {
      return ControlHorizTransferTypeEnum.ASYNC_PUT_HARD;
    }
    return ControlHorizTransferTypeEnum.SYNC_SOFT;
  }

  protected Date findTransferTime(ICandidateMove inMove)
  {
    Date transferTime;

    WorkInstruction ascWi = inMove.getWorkInstruction();

    if (isInbound(inMove)) {
      transferTime = findTransferTimeForInboundItv(ascWi, inMove);

      // If no ITV transfer time was found but the unit has already reached the
      // transfer zone, the transfer may start immediately.
      if (transferTime == null && isUfvInTransferZone(ascWi.getWiUfv())) {
        // Used only when no ITV time was found and the unit is already in the transfer zone.
        // Otherwise the generic default below applies.
        inMove.addAuditMessage(Level.WARN, "findTransferTime for inbound move: unit is already in transfer zone, "
                                           + "transfer may proceed immediately: " + ascWi);
        transferTime = getDefaultTransferTimeForReadyInboundMove();
      }
    } else {
      // This is an "outbound" ASC candidate move, which starts from the
      // exchange lane.  The relevant ITV move is the related UTR work instruction.

      WorkInstruction relatedWi = inMove.getRelatedUtrWi();
      transferTime = findTransferTimeForOutboundItv(relatedWi, inMove);
    }


    // In the event that no transfer time could be determined, use a default
    // so that the move does not get stuck.
    if (transferTime == null) {
      // This guarantees a non-null transfer time for every included move.
      transferTime = getDefaultTransferTimeForUnknownCases();
      LOGGER.warn("transfer time estimate was null, using default value of: " + transferTime);
    }
    return transferTime;
  }

  protected WaMovePurposeEnum findMovePurpose(ICandidateMove inMove)
  {
    // build the move purpose based on whether this is an IN or an OUT move
    return isInbound(inMove) ? WaMovePurposeEnum.TRANSFER_IN : WaMovePurposeEnum.TRANSFER_OUT;
  }

  /**
   * The direction comes from the end waypoint, not from isWiInbound, so this only works after
   * maybeInclude has set the waypoints. findTransferType, findTransferTime and findMovePurpose all
   * depend on it and must run after inclusion.
   */
  protected boolean isInbound(ICandidateMove inMove)
  {
    // The move is inbound if its end waypoint is in the main stowage block.
    return inMove.getEndWaypoint().isInMainStowageBlock();
  }

  protected void setUtrMoveSequenceIfNeeded(ICandidateMove inMove)
  {
    // Decoupled operation never gets a transport sequence, whatever companion exists.
    if( isDecoupledOperation() ) {
      inMove.addAuditMessage(Level.INFO, "No UTR chassis lift/set sequencing in decoupled operations.");
      return;
    }

    WorkInstruction utrWi = inMove.getRelatedUtrWi();
    if (utrWi == null) {
      return;
    }

    // Both inbound and outbound moves could have an associated UTR move.
    Che utrChe = getItvCheForWorkInstruction(utrWi);
    if (utrChe == null) {
      return;
    }
    LOGGER.debug("Active ITV work assignment for " + utrChe + " found for work instruction ["
                 + utrWi.describeWi() + "]");

    WorkInstruction carryCompanionWi = getCarryCompanion(inMove);
    if (carryCompanionWi == null) {
      return;
    }

    // TRKDIR takes precedence. TRKSSQ is only tried when TRKDIR gives no answer, and if neither
    // gives one, no transport properties are set.
    OptionalInt sequence = getSequenceFromTRKDIR(inMove, carryCompanionWi);
    LOGGER.debug("getSequenceFromTRKDIR: sequence: " + sequence);
    if (!sequence.isPresent()) {
      sequence = getSequenceFromTRKSSQ(inMove, carryCompanionWi);
      LOGGER.debug("getSequenceFromTRKSSQ: sequence: " + sequence);
      if (!sequence.isPresent()) {
        return;
      }
    }

    String transportId = utrChe.getCheShortName();

    setUtrMoveSequence(inMove, transportId, sequence.getAsInt());
  }

  protected OptionalInt getSequenceFromTRKDIR(ICandidateMove inMove, WorkInstruction inCarryCompanionWi)
  {
    // Required properties for determining if this is a cantilever move
    IAscWaypoint tzWaypoint = null;
    // The transfer-zone waypoint is the start for inbound moves and the end for outbound ones.
    IAscWaypoint stowageWaypoint = null;
    if (inMove.isWiInbound()) {
      tzWaypoint = inMove.getStartWaypoint();
      stowageWaypoint = inMove.getEndWaypoint();
    } else {
      tzWaypoint = inMove.getEndWaypoint();
      stowageWaypoint = inMove.getStartWaypoint();
    }

    // We are only interested in UTR operations IN the cantilever block
    if (!tzWaypoint.isInCantileverBlock()) {
      // Transfer zones outside the cantilever block never use traffic-direction sequencing.
      return OptionalInt.empty();
    }

    // Do we even need to sequence based on TRKDIR?
    if (!isFollowTRKDIR()) {
      return OptionalInt.empty();
    }

    // For the current ASC Move (WI), get the Position Bay of the stowage block
    int bayIndexForCandidateMove = getBayIndexInStowageBlock(inMove);

    // For a paired WI, get the Position Bay of the stowage block
    // For inbound moves, use the 'toPosition' from the companion WI
    // For outbound moves, use the 'fromPosition' from the companion WI
    LocPosition stowPosition = inMove.isWiInbound() ? inCarryCompanionWi.getWiToPosition()
        : inCarryCompanionWi.getWiFromPosition();
    OptionalInt bayIndexForCompanionMoveInSameBlock = getBayIndexForPositionInStowageBlock(stowPosition);

    // If the companion WI bay index does not exist, we are done
    if (!bayIndexForCompanionMoveInSameBlock.isPresent()) {
      return OptionalInt.empty();
    }

    // If we are inserting to the same bay, do not assign a sequence #.
    // The user will control which TT gets Serviced
    if (bayIndexForCandidateMove == bayIndexForCompanionMoveInSameBlock.getAsInt()) {
      // Equal bays return before the traffic direction is looked up.
      return OptionalInt.empty();
    }

    // Which direction is Traffic Moving, so we know which TT moves first!
    TrafficDirectionEnum drivingDirection = getTrafficDirection(tzWaypoint);
    LOGGER.debug("Traffic Direction: " + drivingDirection);

    // By default this move is serviced first
    int sequence = 1;
    // Ascending traffic: the move in the higher bay is serviced second
    if (TrafficDirectionEnum.ASCENDING.equals(drivingDirection)) {
      // Worked numbers for ascending traffic: candidate in bay 5 and companion in bay 3 gives
      // sequence 2. Swap the bays and the candidate gets 1. Descending traffic gives the opposite
      // result.
      if (bayIndexForCandidateMove > bayIndexForCompanionMoveInSameBlock.getAsInt()) {
        sequence = 2;
      }
    }
    // Descending traffic: the move in the lower bay is serviced second
    else if (TrafficDirectionEnum.DESCENDING.equals(drivingDirection)) {
      if (bayIndexForCandidateMove < bayIndexForCompanionMoveInSameBlock.getAsInt()) {
        sequence = 2;
      }
    }
    // Cannot assign a Sequence # without a known Traffic Direction.
    else {
      // An unknown traffic direction gives no sequence, leaving the decision to TRKSSQ.
      return OptionalInt.empty();
    }

    return OptionalInt.of(sequence);
  }

  /**
   * Calculate the sequence based on TRKSSQ.
   *
   * @return sequence number, empty if indeterminate
   */
  protected OptionalInt getSequenceFromTRKSSQ(ICandidateMove inMove, WorkInstruction inCarryCompanionWi)
  {
    Integer sequence = null;
    if (inMove.isWiInbound()) {
      String slotPos = getPositionSlotInfoForInboundMove(inMove);
      if (slotPos != null) {
        boolean isFrontBox = isFrontBoxForInboundMove(slotPos);
        // Inbound table: with front-first lifting the front box gets 1 and the rear box 2.
        // Otherwise the order is reversed.
        if (removeFrontContainerFromUtrFirst()) {
          sequence = isFrontBox ? 1 : 2;
        } else {
          sequence = isFrontBox ? 2 : 1;
        }
      }
    }

    // A twin pair on an invalid vessel bin model or in the same vessel bay gets no outbound
    // sequence. If a move reported both inbound and outbound, the outbound value would replace the
    // inbound one.
    if (inMove.isWiOutbound() && !isTwinnedWithInvalidShipModel(inMove, inCarryCompanionWi)) {
      boolean isFrontBox = isFrontBoxForOutboundMove(inMove, inCarryCompanionWi);
      // Outbound table: with rear-first loading the front box gets 2 and the rear box 1. Otherwise
      // the front gets 1 and the rear 2.
      if(loadRearContainerOnUtrFirst()) {
        sequence = isFrontBox ? 2 : 1;
      } else {
        sequence = isFrontBox ? 1 : 2;
      }
    }

    return sequence != null ? OptionalInt.of(sequence) : OptionalInt.empty();
  }

  protected String getPositionSlotInfoForInboundMove(ICandidateMove inMove)
  {
    WorkInstruction utrWi = inMove.getRelatedUtrWi();
    UnitFacilityVisit ufv = utrWi.getWiUfv();
    LocPosition locPosition = ufv.getUfvLastKnownPosition();
    // A null slot leaves the inbound move without a TRKSSQ sequence.
    String slotPos = locPosition.getPosSlotOnCarriage();
    if (slotPos == null) {
      inMove.addAuditMessage(Level.WARN,
                             "Could not determine container position on chassis for inbound move; no dependency assigned.");
    }
    return slotPos;
  }

  protected boolean isTwinnedWithInvalidShipModel(ICandidateMove inMove, @NotNull WorkInstruction inCarryCompanionWi)
  {
    boolean retVal = false;

    // Determine if wis are twinned.
    WorkInstruction utrWi = inMove.getRelatedUtrWi();
    // The checks apply only when the companion is the UTR WI's twin. Non-twinned pairs always
    // return false.
    if (inCarryCompanionWi.equals(utrWi.getTwinCompanion())) {
      // Verify that we can find a section for both companion moves
      LocPosition locPosition = utrWi.getWiToPosition();
      AbstractSection section1 = getSectionForVesselPosition(locPosition);

      LocPosition twinLocPosition = inCarryCompanionWi.getWiToPosition();
      AbstractSection section2 = getSectionForVesselPosition(twinLocPosition);

      if (section1 == null || section2 == null) {
        inMove.addAuditMessage(Level.WARN,
                               "Found invalid bin model on vessel; no precedence defined for twinned moves");
        return true;
      }

      // Twin moves planned to the same bay have no defined precedence.
      long bay1 = section1.getAsnRowIndex();
      // The section's ASN row index is used as the vessel bay.
      long bay2 = section2.getAsnRowIndex();
      if (bay1 == bay2) {
        inMove.addAuditMessage(Level.WARN, "Twin load moves planned to same bay; no precedence defined");
        return true;
      }
    }

    return retVal;
  }


  /**
   * Determines whether the container of an outbound move is the front box on the UTR.
   *
   * @param inMove
   * @param inCarryCompanionWi
   */
  protected boolean isFrontBoxForOutboundMove(ICandidateMove inMove, @NotNull WorkInstruction inCarryCompanionWi)
  {
    boolean isFrontBox = false;
    WorkInstruction utrWi = inMove.getRelatedUtrWi();

    boolean twinLogic = inCarryCompanionWi.equals(utrWi.getTwinCompanion());

    Date moveEmt = utrWi.getWiEstimatedMoveTime();
    Date companionEmt = inCarryCompanionWi.getWiEstimatedMoveTime();
    Boolean moveEarlierThanCompanion = null;
    // fall back to the WI sequence when an estimated move time is missing
    if (moveEmt == null || companionEmt == null) {
      // When either estimated move time is missing, the WI sequence decides, and equal sequences
      // count as not earlier. When both times are present this stays null and the times are
      // compared directly, where equal times also count as not earlier.
      moveEarlierThanCompanion = utrWi.getWiSequence() < inCarryCompanionWi.getWiSequence();
    }

    if (!twinLogic) {
      if (removeFrontContainerFromUtrFirst()) {
        if (moveEarlierThanCompanion == null) {
          // If this WI's estimated move time is earlier than the companion's, this is the front
          // box. In the branch below the rule is reversed.
          isFrontBox = utrWi.getWiEstimatedMoveTime().before(inCarryCompanionWi.getWiEstimatedMoveTime());
        } else {
          isFrontBox = moveEarlierThanCompanion;
        }
      } else {
        if (moveEarlierThanCompanion == null) {
          isFrontBox = inCarryCompanionWi.getWiEstimatedMoveTime().before(utrWi.getWiEstimatedMoveTime());
        } else {
          isFrontBox = !moveEarlierThanCompanion;
        }
      }
    } else {
      // Compare the vessel bays of both companion moves
      LocPosition locPosition = utrWi.getWiToPosition();
      AbstractSection section1 = getSectionForVesselPosition(locPosition);

      LocPosition twinLocPosition = inCarryCompanionWi.getWiToPosition();
      AbstractSection section2 = getSectionForVesselPosition(twinLocPosition);

      // The sections are not null-checked here. getSequenceFromTRKSSQ only reaches this for twins
      // after isTwinnedWithInvalidShipModel has returned false, which rules out a missing section,
      // so any other caller must make the same check first.
      long bay1 = section1.getAsnRowIndex();
      long bay2 = section2.getAsnRowIndex();

      // With trucks driving stern to bow the lower bay is the front. Bay 10 against bay 14 makes
      // this box the front.
      if (trucksDriveSternToBowAtQuay()) {
        isFrontBox = bay1 < bay2;
      } else {
        isFrontBox = bay2 < bay1;
      }
    }
    return isFrontBox;
  }

  /**
   * This method returns whether the input slot position is the front container on the chassis.
   *
   * @param inSlotPosition the slot position of the UFV in chassis. 1=front and 2=back
   * @return true if the container is in the front slot of the chassis i.e position on carriage is 1.
   */
  protected boolean isFrontBoxForInboundMove(@NotNull String inSlotPosition)
  {
    boolean isFrontBox = false;

    // Only slot 1 is the front; any other number is the rear. A non-numeric slot makes parseInt
    // throw NumberFormatException.
    int slotPosVal = Integer.parseInt(inSlotPosition);
    if (slotPosVal == 1) {
      isFrontBox = true;
    }

    return isFrontBox;
  }

  /**
   * Only sets a sequence if sequence != 0.
   */
  protected void setUtrMoveSequence(
      ICandidateMove inMove,
      String inTransportId,
      int inSequence)
  {
    // Zero means no sequence. The sequencing methods here only produce 1 or 2.
    if (inSequence == 0) {
      return;
    }

    // The transport id is the CHE short name of the UTR's ITV.
    inMove.setOptionalProperty("TRANSPORT_ID", inTransportId);
    inMove.setOptionalProperty("TRANSPORT_SEQUENCE", inSequence);
    inMove.addAuditMessage(Level.DEBUG, "Sequence = " + inSequence);
  }


  /**
   * Returns the Section entity for a vessel position,
   * null if not found.
   *
   * @param inLocPosition locPosition on the vessel
   */
  protected AbstractSection getSectionForVesselPosition(LocPosition inLocPosition)
  {
    // Validate input, return null if invalid
    if (inLocPosition == null) {
      // Invalid LocPosition
      LOGGER.debug("Invalid loc position: " + inLocPosition);
      // A missing position or bin gives null, which isTwinnedWithInvalidShipModel treats as an
      // invalid bin model.
      return null;
    }
    if (inLocPosition.getPosBin() == null) {
      // Invalid LocPosition Bin
      LOGGER.debug("Invalid loc position bin: " + inLocPosition);
      return null;
    }

    // The section is the ancestor bin at level 3 of the bin hierarchy
    return (AbstractSection) Roastery.getHibernateApi().downcast(
        inLocPosition.getPosBin().findAncestorBinAtLevel(3L), AbstractSection.class);
  }

  protected Che getItvCheForWorkInstruction(@NotNull WorkInstruction inUtrWorkInstruction)
  {
    // The WI's own ITV is preferred and the active ITV work assignment is the fallback. A lookup
    // failure is logged and yields null.
    Che utrChe = inUtrWorkInstruction.getWiItv();

    if (utrChe == null) {
      // The ITV is not set on the WI, so look up the active ITV work assignment.
      try {
        IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
        WorkAssignment utrWa = controlFinder.findActiveItvWorkAssignment(inUtrWorkInstruction);

        if (utrWa != null) {
          utrChe = utrWa.getWorkassignmentChe();
        } else {
          LOGGER.debug("No active ITV work assignment found for " + inUtrWorkInstruction.describeWi());
        }
      } catch (Exception e) {
        LOGGER.error("Exception while finding active ITV WA for WI" + inUtrWorkInstruction.describeWi(), e);
        return null;
      }
    } else {
      LOGGER.debug("Non-null ITV " + utrChe + " found for " + inUtrWorkInstruction.describeWi());
    }

    return utrChe;
  }


  /**
   * The work instruction assigned to a UTR associated with the input ASC move WI.
   *
   * @param inMove
   */
  protected WorkInstruction getCarryCompanion(@NotNull ICandidateMove inMove)
  {
    WorkInstruction utrWi = inMove.getRelatedUtrWi();
    Che utrChe = getItvCheForWorkInstruction(utrWi);

    WorkInstruction carryCompanionWi = utrWi.getTwinCompanion();

    // This block only logs the WIs of the active work assignment. Neither its result nor any
    // exception it catches changes the returned companion.
    try {
      IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
      WorkAssignment utrWa = controlFinder.findActiveItvWorkAssignment(utrWi);

      if (utrWa != null) {
        Serializable[] keyList = controlFinder.findWorkInstructionKeysForWorkAssignment(utrWa);

        LOGGER.debug("Work instruction gkeys for " + utrWa.describeWa() + ": ");
        for (Serializable key : keyList) {
          WorkInstruction wi = WorkInstruction.hydrate(key);
          LOGGER.debug("  key: " + ((Long) key).toString() + " " + wi.describeWi() + "; assigned ITV: "
                       + wi.getWiItv());
        }
      } else {
        LOGGER.debug("No active ITV work assignment found for " + utrWi);
      }
    } catch (Exception e) {
      LOGGER.error("Exception while listing all WIs for WI's active WA" + utrWi, e);
    }

    // A twin companion counts only when it is carried by the same ITV CHE as the UTR WI. Otherwise
    // no companion is returned and the non-twinned lookup is not tried.
    if (carryCompanionWi != null) {
      // The twin companion only counts as a carry companion if it is carried
      // by the same ITV.
      Che companionWiChe = getItvCheForWorkInstruction(carryCompanionWi);
      if (companionWiChe == null) {
        inMove.addAuditMessage(Level.INFO, "Paired WI not assigned to a UTR");
        return null;
      } else if (!companionWiChe.equals(utrChe)) {
        inMove.addAuditMessage(Level.INFO, "WIs are twinned but not carried by same UTR");
        return null;
      }
      inMove.addAuditMessage(Level.INFO, "Twin carry WI found: " + carryCompanionWi.describeWi());
    } else {
      carryCompanionWi = findNonTwinnedCarryCompanion(utrWi);
      if (carryCompanionWi == null) {
        inMove.addAuditMessage(Level.INFO, "No carry companion WI found.");
        return null;
      }
      inMove.addAuditMessage(Level.INFO, "Non-twinned carry companion WI found: " + carryCompanionWi.describeWi());
    }

    return carryCompanionWi;
  }


  /**
   * For non-twin carry WIs, return the other WI from the same UTR assignment.
   *
   * @param inWorkInstruction
   * @return inWorkInstruction's UTR partner
   */
  protected WorkInstruction findNonTwinnedCarryCompanion(WorkInstruction inWorkInstruction)
  {
    // Null input or a WI without an ITV work assignment gives no companion.
    if (inWorkInstruction == null) {
      return null;
    }
    WorkAssignment itvWa = inWorkInstruction.getWiItvWorkAssignment();
    if (itvWa == null) {
      return null;
    }
    // Query for WIs of the same work assignment except the input WI.
    DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
                               .addDqPredicate(PredicateFactory.eq(
                                   MovesField.WI_ITV_WORK_ASSIGNMENT, itvWa.getWorkassignmentGkey()))
                               .addDqPredicate(PredicateFactory.ne(
                                   MovesField.WI_GKEY, inWorkInstruction.getWiGkey()));
    // The query excludes the input WI but sets no ordering, so when the assignment holds more than
    // two WIs the one returned is not fixed.
    List<WorkInstruction> result = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

    // This can return multiple results; the first match is used.
    return (result.isEmpty() ? null : result.get(0));
  }


  /**
   * @return <tt>true</tt> to lift the front container from the UTR first.
   */
  protected boolean removeFrontContainerFromUtrFirst()
  {
    // sequence: 1 = front, 2 = back
    return !isLiftFromTTRearFirst();
  }


  /**
   * @return <tt>true</tt> to set the rear container on the UTR first
   */
  protected boolean loadRearContainerOnUtrFirst()
  {
    // sequence: 1 = front, 2 = back
    return isSetToTTRearFirst();
  }

  /**
   * @return <tt>true</tt> if trucks drive stern to bow, <tt>false</tt> if bow to stern.
   */
  protected boolean trucksDriveSternToBowAtQuay()
  {
    // Always true here, so for twins the lower vessel bay is the front box. Override to change it.
    return true;
  }

  @Override
  protected Logger getLogger()
  {
    return LOGGER;
  }

  @Override
  protected String getComponentId()
  {
    return COMPONENT_ID;
  }

  protected boolean isSetToTTRearFirst()
  {
    if (_setTTRearFirst == null) {
      _setTTRearFirst = ArgoXpsUtils.isSetOnTTRearFirst();
      LOGGER.debug("ArgoXpsUtils.isSetOnTTRearFirst = " + _setTTRearFirst);
    }
    return _setTTRearFirst;
  }

  protected boolean isLiftFromTTRearFirst()
  {
    if (_liftTTRearFirst == null) {
      _liftTTRearFirst = ArgoXpsUtils.isLiftFromTTRearFirst();
      LOGGER.debug("ArgoXpsUtils.isLiftFromTTRearFirst = " + _liftTTRearFirst);
    }
    return _liftTTRearFirst;
  }

  protected boolean isFollowTRKDIR()
  {
    if (_followTRKDIR == null) {
      _followTRKDIR = ArgoXpsUtils.isFollowTRKDIR();
      LOGGER.debug("ArgoXpsUtils.isFollowTRKDIR = " + _followTRKDIR);
    }
    return _followTRKDIR;
  }

  protected TrafficDirectionEnum getTrafficDirection(IAscWaypoint inTzWaypoint)
  {
    // The block cache comes from the context property ASC_BLOCK_CACHE.
    IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
    StackBlock stackBlock = blockCache.getOwningBlock(inTzWaypoint);

    // Directions are cached per block for the life of this instance, UNKNOWN included, so each
    // block's paths are queried at most once.
    return _trafficDirectionMap.computeIfAbsent(stackBlock, s -> queryTrafficDirection(s));
  }

  protected static TrafficDirectionEnum queryTrafficDirection(StackBlock inStackBlock)
  {
    List<YardBinPath> thePaths = YardBinPath.findYardBinPathsForBin(inStackBlock);
    if (thePaths.isEmpty()) {
      return TrafficDirectionEnum.UNKNOWN;
    }
    if (thePaths.size() > 1) {
      LOGGER.debug("Found multiple Yard Bin Paths: " + thePaths);
    }
    // With several paths only the first path's traffic flow is used.
    return thePaths.get(0).getBphTrafficFlow();
  }


  private Map<StackBlock, TrafficDirectionEnum> _trafficDirectionMap = new HashMap<>();


  private static final String COMPONENT_ID = "UTR_MOVE_COMPONENT_ID";

  private static final Logger LOGGER = Logger.getLogger(ShortTermUtrMovesComponent.class);

}
