/*
 * Prepares a 3C yard model once per test and then checks job step duration estimates for an AGV
 * moving a container between two cantilever blocks. setUp captures the thread user context and
 * imports the yard from an SNX file only when no model with the 3C code exists, then switches the
 * yard to that model. The test works in separate Hibernate sessions opened with that saved
 * context, so setUp must run first. In those sessions it purges old data, places the AGV, opens
 * waterside transfer points, creates a container and a yard-move work instruction, builds a work
 * assignment, and checks the resulting job step projections against expected states and second
 * counts.
 */
package com.talbero.control.portal.dtm;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.portal.context.ArgoUserContextProvider;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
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
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Ignore;

public class DtmCantileverOps3CTestSuite extends BaseControlTestCase {

  /**
   * Verbose AGV logging is switched on when the suite is built, so every test in it logs in
   * detail.
   */
  public DtmCantileverOps3CTestSuite(@NotNull String inS) {
    super(inS);
    AgvTestUtils.setMoreVerboseLogging(true);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    try {
      ControlTestUtils.loadSystemProvidedJobStepConfigurations();

      // if the 3C Yard does not exist, import the Yard via snx file
      startHibernateAtYard1111();
      // The context saved here is reused by every later startHibernateWithUser call in the test
      // and by logYardPathMatrix.
      _userContext = ContextHelper.getThreadUserContext();
      YardBinModel ybm = YardBinModel.findYardBinModelFromYardCodeAndOwner(YBM_CODE_3C, ContextHelper.getThreadYard());

      // A null lookup means the current yard has no model with this code, so the SNX import runs
      // once and later runs find the stored model.
      if (ybm == null) {
        LOGGER.warn("Importing 3C yard from SNX...");
        importSnxFromFile(SNX_YBM_3C, _userContext);
      }

      //Now that the yard is set up, change the model to the 3C yard model
      super.changeModelForYard1111(YBM_CODE_3C);
      // Any exception in these steps is logged, not rethrown, so setUp itself does not fail and
      // the test runs against whichever yard model is then active.
      endHibernate();
    } catch (Exception exc) {
      LOGGER.error("Error initializing test yard for 3C.", exc);
    }
  }

  @Ignore
  public void testDtmCalculationForIBMoveBetweenCantileverBlocks() throws Exception {
    // Disabled: the JUnit 3 runner used by this TestCase does not honour @Ignore.
    if (true) {
      return;
    }
    startHibernateWithUser(_userContext);
    // Removing the test container and all moves in their own session lets a rerun start without
    // the unit or work instructions left by an earlier run.
    ControlTestUtils.purgeUnit(TEST_CAN_CTR_ID);
    ControlTestUtils.purgeMovesAndHistory();
    endHibernate();

    // -- TestSetup --
    // Place the AGV at W012A04.A
    // Create Container Ufv at M012A05.A
    // Create a Work Instruction at Pos M013A05.A
    // Create an AGV Work Instruction to pick up the Container from M012A05.A and drop at M013A05.A
    // For each job step in the work assignment, we should get an estimate of how long it would take.
    // Validate that the Job Step generated for each JobStep Type, so that we find no gaps
    // Validate the calculated duration for each JobStep
    startHibernateWithUser(_userContext);

    // give the AGV a proper position to start at
    ControlTestUtils.resetDriveTimeManagerData(ContextHelper.getThreadYard().getPrimaryKey(), true);
    // The AGV is created or reset under a fixed id, and its last known position is set to the AGV
    // start slot with a 20-foot basic length.
    Che agvChe = ControlTestUtils.initAhtChe(TEST_CAN_AGV_ID, CheKindEnum.AGV);
    assertNotNull("AgvChe is null.", agvChe);
    LocPosition agvTP = LocPosition.createYardPosition(agvChe.getCheYard(), AGV_POS, null, EquipBasicLengthEnum.BASIC20, true);
    agvChe.setCheLastKnownLocPos(agvTP);

    // Both cantilever transfer zones get their allowed move kinds set, so a yard move can pass
    // through their stack-level transfer points at pickup and drop.
    LocPosition origTZ = LocPosition.createYardPosition(agvChe.getCheYard(), CAN_BLOCK_1_TZ, null, EquipBasicLengthEnum.BASIC20, true);
    setWatersideTransferZoneMoveKindsAllowed(origTZ.getPosBin());
    LocPosition destTZ = LocPosition.createYardPosition(agvChe.getCheYard(), CAN_BLOCK_2_TZ, null, EquipBasicLengthEnum.BASIC20, true);
    setWatersideTransferZoneMoveKindsAllowed(destTZ.getPosBin());

    LOGGER.warn("Agv has been placed at: " + agvChe.getCheLastPosition());
    LOGGER.warn("Agv last LocPos is: " + agvChe.getCheLastKnownLocPos());

    // The container starts in the first block's stow slot with a high transfer location, while the
    // work instruction below targets the second block's stow slot with a low one.
    UnitFacilityVisit ufv = ControlTestUtils.createUnitInYard(TEST_CAN_CTR_ID, "2200", CAN_BLOCK_1_STOW).getUyvUfv();
    ufv.setTransferLocation(TransferLocationEnum.COLHIGH);

    LocPosition wsAscTzPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), CAN_BLOCK_2_STOW, null, EquipBasicLengthEnum.BASIC20, true);
    WorkInstruction wi = createTestWorkInstruction(ufv, WiMoveKindEnum.YardMove, wsAscTzPos);
    wi.setTransferLocation(TransferLocationEnum.COLLOW);

    // The session is ended here, before the work assignment is found or created in a fresh
    // session.
    endHibernate();

    startHibernateWithUser(_userContext);
    // The work assignment links the AGV to the work instruction, and its primary key is the key
    // used to fetch the job step projections.
    WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(agvChe, wi);
    wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);

    Serializable waGkey = wa.getPrimaryKey();
    List<JobStepProjection> projections = JobStepProjection.findAllProjections(waGkey);
    assertTrue("No Job step projections created", (!projections.isEmpty()));
    endHibernate();

    // These five states are the ones that must each have a projection with both a start and an end
    // time, or validateJobStepChecklist fails.
    ArrayList<CheJobStepStateEnum> jobStepList = new ArrayList<CheJobStepStateEnum>();
    jobStepList.add(CheJobStepStateEnum.IDLE);
    jobStepList.add(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    jobStepList.add(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    jobStepList.add(CheJobStepStateEnum.TOROWTODROPCNTR);
    jobStepList.add(CheJobStepStateEnum.ATROWTODROPCNTR);

    validateJobStepChecklist(jobStepList, projections);

    // Calculate the duration for each JobStep Projection
    getProjectionDurationInSecs(projections.get(0));
    // Durations are read by list position, and only positions 1 and 3 are asserted, at 17 and 39
    // seconds.
    int duration1 = getProjectionDurationInSecs(projections.get(1));
    getProjectionDurationInSecs(projections.get(2));
    int duration3 = getProjectionDurationInSecs(projections.get(3));
    getProjectionDurationInSecs(projections.get(4));

    assertEquals(duration1, 17);

    assertEquals(duration3, 39);
  }

  /**
   * For each descendant of bin type ABM_STACK, the MoveKindAllowed row is found or created, set to
   * a string encoding vessel discharge, vessel load and yard move, and updated. A null descendant
   * list leaves everything unchanged.
   */
  private void setWatersideTransferZoneMoveKindsAllowed(AbstractBin inTzBlock){
    List<AbstractBin> tpoints = inTzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
    if(tpoints != null){
      for(AbstractBin tpoint : tpoints){
        MoveKindAllowed mka = YardTestUtils.findOrCreateMoveKindAllowed(tpoint);
        String moveKindsAllowedString = StackStatusUtils.getMoveKindAllowedString(
                new WiMoveKindEnum[] {WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad,
                                      WiMoveKindEnum.YardMove});
        mka.setMovekindallowedMoveKinds(moveKindsAllowedString);
        _hibernateApi.update(mka);
        LOGGER.warn("Set MoveKindsAllowed for " + tpoint.getAbnName() + "/" + tpoint.getAbnNameAlt() + " to " + moveKindsAllowedString);
      }
    }
  }

  /**
   * Logs one line per bin and recurses into descendants in the STOWAGE_CONTAINERS context, loading
   * each by gkey. Each level adds the parent's names plus four spaces to the prefix, so depth
   * shows as indentation.
   */
  private void displayBinLayout(AbstractBin inBinApex, String inPrefix){
    LOGGER.warn(inPrefix + "["+inBinApex.getAbnName()+"-"+inBinApex.getBinLevel()+"("+inBinApex+")]");
    List<Serializable> childBins = inBinApex.findAllDescendantBinGkeys(BinContext.findBinContext("STOWAGE_CONTAINERS"));
    for(Serializable binGkey : childBins){
      AbstractBin childBin = (AbstractBin) _hibernateApi.load(AbstractBin.class, binGkey);
      String newPrefix = inPrefix+"["+inBinApex.getAbnName()+"/"+inBinApex.getAbnNameAlt()+"]    ";
      displayBinLayout(childBin, newPrefix);
    }
  }

  private int getProjectionDurationInSecs(JobStepProjection inProjection) {
    // The millisecond difference is divided by 1000 with integer division, so 17 999 ms gives 17.
    // A null start or end time would fail here.
    int projectionDuration = (int) ((inProjection.getEndTime().getTime() - inProjection.getStartTime().getTime()) / 1000L);

    LOGGER.info("projection duration for state: " + inProjection.getJspJobStepState() + " is " + projectionDuration);

    return projectionDuration;
  }

  /**
   * Checks if an estimate is available for the given list of job steps.
   */
  private void validateJobStepChecklist(List<CheJobStepStateEnum> inJobStepList, List<JobStepProjection> inProjections) {
    // Only projections with both times set count, and several projections with the same state
    // collapse into one key.
    HashMap<CheJobStepStateEnum, Boolean> jobStepChecklist = new HashMap<CheJobStepStateEnum, Boolean>();

    for (JobStepProjection projection : inProjections) {
      if (projection.getStartTime() != null && projection.getEndTime() != null)
        jobStepChecklist.put(projection.getJspJobStepState(), Boolean.TRUE);
    }

    // Missing states are gathered before failing, so one failure message lists every gap at once.
    ArrayList<CheJobStepStateEnum> missingEstimates = new ArrayList<CheJobStepStateEnum>();

    for (CheJobStepStateEnum jobStep :  inJobStepList) {
      if (!jobStepChecklist.containsKey(jobStep)) {
        LOGGER.error("No JobStepProjection created for jobStep: " + jobStep);
        missingEstimates.add(jobStep);
      }
    }

    if (!missingEstimates.isEmpty())
      fail("Estimates are missing for the following JobSteps: " + missingEstimates);
  }

  private WorkInstruction createTestWorkInstruction(UnitFacilityVisit inUfv, WiMoveKindEnum inMoveKindEnum, LocPosition inPosition) throws BizViolation {
    // The yard-type queue is found or created by name, and the instruction is created at the
    // PLANNED stage for the unit's visit to the current yard, with the estimated move time set to
    // now.
    WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(TEST_WORK_QUEUE, WqTypeEnum.YARD);
    WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUfv.getUyvForYard(ContextHelper.getThreadYard()), wq, inMoveKindEnum, WiMoveStageEnum.PLANNED, inPosition);
    wi.setEstimatedMoveTime(new Date());
    // Flushing writes the new instruction out before the caller ends the session or runs later
    // queries.
    _hibernateApi.flush();
    return wi;
  }

  private void initiateUserContextFor3C() throws BizViolation {
    // Builds a system user context scoped to the yard whose gkey is AGV_YARD_GKEY and stores it in
    // place of the context captured in setUp.
    ArgoUserContextProvider contextProvider = (ArgoUserContextProvider) PortalApplicationContext.getBean("userContextProvider");
    _userContext = contextProvider.getSystemUserContextForScope(ScopeEnum.YARD, AGV_YARD_GKEY, Roastery.getBeanFactory());
  }

  private void logYardPathMatrix() {
    startHibernateWithUser(_userContext);

    AbstractBin binModel = ContextHelper.getThreadYard().getYrdBinModel();
    // Fetches the PRIMARY path matrix for the current yard's bin model and logs its contents
    // inside its own session.
    GraphPathMatrixManager graphManager = (GraphPathMatrixManager) Roastery.getBean("graphPathMatrixManager");

    IGraphPathMatrix matrix = graphManager.getGraphPathMatrix(binModel, "PRIMARY");
    matrix.logNetPathMatrixContents();
    endHibernate();
  }

  private static final Serializable AGV_YARD_GKEY = 1L;
  /**
   * Set in setUp and read whenever a test opens a new Hibernate session.
   */
  private UserContext _userContext;

  private static final String TEST_WORK_QUEUE = "AGV_WQ";
  private static final String TEST_CAN_AGV_ID = "AGV3CC1";
  private static final String TEST_CAN_CTR_ID = "CANU31000010";

  /**
   * Stow slots, transfer-zone blocks and the AGV start slot used by the cantilever test, given as
   * yard position names.
   */
  private static final String CAN_BLOCK_1_STOW = "M012A05.A";
  private static final String CAN_BLOCK_1_TZ = "C012";
  private static final String CAN_BLOCK_2_STOW = "M013A05.A";
  private static final String CAN_BLOCK_2_TZ = "C013";
  private static final String AGV_POS = "W012A04.A";

  private static final String CAN_BLOCK_1_CELL_POS = "AS12J25";
  private static final String CAN_BLOCK_3_CELL_POS = "AS14M28";

  // Import from snx file
  private static final String YBM_CODE_3C = "RWG";
  private static final String SNX_YBM_3C = "Test3CYard/3C_bootcamp_yard_with_PB.xml";


  private static final Logger LOGGER = LogManager.getLogger(DtmCantileverOpsSaTestSuite.class);
}
