package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobAltTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.vessel.VesselDataLayoutFor3C;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.RectifyParms;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AutoDb integration tests checking how work instruction state is written into the ECI tables
 * (WORK_INSTRUCTION_STATUS, ASC_ORDERS, AGV_ORDERS), including door direction on carrier for
 * 3-crane berthings.
 */
@SuppressWarnings(value = {"unchecked"})
public class WiStatusBusEventToEciMessageGeneratorSaTestSuite extends AutoDbTestCase {
  // <editor-fold defaultstate="collapsed" desc="## STATIC SECTION">
  private static final Logger LOGGER = Logger.getLogger(WiStatusBusEventToEciMessageGeneratorSaTestSuite.class);

  // The fore and aft offsets swap between sides: portside uses fore -25 and aft 53, starboard uses
  // fore 53 and aft -25.
  private static final Long FORE_BOLLARD_OFFSET_PORTSIDE = -25L;
  private static final Long AFT_BOLLARD_OFFSET_PORTSIDE = 53L;
  private static final Long FORE_BOLLARD_OFFSET_STARBOARD = 53L;
  private static final Long AFT_BOLLARD_OFFSET_STARBOARD = -25L;
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="## INSTANCE VARIABLES">
  private WorkQueue _dischWq;
  private LocPosition _vesselPosition;
  private UnitYardVisit _uyv;
  private VesselVisitDetails _vvd;

  private BasicVesselTwinDschJobTestData _dataVslDsch;
  private BasicVesselTwinLoadJobTestData _dataVslLoad;

  private BasicInterBlockJobAltTestData _dataInterBlockTestData;

  private Serializable _wiGkey;
  private Serializable _wiPhysicalPredecessorGkey;

  private boolean _isInitialized = false;
  // </editor-fold>

  @NotNull
  private static LocPosition convertToLocPosition(@NotNull String inWiToPosition) {
    // Requires a thread user context; checkNotNull throws if none is set. The position is always
    // parsed as a 20-foot basic length.
    EciPosition wiNewToPosition = new EciPosition((UserContext) Preconditions.checkNotNull(ContextHelper.getThreadUserContext()), inWiToPosition, EquipBasicLengthEnum.BASIC20, null, null);
    assertNotNull(wiNewToPosition);
    return wiNewToPosition.getLocPosition();
  }

  @SuppressWarnings("SameReturnValue")
  private boolean isTestSkippedBecauseEciNotEnabled() {
    // Every public test returns early when this is true, so an uninitialized suite passes without
    // asserting anything.
    if (!_isInitialized) {
      LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
      return true;
    }
    return false;
  }

  // Flushing after save pushes all seven field changes to the database before the caller
  // continues.
  private void updateWorkInstructionForLiftRef(@NotNull Serializable inWiGkey, double inWiMoveNumber, int inWiSeq, @NotNull TwinWithEnum inWiTwinWith, boolean inIsTandemWithNext, boolean inIsTandemWithPrevious, boolean inTwinIntendedFetch, @NotNull WiMoveStageEnum inWiMoveStageEnum) {
    Entity wi = (Entity) _hibernateApi.load(WorkInstruction.class, inWiGkey);
    wi.setFieldValue(MovesField.WI_MOVE_NUMBER, inWiMoveNumber);
    wi.setFieldValue(MovesField.WI_SEQUENCE, inWiSeq);
    wi.setFieldValue(MovesField.WI_TWIN_WITH, inWiTwinWith);
    wi.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, inIsTandemWithNext);
    wi.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, inIsTandemWithPrevious);
    wi.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, inTwinIntendedFetch);
    wi.setFieldValue(MovesField.WI_MOVE_STAGE, inWiMoveStageEnum);
    _hibernateApi.save(wi);
    _hibernateApi.flush();
  }

  private static UnitFacilityVisit createUnitFacilityVisit(@NotNull String inContainerId, @NotNull String inEqTypeId) throws BizViolation {
    // findOrCreate makes repeated calls with the same container id reuse the existing container.
    final Container ctr1 = Container.findOrCreateContainer(inContainerId, inEqTypeId, DataSourceEnum.TESTING);
    Facility facility = ContextHelper.getThreadFacility();
    assertNotNull("facility is null", facility);
    CarrierVisit cv = CarrierVisit.findOrCreateVesselVisit(facility, "CLAD01");
    UnitFacilityVisit ufv = getUnitManager().createContainerizedUnit(null,
            facility,
            CarrierVisit.getGenericTruckVisit(facility.getFcyComplex()),
            cv,
            ctr1,
            null,
            null,
            null);
    assertNotNull("ufv is null", ufv);

    // Rectify UFV
    RectifyParms parms = new RectifyParms();
    // The unit is rectified straight into the yard state at a fixed slot, so it has a yard
    // position before any WI is planned for it.
    parms.setUfvTransitState(UfvTransitStateEnum.S40_YARD);
    parms.setSlot("M60363.1");
    getUnitManager().rectifyUfv(ufv, parms);
    return ufv;
  }

  private void insertARecordIntoWisForRefId(@NotNull String inContainerWiRef) {
// @formatter:off
    final EciMessageMutator eciMessageMutator = new EciMessageMutator("work_instruction_status")
            .setEciMessageField("eciAdapterId", getAutoDbEciAdapterId())
            .setEciMessageField("CONTAINERID", "TEST0000012")
            .setEciMessageField("CONTAINERWIREF", inContainerWiRef)
            .setEciMessageField("CONTAINERLENGTHCM", "606")
            .setEciMessageField("CONTAINERHEIGHTCM", "259")
            .setEciMessageField("CONTAINERWEIGHTKG", "2250")
            .setEciMessageField("CONTAINERISO", "2200")
            .setEciMessageField("ISTANK", "NO")
            .setEciMessageField("RACKSUITABLE", "YES")
            .setEciMessageField("HOLD", "NONE")
            .setEciMessageField("ORDERSEQ", 1L)
            .setEciMessageField("MOVEKIND", "LOAD")
            .setEciMessageField("MOVESTAGE", "FETCH_UNDERWAY")
            .setEciMessageField("CONTAINERSTOWFACTOR", "CONTAINER_STOW_FACTOR field updated to 60 characters from 25")
            .setEciMessageField("CONTAINERWEIGHTMARGINKG", "2000")
            .setEciMessageField("LOGICALPREDECESSOR", "TEST0000011")
            .setEciMessageField("PHYSICALPREDECESSOR", "TEST0000013")
            .setEciMessageField("WIS_ORIGINCARRIERSLOT", "0")
            .setEciMessageField("CARRYREFERENCE", Long.MAX_VALUE)
            .setEciMessageField("LIFTREFERENCE", Long.MAX_VALUE)
            .setEciMessageField("WORKQUEUE", "CLAD-load-02A")
            .setEciMessageField("POINTOFWORK", "QC101")
            .setEciMessageField("RELATIVEPOSITIONONCARRIER", "NA")
            .setEciMessageField("WIS_DESTINATIONCARRIERSLOT", "CLAD01_R01.02.82")
            .setEciMessageField("CONTAINERORIENTATIONONCARRIER", "HIGHBOLLARD")
            .setEciMessageField("WIS_CONTAINERQCLOCTYPE", "AGV")
            .setEciMessageField("WIS_CONTAINERNEXTQCLOCTYPE", "Vessel")
            .setEciMessageField("WIS_HASTOPRAILS", "UNKNOWN")
            .setEciMessageField("WIS_HASBOTTOMRAILS", "UNKNOWN")
            .setEciMessageField("OFFSETTOBAYCENTERCM", "0")
            ;
// @formatter:on

    final Map<String, Object> eciMessage = eciMessageMutator.getEciMessage();
    // Delivery is synchronous, so the WORK_INSTRUCTION_STATUS row exists before this method
    // returns. The result is only logged at debug level.
    final Object eciMessageDeliveryResult = ((IESBClient) Roastery.getBean("esbClient")).sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, "jdbc://updateWiStatusRecordStmtKey", eciMessage);
    if (LOGGER.isDebugEnabled())
      LOGGER.debug(String.format("return(%s) from delivery of(%s) to(%s)", eciMessageDeliveryResult, eciMessage, "jdbc://updateWiStatusRecordStmtKey"));
  }

  // A positive inMinute puts the estimated move time in the future and a negative one in the past;
  // for example -1300 is 21 hours 40 minutes earlier.
  private void updateWiEstMoveTime(int inMinute, WiMoveStageEnum inWiMoveStageEnum) {
    startHibernateAtYard1111();

    // Update carry WI with estmovetime and WIstate
    final WorkInstruction wi = _dataVslLoad.getCarryWi1();
    // Overwrites _wiGkey with the load carry WI1, replacing any key set by an earlier reset.
    _wiGkey = wi.getWiGkey();
    wi.updateWiMoveStage(inWiMoveStageEnum);

    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.MINUTE, inMinute);
    Date estMoveTime = calendar.getTime();
    wi.setEstimatedMoveTime(estMoveTime);

    endHibernate();
  }

  private void dataSet() throws BizViolation {
    // The test data is looked up once and reused, but it is reset in a fresh session on every
    // call.
    if (_dataVslLoad == null)
      _dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

    startHibernateAtYard1111();
    _dataVslLoad.reset();
    endHibernate();
  }

  @NotNull
  private List findWiRecords(@NotNull Serializable inWiGkey) throws BizFailure {
    LOGGER.info("select WORK_INSTRUCTION_STATUS table");
    // Polls for up to 90000 ms (90 s) until a row appears. The gkey is inserted unquoted into the
    // IN clause.
    List result = getAutoDbEciTestMethods().awaitNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s)", inWiGkey), 90000);
    return result;
  }

  private void assertAscOrdersRecordLocation(@NotNull String inWiGkey, @NotNull String inPosition) {
    // Both the WI ref and the destination must match exactly for the row to count.
    getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from ASC_ORDERS where CONTAINER_WI_REF = '%s' and PLANNED_DESTINATION = '%s'", inWiGkey, inPosition), 90000);
  }

  private void assertAgvOrdersRecordLocation(@NotNull String inAgvWiGkey, @NotNull String inPosition, boolean inRecordMustExistFlag) {
    // A carry order can hold two WIs, so the ref is matched against either slot.
    String sqlAgvOrdersForWiRefAndDest = String.format("select * from AGV_ORDERS where (CONTAINER_WI_REF_1 = '%s' or CONTAINER_WI_REF_2 = '%s') and PLANNED_DESTINATION = '%s'", inAgvWiGkey, inAgvWiGkey, inPosition);
    if (inRecordMustExistFlag) {
      getAutoDbEciTestMethods().assertNonEmptyResult(sqlAgvOrdersForWiRefAndDest, 90000);
    }
    else {
      getAutoDbEciTestMethods().assertEmptyResult(sqlAgvOrdersForWiRefAndDest, 90000);
    }
  }

  private void resetDataForYard() throws BizViolation {
    startHibernateWithUser(getEciUserContext());
    _dataInterBlockTestData = BasicInterBlockJobAltTestData.getTestData();

    // 1) Reset data.
    _dataInterBlockTestData.reset();

    // 1.1) Add CHE work assignment.
    WorkAssignment workAssignment = new WorkAssignment();
    // Every call saves a work assignment with the same primary key 1.
    workAssignment.setWorkassignmentPkey(1L);
    Yard yard = ContextHelper.getThreadYard();
    assertNotNull("yard is null", yard);
    workAssignment.setWorkassignmentYard(yard);
    workAssignment.updateWorkassignmentChe(_dataInterBlockTestData.getCarryChe());
    _hibernateApi.save(workAssignment);

    // 1.2) Add work assignment to WI.
    endHibernate();
    // The assignment is saved in a session that ends before the WI is reopened at yard 1111 and
    // linked to it.
    startHibernateAtYard1111();

    WorkInstruction workInstruction = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataInterBlockTestData.getCarryWiGkey());
    workInstruction.updateWiCheWorkAssignment(workAssignment);
    endHibernate();

    _wiGkey = _dataInterBlockTestData.getCarryWiGkey();
  }

  private void resetDataForVslDisc(boolean inWqActive, @Nullable WqTypeEnum inWqTypeEnum, @NotNull WiMoveStageEnum inWiMoveStageEnum) throws BizViolation {
    startHibernateWithUser(getEciUserContext());
    _dataVslDsch.reset();
    endHibernate();
    // Waits until exactly one WI for this carry is reflected in AutoDb, so the changes below apply
    // to an existing record.
    getAutoDbEciTestMethods().assertNumberOfWisReflectedInAutoDb(1, 90000, _dataVslDsch.getCarryWi1Gkey());

    startHibernateWithUser(getEciUserContext());
    // update carry WI with estmovetime and WIstate
    WorkInstruction wi = _dataVslDsch.getCarryWi1();
    _wiGkey = wi.getWiGkey();

    // update WQ active state
    WorkQueue dschWq = wi.getWiWorkQueue();
    dschWq.setActive(inWqActive);

    // update WI move stage
    wi.updateWiMoveStage(inWiMoveStageEnum);

    // A null type leaves the work queue's current type unchanged.
    if (inWqTypeEnum != null)
      dschWq.updateWqType(inWqTypeEnum);

    Calendar calendar = Calendar.getInstance();
    // The discharge WI is always due two hours from now.
    calendar.add(Calendar.HOUR, 2);
    Date estMoveTime = calendar.getTime();
    wi.setEstimatedMoveTime(estMoveTime);

    endHibernate();
  }

  private void resetDataForVslLoad() throws BizViolation {
    dataSet();

    //pickup time is -1300
    updateWiEstMoveTime(-1300, WiMoveStageEnum.FETCH_UNDERWAY);

    startHibernateAtYard1111();
    WorkInstruction wi1 = _dataVslLoad.getCarryWi1();
    wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);

    WorkInstruction wi2 = _dataVslLoad.getCarryWi2();
    wi2.updateWiDoorDirection(DoorDirectionEnum.AFT);

    // The new WI takes wi2's move number and sequence plus one; for example move 5.0 and sequence
    // 3 become 6.0 and 4.
    WorkInstruction wiPhysicalPredecessor = WorkInstruction.createWorkInstruction(wi2.getWiUyv(), wi2.getWiMoveNumber().doubleValue() + 1.0, wi2.getWiWorkQueue(), wi2.getWiSequence().intValue() + 1);
    _hibernateApi.save(wiPhysicalPredecessor);
    wiPhysicalPredecessor.updateWiPosition(wi2.getWiPosition());
    wiPhysicalPredecessor.updateWiDoorDirection(DoorDirectionEnum.AFT);

    // The predecessor sits one tier below wi2, for example tier 4 becomes 3. When wi2 has no tier,
    // the tier step is skipped.
    Long tier = (Long) wi2.getField(MovesCompoundField.WI_POS_TIER);
    if (null != tier) {
      wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_POS_TIER, tier - 1L);
    }
    // Position gkey, bin, yard visit and move time are copied from wi2, so both WIs share a slot
    // and a schedule.
    wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_POS_GKEY, wi2.getField(MovesCompoundField.WI_POS_GKEY));
    wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_POS_BIN, wi2.getField(MovesCompoundField.WI_POS_BIN));
    wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_UYV, wi2.getField(MovesCompoundField.WI_UYV));
    wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_ESTIMATED_MOVE_TIME, wi2.getField(MovesCompoundField.WI_ESTIMATED_MOVE_TIME));

    this._wiPhysicalPredecessorGkey = wiPhysicalPredecessor.getWiGkey();
    endHibernate();
  }

  //** Start 3 Crane configuration **//
  /**
   * Setting Door Direction for LoadCarry WI1
   * Setting Door Direction of Carrier
   * BollardId - BM017, BM002 - Starboard side - ForeBollard=53, AftBollard=-25
   * HighBollard - BM002, LowBollard - BM017(vice-versa)
   * orientation = LOWBOLLARD;
   * orientation = HIGHBOLLARD;
   * doorDirection on WI = DoorDirectionEnum.AFT
   */
  public void testDoorDirectionOnCarrierForLoadMove() throws BizViolation {
    if (isTestSkippedBecauseEciNotEnabled()) return;
    deleteN4Tables();
    dataSet();

    //pickup time is in 30 minutes
    updateWiEstMoveTime(30, WiMoveStageEnum.FETCH_UNDERWAY);

    startHibernateAtYard1111();
    //get the first Carry WI
    WorkInstruction wi1 = _dataVslLoad.getCarryWi1();
    _wiGkey = wi1.getWiGkey();
    // Tandem with next is cleared so the door direction is computed for this WI on its own.
    wi1.updateWiIsTandemWithNext(false);
    wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
    UnitFacilityVisit ufv = wi1.getWiUfv();
    assertNotNull("unit facility visit is null", ufv);
    // Get carrier visit and vessel visit details.
    CarrierVisit cv = ufv.getUfvActualObCv();
    assertNotNull("carrier visit is null", cv);
    _vvd = VesselVisitDetails.resolveVvdFromCv(cv);
    assertNotNull("VesselVisitDetails is Null", _vvd);

    // Setup data for find Vessel Berthing Bollards
    VesselDataLayoutFor3C.create3cBerthsWithBollards();

    //3crane bollards and side
    ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2", "BM017", FORE_BOLLARD_OFFSET_STARBOARD, "BM002", AFT_BOLLARD_OFFSET_STARBOARD, BerthSideTypeEnum.STARBOARD);

    // With a starboard berthing and BM017 as the fore bollard, an AFT door is expected to read
    // LOWBOLLARD.
    String doorDirectionW1 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi1, cv);
    assertNotNull("orientation is null", doorDirectionW1);
    assertEquals("LOWBOLLARD", doorDirectionW1);

    // Swapping the bollard ids on the same side is expected to flip the result to HIGHBOLLARD.
    ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2", "BM002", AFT_BOLLARD_OFFSET_STARBOARD, "BM017", FORE_BOLLARD_OFFSET_STARBOARD, BerthSideTypeEnum.STARBOARD);

    String doorDirectionW2 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi1, cv);
    assertNotNull("orientation is null", doorDirectionW2);
    assertEquals("HIGHBOLLARD", doorDirectionW2);

    endHibernate();

    startHibernateAtYard1111();
    // The WI is reloaded by gkey in the new session instead of reusing the object from the ended
    // one.
    WorkInstruction wi3 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiGkey);

    // On portside with BM002 as the fore bollard, the same AFT door is expected to read
    // HIGHBOLLARD.
    ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2", "BM002", FORE_BOLLARD_OFFSET_PORTSIDE, "BM017", AFT_BOLLARD_OFFSET_PORTSIDE, BerthSideTypeEnum.PORTSIDE);

    String doorDirectionW3 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi3, cv);
    assertNotNull("orientation is null", doorDirectionW3);
    assertEquals("HIGHBOLLARD", doorDirectionW3);

    ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2", "BM017", AFT_BOLLARD_OFFSET_PORTSIDE, "BM002", FORE_BOLLARD_OFFSET_PORTSIDE, BerthSideTypeEnum.PORTSIDE);

    // Swapping the portside bollard ids is expected to flip the result back to LOWBOLLARD.
    String doorDirectionW4 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi3, cv);
    assertNotNull("orientation is null", doorDirectionW4);
    assertEquals("LOWBOLLARD", doorDirectionW4);

    endHibernate();
  }

  /**
   * Setting Door Direction for ShoB WI1
   * Door Direction is AFT
   */
  public void testDoorDirectionOnCarrierForShobMove() throws BizViolation {
    if (isTestSkippedBecauseEciNotEnabled()) return;
    createBasicTestDataForVesselDischOrShobMove(false);

    startHibernateAtYard1111();

    WorkInstruction wi1 = InventoryTestUtils.createWorkInstruction(_uyv, _dischWq, WiMoveKindEnum.ShiftOnBoard, WiMoveStageEnum.PLANNED, _vesselPosition);
    // The WI is built with the discharge queue and a vessel position, and its move kind must stay
    // ShiftOnBoard.
    assertEquals("From vessel to same vessel:", WiMoveKindEnum.ShiftOnBoard, wi1.getWiMoveKind());

    Serializable wiGkey = wi1.getPrimaryKey();

    // insert a record into WORK_INSTRUCTION_STATUS table.
    insertARecordIntoWisForRefId(wiGkey.toString());

    startHibernateAtYard1111();
    // hydrate is wrapped in checkNotNull so the test stops at once if the WI cannot be found.
    WorkInstruction wi = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkey));
    wi.updateWiDoorDirection(DoorDirectionEnum.AFT);
    wi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);

    endHibernate();
    // The door direction was set to AFT, yet a shift-on-board move is expected to report NA.
    getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "KIRU1000001", "NA"), 90000);
  }
  //** End 3 Crane configuration **//
}
