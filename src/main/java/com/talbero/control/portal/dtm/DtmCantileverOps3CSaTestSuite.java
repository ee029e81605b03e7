/*
 * Integration test that checks the drive-time projections for an AGV carrying a container between
 * two cantilever blocks of the 3C yard model. setUp loads the job step configurations and makes
 * the yard bin model active, importing it from an SNX file only when the yard does not have it
 * yet. The test clears old data and places the AGV. It opens the transfer zones of both blocks to
 * yard moves, then creates a unit and a yard-move work instruction. In a fresh session it builds a
 * work assignment, reads that assignment's job step projections, and asserts on the expected steps
 * and on two of their durations.
 */
package com.talbero.control.portal.dtm;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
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

public class DtmCantileverOps3CSaTestSuite  extends BaseControlTestCase {

	public DtmCantileverOps3CSaTestSuite(@NotNull String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		try {
			ControlTestUtils.loadSystemProvidedJobStepConfigurations();
			startHibernateAtYard1111();
			_userContext = ContextHelper.getThreadUserContext();

			YardBinModel ybm = YardBinModel.findYardBinModelFromYardCodeAndOwner(YBM_CODE_3C, ContextHelper.getThreadYard());
			// The lookup is keyed by model code and the thread's yard, so the SNX import happens
			// only on the first run against a database.
			if (ybm == null) {
				LOGGER.warn("Importing 3C yard from SNX...");
				importSnxFromFile(SNX_YBM_3C, _userContext);
			}
			// Switching the yard to the model comes after the import so that the model exists when
			// it is selected.
			changeModelForYard1111(YBM_CODE_3C);
			endHibernate();
		} catch (Exception exc) {
			LOGGER.error("Error initializing test yard for 3C.", exc);
		}
	}

	public void testDtmCalculationForIBMoveBetweenCantileverBlocks() throws Exception {
		startHibernateWithUser(_userContext);
		// Purging the container id and earlier moves keeps leftovers from a previous run from
		// clashing with the unit and work instruction created below.
		ControlTestUtils.purgeUnit(TEST_CAN_CTR_ID);
		ControlTestUtils.purgeMovesAndHistory();
		endHibernate();

		startHibernateWithUser(_userContext);
		ControlTestUtils.resetDriveTimeManagerData(ContextHelper.getThreadYard().getPrimaryKey(), true);

		Che agvChe = ControlTestUtils.initAgvChe(TEST_CAN_AGV_ID);

		assertNotNull("AgvChe is null.", agvChe);

		// The AGV's last known position is the start point from which the projections measure its
		// drive time.
		LocPosition agvTP = LocPosition.createYardPosition(agvChe.getCheYard(), AGV_POS, null, EquipBasicLengthEnum.BASIC20, true);
		agvChe.setCheLastKnownLocPos(agvTP);

		LocPosition origTZ = LocPosition.createYardPosition(agvChe.getCheYard(), CAN_BLOCK_1_TZ, null, EquipBasicLengthEnum.BASIC20, true);
		// Both transfer zones are opened, the pickup block and the drop block, so the planned yard
		// move is allowed at either end.
		setWatersideTransferZoneMoveKindsAllowed(origTZ.getPosBin());

		LocPosition destTZ = LocPosition.createYardPosition(agvChe.getCheYard(), CAN_BLOCK_2_TZ, null, EquipBasicLengthEnum.BASIC20, true);
		setWatersideTransferZoneMoveKindsAllowed(destTZ.getPosBin());

		LOGGER.warn("Agv has been placed at: " + agvChe.getCheLastPosition());
		LOGGER.warn("Agv last LocPos is: " + agvChe.getCheLastKnownLocPos());

		// The container starts in a stow slot of block 1, and the work instruction below sends it
		// to a stow slot of block 2.
		UnitFacilityVisit ufv = ControlTestUtils.createUnitInYard(TEST_CAN_CTR_ID, "2200", CAN_BLOCK_1_STOW).getUyvUfv();
		ufv.setTransferLocation(TransferLocationEnum.COLHIGH);

		LocPosition wsAscTzPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), CAN_BLOCK_2_STOW, null, EquipBasicLengthEnum.BASIC20, true);
		WorkInstruction wi = createTestWorkInstruction(ufv, WiMoveKindEnum.YardMove, wsAscTzPos);
		wi.setTransferLocation(TransferLocationEnum.COLLOW);

		// The session is ended and restarted here, so the work assignment is built in a new
		// session after the unit and work instruction were written.
		endHibernate();
		startHibernateWithUser(_userContext);

		WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(agvChe, wi);
		wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);

		Serializable waGkey = wa.getPrimaryKey();
		// Projections are found by the work assignment's primary key. The assertion only requires
		// at least one of them.
		List<JobStepProjection> projections = JobStepProjection.findAllProjections(waGkey);
		assertTrue("No Job step projections created", !projections.isEmpty());
		endHibernate();

		ArrayList<CheJobStepStateEnum> jobStepList = new ArrayList<CheJobStepStateEnum>();
		jobStepList.add(CheJobStepStateEnum.IDLE);
		jobStepList.add(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		jobStepList.add(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		jobStepList.add(CheJobStepStateEnum.TOROWTODROPCNTR);
		jobStepList.add(CheJobStepStateEnum.ATROWTODROPCNTR);

		// Validation runs before indexing. If it passes, the five listed states each had a
		// projection, so there are at least five entries and get(0) through get(4) cannot go out
		// of range.
		validateJobStepChecklist(jobStepList, projections);

		// Durations 0, 2 and 4 are only logged by the helper. Only the travel steps, index 1 and
		// index 3, are asserted.
		int duration0 = getProjectionDurationInSecs(projections.get(0));
		int duration1 = getProjectionDurationInSecs(projections.get(1));
		int duration2 = getProjectionDurationInSecs(projections.get(2));
		int duration3 = getProjectionDurationInSecs(projections.get(3));
		int duration4 = getProjectionDurationInSecs(projections.get(4));

		assertEquals(duration1, 19);
		assertEquals(duration3, 32);
	}

	/**
	 * Sets the allowed move kinds to discharge, load and yard move on every ABM_STACK bin under
	 * the given transfer zone bin. A null descendant list is skipped, so nothing changes in that
	 * case.
	 */
	private void setWatersideTransferZoneMoveKindsAllowed(AbstractBin inTzBlock) {

		List<AbstractBin> tpoints = inTzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		if (tpoints != null) {
			for (AbstractBin tpoint : tpoints) {
				MoveKindAllowed mka = YardTestUtils.findOrCreateMoveKindAllowed(tpoint);
				String moveKindsAllowedString = StackStatusUtils.getMoveKindAllowedString(new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove});
				mka.setMovekindallowedMoveKinds(moveKindsAllowedString);
				// update writes each changed record to the session. Without it the new move kinds
				// would not be saved.
				_hibernateApi.update(mka);
				LOGGER.warn("Set MoveKindsAllowed for " + tpoint.getAbnName() + "/" + tpoint.getAbnNameAlt() + " to " + moveKindsAllowedString);
			}
		}
	}


	/**
	 * Recursively logs a bin and its STOWAGE_CONTAINERS descendants. The prefix grows by one
	 * bracketed name and four spaces per level, so nesting shows as indentation.
	 */
	private void displayBinLayout(AbstractBin inBinApex, String inPrefix) {
		LOGGER.warn(inPrefix + "[" + inBinApex.getAbnName() + "-"  + inBinApex.getBinLevel() + "(" + inBinApex + ")]");
		List<Serializable> childBins = inBinApex.findAllDescendantBinGkeys(BinContext.findBinContext("STOWAGE_CONTAINERS"));
		for (Serializable binGkey : childBins) {
			AbstractBin childBin = (AbstractBin) _hibernateApi.load(AbstractBin.class, binGkey);
			String newPrefix = inPrefix + "[" + inBinApex.getAbnName() + "/" +  inBinApex.getAbnNameAlt() + "]" + "    ";
			displayBinLayout(childBin, newPrefix);
		}
	}

	/**
	 * Subtracts the millisecond timestamps and divides by 1000 with integer truncation. For
	 * example, 19,800 ms gives 19 seconds.
	 */
	private int getProjectionDurationInSecs(JobStepProjection inProjection) {
		int projectionDuration = (int)((inProjection.getEndTime().getTime() - inProjection.getStartTime().getTime())/1000l);
		LOGGER.info("projection duration for state: " + inProjection.getJspJobStepState() + " is " + projectionDuration);
		return projectionDuration;
	}

	/**
	 * Builds a set of the states whose projections have both a start and an end time, then reports
	 * every expected state missing from that set. Duplicate states collapse into one entry, and an
	 * empty expected list always passes.
	 */
	private void validateJobStepChecklist(List<CheJobStepStateEnum> inJobStepList, List<JobStepProjection> inProjections) {

		HashMap<CheJobStepStateEnum, Boolean> jobStepChecklist = new HashMap<>();
		for (JobStepProjection projection : inProjections) {
			// A projection without both times does not count as an estimate for its state.
			if (projection.getStartTime() != null && projection.getEndTime() != null) {
				jobStepChecklist.put(projection.getJspJobStepState(), Boolean.TRUE);
			}
		}

		ArrayList<CheJobStepStateEnum> missingEstimates = new ArrayList<CheJobStepStateEnum>();
		for (CheJobStepStateEnum jobStep : inJobStepList) {
			//Determine if the jobstep projections contains a projection for the jobstep
			if (!jobStepChecklist.containsKey(jobStep)) {
				LOGGER.error("No JobStepProjection created for jobStep: " + jobStep);
				missingEstimates.add(jobStep);
			}
		}
		// All missing steps are gathered first, so a single failure message lists every one of
		// them.
		if (!missingEstimates.isEmpty())
			fail("Estimates are missing for the following JobSteps: " + missingEstimates);
	}

	/**
	 * The work queue is found or created by name, so repeated calls reuse the same queue. The
	 * instruction is created in the PLANNED stage with the current time as its estimated move
	 * time.
	 */
	private WorkInstruction createTestWorkInstruction(UnitFacilityVisit inUfv, WiMoveKindEnum inMoveKindEnum, LocPosition inPosition) throws BizViolation {
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(TEST_WORK_QUEUE, WqTypeEnum.YARD);
		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUfv.getUyvForYard(ContextHelper.getThreadYard()), wq, inMoveKindEnum, WiMoveStageEnum.PLANNED, inPosition);
		wi.setEstimatedMoveTime(new Date());
		// Flushing writes the instruction before the caller ends the session and creates the work
		// assignment for it.
		_hibernateApi.flush();
		return wi;
	}


	/**
	 * Replaces the stored user context with a system user context scoped to the yard whose key is
	 * AGV_YARD_GKEY.
	 */
	private void initiateUserContextFor3C()
			throws BizViolation {
		ArgoUserContextProvider contextProvider = (ArgoUserContextProvider) PortalApplicationContext.getBean("userContextProvider");
		_userContext = contextProvider.getSystemUserContextForScope(ScopeEnum.YARD,
						AGV_YARD_GKEY, Roastery.getBeanFactory());
	}


	/**
	 * Opens its own session to log the PRIMARY path matrix of the thread yard's bin model, which
	 * helps when checking the asserted drive times.
	 */
	private void logYardPathMatrix() {
		startHibernateWithUser(_userContext);
		AbstractBin binModel = ContextHelper.getThreadYard().getYrdBinModel();
		GraphPathMatrixManager graphManager =
						(GraphPathMatrixManager) Roastery.getBean("graphPathMatrixManager");
		IGraphPathMatrix matrix = graphManager.getGraphPathMatrix(binModel,
						"PRIMARY");
		matrix.logNetPathMatrixContents();
		endHibernate();
	}


	private static final Serializable AGV_YARD_GKEY = 1L;

	/**
	 * Captured in setUp after the session is opened at the yard, and reused by each
	 * startHibernateWithUser call in the test.
	 */
	private UserContext _userContext;

	private static final String TEST_WORK_QUEUE = "AGV_WQ";
	private static final String TEST_CAN_AGV_ID = "AGV3CC1";
	private static final String TEST_CAN_CTR_ID = "CANU31000010";
	private static final String CAN_BLOCK_1_STOW = "M012A05";
	private static final String CAN_BLOCK_1_TZ = "C012";
	private static final String CAN_BLOCK_2_STOW = "M013A05";
	private static final String CAN_BLOCK_2_TZ = "C013";
	private static final String AGV_POS = "W012A04";

	private static final String CAN_BLOCK_1_CELL_POS = "AS12J25";
	private static final String CAN_BLOCK_3_CELL_POS = "AS14M28";

	/**
	 * This code is what setUp looks up to decide whether the SNX file must be imported, and the
	 * code it then makes active.
	 */
	private static final String YBM_CODE_3C = "RWG";
	private static final String SNX_YBM_3C = "Test3CYard/3C_bootcamp_yard_with_PB.xml";

	private static final Logger LOGGER = LogManager.getLogger(DtmCantileverOpsSaTestSuite.class);
}
