package com.talbero.control.esb.tls.transformers.outbound;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.ContainerIdentificationBase;
import com.talbero.control.beans.tls.ContainerName;
import com.talbero.control.beans.tls.ContainerQCLoadInformation;
import com.talbero.control.beans.tls.Job;
import com.talbero.control.beans.tls.JobStep;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.QCPosition;
import com.talbero.control.beans.tls.SingleQuadBuildQCLoadTarget;
import com.talbero.control.beans.tls.SingleTandemBuildQCLoadTarget;
import com.talbero.control.beans.tls.TwinQuadBuildQCLoadTarget;
import com.talbero.control.data.tls.TlsVesselTwinLoadJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Tests done for SA.
 *
 */
public class WaEventToTandemJobRequestTransformerSaTestSuite extends WaEventToJobRequestTransformerTestBase {

	public WaEventToTandemJobRequestTransformerSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * We need to check:
	 * DischargeQCId = ? DischargeQCQueue = ? DischargeQCSequence = ?
	 * Quadrant?
	 * RF spots... baseQTBF on LTL
	 * DischargeQCLocation
	 * StowPosition
	 * DischargeAtPOL
	 * TwinLiftApproved
	 * Category?
	 * ContentsWeightDepth
	 * TargetZone
	 * 		* Target area.
	 * 		* Multiple area depths.
	 * YFGap
	 * NominalLength/Width
	 * TransmittalDate
	 * TandemLiftApp
	 * ReeferSetPoint
	 * Actual Weight
	 * Off dock?
	 *
	 * The goal here is to verify where the pertinent QC data gets pulled from
	 * a Discharge work instructions, for the tandem job to be built.
	 *
	 * @throws BizViolation
	 * @throws TimeoutException
	 * @throws InterruptedException
	 */
	public void testAutoShuttleQcLoadJobCreationForWiTandemUnderQC() throws BizViolation, TimeoutException, InterruptedException {

		// Setup runs in its own session. The berth is reset first so every test starts from the
		// same berth state before the directions below are asserted.
		startHibernateAtYard1111();
		resetVesselVisitBerth();

		// Twin pairs setup
		TlsVesselTwinLoadJobTestData data = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		// Planned with a last argument of 0. The quad tests instead plan two data sets, passing 1
		// and 2.
		data.planForTwinAndTandem(false, true, 0);
		data.reset();

		// The session is closed and reopened so the WIs below are loaded only after planning and
		// reset have finished.
		endHibernate();
		startHibernateAtYard1111();

		// Both WIs of the pair must be CARRY_UNDERWAY before dispatch, but only the first one is
		// dispatched.
		WorkInstruction carryWi1 = data.getCarryWi1();
		carryWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		WorkInstruction carryWi2 = data.getCarryWi2();
		carryWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

		// Dispatch carry WI1
		WorkAssignment wa1 = data.dispatchFirstTwinnedCarryWi();

		// The session ends before the message is built, so generating and transforming it happen
		// outside the dispatch session.
		endHibernate();

		// Emulate processing event generation on a carry WI from a QC on quay
		Map<String, Object> eciMessage = generateEciOrderMessage(wa1.getWorkassignmentGkey(), WaStatusEnum.SENDING, 1);
		// Verify we produced a proper Job Request
		Job job = assertsOnRequestAndJob(eciMessage, wa1.getWorkassignmentGkey(), data.getCarryCheName());
		JobStep jobStep = assertsOnJobStep(job, JobTypeEnum.GROUND, 0);

		// A wrong target kind fails here with ClassCastException, not an assertion. A null target
		// passes the cast and is caught by the next line.
		SingleTandemBuildQCLoadTarget loadTarget = (SingleTandemBuildQCLoadTarget) jobStep.getTarget();
		assertNotNull("Jobstep target exists", loadTarget);
		assertNotNull("Main containerId exists", loadTarget.getContainerID());
		assertNotNull("Tandem containerId exists", loadTarget.getTandemContainerID());
		
		ContainerQCLoadInformation loadInfo = loadTarget.getContainerLoadInformation();
		assertNotNull("ContainerLoadInfo exists", loadInfo);
		// Verify the data actually comes from the RIGHT WorkInstruction
		assertEquals("QueueSequence", carryWi1.getWiWorkQueue().getWqOrder(), loadInfo.getJobQueueSequence());
		// longValue() makes a null WI sequence fail with NullPointerException rather than an
		// assertion.
		assertEquals("JobSequence", carryWi1.getWiSequence().longValue(), loadInfo.getJobSequence());
		// TODO Do something with margin?
		assertEquals("WeightMargin", 2000d, loadInfo.getWeightMargin());
		
		// These two only for JAXRB supported models
		ContainerIdentificationBase ctrIdBase = loadInfo.getLogicalPredecessor();
		// A predecessor that is null or is not a ContainerName skips this check entirely.
		if(ctrIdBase instanceof ContainerName) {
			assertEquals("LogicalPredecessor", "STILL UNKNOWN", ((ContainerName) ctrIdBase).getName());
		}

		// These are fixed expected values. All three tests in this suite expect the tandem partner
		// EAST.
		assertEquals("DoorDirection perpendicular to berth orientation", CardinalDirectionEnum.SOUTH, loadTarget.getDoorOrientation());
		assertEquals("TandemRelativeOrientation == berth orientation",  CardinalDirectionEnum.EAST, loadTarget.getTandemRelativePosition());

		assertEquals("QCID", data.getPutChe1Name(), loadTarget.getQCID());
		QCPosition qcPos = loadTarget.getPosition();
		assertEquals("Area/Block", data.getDest1QcTp(), qcPos.getAreaID());
		// The same offset is expected in every test of both suites.
		assertEquals("Offset", 76000l, qcPos.getOffset());

	}

	public void testAutoShuttleQcLoadJobCreationForWiQuadUnderQC() throws BizViolation, TimeoutException, InterruptedException {

		startHibernateAtYard1111();
		resetVesselVisitBerth();

		// Twin pairs setup
		TlsVesselTwinLoadJobTestData tandem1data = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		// Two data sets make up the quad. The first flag is false here and true in the ByTwins
		// test, and that choice leads to a SingleQuadBuildQCLoadTarget rather than a
		// TwinQuadBuildQCLoadTarget.
		tandem1data.planForTwinAndTandem(false, true, 1);
		TlsVesselTwinLoadJobTestData tandem2data = TlsVesselTwinLoadJobTestData.getVesselOtherTwinLoadJobTestData();
		tandem2data.planForTwinAndTandem(false, true, 2);

		tandem1data.reset();
		tandem2data.reset(false);

		endHibernate();
		startHibernateAtYard1111();

		// All four WIs are moved to CARRY_UNDERWAY before anything is dispatched.
		WorkInstruction carryWi11 = tandem1data.getCarryWi1();
		carryWi11.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		WorkInstruction carryWi12 = tandem1data.getCarryWi2();
		carryWi12.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		WorkInstruction carryWi21 = tandem2data.getCarryWi1();
		carryWi21.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		WorkInstruction carryWi22 = tandem2data.getCarryWi2();
		carryWi22.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

		// Let 1st tandem dispatch
		WorkAssignment wa11 = tandem1data.dispatchFirstTwinnedCarryWi();

		// As in the tandem test, the message is built only after the dispatch session is closed.
		endHibernate();

		// Emulate processing event generation on a carry WI from a QC on quay
		Map<String, Object> eciMessage = generateEciOrderMessage(wa11.getWorkassignmentGkey(), WaStatusEnum.SENDING, 1);
		// Verify we produced a proper Job Request
		Job job = assertsOnRequestAndJob(eciMessage, wa11.getWorkassignmentGkey(), tandem1data.getCarryCheName());
		JobStep jobStep = assertsOnJobStep(job, JobTypeEnum.GROUND, 0);

		// Going by the messages, the twin ID holds the first tandem's back container and the
		// tandem ID holds the second tandem's front container.
		SingleQuadBuildQCLoadTarget loadTarget = (SingleQuadBuildQCLoadTarget) jobStep.getTarget();
		assertNotNull("Jobstep target exists", loadTarget);
		assertNotNull("1st tandem front containerId exists", loadTarget.getContainerID());
		assertNotNull("1st tandem back  containerId exists", loadTarget.getTwinContainerID());
		assertNotNull("2nd tandem front containerId exists", loadTarget.getTandemContainerID());

		ContainerQCLoadInformation loadInfo = loadTarget.getContainerLoadInformation();
		assertNotNull("ContainerLoadInfo exists", loadInfo);
		// Verify the data actually comes from the RIGHT WorkInstruction
		assertEquals("QueueSequence", carryWi11.getWiWorkQueue().getWqOrder(), loadInfo.getJobQueueSequence());
		assertEquals("JobSequence", carryWi11.getWiSequence().longValue(), loadInfo.getJobSequence());
		// TODO Do something with margin?
		assertEquals("WeightMargin", 2000d, loadInfo.getWeightMargin());

		// These two only for JAXRB supported models
		ContainerIdentificationBase ctrIdBase = loadInfo.getLogicalPredecessor();
		if(ctrIdBase instanceof ContainerName) {
			assertEquals("LogicalPredecessor", "STILL UNKNOWN", ((ContainerName) ctrIdBase).getName());
		}

		// This test expects the twin companion NORTH and the tandem EAST. The tandem-only test
		// instead expects a SOUTH door.
		assertEquals("Twin companion orientation compared to target", CardinalDirectionEnum.NORTH, loadTarget.getTwinRelativePosition());
		assertEquals("TandemRelativeOrientation == berth orientation",  CardinalDirectionEnum.EAST, loadTarget.getTandemRelativePosition());

		assertEquals("QCID", tandem1data.getPutChe1Name(), loadTarget.getQCID());
		QCPosition qcPos = loadTarget.getPosition();
		assertEquals("Area/Block", tandem1data.getDest1QcTp(), qcPos.getAreaID());
		assertEquals("Offset", 76000l, qcPos.getOffset());

		// now second one
		startHibernateAtYard1111();
		WorkAssignment wa22 = tandem2data.dispatchSecondTwinnedCarryWi();

		endHibernate();

		// Emulate processing event generation on a carry WI from a QC on quay
		Map<String, Object> eciMessage22 = generateEciOrderMessage(wa22.getWorkassignmentGkey(), WaStatusEnum.SENDING, 1);
		// Verify we produced a proper Job Request
		Job job22 = assertsOnRequestAndJob(eciMessage22, wa22.getWorkassignmentGkey(), tandem2data.getCarryCheName());
		JobStep jobStep22 = assertsOnJobStep(job22, JobTypeEnum.GROUND, 0);

		// For the second dispatch only the three container IDs are checked. Load info, directions
		// and position are not.
		SingleQuadBuildQCLoadTarget loadTarget22 = (SingleQuadBuildQCLoadTarget) jobStep22.getTarget();
		assertNotNull("Jobstep target exists", loadTarget22);
		assertNotNull("1st tandem front containerId exists", loadTarget22.getContainerID());
		assertNotNull("1st tandem back  containerId exists", loadTarget22.getTwinContainerID());
		assertNotNull("2nd tandem front containerId exists", loadTarget22.getTandemContainerID());

	}

	public void testAutoShuttleQcLoadJobCreationForWiQuadByTwins() throws BizViolation, TimeoutException, InterruptedException {

		startHibernateAtYard1111();
		resetVesselVisitBerth();

		// Twin pairs setup
		TlsVesselTwinLoadJobTestData tandem1data = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		// The first flag is true here, so the target must be a TwinQuadBuildQCLoadTarget carrying
		// four container IDs.
		tandem1data.planForTwinAndTandem(true, true, 1);
		TlsVesselTwinLoadJobTestData tandem2data = TlsVesselTwinLoadJobTestData.getVesselOtherTwinLoadJobTestData();
		tandem2data.planForTwinAndTandem(true, true, 2);

		tandem1data.reset();
		tandem2data.reset(false);

		endHibernate();
		startHibernateAtYard1111();

		WorkInstruction carryWi11 = tandem1data.getCarryWi1();
		carryWi11.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		WorkInstruction carryWi12 = tandem1data.getCarryWi2();
		carryWi12.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		WorkInstruction carryWi21 = tandem2data.getCarryWi1();
		carryWi21.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		WorkInstruction carryWi22 = tandem2data.getCarryWi2();
		carryWi22.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

		// Let 1st tandem dispatch
		WorkAssignment wa11 = tandem1data.dispatchFirstTwinnedCarryWi();

		endHibernate();

		// Emulate processing event generation on a carry WI from a QC on quay
		Map<String, Object> eciMessage = generateEciOrderMessage(wa11.getWorkassignmentGkey(), WaStatusEnum.SENDING, 1);
		// Verify we produced a proper Job Request
		Job job = assertsOnRequestAndJob(eciMessage, wa11.getWorkassignmentGkey(), tandem1data.getCarryCheName());
		JobStep jobStep = assertsOnJobStep(job, JobTypeEnum.GROUND, 0);

		TwinQuadBuildQCLoadTarget loadTarget = (TwinQuadBuildQCLoadTarget) jobStep.getTarget();
		assertNotNull("Jobstep target exists", loadTarget);
		assertNotNull("1st tandem front containerId exists", loadTarget.getFrontContainerID());
		assertNotNull("1st tandem back  containerId exists", loadTarget.getBackContainerID());
		assertNotNull("2nd tandem front containerId exists", loadTarget.getFrontContainerTandemContainerID());
		assertNotNull("2nd tandem back  containerId exists", loadTarget.getBackContainerTandemContainerID());

		// Load info is checked for the front container only. It must come from carryWi11, the
		// dispatched WI.
		ContainerQCLoadInformation loadInfo = loadTarget.getFrontContainerLoadInformation();
		assertNotNull("ContainerLoadInfo exists", loadInfo);
		// Verify the data actually comes from the RIGHT WorkInstruction
		assertEquals("QueueSequence", carryWi11.getWiWorkQueue().getWqOrder(), loadInfo.getJobQueueSequence());
		assertEquals("JobSequence", carryWi11.getWiSequence().longValue(), loadInfo.getJobSequence());
		// TODO Do something with margin?
		assertEquals("WeightMargin", 2000d, loadInfo.getWeightMargin());

		// These two only for JAXRB supported models
		ContainerIdentificationBase ctrIdBase = loadInfo.getLogicalPredecessor();
		if(ctrIdBase instanceof ContainerName) {
			assertEquals("LogicalPredecessor", "STILL UNKNOWN", ((ContainerName) ctrIdBase).getName());
		}

		// This test expects composition SOUTH, while the under-QC quad test expects a twin
		// direction of NORTH.
		assertEquals("Twin companion orientation compared to target", CardinalDirectionEnum.SOUTH, loadTarget.getCompositionOrientation());
		assertEquals("TandemRelativeOrientation == berth orientation",  CardinalDirectionEnum.EAST, loadTarget.getTandemRelativePosition());

		assertEquals("QCID", tandem1data.getPutChe1Name(), loadTarget.getQCID());
		QCPosition qcPos = loadTarget.getPosition();
		assertEquals("Area/Block", tandem1data.getDest1QcTp(), qcPos.getAreaID());
		assertEquals("Offset", 76000l, qcPos.getOffset());

		// now second one
		startHibernateAtYard1111();
		WorkAssignment wa22 = tandem2data.dispatchSecondTwinnedCarryWi();

		endHibernate();

		// Emulate processing event generation on a carry WI from a QC on quay
		Map<String, Object> eciMessage22 = generateEciOrderMessage(wa22.getWorkassignmentGkey(), WaStatusEnum.SENDING, 1);
		// Verify we produced a proper Job Request
		Job job22 = assertsOnRequestAndJob(eciMessage22, wa22.getWorkassignmentGkey(), tandem2data.getCarryCheName());
		JobStep jobStep22 = assertsOnJobStep(job22, JobTypeEnum.GROUND, 0);

		// For the second dispatch only the four container IDs are checked.
		TwinQuadBuildQCLoadTarget loadTarget22 = (TwinQuadBuildQCLoadTarget) jobStep22.getTarget();
		assertNotNull("Jobstep target exists", loadTarget22);
		assertNotNull("1st tandem front containerId exists", loadTarget22.getFrontContainerID());
		assertNotNull("1st tandem back  containerId exists", loadTarget22.getBackContainerID());
		assertNotNull("2nd tandem front containerId exists", loadTarget22.getFrontContainerTandemContainerID());
		assertNotNull("2nd tandem back  containerId exists", loadTarget22.getBackContainerTandemContainerID());

	}

	@Override
	protected String getYardModelCode() {
		// This suite returns a different yard model code from the twin suite. The fixed directions
		// and offset above are asserted under this model.
		return "240225";
	}

}
