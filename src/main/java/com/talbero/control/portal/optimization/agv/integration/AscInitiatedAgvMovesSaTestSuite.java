package com.talbero.control.portal.optimization.agv.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvQaTestUtils;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.provider.TwinCntrMoveDataProvider;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Test suite to confirm that ASC initiated TP/TX moves
 * computed by ASCID get pushed to AGVs by AGVID service.
 */
public class AscInitiatedAgvMovesSaTestSuite extends BaseAscDataTestCase {

	//Test Data
	private static final String TEST_TWIN_LOAD_DATA_XML = "testdata/integration/twin/VesselTwinLoadSchedulerTestDataDiffBlock.xml";

	public AscInitiatedAgvMovesSaTestSuite(final String inS) {
		super(inS);
	}

	protected void setUp() throws Exception {
		super.setUp();
		// Clear moves, history, AGVs and ASCs after the base setup, so each test starts without
		// work left over from earlier runs.
		clearTestData();
	}

	public void testAscInitiatedAgvScheduler() throws Exception {
		String fileToTest = "testdata/ascdata/id/singleTestCases/AscInitiatedAgvMovesSaTestSuite.testVesselLoads.xlsx";
		runModelAndSaveResults(fileToTest);
		runCheDispatcher();  // Activate all available WI for scheduling.

		checkJobStepProjectionForAgvs();
	}

	private void clearTestData() {
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		ControlTestUtils.purgeAllAgvs();
		ControlTestUtils.purgeAllAscs();
		endHibernate();
	}

	/**
	 * Checks every AGV. One with no ACCEPTED work assignment must have no job step projections;
	 * one with at least one must have a non-empty list. Only the first ACCEPTED assignment is
	 * logged.
	 */
	private void checkJobStepProjectionForAgvs() throws BizViolation {
		startHibernateAtYard1111();
		final DomainQuery dq = QueryUtils.createDomainQuery(Che.class.getSimpleName());
		dq.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, CheKindEnum.AGV));
		final List<Che> agvList = (List<Che>) _hibernateApi.findEntitiesByDomainQuery(dq);
		for (Che agv : agvList) {
			final List<WorkAssignment> was = getControlFinder().findWorkAssignmentForChe(agv, new WaStatusEnum[]{WaStatusEnum.ACCEPTED});
			// A null result and an empty list both count as unassigned.
			if (was == null || was.isEmpty()) {
				LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN", agv, agv.getCheShortName()));
				List<JobStepProjection> jspList = AgvQaTestUtils.reportJobStepProjections(agv.getCheGkey());
				assertTrue("Job Step Projection List should be empty!", jspList.isEmpty());
			} else {
				final WorkAssignment wa = was.get(0);
				LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", wa, wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(), agv, agv.getCheShortName()));
				List<JobStepProjection> jspList = AgvQaTestUtils.reportJobStepProjections(agv.getCheGkey());
				assertNotNull("Job Step Projection List should not be null!", jspList);
				assertFalse("Job Step Projection List should not be empty!", jspList.isEmpty());
			}
		}
	}

	/**
	 * Schedules an ASC initiated twin load and verifies that the fetch work assignments
	 * for both fetch CHEs of the twin load were scheduled.
	 *
	 * @throws Exception on any setup or scheduling failure
	 */
	public void testComputeAgvFetchTimeForAscInitiatedTwinLoad() throws Exception {
		// Purge in a separate session before loading the twin data, so no moves, AGVs or ASCs from
		// other runs compete with the twin load.
		changeModelForYard1111("567291");
        startHibernateAtYard1111();
        ControlTestUtils.purgeMovesAndHistory();
        ControlTestUtils.purgeAllAgvs();
        ControlTestUtils.purgeAllAscs();
        endHibernate();
        // read in XML data and turn that into data beans
        Collection<BasicVesselTwinLoadJobTestData> data = TwinCntrMoveDataProvider.getVesselTwinLoadTestData(TEST_TWIN_LOAD_DATA_XML).values();
        // Only the first bean from the file is used. The file must hold at least one, or next()
        // throws NoSuchElementException.
        BasicVesselTwinLoadJobTestData twinData = data.iterator().next();
        startHibernateAtYard1111();
        twinData.reset();
        endHibernate();
        // Initialize jobs for ASC.
        startHibernateAtYard1111();
        // set default bollards to STS
        ControlTestUtils.layoutYardWithBollards();
        // set all the WI to be "activated" so they can be translated
        activateTwinLoadMove(twinData);
        StackBlock origin1 = StackBlock.findStackBlock(twinData.getOrigin1AscBlockName());
        StackBlock origin2 = StackBlock.findStackBlock(twinData.getOrigin2AscBlockName());
        // Primary keys are read while the session is open, so they can still be used after
        // endHibernate.
        Serializable[] blocks = {origin1.getPrimaryKey(), origin2.getPrimaryKey()};
        Serializable chePoolGkey = twinData.getCarryChe().getChePool().getPrimaryKey();
        endHibernate();
        // Compute AGV schedules for Twin Move
        ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), chePoolGkey);
        // Run the ASC scheduler for each origin block.
        for (Serializable blockGkey : blocks) {
            // Both keys are passed even if both origins name the same block, in which case that
            // block is scheduled twice.
            runAscidScheduler(blockGkey);
        }

        startHibernateAtYard1111();
        boolean bothMovesScheduled;
        // get the WAs created for the Fetch CHEs in the Twin load to make sure they were scheduled
        WorkAssignment fetchWa1 = getControlFinder().findFirstPendingWorkAssignmentForChe(
                twinData.getFetchChe1(), WaMovePurposeEnum.TRANSFER_OUT);
        WorkAssignment fetchWa2 = getControlFinder().findFirstPendingWorkAssignmentForChe(
                twinData.getFetchChe2(), WaMovePurposeEnum.TRANSFER_OUT);
        // verify that both instructions were scheduled
        bothMovesScheduled = (fetchWa1 != null && fetchWa2 != null);
        assertTrue("Twin move are NOT scheduled; " + fetchWa1 + ", " + fetchWa2, bothMovesScheduled);
        endHibernate();
    }

    /**
     * A twin load job has been received containing the Carry WIs
     * for both containers.  Set the move time for the twin load to two minutes
     * in the past and give the point of work to the carry CHE's pool.
     */
    private void activateTwinLoadMove(BasicVesselTwinLoadJobTestData inTwinData) {
        Calendar calendar = Calendar.getInstance();

        // Dates both moves two minutes before now, e.g. a run at 10:00 stamps 09:58, so the twin
        // load is already due.
        calendar.add(Calendar.MINUTE, -2);
        inTwinData.getCarryWi1().setEstimatedMoveTime(calendar.getTime());
        inTwinData.getCarryWi2().setEstimatedMoveTime(calendar.getTime());
        // activate both moves.  note that the WI for the second container of the pair doesn't know the
        // CHE assigned to it, so assume both pegged on that CHE.
        PointOfWork pow = inTwinData.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
        pow.setPointofworkOwnerPool(inTwinData.getCarryChe().getChePool());
        pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    }

    private static final Logger LOGGER = Logger.getLogger(AscInitiatedAgvMovesSaTestSuite.class);

}
