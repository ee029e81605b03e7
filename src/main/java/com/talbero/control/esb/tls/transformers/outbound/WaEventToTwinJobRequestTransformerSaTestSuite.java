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
import com.talbero.control.beans.tls.SingleTwinBuildQCLoadTarget;
import com.talbero.control.beans.tls.TwinQCLoadTarget;
import com.talbero.control.data.tls.TlsVesselTwinLoadJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Tests done for SA.
 */
public class WaEventToTwinJobRequestTransformerSaTestSuite extends WaEventToJobRequestTransformerTestBase {

    public WaEventToTwinJobRequestTransformerSaTestSuite(String inS) {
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
     * * Target area.
     * * Multiple area depths.
     * YFGap
     * NominalLength/Width
     * TransmittalDate
     * TandemLiftApp
     * ReeferSetPoint
     * Actual Weight
     * Off dock?
     * <p>
     * The goal here is to verify where the pertinent QC data gets pulled from
     * a Discharge work instructions, for the twin job to be built.
     */
    public void testAutoShuttleQcLoadJobCreationForWiTwinnedAtAsc() throws BizViolation, TimeoutException, InterruptedException {

        // The berth is reset in the setup session, as in the tandem suite.
        startHibernateAtYard1111();
        resetVesselVisitBerth();

        // Twin pairs setup
        TlsVesselTwinLoadJobTestData data = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        // Unlike the tandem suite, planForTwinAndTandem is not called here; the data is only
        // reset.
        data.reset();

        endHibernate();
        startHibernateAtYard1111();

        WorkInstruction carryWi1 = data.getCarryWi1();
        carryWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        WorkInstruction carryWi2 = data.getCarryWi2();
        carryWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

        // Dispatch the twinned carry WIs
        WorkAssignment wa = data.dispatchTwinnedCarryWi();

        // The message is built only after the dispatch session is closed.
        endHibernate();

        // Emulate processing event generation on a carry WI from a QC on quay
        Map<String, Object> eciMessage = generateEciOrderMessage(wa.getWorkassignmentGkey(), WaStatusEnum.SENDING, 1);
        // Verify we produced a proper Job Request
        Job job = assertsOnRequestAndJob(eciMessage, wa.getWorkassignmentGkey(), data.getCarryCheName());
        JobStep jobStep = assertsOnJobStep(job, JobTypeEnum.GROUND, 0);

        // Both WIs go out in one WA, so a single TwinQCLoadTarget with front and back IDs is
        // expected. Any other target type fails the cast.
        TwinQCLoadTarget loadTarget = (TwinQCLoadTarget) jobStep.getTarget();
        assertNotNull("Jobstep target exists", loadTarget);
        assertNotNull("Front containerId exists", loadTarget.getFrontContainerID());
        assertNotNull("Back containerId exists", loadTarget.getBackContainerID());

        // Only the front container's load info is checked, and it must match carryWi1.
        ContainerQCLoadInformation loadInfo = loadTarget.getFrontContainerLoadInformation();
        assertNotNull("ContainerLoadInfo exists", loadInfo);
        // Verify the data actually comes from the RIGHT WorkInstruction
        assertEquals("QueueSequence", carryWi1.getWiWorkQueue().getWqOrder(), loadInfo.getJobQueueSequence());
        // longValue() makes a null WI sequence fail with NullPointerException.
        assertEquals("JobSequence", carryWi1.getWiSequence().longValue(), loadInfo.getJobSequence());
        // We'll only assert easily testable values...
        assertEquals("WeightMargin", 2000d, loadInfo.getWeightMargin());

        // These two only for JAXRB supported models
        ContainerIdentificationBase ctrIdBase = loadInfo.getLogicalPredecessor();
        if (ctrIdBase instanceof ContainerName) {
            assertEquals("LogicalPredecessor", "STILL UNKNOWN", ((ContainerName) ctrIdBase).getName());
        }

        // Composition SOUTH is the only direction asserted for this case.
        assertEquals("CompositionOrientation", CardinalDirectionEnum.SOUTH, loadTarget.getCompositionOrientation());

        assertEquals("QCID", data.getPutChe1Name(), loadTarget.getQCID());
        QCPosition qcPos = loadTarget.getPosition();
        assertEquals("Area/Block", data.getDest1QcTp(), qcPos.getAreaID());
        assertEquals("Offset", 76000l, qcPos.getOffset());
    }

    public void testAutoShuttleQcLoadJobCreationForWiTwinnedUnderQC() throws BizViolation, TimeoutException, InterruptedException {

        startHibernateAtYard1111();

        resetVesselVisitBerth();

        // Twin pairs setup
        TlsVesselTwinLoadJobTestData data = TlsVesselTwinLoadJobTestData.getTwinLoadFromDiffOriginData();
        // This test uses the different-origin data set. Only the first WI is dispatched, so the
        // target must be a SingleTwinBuildQCLoadTarget that also names its twin.
        data.reset();

        endHibernate();
        startHibernateAtYard1111();

        WorkInstruction carryWi1 = data.getCarryWi1();
        carryWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        WorkInstruction carryWi2 = data.getCarryWi2();
        carryWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

        // Dispatch the first twinned carry WI
        WorkAssignment wa1 = data.dispatchFirstTwinnedCarryWi();

        endHibernate();

        // Emulate processing event generation on a carry WI from a QC on quay
        Map<String, Object> eciMessage = generateEciOrderMessage(wa1.getWorkassignmentGkey(), WaStatusEnum.SENDING, 1);
        // Verify we produced a proper Job Request
        Job job = assertsOnRequestAndJob(eciMessage, wa1.getWorkassignmentGkey(), data.getCarryCheName());
        JobStep jobStep = assertsOnJobStep(job, JobTypeEnum.GROUND, 0);

        // A null target passes the cast and is caught by the next assertion.
        SingleTwinBuildQCLoadTarget loadTarget = (SingleTwinBuildQCLoadTarget) jobStep.getTarget();
        assertNotNull("Jobstep target exists", loadTarget);
        assertNotNull("Main containerId exists", loadTarget.getContainerID());
        assertNotNull("Twin containerId exists", loadTarget.getTwinContainerID());
        
        ContainerQCLoadInformation loadInfo = loadTarget.getContainerLoadInformation();
        assertNotNull("ContainerLoadInfo exists", loadInfo);
        // Verify the data actually comes from the RIGHT WorkInstruction
        assertEquals("QueueSequence", carryWi1.getWiWorkQueue().getWqOrder(), loadInfo.getJobQueueSequence());
        assertEquals("JobSequence", carryWi1.getWiSequence().longValue(), loadInfo.getJobSequence());
        // TODO Do something with margin?
        assertEquals("WeightMargin", 2000d, loadInfo.getWeightMargin());
        
        // These two only for JAXRB supported models
        ContainerIdentificationBase ctrIdBase = loadInfo.getLogicalPredecessor();
        // A predecessor that is null or is not a ContainerName skips this check.
        if(ctrIdBase instanceof ContainerName) {
            assertEquals("LogicalPredecessor", "STILL UNKNOWN", ((ContainerName) ctrIdBase).getName());
        }

        // This test expects a twin direction of NORTH, where the ASC twin test instead expects
        // composition SOUTH.
        assertEquals("TwinRelativeOrientation", CardinalDirectionEnum.NORTH,  loadTarget.getTwinRelativePosition());

        assertEquals("QCID", data.getPutChe1Name(), loadTarget.getQCID());
        QCPosition qcPos = loadTarget.getPosition();
        assertEquals("Area/Block", data.getDest1QcTp(), qcPos.getAreaID());
        assertEquals("Offset", 76000l, qcPos.getOffset());

    }

    @Override
    protected String getYardModelCode() {
        // This suite returns a different yard model code from the tandem suite. The fixed
        // directions and offset above are asserted under this model.
        return "240216";
    }

}
