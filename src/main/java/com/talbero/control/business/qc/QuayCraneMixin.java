/*
 * Test-harness steps that drive quay crane workflows through their ECI events. A scenario first
 * calls dispatchQcWorkAssignment, which creates a crane work assignment, starts a
 * WorkflowExecution on it and returns that execution. Each later step sets metafields on the
 * execution with override and then calls next with a task handler, for an unknown container
 * handled, an unknown container identified, a known container handled or a container off the QC.
 * Crane slot positions come from the crane inventory manager's slot occupants for a given POW. The
 * discharge scenarios chain these calls: dispatch, a move from the vessel to the main trolley,
 * further moves, identification and finally off-QC.
 */
package com.talbero.control.business.qc;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.RequiredFixture;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder.QcMoveBuilder;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrIdentified;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrOffQc;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrIdentified;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.SpreaderOrientation.HoistPositionEnum;
import com.talbero.control.testharness.execution.ExecutionMixin;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.api.ICraneInventoryManager;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;
import com.talbero.yard.business.model.CraneSlotOccupant;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.google.common.collect.Iterables.get;
import static com.talbero.argo.ContextHelper.getThreadUserContext;
import static com.talbero.control.EciBizMetafield.ECI_CONTAINER_LIFT_MODE;
import static com.talbero.control.EciBizMetafield.ECI_TRANSACTION_ID;
import static com.talbero.control.EciBizMetafield.ECI_UNIT_CURRENT_POSITION;
import static com.talbero.control.EciBizMetafield.ECI_UNIT_ID;
import static com.talbero.control.EciBizMetafield.ECI_UNIT_PREV_POSITION;
import static com.talbero.control.EciBizMetafield.ECI_UNIT_REFERENCE;
import static com.talbero.control.business.craneinventory.harness.CraneInventoryFixture.INSTANCE;
import static com.talbero.inventory.business.atoms.DoorDirectionEnum.AFT;
import static com.talbero.inventory.business.atoms.DoorDirectionEnum.FWD;
import static com.talbero.xpscache.business.atoms.EquipBasicLengthEnum.BASIC20;
import static com.talbero.xpscache.business.atoms.EquipBasicLengthEnum.BASIC40;

/**
 * Mixin interface for Quay Crane related utility methods and workflow steps.
 */
public interface QuayCraneMixin extends N4Resolver, ExecutionMixin {

  /**
   * Tests that mix this interface in declare the shared crane inventory fixture instance as their
   * required fixture.
   */
  @RequiredFixture
  static TestFixture required() {
    return INSTANCE;
  }

  /**
   * Fetches the dispatcher bean and the crane entity inside one session and dispatches a QC
   * assignment stamped with the current time, passing null for the three optional arguments. It
   * starts a workflow on the new assignment's gkey and seeds it with the unit reference,
   * transaction id and lift mode. The returned execution is the handle that every later move,
   * identify and off-QC step advances.
   */
  default WorkflowExecution dispatchQcWorkAssignment(@NotNull Long inQcGkey, @NotNull String inUnitReference, @NotNull String inTranId,
                                                     EciCraneLiftMode inCraneLiftMode, @Nullable Long inWiGKey)
      throws BizViolation {
    return session().openAndGet(() -> {
      IControlDispatcher controlDispatcher = getRoasteryBean("controlDispatcher");
      Che qc = getEntity(Che.class, inQcGkey);

      //create assignment
      WorkAssignment wa = controlDispatcher.dispatchQcAssignment(qc, inUnitReference, inTranId, null, null, null, ArgoUtils.timeNow());
      // This check runs only when JVM assertions are enabled; otherwise a null assignment would
      // surface as a NullPointerException when its gkey is read.
      assert wa != null;

      // The instruction is linked to the new assignment only when a gkey is supplied, and this
      // happens before the workflow is started.
      if (inWiGKey != null) {
        WorkInstruction wi = getEntity(WorkInstruction.class, inWiGKey);
        wi.updateWiCheWorkAssignment(wa);
      }

      //start workflow
      WorkflowExecution we = execute(wa.getWorkassignmentGkey());
      // These overrides are set before the execution is returned, so every handler run by later
      // next calls on it reads the same reference, transaction and lift mode.
      we.override(ECI_UNIT_REFERENCE, inUnitReference);
      we.override(ECI_TRANSACTION_ID, inTranId);
      we.override(ECI_CONTAINER_LIFT_MODE, inCraneLiftMode);
      return we;
    });
  }

  /**
   * Advances the workflow with the unknown-container handled handler, after setting the previous
   * and current positions from plain position strings and the given basic length. Discharge
   * scenarios use it for moves made before the container is identified. The user context must
   * exist but is checked only by an assert.
   */
  default void move(@NotNull WorkflowExecution inExecution, @NotNull String inPrevPosition,
                    @NotNull String inCurrentPosition,
                    @NotNull EquipBasicLengthEnum inBasicLengthEnum) {
    session().openAndRun(() -> {
      UserContext uc = getThreadUserContext();
      assert uc != null;
      inExecution.override(ECI_UNIT_PREV_POSITION, new EciPosition(uc, inPrevPosition, inBasicLengthEnum));
      inExecution.override(ECI_UNIT_CURRENT_POSITION, new EciPosition(uc, inCurrentPosition, inBasicLengthEnum));
      inExecution.next(new HandleQcUnknownCntrHandled());
    });
  }

  /**
   * Does the same as move, but fires the known-container handled handler for moves after
   * identification. The user context check uses Preconditions, so it throws
   * IllegalArgumentException whether or not assertions are enabled.
   */
  default void moveKnownContainer(@NotNull WorkflowExecution inExecution, @NotNull String inPrevPosition,
                                  @NotNull String inCurrentPosition, @NotNull EquipBasicLengthEnum inBasicLengthEnum) {
    session().openAndRun(() -> {
      UserContext uc = getThreadUserContext();
      Preconditions.checkArgument(uc != null, "Null UserContext");
      inExecution.override(ECI_UNIT_PREV_POSITION, new EciPosition(uc, inPrevPosition, inBasicLengthEnum));
      inExecution.override(ECI_UNIT_CURRENT_POSITION, new EciPosition(uc, inCurrentPosition, inBasicLengthEnum));
      inExecution.next(new HandleQcKnownCntrHandled());
    });
  }

  /**
   * Builds the previous position from the unit facility visit's last known position rather than
   * from a string, and takes the basic length from the visit. Preconditions throw
   * IllegalArgumentException when the visit is missing, has no last known position, or that
   * position is not back reach. Only then does it fire the known-container handled handler.
   */
  default void moveCtrFromBackReachToMainTrolley(@NotNull WorkflowExecution inExecution, @NotNull Long inUfvGKey,
                                                 @NotNull String inMainTrolleyPosition) {
    session().openAndRun(() -> {
      UserContext uc = getThreadUserContext();
      Preconditions.checkArgument(uc != null, "Null UserContext");
      UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inUfvGKey);
      Preconditions.checkArgument(ufv != null, "UnitFacilityVisit not found");
      Preconditions.checkArgument(ufv.getUfvLastKnownPosition() != null && ufv.getUfvLastKnownPosition().isBackReach(),
          "Container not in BackReach");
      inExecution.override(ECI_UNIT_PREV_POSITION, new EciPosition(uc, ufv.getUfvLastKnownPosition()));
      inExecution.override(ECI_UNIT_CURRENT_POSITION, new EciPosition(uc, inMainTrolleyPosition, ufv.getBasicLength()));
      inExecution.next(new HandleQcKnownCntrHandled());
    });
  }

  /**
   * Sets the container id first, so the identified handler sees it. Unlike the move steps, this
   * opens no session.
   */
  default void identifyUnknownContainer(@NotNull WorkflowExecution inExecution, @NotNull String inCtrId) {
    inExecution.override(ECI_UNIT_ID, inCtrId);
    inExecution.next(new HandleQcUnknownCntrIdentified());
  }

  /**
   * For a known container no id override is set; the handler is fired directly.
   */
  default void identifyKnownContainer(@NotNull WorkflowExecution inExecution) {
    inExecution.next(new HandleQcKnownCntrIdentified());
  }

  /**
   * This is the last step of each discharge scenario, and it runs only after the container has
   * been handled and identified.
   */
  default void containerOffQc(@NotNull WorkflowExecution inExecution) {
    inExecution.next(new HandleQcKnownCntrOffQc());
  }

  /**
   * Returns the operational position id of the first slot occupant that the crane inventory
   * manager lists for this POW and slot type. Which slot counts as first depends entirely on the
   * order of that list.
   */
  default CsoPosition getFirstSlotOfType(@NotNull Long inPowGkey, @NotNull CraneSlotTypeEnum inSlotType) {
    return session().openAndGet(() -> {
      ICraneInventoryManager ciManager = getBean(BeanFactoryKeyEnum.ROASTERY, "craneInventoryManager");
      final List<CraneSlotOccupant> csoList = ciManager.findByPowAndSlotType(inPowGkey, inSlotType);
      // The lookup must return at least one occupant; with assertions disabled, an empty list
      // instead fails in get with IndexOutOfBoundsException.
      assert csoList != null && !csoList.isEmpty();
      return new CsoPosition(get(csoList, 0).getCsoOperationalPosId());
    });
  }


  /**
   * Resolves the two main trolley slots used for a twin lift on the chosen hoist side and returns
   * them in list order. Discharge scenarios give the first slot to the first move and the second
   * slot to the second move.
   */
  default Tuple<CsoPosition, CsoPosition> getTwinMainTrolleySlots(@NotNull Long inPowGkey, @NotNull HoistPositionEnum inHoistPositionEnum) {
    return session().openAndGet(() -> {
      ICraneInventoryManager ciManager = getBean(BeanFactoryKeyEnum.ROASTERY, "craneInventoryManager");
      final List<CraneSlotOccupant> csoList = ciManager.findByPowAndSlotType(inPowGkey, CraneSlotTypeEnum.MainTrolley);
      assert csoList != null && !csoList.isEmpty();
      // WATERSIDE selects "M.WS" and LANDSIDE selects "M.LS". Any other value, including null
      // since equals is called on the constant, falls back to "M.C".
      String posCriteria = HoistPositionEnum.WATERSIDE.equals(inHoistPositionEnum) ?
          "M.WS" :
          HoistPositionEnum.LANDSIDE.equals(inHoistPositionEnum) ?
              "M.LS" :
              "M.C";
      // Ids must contain the criterion anywhere and must not end in ".C". For example, an id that
      // contains "M.WS" but ends in ".C" is dropped, and exactly two survivors are expected.
      final List<CraneSlotOccupant> filteredList = csoList.stream().filter(inCso -> inCso.getCsoOperationalPosId().contains(posCriteria)
          && !inCso.getCsoOperationalPosId().endsWith(".C")).collect(Collectors.toList());
      assert filteredList != null && filteredList.size() == 2;
      return Tuple.create(new CsoPosition(get(filteredList, 0).getCsoOperationalPosId()),
          new CsoPosition(get(filteredList, 1).getCsoOperationalPosId()));
    });
  }

  /**
   * Works like the main trolley lookup, but for platform slots, and uses a looser substring match.
   */
  default Tuple<CsoPosition, CsoPosition> getTwinPlatformSlots(@NotNull Long inPowGkey, @NotNull HoistPositionEnum inHoistPositionEnum) {
    return session().openAndGet(() -> {
      ICraneInventoryManager ciManager = getBean(BeanFactoryKeyEnum.ROASTERY, "craneInventoryManager");
      final List<CraneSlotOccupant> csoList = ciManager.findByPowAndSlotType(inPowGkey, CraneSlotTypeEnum.Platform);
      assert csoList != null && !csoList.isEmpty();
      // Only WATERSIDE selects "WS"; every other hoist position selects "LS".
      String posCriteria = HoistPositionEnum.WATERSIDE.equals(inHoistPositionEnum) ? "WS" : "LS";
      final List<CraneSlotOccupant> filteredList = csoList.stream().filter(inCso -> inCso.getCsoOperationalPosId().contains(posCriteria)
          && !inCso.getCsoOperationalPosId().endsWith(".C")).collect(Collectors.toList());
      assert filteredList != null && filteredList.size() == 2;
      return Tuple.create(new CsoPosition(get(filteredList, 0).getCsoOperationalPosId()),
          new CsoPosition(get(filteredList, 1).getCsoOperationalPosId()));
    });
  }

  /**
   * Returns the portal trolley slots whose ids do not end in "C.C". Exactly two must remain, and
   * they are returned in list order.
   */
  default Tuple<CsoPosition, CsoPosition> getTwinPortalTrolleySlots(@NotNull Long inPowGkey) {
    return session().openAndGet(() -> {
      ICraneInventoryManager ciManager = getBean(BeanFactoryKeyEnum.ROASTERY, "craneInventoryManager");
      final List<CraneSlotOccupant> csoList = ciManager.findByPowAndSlotType(inPowGkey, CraneSlotTypeEnum.PortalTrolley);
      assert csoList != null && !csoList.isEmpty();
      final List<CraneSlotOccupant> filteredList = csoList.stream().filter(inCso -> !inCso.getCsoOperationalPosId().endsWith("C.C")).collect(Collectors.toList());
      assert filteredList != null && filteredList.size() == 2;
      return Tuple.create(new CsoPosition(get(filteredList, 0).getCsoOperationalPosId()),
          new CsoPosition(get(filteredList, 1).getCsoOperationalPosId()));
    });
  }

  /**
   * Derives both twin ids from a single back reach slot by appending ".H" and ".L"; for example, a
   * base id "B1" yields "B1.H" and "B1.L". It calls getFirstSlotOfType, which opens its own
   * session inside this one.
   */
  default Tuple<CsoPosition, CsoPosition> getTwinBackreachSlots(@NotNull Long inPowGkey) {
    return session().openAndGet(() -> {
      CsoPosition cso = getFirstSlotOfType(inPowGkey, CraneSlotTypeEnum.Backreach);
      return Tuple.create(new CsoPosition(cso.getPosition() + ".H"),
          new CsoPosition(cso.getPosition() + ".L"));
    });
  }

  /**
   * Runs a single-lift discharge at BASIC40 length, from the vessel to the main trolley and then
   * to the back reach, using two unknown-container moves. The work assignment is dispatched in its
   * own session before the moves run. When inIdentifyContainer is false, the workflow is left
   * after the back reach move with no identification and no off-QC.
   */
  default void dischargeToBackreach(@NotNull Long inPowGkey, @NotNull Long inQcCheGkey, @NotNull String inUnitRefId, @NotNull String inTranId,
                                    @NotNull String inUnitId, @NotNull String inPosOnVessel, boolean inIdentifyContainer)
      throws BizViolation {
    WorkflowExecution e = dispatchQcWorkAssignment(inQcCheGkey, inUnitRefId, inTranId, EciCraneLiftMode.SINGLE, null);
    session().openAndRun(() -> {
      CsoPosition mainTrolleyPos = getFirstSlotOfType(inPowGkey, CraneSlotTypeEnum.MainTrolley);
      CsoPosition backreachPos = getFirstSlotOfType(inPowGkey, CraneSlotTypeEnum.Backreach);
      move(e, inPosOnVessel, mainTrolleyPos.getPosition(), BASIC40);
      move(e, mainTrolleyPos.getPosition(), backreachPos.getPosition(), BASIC40);
      if (inIdentifyContainer) {
        identifyUnknownContainer(e, inUnitId);
        containerOffQc(e);
      }
    });
  }

  /**
   * Resolves all slots before dispatching, then runs two TWIN executions side by side at BASIC20.
   * Each stage (trolley, back reach, identify, off-QC) runs for the first execution and then for
   * the second, before the next stage starts. Move 1 always takes the first element of each slot
   * tuple.
   */
  default void dischargeTwinsToBackreach(@NotNull Long inPowGkey, @NotNull Long inQcGkey,
                                         @NotNull QcMoveBuilder inMove1,
                                         @NotNull QcMoveBuilder inMove2) throws BizViolation {
    Tuple<CsoPosition, CsoPosition> mainTrolleyPosTuple = getTwinMainTrolleySlots(inPowGkey, HoistPositionEnum.WATERSIDE);
    Tuple<CsoPosition, CsoPosition> backreachPosTuple = getTwinBackreachSlots(inPowGkey);

    WorkflowExecution e1 = dispatchQcWorkAssignment(inQcGkey, inMove1.getUnitRef(), inMove1.getTranId(), EciCraneLiftMode.TWIN, null);
    WorkflowExecution e2 = dispatchQcWorkAssignment(inQcGkey, inMove2.getUnitRef(), inMove2.getTranId(), EciCraneLiftMode.TWIN, null);
    move(e1, inMove1.getPosOnVessel(), mainTrolleyPosTuple.getFirst().getPosition(), BASIC20);
    move(e2, inMove2.getPosOnVessel(), mainTrolleyPosTuple.getSecond().getPosition(), BASIC20);
    move(e1, mainTrolleyPosTuple.getFirst().getPosition(), backreachPosTuple.getFirst().getPosition(), BASIC20);
    move(e2, mainTrolleyPosTuple.getSecond().getPosition(), backreachPosTuple.getSecond().getPosition(), BASIC20);
    identifyUnknownContainer(e1, inMove1.getUnitId());
    identifyUnknownContainer(e2, inMove2.getUnitId());
    containerOffQc(e1);
    containerOffQc(e2);

  }

  /**
   * Passes null door directions, so the target's fallback derives both door letters from the move
   * builders' current doors.
   */
  default void dischargeTwinsOnAgv(@NotNull Long inPowGkey, @NotNull Long inQcGkey,
                                   @NotNull QcMoveBuilder inMove1,
                                   @NotNull QcMoveBuilder inMove2, @NotNull String inAgvName
  ) throws BizViolation {
    dischargeTwinsWithDoorDirOnAgv(inPowGkey, inQcGkey, inMove1, inMove2, inAgvName, null, null);
  }

  /**
   * Discharges twin 20s onto an AGV. Both executions move to the water-side main trolley slots as
   * unknown containers, are identified, and then move as known containers to AGV positions built
   * from the AGV name and door letters. Both end with off-QC.
   */
  default void dischargeTwinsWithDoorDirOnAgv(@NotNull Long inPowGkey, @NotNull Long inQcGkey,
                                              @NotNull QcMoveBuilder inMove1,
                                              @NotNull QcMoveBuilder inMove2, @NotNull String inAgvName,
                                              @Nullable DoorDirectionEnum inUfvDoorDirOnChe1,
                                              @Nullable DoorDirectionEnum inUfvDoorDirOnChe2
  ) throws BizViolation {

    WorkflowExecution e1 = dispatchQcWorkAssignment(inQcGkey, inMove1.getUnitRef(), inMove1.getTranId(), EciCraneLiftMode.TWIN, null);
    WorkflowExecution e2 = dispatchQcWorkAssignment(inQcGkey, inMove2.getUnitRef(), inMove2.getTranId(), EciCraneLiftMode.TWIN, null);

    //move to trolley
    Tuple<CsoPosition, CsoPosition> mainTrolleyPosTuple = getTwinMainTrolleySlots(inPowGkey, HoistPositionEnum.WATERSIDE);
    move(e1, inMove1.getPosOnVessel(), mainTrolleyPosTuple.getFirst().getPosition(), BASIC20);
    move(e2, inMove2.getPosOnVessel(), mainTrolleyPosTuple.getSecond().getPosition(), BASIC20);
    //identify
    identifyUnknownContainer(e1, inMove1.getUnitId());
    identifyUnknownContainer(e2, inMove2.getUnitId());
    //move from trolley to agv
    String ufvDoor1 = "F";
    String ufvDoor2 = "F";
    // Explicit door directions are used only when both are given. If either one is null, both
    // letters come from the builders' current doors: AFT gives "R" and anything else gives "F".
    if (inUfvDoorDirOnChe1 != null && inUfvDoorDirOnChe2 != null) {
      ufvDoor1 = computeUfvDoorDirOnChe(inUfvDoorDirOnChe1);
      ufvDoor2 = computeUfvDoorDirOnChe(inUfvDoorDirOnChe2);
    } else {
      ufvDoor1 = AFT.equals(inMove1.getCurrentDoor()) ? "R" : "F";
      ufvDoor2 = AFT.equals(inMove2.getCurrentDoor()) ? "R" : "F";
    }

    // The first container goes to the AGV slot letter "F" and the second to "R", each followed by
    // its door letter. For example, AGV "A7" with an AFT door gives "AHT.A7.F.R" when
    // EciPosType.AHT prints as its name.
    String agvPos1 = new StringBuilder().append(EciPosType.AHT).append(".").append(inAgvName).append(".").append("F").append(".").append(ufvDoor1).toString();
    String agvPos2 = new StringBuilder().append(EciPosType.AHT).append(".").append(inAgvName).append(".").append("R").append(".").append(ufvDoor2).toString();

    // The known-container handler is used here because both containers were identified before this
    // move.
    moveKnownContainer(e1, mainTrolleyPosTuple.getFirst().getPosition(), agvPos1, BASIC20);
    moveKnownContainer(e2, mainTrolleyPosTuple.getSecond().getPosition(), agvPos2, BASIC20);

    containerOffQc(e1);
    containerOffQc(e2);
  }

  /**
   * Discharges one container in SINGLE lift mode, but still takes the first slot of the water-side
   * twin main trolley lookup. That lookup therefore needs two matching slots to be configured. The
   * door direction is required here, with no fallback to the builder.
   */
  default void dischargeSingleOnAgv(@NotNull Long inPowGkey, @NotNull Long inQcGkey,
                                    @NotNull QcMoveBuilder inMove,
                                    @NotNull DoorDirectionEnum inDoorDirOnChe,
                                    @NotNull String inAgvName
  ) throws BizViolation {
    WorkflowExecution qcExecutionFlow = dispatchQcWorkAssignment(inQcGkey, inMove.getUnitRef(), inMove.getTranId(), EciCraneLiftMode.SINGLE, null);
    Tuple<CsoPosition, CsoPosition> mainTrolleyPosTuple = getTwinMainTrolleySlots(inPowGkey, HoistPositionEnum.WATERSIDE);
    move(qcExecutionFlow, inMove.getPosOnVessel(), mainTrolleyPosTuple.getFirst().getPosition(), BASIC20);
    //identify
    identifyUnknownContainer(qcExecutionFlow, inMove.getUnitId());
    //move from trolley to agv
    String ufvDoor = computeUfvDoorDirOnChe(inDoorDirOnChe);
    String agvPos = new StringBuilder().append(EciPosType.AHT).append(".").append(inAgvName).append(".").append("F").append(".").append(ufvDoor).toString();

    moveKnownContainer(qcExecutionFlow, mainTrolleyPosTuple.getFirst().getPosition(), agvPos, BASIC20);

    containerOffQc(qcExecutionFlow);
  }

  /**
   * Maps AFT to "R" and FWD to "F". Any other direction returns its own getName value unchanged.
   */
  @NotNull
  default String computeUfvDoorDirOnChe(@NotNull DoorDirectionEnum inUfvDoorDirOnChe) {
    if (AFT.equals(inUfvDoorDirOnChe)) {
      return "R";
    } else if (FWD.equals(inUfvDoorDirOnChe)) {
      return "F";
    } else return inUfvDoorDirOnChe.getName();
  }

  /**
   * Works like the four-argument twin back reach discharge, but identifies each container only
   * when its own flag is set. Off-QC is sent to both only when both flags are true, so if either
   * is unidentified, both executions stop after the back reach moves or after identification.
   */
  default void dischargeTwinsToBackreach(@NotNull Long inPowGkey, @NotNull Long inQcGkey,
                                         @NotNull QcMoveBuilder inMove1,
                                         @NotNull QcMoveBuilder inMove2,
                                         boolean inIdentifyCtr1, boolean inIdentifyCtr2) throws BizViolation {
    Tuple<CsoPosition, CsoPosition> mainTrolleyPosTuple = getTwinMainTrolleySlots(inPowGkey, HoistPositionEnum.WATERSIDE);
    Tuple<CsoPosition, CsoPosition> backreachPosTuple = getTwinBackreachSlots(inPowGkey);

    WorkflowExecution e1 = dispatchQcWorkAssignment(inQcGkey, inMove1.getUnitRef(), inMove1.getTranId(), EciCraneLiftMode.TWIN, null);
    WorkflowExecution e2 = dispatchQcWorkAssignment(inQcGkey, inMove2.getUnitRef(), inMove2.getTranId(), EciCraneLiftMode.TWIN, null);

    move(e1, inMove1.getPosOnVessel(), mainTrolleyPosTuple.getFirst().getPosition(), BASIC20);
    move(e2, inMove2.getPosOnVessel(), mainTrolleyPosTuple.getSecond().getPosition(), BASIC20);
    move(e1, mainTrolleyPosTuple.getFirst().getPosition(), backreachPosTuple.getFirst().getPosition(), BASIC20);
    move(e2, mainTrolleyPosTuple.getSecond().getPosition(), backreachPosTuple.getSecond().getPosition(), BASIC20);

    if (inIdentifyCtr1) {
      identifyUnknownContainer(e1, inMove1.getUnitId());
    }
    if (inIdentifyCtr2) {
      identifyUnknownContainer(e2, inMove2.getUnitId());
    }
    if (inIdentifyCtr1 && inIdentifyCtr2) {
      containerOffQc(e1);
      containerOffQc(e2);
    }

  }

  /**
   * This placeholder AGV position has the same dotted shape as the AGV positions built above, with
   * "UNKNOWN" in place of the AGV name.
   */
  default String getUnknownAhtPosition() {
    return "AHT.UNKNOWN";
  }

}
