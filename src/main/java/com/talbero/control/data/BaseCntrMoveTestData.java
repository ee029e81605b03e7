package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.business.IServicesFinder;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for container move test data.
 */
public abstract class BaseCntrMoveTestData {
  /**
   * AGV is the default carry Che kind until setCarryCheKind changes it.
   */
  private CheKindEnum _carryCheKind = CheKindEnum.AGV;
  protected Serializable _carryWaGkey;
  protected Serializable _carryCheGkey;
  private String _carryCheName;
  
  /**
   * One AgvTasks instance per test data object serves every simulated AGV load and unload.
   */
  private final AgvTasks _agvTasks = new AgvTasks();
  /**
   * Creates the logical blocks that will be needed for move testing.
   *
   * @throws BizViolation
   */
  public void initYardAndChes() throws BizViolation {
    // Each block is found or created, so calling this again with existing blocks does not
    // duplicate them.
    YardTestUtils.findOrCreateLogicalBlock(APRON_BLOCK_ID, YardBlockPurposeEnum.APRN);
    YardTestUtils.findOrCreateLogicalBlock(EC_BLOCK_ID, YardBlockPurposeEnum.EQPC);
    YardTestUtils.findOrCreateLogicalBlock(FTD_BLOCK_ID, YardBlockPurposeEnum.FDEC);
  }

    /**
     * Called by reset after any purge; subclasses restore their own test state here.
     */
    protected abstract void resetImpl() throws BizViolation;

  /**
   * Resets the Che states in between tests in the same class.
   */
  public abstract void resetCheStates() throws BizViolation;

  /**
   * Creates all units (UFVs) to be used in the tests.
   *
   * @throws BizViolation
   */
  public abstract void initUnits() throws BizViolation;

  /**
   * @param unitId1 if non-null, also inits unit.
   * @param unitId2 if non-null, also inits unit.
   * @param unitId3 if non-null, also inits unit.
   *
   * @throws BizViolation
   */
  public abstract void initUnits(Serializable unitId1, Serializable unitId2, Serializable unitId3) throws BizViolation;

  /**
    * Information for primary container being moved.
    *
    * @return
    */
  public abstract String getUnitId();

  /**
   * Finds the carry WA from its associated WI.
   *
   * @return the work assignment, or null if one does not exist
   */
  public abstract WorkAssignment getCarryWaFromWi();

  /**
   * Assert the state of the carry workassignment, carry workinstruction, and assigned Che.
   *
   * @param expectedWaStatus       expected workassignment status
   * @param expectedWiMoveStage    expected workinstruction move stage or null
   * @param expectedCheJobStepState expected jobstep state of Che, or null if none should exist
   */
  public abstract void assertCarryWaWiCheStates(WaStatusEnum expectedWaStatus, WiMoveStageEnum expectedWiMoveStage,
                                    CheJobStepStateEnum expectedCheJobStepState);

  /**
   * Same as the overload above, but also checks the WI's suspend state.
   */
  public abstract void assertCarryWaWiCheStates(WaStatusEnum expectedWaStatus, WiMoveStageEnum expectedWiMoveStage,
                                     WiSuspendStateEnum expectedWiSuspendState, CheJobStepStateEnum expectedCheJobStepState);

  public abstract void assertCarryWaCheStates(WaStatusEnum expectedWaStatus, CheJobStepStateEnum expectedCheJobStepState);

  /**
   * Checks the WA's status and the move stage of every WI linked to it. The WA must exist.
   */
  public void assertWaWiStates(Long inWaGkey, WaStatusEnum inExpectedWaStatus, WiMoveStageEnum inExpectedWiMoveStage) {
    WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
    Assert.assertNotNull(wa);
    LOGGER.info("WA " + wa.getPrimaryKey() + ", status " + wa.getWorkassignmentStatusEnum().getName());
    Assert.assertEquals(inExpectedWaStatus, wa.getWorkassignmentStatusEnum());

    List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
    // Each WI linked to the WA must be at the expected move stage. If none are linked, the check
    // passes only when the expected stage is null.
    if (!wiList.isEmpty()) {
      for (WorkInstruction wi : wiList) {
        LOGGER.info("WI " + wi.getPrimaryEqId() + ", move stage " + wi.getWiMoveStage().getName());
        Assert.assertEquals(inExpectedWiMoveStage, wi.getWiMoveStage());
      }
    } else if (inExpectedWiMoveStage != null) {
      Assert.fail("expected to find some WI linked to " + ControlUtils.describeWa(wa));
    }
    
  }

  /**
   * Checks one specific WA, WI and Che by gkey. The Che gkey must resolve to a Che.
   */
  public void assertWaWiCheStates(Long inWaGkey, Long inWiGkey, Long inCheGkey, WaStatusEnum inExpectedWaStatus, WiMoveStageEnum inExpectedWiMoveStage,
      CheJobStepStateEnum inExpectedCheJobStepState) {
    WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
    Assert.assertNotNull(wa);
    Assert.assertEquals(inExpectedWaStatus, wa.getWorkassignmentStatusEnum());
    
    WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
    Assert.assertNotNull(wi);
    Assert.assertEquals(inExpectedWiMoveStage, wi.getWiMoveStage());
    
    Assert.assertEquals(inExpectedCheJobStepState, Che.hydrate(inCheGkey).getCheJobStepStateEnum());
  }

  /**
   * Assert the (raw) state of the carry workassignment, in the raw workassignment field.
   *
   * @param expectedProgress a raw status value
   */
  public void assertCarryWaProgress(String expectedProgress) {
    // _carryWaGkey must be set before this is called. The comparison is against the raw status
    // string, not the status enum.
    WorkAssignment carryWa = WorkAssignment.hydrate(_carryWaGkey);
    Assert.assertNotNull(carryWa);
    Assert.assertEquals(expectedProgress, carryWa.getWorkassignmentRawStatus());
  }

  public void assertUfvDoorAndOrientation(Long inUfvGkey, DoorDirectionEnum inExpectedDoorDir, String inExpectedOrientation) {
    UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);
    LOGGER.info("UFV " + ufv.getPrimaryEqId() + ", door " + ufv.getUfvDoorDirection() + ", orientation " + ufv.getUfvLastKnownPosition().getPosOrientation());
    // A null expected door direction means the UFV must have no door direction at all.
    if (inExpectedDoorDir != null) {
      Assert.assertEquals(inExpectedDoorDir, ufv.getUfvDoorDirection());
    } else {
      Assert.assertNull(ufv.getUfvDoorDirection());
    }
    if (inExpectedDoorDir != null) {
      Assert.assertEquals(inExpectedOrientation, ufv.getUfvLastKnownPosition().getPosOrientation());
    } else {
      Assert.assertNull(ufv.getUfvLastKnownPosition().getPosOrientation());
    }
  }

  @Nullable
  public EciPosition getEciPositionFor(String inEciPos) {
    // A null position string returns null without needing a thread user context.
    if (inEciPos == null) {
      return null;
    } else {
      final UserContext userContext = ContextHelper.getThreadUserContext();
      Assert.assertNotNull(userContext);
      // The position is always built for a 20-foot basic length.
      return new EciPosition(userContext, inEciPos, EquipBasicLengthEnum.BASIC20);
    }
  }

  /**
   * A null block code yields a null gkey. A non-null code must name an existing stack block, or
   * the test fails.
   */
  protected Serializable getBlockGkey(String inBlockCode) {
    if (inBlockCode != null) {
      StackBlock sb = StackBlock.findStackBlock(inBlockCode);
      Assert.assertNotNull(sb);
      return sb.getPrimaryKey();
    } else {
      return null;
    }
  }

  /**
   * Both blocks are set to DEFAULT_BLOCK_DIRECTION and saved. The transfer zone block is optional,
   * but the ASC block must exist in the yard bin model.
   */
  public void setDoorDirectionForAscBlockAndTz(String inAscBlockCode, String inTzBlockCode) {
    YardBinModel yardBinModel = ControlTestUtils.getYardBinModel();
    StackBlock ascBlock = StackBlock.findStackBlock(yardBinModel, inAscBlockCode);
    Assert.assertNotNull(ascBlock);
    ascBlock.updateStkblkDirection(DEFAULT_BLOCK_DIRECTION);
    HibernateApi.getInstance().saveOrUpdate(ascBlock);
    
    if (inTzBlockCode != null) {
      StackBlock ascTzBlock = StackBlock.findStackBlock(yardBinModel, inTzBlockCode);
      Assert.assertNotNull(ascTzBlock);
      ascTzBlock.updateStkblkDirection(DEFAULT_BLOCK_DIRECTION);
      HibernateApi.getInstance().saveOrUpdate(ascTzBlock);
    }
  }

  /**
   * Simulate a qc move. This default implementation fails; it should be overridden for qc operations.
   */
  @Nullable
  public WorkAssignment initiateQcMove() throws BizViolation {
    // Assert.fail throws, so this return is never reached; it exists only because the method must
    // return a value.
    Assert.fail("operation is not supported by this type of test data");
    return null;
  }

  public void completeQcMoveCtrFromVesselToItv(WorkAssignment inFetchWa, boolean inIdentifyCtr) throws BizViolation {
    Assert.fail("operation is not supported by this type of test data");
  }

  public void completeQcMoveKnownCtrFromVesselToQcLane(WorkAssignment inFetchWa) throws BizViolation {
    Assert.fail("operation is not supported by this type of test data");
  }

  public void completeQcMoveUnknownCtrFromVesselToQcLane(WorkAssignment inFetchWa) throws BizViolation {
    Assert.fail("operation is not supported by this type of test data");
  }

  public void completeRgcMoveCtrFromRailToAgv(WorkAssignment inFetchWa) throws BizViolation {
    Assert.fail("operation is not supported by this type of test data");
  }

  /**
   * Lays out the yard (with its bollards) for this data's blocks; the AGVs are positioned in it only when asked.
   *
   * @param inNeedPositionAgvs whether the AGVs are to be positioned in the laid-out yard
   */
  protected void prepareYardLayout(final boolean inNeedPositionAgvs) throws BizViolation {
    ControlTestUtils.layoutYardWithBollards(inNeedPositionAgvs);
  }

  /**
   * Sets the Che jobstep state to idle and resets its last known position, unless it is in a transfer zone that
   * resolves to a yard stack.
   */
  protected void resetCarryChe() {
    Che carryChe = getCarryChe();
    // The jobstep state is set to IDLE in every case, whether or not the position is reset.
    carryChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
    LocPosition lastPos = carryChe.getCheLastKnownLocPos();
    boolean resetPosition = true;
    // A Che in a transfer zone keeps its position only if the zone's slot resolves to a yard
    // stack. A position that is not a transfer zone, including a null one, is always reset.
    if (lastPos != null && lastPos.isTransferZone()) {
      Yard contextYard = ContextHelper.getThreadYard();
      Assert.assertNotNull(contextYard);
      AbstractBin yardModel = contextYard.getYrdBinModel();
      // The slot name is reduced to a bin name and looked up under the STOWAGE_CONTAINERS bin
      // context.
      AbstractBin bin = yardModel.findDescendantBinFromInternalSlotString(
          LocPosition.getBinNameFromSlotName(lastPos.getPosSlot()), BinContext.findBinContext("STOWAGE_CONTAINERS"));
      if (AbstractBin.isBinInstanceOf(bin, YardStack.class)) {
        resetPosition = false;
      }
    }
    if (resetPosition) {
      ControlTestUtils.resetCheLastKnownLocPos(carryChe);
    }
  }

  /**
   * Replan the carry WI to a new yard position. If the given WI already has its carry or put complete, its next WI
   * (carried by the same Che) is replanned instead.
   *
   * @param inWiToReplan what has to be unplanned
   * @param inNewPos        where the workinstruction will be moved to
   * @return last WI
   */
  public WorkInstruction replanCarryWi(WorkInstruction inWiToReplan, String inNewPos) throws
                                                                                             BizViolation {

    // A WI whose carry or put is already complete cannot be moved usefully, so the replan shifts
    // to its next WI instead. That is allowed only when the next WI is PLANNED or being carried
    // and shares the same MvhsCarryCheId; any other case fails the test.
    if (inWiToReplan.isCarryOrPutComplete()) {
      WorkInstruction nextWi = inWiToReplan.getNextWorkInstruction();
      if (nextWi == null) {
        Assert.fail(inWiToReplan + " is " + inWiToReplan.getWiMoveStage().getName()
                        + ", no next WI");
      } else if (!nextWi.isBeingCarried() && nextWi.getWiMoveStage() != WiMoveStageEnum.PLANNED) {
        Assert.fail(inWiToReplan.describeWi() + " already " + inWiToReplan.getWiMoveStage().getName()
                        + ", and " + nextWi.describeWi() + " is " + nextWi.getWiMoveStage().getName()
                        + ", expecting PLANNED or CARRY_UNDERWAY");
      } else if(inWiToReplan.getMvhsCarryCheId().equals(nextWi.getMvhsCarryCheId())) {
        inWiToReplan = nextWi;
      } else {
        Assert.fail(inWiToReplan.describeWi() + " already " + inWiToReplan.getWiMoveStage().getName()
                        + ", and MvhsCarryCheId of " + nextWi.describeWi()
                        + " is " + nextWi.getMvhsCarryCheId()
                        + ", expecting " + inWiToReplan.getMvhsCarryCheId());
      }
    }
    // The position is resolved in the thread's facility and yard with the unit's basic length. The
    // result must be a yard position, or the assertion below fails before the WI is changed.
    LocPosition newPos = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD,
                                                     ContextHelper.getThreadYardId(), inNewPos, null,
                                                     inWiToReplan.getWiUfv().getBasicLength());
    org.junit.Assert.assertTrue(newPos + " isYardPosition", newPos.isYardPosition());
    String itvDesc = inWiToReplan.getWiItvWorkAssignment() == null ? "WA = null" : inWiToReplan.getWiItvWorkAssignment().describeWa();
    LOGGER.info("Replanned " + inWiToReplan.getWiMoveStage().getName() + " " + inWiToReplan.describeWi() + " to " + newPos + ", associated ITV " + itvDesc);
    // The returned WI is the one actually updated, which may be the next WI rather than the
    // argument.
    inWiToReplan.updateWiPosition(newPos);
    HibernateApi.getInstance().saveOrUpdate(inWiToReplan);
    return inWiToReplan;
  }

  /**
   * Simulate qc lifting container off an AGV. This default implementation fails; it should be overridden for qc
   * operations.
   *
   * @param inQcWa
   * @throws BizViolation
   */
  public void qcLiftContainerOffAgv(WorkAssignment inQcWa) throws BizViolation {
    Assert.fail("operation is not supported by this type of test data");
  }

  /**
   * Simulate AHT finishing loading a particular wa at an asc. Messages are processed.
   *
   * @param inAgvWorkAssignment
   * @throws BizViolation
   */
  public void completeAgvLoadedAtAsc(WorkAssignment inAgvWorkAssignment) throws BizViolation {
    // The current time is passed as the commands-updated time, so each call uses a fresh
    // timestamp.
    final Date commandsUpdatedTime = Calendar.getInstance().getTime();
    _agvTasks.processAhtLoadedAtAsc(inAgvWorkAssignment, commandsUpdatedTime);

    // The flush pushes the AGV task changes to the database so later queries in the same test see
    // them.
    HibernateApi.getInstance().flush();
  }

  /**
   * Simulate AHT unloading a particular wa at a qc. Messages are processed.
   *
   * @param inAgvWorkAssignment
   * @throws BizViolation
   */
  public void completeAgvUnloadedAtQc(WorkAssignment inAgvWorkAssignment) throws BizViolation {
    final Date commandsUpdatedTime = Calendar.getInstance().getTime();
    _agvTasks.processAhtUnloadedAtQc(inAgvWorkAssignment, commandsUpdatedTime);

    HibernateApi.getInstance().flush();
  }

  public void populateWitDefaultValues() {}

  /**
   * Purges moves and history, then resets the test data.
   */
  public void reset() throws BizViolation {
    reset(true);
  }

  /**
   * Purging runs before resetImpl, so the subclass reset works against data that holds only the
   * current test's moves.
   */
  public void reset(boolean inPurgeMovesAndHistory) throws BizViolation {
    if (inPurgeMovesAndHistory) {
      purgeMovesAndHistory();
    }
    resetImpl();
  }

  /**
   * Purges moves and history so that only data of the current test method is found.
   */
  public void purgeMovesAndHistory() {
    ControlTestUtils.purgeMovesAndHistory();
  }

  /**
   * These accessors look up a bean by name on every call and cast it to the interface.
   */
  public static IControlBizFacade getControlBizFacade() {
    return (IControlBizFacade) Roastery.getBean("controlBizFacade");
  }

  public static IControlManager getControlManager() {
    return (IControlManager) Roastery.getBean("controlManager");
  }

  public static IControlFinder getControlFinder() {
    return (IControlFinder) Roastery.getBean("controlFinder");
  }

  public static IControlDispatcher getControlDispatcher() {
    return (IControlDispatcher) Roastery.getBean("controlDispatcher");
  }

  public static IArgoYardUtils getArgoYardUtils() {
    return (IArgoYardUtils) Roastery.getBean("argoYardUtils");
  }

  public static IServicesFinder getServicesFinder() {
    return (IServicesFinder) Roastery.getBean("servicesFinder");
  }

  @NotNull
  public Che getCarryChe() {
    // _carryCheGkey must be set first; the Che is loaded by that key.
    return (Che) HibernateApi.getInstance().load(Che.class, _carryCheGkey);
  }

  public void setCarryCheGkey(Serializable inCarryCheGkey) {
    _carryCheGkey = inCarryCheGkey;
  }

  public Serializable getCarryCheGkey() {
    return _carryCheGkey;
  }

  public String getCarryCheName() {
    return _carryCheName;
  }

  public void setCarryCheName(String inCarryCheName) {
    _carryCheName = inCarryCheName;
  }

  public Serializable getCarryWaGkey() {
    return _carryWaGkey;
  }

  public void setCarryWaGkey(Serializable inCarryWaGkey) {
    _carryWaGkey = inCarryWaGkey;
  }

  public CheKindEnum getCarryCheKind() {
    return _carryCheKind;
  }

  public void setCarryCheKind(CheKindEnum inCarryCheKind) {
    _carryCheKind = inCarryCheKind;
  }

  public static final String APRON_BLOCK_ID = "APRN";
  public static final String EC_BLOCK_ID = "EQPC";
  public static final String FTD_BLOCK_ID = "FDEC";

  public static final String AUTODB_APRON_POSITION_PREFIX = "QCSTACK";
  public static final String AUTODB_POSITION_DELIMITER = ".";
  public static final String ORIENTATION_AFT = "A";
  public static final String ORIENTATION_FWD = "F";
  public static final String AUTODB_APRON_POSITION_SUFFIX = "C";

  public static final String OPR1 = "OPR1";
  public static final String CPX11 = "CPX11";
  public static final String FCY111 = "FCY111";
  public static final String YRD1111 = "YRD1111";
  /**
   * Subclasses may override this to use a different yard id.
   */
  public String getYardLocId() {
    return YRD1111;
  }
  public static final String ADMIN_USER = "admin";
  public static final String ADMIN_PASS = "admin";
  public static final String CAS_IDENTIFY_ACTION = "Identify";
  public static final String CAS_IMAGE_ACTION = "Image";
  public static final String CAS_CREATE_ACTION = "Create";
  public static final String CAS_SET_ACTION = "Set";
  public static final String CAS_LIFT_ACTION = "Lift";
  public static final String CAS_VISIT_TYPE_VESSEL = "VESSEL";
  public static final String CAS_LOC_TYPE_VESSEL = "V";
  public static final String CAS_LOC_TYPE_QC = "Q";
  public static final String CAS_LOC_TYPE_PORTAL = "O";
  public static final String CAS_LOC_TYPE_PLATFORM = "P";
  public static final String CAS_LOC_TYPE_MAIN = "S";

  /**
   * Applied to the ASC and transfer zone blocks in setDoorDirectionForAscBlockAndTz.
   */
  public static final CompassDirectionEnum DEFAULT_BLOCK_DIRECTION = CompassDirectionEnum.NORTH;

  protected static final Logger LOGGER = Logger.getLogger(BaseCntrMoveTestData.class);
  static {
    LOGGER.setLevel(Level.INFO);
  }

}
