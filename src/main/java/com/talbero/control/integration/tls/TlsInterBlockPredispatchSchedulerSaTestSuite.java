/*
 * Drives an inter-block move through the schedulers and the CHE dispatcher against a TLS ECI, in
 * basic mode with the AGV scheduler or advanced mode with the ASH scheduler. setUp loads an
 * intra-block decker problem definition and turns off event distribution, and tearDown deletes
 * that definition before the base teardown. execute first creates allocation groups covering the
 * blocks of each unit's from and to positions and rebuilds the position cache. It then makes a
 * fresh request recorder and activates the Mule test component with this suite as callback.
 * runInterBlockScenario steps schedulers, dispatcher runs and checklist waits in a fixed order,
 * and checkEciRequests expects five requests in sequence.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.UpdateJobOrderRequest;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.integration.BaseInterBlockMoveSchedulerTestCase;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.IntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.testng.annotations.BeforeTest;

public class TlsInterBlockPredispatchSchedulerSaTestSuite extends BaseInterBlockMoveSchedulerTestCase {


	/**
	 * Kept so tearDown can delete what setUp loaded; null when nothing was loaded or it has
	 * already been removed.
	 */
	private ProblemSolution _intraBlockDeckingAddedProblemSolution;

	private TlsAssertRequests _tlsRequests;


    public TlsInterBlockPredispatchSchedulerSaTestSuite(final String inS) {
        super(inS);
    }

    @Override
    @BeforeTest
    protected void setUp() throws Exception {
        super.setUp();

        switchToDefaultSolveStrategy();

        // Turn off event distribution for the test
        EventBusTestUtils.setEventDistribution(false);

    }

    @Override
    public void tearDown() throws Exception {

    	// The added problem solution is removed while the base fixture is still in place, before
    	// super.tearDown runs.
    	removeAddedDefaultProblemSolution();

    	super.tearDown();
    }

    @Override
    public void testInterBlockJobExecutionAdvanced() throws BizViolation {
        execute(true);
    }

    @Override
    public void testInterBlockJobExecutionBasic() throws BizViolation {
        execute(false);
    }

    private void execute(final boolean inIsAdvancedMode) throws BizViolation {
        failIfNoTlsEci();
        resetTestData(false);

        startHibernateAtYard1111();
        //to get yard information
        Long yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
        // The raw cast relies on getTestDataProvider creating TlsInterblockJobTestData for every
        // entry.
        for (TlsInterblockJobTestData testData : (List<TlsInterblockJobTestData>) (List) getDataList()) {
            testData.getUnitId();
            UnitFacilityVisit ufv = testData.getUfv();
            assertNotNull(ufv);
            WorkInstruction wi = ufv.getLastWorkInstruction();
            assertNotNull(wi);
            LogUtils.forceLogAtInfo(LOGGER, "about to createTestAllocationGroupForUfvFullBlockRange for " + wi.describeWi());

            ArrayList<AbstractBlock> blockList = new ArrayList<>();
            // Blocks from both ends of the last work instruction go into one list, and each gets
            // an allocation group over its full range.
            obtainAbstractBlockFroLocPosition(wi.getWiFromPosition(), blockList);
            obtainAbstractBlockFroLocPosition(wi.getWiToPosition(), blockList);

            for (AbstractBlock block : blockList) {
                YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv, block);
            }

        }

        endHibernate();

        //to be sure cache has the rec
        YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);


        // Created after the data setup, so the five requests asserted later are counted from this
        // point.
        _tlsRequests = TlsAssertRequests.getNewInstance();

        _timer.reportInterval("Start Execution Timer", true);
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);
        try {
            runInterBlockScenario(inIsAdvancedMode);
            awaitResults();
            checkEciRequests();
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    private void runInterBlockScenario(final boolean inIsAdvancedMode)  throws BizViolation {
        // Only the first scheduler run depends on the mode; every later step is the same for both.
        ISolveStatusEvent event = inIsAdvancedMode ? runAdvancedAshScheduler() : runBasicAgvScheduler();
        checkPendingWorkAssignmentsForAgvs();
        runCheDispatcher();
        checkActiveWorkAssignmentsForAgvs();
        runCheDispatcher();
        checkActiveWorkAssignmentsForAgvs();
        // The fetch leg schedules each ASC block, dispatches, and checks FETCH assignments for
        // TRANSFER_OUT. It then waits until fetch and unladen jobs complete before dispatching the
        // laden jobs.
        List<Serializable> blockGkeys = getAscBlocksToSchedule();
        for (Serializable blockGkey : blockGkeys) {
            runAscScheduler(blockGkey);
        }
        runCheDispatcher();
        checkWorkAssignmentsForAscs(SchedulerIntegrationTestCase.CheRole.FETCH, WaMovePurposeEnum.TRANSFER_OUT);
        waitForCheckListItem(CheckListItem.FETCH_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        runCheDispatcher();
        waitForCheckListItem(CheckListItem.LADEN_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
        // After the laden jobs arrive, the ASC blocks are scheduled again, this time for the PUT
        // assignments with TRANSFER_IN.
        for (Serializable blockGkey : blockGkeys) {
            runAscScheduler(blockGkey);
        }
        runCheDispatcher();
        checkWorkAssignmentsForAscs(SchedulerIntegrationTestCase.CheRole.PUT, WaMovePurposeEnum.TRANSFER_IN);
        // This last wait uses a literal 60 instead of MAX_TESTCOMPLETION_TIME_SECS.
        waitForCheckListItem(CheckListItem.PUT_JOBS_COMPLETED_ACK, 60);
    }

    protected void checkEciRequests() {
		_tlsRequests.log();
		// The order is two add-job orders, one update when the pick completes, then two add-job
		// orders for the second leg.
		_tlsRequests.assertRequestCount(5);

		// Add Job Orders
		_tlsRequests.assertRequestSent(0).assertRootType(AddJobOrderRequest.class);
		_tlsRequests.assertRequestSent(1).assertRootType(AddJobOrderRequest.class);

		// Update Job Order - pick complete
		_tlsRequests.assertRequestSent(2).assertRootType(UpdateJobOrderRequest.class);

		// Add Job Orders - 2nd leg job
		_tlsRequests.assertRequestSent(3).assertRootType(AddJobOrderRequest.class);
		_tlsRequests.assertRequestSent(4).assertRootType(AddJobOrderRequest.class);
    }

    @Override
    protected String getTestDataXml() {
    	// Same path as TEST_DATA_XML, written out as a literal.
    	return  "testdata/steadystate/InterBlockTestDataForAshIntTest.xml";
    }

    @Override
    protected InterBlockTestDataProvider getTestDataProvider() {
        // Overrides only the factory method, so every entry the provider builds is a
        // TlsInterblockJobTestData.
        return new InterBlockTestDataProvider() {
            @Override
            protected BasicInterBlockJobTestData createInterBlockTestData() {
                return new TlsInterblockJobTestData();
            }
        };
    }

    @Override
    protected Serializable getActiveWorkAssignmentForCheGkey(final Serializable inCheGkey) {
        // Returns the key of the first work assignment found for the CHE with one of the listed
        // statuses, or null when there is none, inside a yard session.
        return sessionForYard1111().invokeCallable(() -> {
            Che che = Che.hydrate(inCheGkey);
            WaStatusEnum[] allowedStatusForAsh = {WaStatusEnum.UNKNOWN, WaStatusEnum.SENT, WaStatusEnum.SENDING,
                    WaStatusEnum.PENDING_REJECTION, WaStatusEnum.PENDING_COMPLETION, WaStatusEnum.ACCEPTED};
            List<WorkAssignment> was = getControlFinder().findWorkAssignmentForChe(che, allowedStatusForAsh);
            return was.isEmpty() ? null : was.get(0).getWorkassignmentGkey();
        }).getResult();
    }

    private void switchToDefaultSolveStrategy()
            throws Exception {
        try {
            startHibernateWithUser(getTestUserContextAtCpx11());
            // Loads the strategy, data provider and configuration files under the
            // INTRA_BLOCK_DECKER problem type, with the given completion event and solve context
            // classes.
            _intraBlockDeckingAddedProblemSolution =
                    AutomationTestUtils.loadProblemDefinitionInActiveSession(
                            new File(INTRABLOCKDECKER_STRATEGY_FILE),
                            new File(INTRABLOCKDECKER_DATA_PROVIDER_FILE),
                            new File(INTRABLOCKDECKER_CONFIG_PROVIDER_FILE), INTRABLOCKDECKER_PROBLEM_TYPE,
                            SlotChoiceCompletionEvent.class.getName(), IntraBlockDeckerSolveContext.class.getName());
        } finally {
            endHibernate();
        }
    }

    private void removeAddedDefaultProblemSolution() {
        try {
            // The null check skips deletion when setUp never loaded a solution; clearing the field
            // afterwards stops a second delete.
            if (_intraBlockDeckingAddedProblemSolution != null) {
                startHibernateWithUser(getTestUserContextAtCpx11());
                OptimizationTestUtils.deleteProblemSolution(getTestUserContextAtCpx11(), _intraBlockDeckingAddedProblemSolution);
                _intraBlockDeckingAddedProblemSolution = null;
            }
        } finally {
            endHibernate();
        }
    }

    @Override
    protected boolean allowUseOfOtimizationExtensions() {
        // Optimization extensions are disabled for this suite.
        return false;
    }

    protected static final Logger LOGGER = Logger.getLogger(TlsInterBlockPredispatchSchedulerSaTestSuite.class);

    private static final String INTRABLOCKDECKER_STRATEGY_FILE = "extension/system/IntraBlockDeckerSolveStrategy.groovy";
    private static final String INTRABLOCKDECKER_DATA_PROVIDER_FILE = "extension/system/IntraBlockDeckerDefaultDataProvider.groovy";
    private static final String INTRABLOCKDECKER_CONFIG_PROVIDER_FILE = "extension/system/IntraBlockDeckerDefaultConfigurationProvider.groovy";
    private static final String INTRABLOCKDECKER_PROBLEM_TYPE = "INTRA_BLOCK_DECKER";

	private static final String TEST_DATA_XML = "testdata/steadystate/InterBlockTestDataForAshIntTest.xml";

}
