package com.talbero.control.portal.dtm;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.portal.context.ArgoUserContextProvider;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.api.IGraphPathMatrix;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.graph.GraphPathMatrixManager;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.ArgoYardUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardTestScope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Ops 3C test scenarios for the Drive Time Manager
 */
public class DtmOps3CTestSuite extends BaseControlTestCase {
  public DtmOps3CTestSuite(@NotNull String inS) {
    super(inS);
    // Set at construction, so DEBUG logging from these four loggers is on for every test in the
    // suite.
    LOGGER.setLevel(Level.DEBUG);
    Logger.getLogger(AgvModelHelper.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(BinBackedDriveDataProvider.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(BinBackedAhtWaypoint.class.getName()).setLevel(Level.DEBUG);
  }

  /**
   * Load YARD with "AXX3C" yard model
   * load JobStepConfiguration values for DriveTimeManager tests
   * Log the pathway matrix and the number of bins in YARD
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    try {
      //Load YARD model "AXX3C"
      super.changeModelForYard1111("AXX3C");
      ControlTestUtils.loadSystemProvidedJobStepConfigurations();

      // The user context must exist before the next steps, which each open their session with it.
      initiateUserContextFor3C();
      setWatersideTransferZoneMoveKindsAllowed();

      // Logging only; nothing in the tests reads the matrix or the bin count.
      logYardPathMatrix();  //just for info on with path matrix looks like
      logYardStructure();   //just for info on how many bins were loaded

    } catch (BizViolation inBizViolation) {
      LOGGER.error("Error initializing test yard for 3C.", inBizViolation);
    }
  }

  /**
   *
   * Create CHE, Unit and WorkInstruction for Endloading yard move
   * - DTM estimates the 5 JobStep times:
   * - Estimates should match the expected durations for Endloading
   *
   */
  public void testDtmCalculationForIBMoveBetweenEndloadingBlocks() throws Exception {
    //clear any leftover CHE & Unit
    startHibernateWithUser(_userContext);
    // Same values as TEST_EL_AGV_ID and TEST_EL_CTR_ID. They are purged and committed in a
    // separate session so leftovers from an earlier run are gone before the CHE and unit are
    // created below.
    ControlTestUtils.purgeChe("AGV3CE1");
    ControlTestUtils.purgeUnit("ELXU31000010");
    endHibernate();

    startHibernateWithUser(_userContext);
    Che agvChe = ControlTestUtils.initAhtChe(TEST_EL_AGV_ID, CheKindEnum.AGV); //this will create the AGV too
    assertNotNull("AgvChe is null.", agvChe);
    // The expected durations below depend on this AGV start position.
    agvChe.setCheLastKnownLocPos(LocPosition.createYardPosition(agvChe.getCheYard(), EL_BLOCK_2_TP, null,
                                                                EquipBasicLengthEnum.BASIC20, true));
    LOGGER.warn("Agv has been placed at: " + agvChe.getCheLastPosition());
    LOGGER.warn("Agv last LocPos is: " + agvChe.getCheLastKnownLocPos());
    Container ctr = Container.findOrCreateContainer(TEST_EL_CTR_ID, "2200", DataSourceEnum.TESTING);

    // Switches this thread's data source to AUTOMATION before the unit and work instruction are
    // created; the container above was created as TESTING.
    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
    UnitFacilityVisit ufv = this.getUnitManager().createYardBornUnit(ContextHelper.getThreadFacility(), ctr, EL_BLOCK_1_CELL_POS, null);
    // Unit and work instruction both get ROWLOW; the cantilever test uses COLLOW with otherwise
    // the same steps.
    ufv.setTransferLocation(TransferLocationEnum.ROWLOW);

    LocPosition wsAscTzPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), EL_BLOCK_3_CELL_POS,
                                                            null, EquipBasicLengthEnum.BASIC20, true);

    WorkInstruction wi = createTestWorkInstruction(ufv, WiMoveKindEnum.YardMove, wsAscTzPos);
    wi.setTransferLocation(TransferLocationEnum.ROWLOW);
    // Committed before the assignment is made in a new session, so the work instruction and its
    // transfer location are persisted when the projections are created.
    endHibernate();

    startHibernateWithUser(_userContext);
    //Assignment of WI creates JobStepProjections for estimating the Drive time between positions of Che & Unit
    WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(agvChe, wi);
    wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
    Serializable waGkey = wa.getPrimaryKey();
    List<JobStepProjection> projections = JobStepProjection.findAllProjections(waGkey);

    // An empty list fails here, before the per-step checklist runs.
    assertTrue("No Job step projections created", !projections.isEmpty());
    endHibernate();

    //the 5 JobStepStates expected to have estimates
    ArrayList<CheJobStepStateEnum> jobStepList = new ArrayList<CheJobStepStateEnum>();
    jobStepList.add(CheJobStepStateEnum.IDLE);
    jobStepList.add(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    jobStepList.add(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    jobStepList.add(CheJobStepStateEnum.TOROWTODROPCNTR);
    jobStepList.add(CheJobStepStateEnum.ATROWTODROPCNTR);

    //Check that every expected JobStep has a projection with start and end time
    validateJobStepChecklist(jobStepList, projections);
    // Durations are read by position, so the assertions below assume findAllProjections returns
    // the five steps in the order of jobStepList. The checklist above checks presence only, not
    // order or count, and fewer than five projections throws here.
    int duration0 = getProjectionDurationInSecs(projections.get(0));
    int duration1 = getProjectionDurationInSecs(projections.get(1));
    int duration2 = getProjectionDurationInSecs(projections.get(2));
    int duration3 = getProjectionDurationInSecs(projections.get(3));
    int duration4 = getProjectionDurationInSecs(projections.get(4));

    //compare these drive time values to the expected times
    assertEquals(duration0, 2);
    assertEquals(duration1, 135);
    assertEquals(duration2, 9);
    assertEquals(duration3, 51);
    assertEquals(duration4, 7);
  }


  /**
   * Create CHE, Unit and WorkInstruction for Cantilever yard move
   * DTM estimates the 5 JobStep times:
   * estimates should match the expected durations for cantilever.
   *
   */
  public void testDtmCalculationForIBMoveBetweenCantileverBlocks() throws Exception {
    //clear any leftover CHE & Unit
    startHibernateWithUser(_userContext);
    ControlTestUtils.purgeChe(TEST_CAN_AGV_ID);
    ControlTestUtils.purgeUnit(TEST_CAN_CTR_ID);
    endHibernate();
    startHibernateWithUser(_userContext);
    Che agvChe = ControlTestUtils.initAhtChe(TEST_CAN_AGV_ID, CheKindEnum.AGV); //this will create the AGV too
    assertNotNull("AgvChe is null.", agvChe);
    // Cantilever start position; the expected durations below depend on it.
    agvChe.setCheLastKnownLocPos(LocPosition.createYardPosition(agvChe.getCheYard(), CAN_BLOCK_2_TP, null,
                                                                EquipBasicLengthEnum.BASIC20, true));
    LOGGER.warn("Agv has been placed at: " + agvChe.getCheLastPosition());
    LOGGER.warn("Agv last LocPos is: " + agvChe.getCheLastKnownLocPos());
    Container ctr = Container.findOrCreateContainer(TEST_CAN_CTR_ID, "2200", DataSourceEnum.TESTING);

    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
    UnitFacilityVisit ufv = this.getUnitManager().createYardBornUnit(ContextHelper.getThreadFacility(), ctr, CAN_BLOCK_1_CELL_POS, null);
    // COLLOW on both unit and work instruction, in place of ROWLOW for end-loading.
    ufv.setTransferLocation(TransferLocationEnum.COLLOW);
    LocPosition wsAscTzPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), CAN_BLOCK_3_CELL_POS,
                                                            null, EquipBasicLengthEnum.BASIC20, true);

    WorkInstruction wi = createTestWorkInstruction(ufv, WiMoveKindEnum.YardMove, wsAscTzPos);
    wi.setTransferLocation(TransferLocationEnum.COLLOW);
    endHibernate();

    startHibernateWithUser(_userContext);
    //Assignment of WI creates JobStepProjections for estimating the Drive time between positions of Che & Unit
    WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(agvChe, wi);
    wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
    Serializable waGkey = wa.getPrimaryKey();
    List<JobStepProjection> projections = JobStepProjection.findAllProjections(waGkey);

    assertTrue("No Job step projections created", !projections.isEmpty());
    endHibernate();

    //the 5 JobStepStates expected to have estimates
    ArrayList<CheJobStepStateEnum> jobStepList = new ArrayList<CheJobStepStateEnum>();
    jobStepList.add(CheJobStepStateEnum.IDLE);
    jobStepList.add(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    jobStepList.add(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    jobStepList.add(CheJobStepStateEnum.TOROWTODROPCNTR);
    jobStepList.add(CheJobStepStateEnum.ATROWTODROPCNTR);

    //Check that every expected JobStep has a projection with start and end time
    validateJobStepChecklist(jobStepList, projections);
    int duration0 = getProjectionDurationInSecs(projections.get(0));
    int duration1 = getProjectionDurationInSecs(projections.get(1));
    int duration2 = getProjectionDurationInSecs(projections.get(2));
    int duration3 = getProjectionDurationInSecs(projections.get(3));
    int duration4 = getProjectionDurationInSecs(projections.get(4));

    //compare these drive time values to the expected times
    assertEquals(duration0, 2);
    assertEquals(duration1, 114);
    assertEquals(duration2, 9);
    assertEquals(duration3, 76);
    assertEquals(duration4, 7);
  }

  /**
   * Not part of the actual test cases - just to help display the bin structure
   *
   * @param inBinApex bin to display
   * @param inPrefix prefix of the logged line
   */
  private void displayBinLayout(AbstractBin inBinApex, String inPrefix) {
    LOGGER.warn(inPrefix + "[" + inBinApex.getAbnName() + "-" + inBinApex.getBinLevel() + "(" + inBinApex + ")]");
    List<Serializable> childBins = inBinApex.findAllDescendantBinGkeys(BinContext.findBinContext("STOWAGE_CONTAINERS"));
    for (Serializable binGkey : childBins) {
      AbstractBin childBin = (AbstractBin) _hibernateApi.load(AbstractBin.class, binGkey);
      String newPrefix = inPrefix + "[" + inBinApex.getAbnName() + "/" + inBinApex.getAbnNameAlt() + "]    ";
      displayBinLayout(childBin, newPrefix);
    }
  }


  /**
   * Duration of the projection, from start to end time, in seconds
   *
   * @param inProjection projection to measure
   * @return duration in seconds
   */
  private int getProjectionDurationInSecs(JobStepProjection inProjection) {
    // The millisecond difference is divided as a long and then cast, so fractions are truncated:
    // 135999 ms gives 135. A null start or end time throws here.
    int projectionDuration = (int) ((inProjection.getEndTime().getTime() - inProjection.getStartTime().getTime()) / 1000);
    LOGGER.info("projection duration for state: " + inProjection.getJspJobStepState() + " is " + projectionDuration);
    return projectionDuration;
  }

  /**
   * Loop through the list of expected JobStepStates, check that each has a projection with start and end time
   *
   * @param inJobStepList expected job steps
   * @param inProjections projections to check
   */
  private void validateJobStepChecklist(List<CheJobStepStateEnum> inJobStepList,
                                        List<JobStepProjection> inProjections) {
    // Only projections with both times count, so a projection missing either time is reported as
    // missing. Several projections for the same state collapse into one entry, and states not in
    // the expected list are ignored.
    HashMap<CheJobStepStateEnum, Boolean> jobStepChecklist = new HashMap<CheJobStepStateEnum, Boolean>();
    for (JobStepProjection projection : inProjections) {
      if (projection.getStartTime() != null && projection.getEndTime() != null) {
        jobStepChecklist.put(projection.getJspJobStepState(), Boolean.TRUE);
      }
    }
    ArrayList<CheJobStepStateEnum> missingEstimates = new ArrayList<CheJobStepStateEnum>();
    for (CheJobStepStateEnum jobStep : inJobStepList) {
      if (!jobStepChecklist.containsKey(jobStep)) {
        LOGGER.error("No JobStepProjection created for jobStep: " + jobStep);
        missingEstimates.add(jobStep);
      }
    }
    // All missing steps are collected first, so a single failure names every absent estimate.
    if (!missingEstimates.isEmpty()) {
      fail("Estimates are missing for the following JobSteps: " + missingEstimates);
    }
  }

  /**
   * Create the generic (same each time) work instruction for the AGV to pick something up
   *
   * @param inUfv unit to move
   * @param inMoveKindEnum move kind
   * @param inPosition destination position
   * @return the created work instruction
   * @throws BizViolation
   */
  private WorkInstruction createTestWorkInstruction(UnitFacilityVisit inUfv,
                                                    WiMoveKindEnum inMoveKindEnum,
                                                    LocPosition inPosition) throws BizViolation {
    WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(TEST_WORK_QUEUE, WqTypeEnum.YARD);
    WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUfv.getUyvForYard(ContextHelper.getThreadYard()),
                                                                  wq, inMoveKindEnum, WiMoveStageEnum.PLANNED,
                                                                  inPosition);
    wi.setEstimatedMoveTime(new Date());
    // Flushed so the new work instruction is in the database for queries made later in the same
    // session.
    _hibernateApi.flush();
    return wi;
  }

  /*
  * Load the 3C test yard model and create a system user context scoped to that yard
  * */
  private void initiateUserContextFor3C() throws BizViolation {
    YardTestScope yts = YardTestUtils.initYardTestScopeWithYardModel(AGV_YARD_ID, AGV_YARD_FILE);
    ArgoUserContextProvider contextProvider = (ArgoUserContextProvider) PortalApplicationContext.getBean("userContextProvider");
    // Every session in this suite starts with this system context scoped to the AXX3C yard.
    _userContext = contextProvider.getSystemUserContextForScope(ScopeEnum.YARD, yts.getYrdGkey(), Roastery.getBeanFactory());
  }

  private void logYardPathMatrix() {
    startHibernateWithUser(_userContext);
    AbstractBin binModel = ContextHelper.getThreadYard().getYrdBinModel();
    GraphPathMatrixManager graphManager = (GraphPathMatrixManager) Roastery.getBean("graphPathMatrixManager");
    IGraphPathMatrix matrix = graphManager.getGraphPathMatrix(binModel, "PRIMARY");
    matrix.logNetPathMatrixContents();
    endHibernate();
  }

  private void logYardStructure() {
    startHibernateWithUser(_userContext);
    AbstractBin binModel = ContextHelper.getThreadYard().getYrdBinModel();
    LOGGER.warn("Number of bins in yard model: " + binModel.findAllDescendantBinGkeys(null).size());  // info purposes only
    endHibernate();
  }

  private void setWatersideTransferZoneMoveKindsAllowed() {
    startHibernateWithUser(_userContext);
    AbstractBin binModel = ContextHelper.getThreadYard().getYrdBinModel();
    // Only blocks that the yard utils report as transfer zones get move kinds; other blocks keep
    // their settings.
    List<AbstractBin> blocks = binModel.findDescendantsOfBinType(BinType.findBinType("ABM_BLOCK"));
    ArgoYardUtils yardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");
    for (AbstractBin block : blocks) {
      if (yardUtils.isBlockTransferZone(block)) {
        setWatersideTransferZoneMoveKindsAllowed(block);
      }
    }
    endHibernate();
  }

  private void setWatersideTransferZoneMoveKindsAllowed(AbstractBin inTzBlock) {
    startHibernateWithUser(_userContext);
    // A null stack list is skipped; each stack found gets the same three move kinds, replacing
    // whatever string it held.
    List<AbstractBin> tpoints = inTzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
    if (tpoints != null) {
      for (AbstractBin tpoint : tpoints) {
        MoveKindAllowed mka = YardTestUtils.findOrCreateMoveKindAllowed(tpoint);
        // Set the Move Kinds Allowed to be Discharge, Load or Yard Move.
        String moveKindsAllowedString = StackStatusUtils.getMoveKindAllowedString(new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove});
        mka.setMovekindallowedMoveKinds(moveKindsAllowedString);
        // Explicit update so the changed move kinds are saved with the record when the session
        // ends.
        _hibernateApi.update(mka);
        LOGGER.debug("Set MoveKindsAllowed for " + tpoint.getAbnName() + "/" + tpoint.getAbnNameAlt() + " to " + moveKindsAllowedString);
      }
    }
    endHibernate();
  }

  // Constants use to initialize the test environment
  private static final String AGV_YARD_ID = new String("AXX3C");

  private UserContext _userContext;

  private static final String AGV_YARD_FILE = new String("testdata/Test3CYard/3C_yard_RWGAlpha_9.nyd");

  // Constants use to define the test environment
  private static final String TEST_WORK_QUEUE = "AGV_WQ";

  // Constants for TEST VARIABLES
  private static final String TEST_EL_AGV_ID = "AGV3CE1";
  private static final String TEST_EL_CTR_ID = "ELXU31000010";
  //positions for ENDLOAD
  private static final String EL_BLOCK_2_TP = "WS17A02";
  private static final String EL_BLOCK_1_CELL_POS = "AS03G21";
  private static final String EL_BLOCK_3_CELL_POS = "AS08H27" ;


  private static final String TEST_CAN_AGV_ID = "AGV3CC1";
  private static final String TEST_CAN_CTR_ID = "CANU31000010";
  //positions for CANTILEVER
  private static final String CAN_BLOCK_1_TP = "SL12Z16";
  private static final String CAN_BLOCK_2_TP = "WS04A03";
  private static final String CAN_BLOCK_3_TP = "SL14Z27";
  private static final String CAN_BLOCK_1_CELL_POS = "AS12J25";
  private static final String CAN_BLOCK_3_CELL_POS = "AS14M28";

  // Logger for reporting
  private static final Logger LOGGER = LogManager.getLogger(DtmCantileverOpsSaTestSuite.class);

}
