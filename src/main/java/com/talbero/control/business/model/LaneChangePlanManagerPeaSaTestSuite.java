/*
 * Tests the lane change plan manager against a persisted yard that has two transtainer blocks and
 * one or two RTG machines. Each test writes the models, reads the machine, lane and block gkeys,
 * and creates plans through createTestLcp. It then drives the manager inside separate sessions,
 * often changing a plan's status or time frame directly between calls so that a chosen validation
 * rule is hit. The runAndAssert helpers share one pattern: a null expected key means the call must
 * succeed, and otherwise the call must throw a BizViolation with exactly that message key.
 */
package com.talbero.control.business.model;

import com.google.common.collect.Iterables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.atoms.LaneChangePlanTimeFrameEnum;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinGroup;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

public class LaneChangePlanManagerPeaSaTestSuite extends BaseN4Test {

    /**
     * Fixed inputs that createTestLcp passes to every plan it creates; testCreateLcp checks that
     * each one is stored unchanged.
     */
    private final String _testUserId = "testUser";
    private final String _testPathMessage = "testPathMessage";
    private final String _testExecutionCriteria = "testExecutionCriteria";
    private final String _testMessage = "testMessage";

    /**
     * Both fixtures are loaded before each test; the yard and machine models written in the tests
     * depend on them.
     */
    @Override
    protected Collection<TestFixture> getFixtures() {
        return Arrays.asList(new TestFixture[]{YardFixture.INSTANCE, CheFixture.INSTANCE});
    }

    @Test
    public void testCreateLcp() {

        //Arrange
        final YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
        // Each test builds a new yard from the factory, so gkeys from one test are never reused in
        // another.
        final CheModel cheModel = new CheModel(yardModel);
        final CheBuilder cheBuilder = cheModel.createChe(CheKindEnum.RTG);
        // The models are written before any gkey is read, so the gkeys below refer to the
        // persisted yard and machine.
        harness().writeModels(yardModel, new N4SetupModel[]{cheModel});

        final Long cheGkey = cheBuilder.getCheGkey();
        // getLaneGkey requires the factory yard to have exactly one block group; the plan's origin
        // lane is that group.
        final Long laneGkey = getLaneGkey(yardModel);
        // Across all tests A2 is used as the origin block and A1 as the destination, which
        // testUpdateLcp later swaps.
        final Long originBlockGKey = yardModel.getBlockGkey("A2");
        final Long destinationBlockGKey = yardModel.getBlockGkey("A1");

        //Act
        Long testLcpGkey = createTestLcp(cheGkey, laneGkey, originBlockGKey, destinationBlockGKey);

        //Assert
        session().openAndRun(() -> {
            // Reloading by gkey in a new session checks what was stored, not the in-memory object
            // from creation.
            LaneChangePlan testPlan = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class,
                                                                                      testLcpGkey);
            Assert.assertEquals(_testUserId, testPlan.getLcpCreator());
            Assert.assertNotNull(testPlan.getLcpCreated());
            Assert.assertEquals(cheGkey, testPlan.getLcpCheGkey());
            // A newly created plan is expected to be CONFIRMED straight away; the confirm and
            // cancel tests rely on this starting status.
            Assert.assertEquals(LaneChangePlanStatusEnum.CONFIRMED, testPlan.getLcpStatus());
            Assert.assertEquals(laneGkey, testPlan.getLcpOriginLane().getBgpGkey());
            Assert.assertEquals(originBlockGKey, testPlan.getLcpOriginBlock().getAbnGkey());
            Assert.assertEquals(destinationBlockGKey, testPlan.getLcpDestinationBlock().getAbnGkey());
            Assert.assertEquals(_testPathMessage, testPlan.getLcpPathMessage());
            Assert.assertEquals(_testExecutionCriteria, testPlan.getLcpExecutionCriteria());
            Assert.assertEquals(_testMessage, testPlan.getLcpMessage());
            // Creation leaves the time frame UNKNOWN, so testConfirmLcp has to set a time frame
            // before it can reach the time-frame rules.
            Assert.assertEquals(LaneChangePlanTimeFrameEnum.UNKNOWN, testPlan.getLcpTimeFrame());
        });
    }

    @Test
    public void testFetchAllLcpGkeys() {

        //Arrange
        final YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
        final CheModel cheModel = new CheModel(yardModel);
        final CheBuilder cheBuilder = cheModel.createChe(CheKindEnum.RTG);
        harness().writeModels(yardModel, new N4SetupModel[]{cheModel});

        final Long cheGkey = cheBuilder.getCheGkey();
        final Long laneGkey = getLaneGkey(yardModel);
        final Long originBlockGKey = yardModel.getBlockGkey("A2");
        final Long destinationBlockGKey = yardModel.getBlockGkey("A1");

        //Act and Assert
        final Long testLcpGkey = createTestLcp(cheGkey, laneGkey, originBlockGKey, destinationBlockGKey);
        // The check uses contains rather than equality, so plans created by other code in the same
        // database do not break the test.
        session().openAndRun(() -> {
            LaneChangePlanManagerPea lcpManager = new LaneChangePlanManagerPea();
            List<Long> planKeys = lcpManager.findAllLcpGkeys();
            Assert.assertTrue(planKeys.contains(testLcpGkey));
        });
    }

    @Test
    public void testFetchLcpGkeysForChe() {

        //Arrange
        final YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
        final CheModel cheModel = new CheModel(yardModel);
        final CheBuilder cheBuilderOne = cheModel.createChe(CheKindEnum.RTG);
        // Two RTGs share the same lane and blocks, so the only difference between their plans is
        // the machine gkey used for filtering.
        final CheBuilder cheBuilderTwo = cheModel.createChe(CheKindEnum.RTG);
        harness().writeModels(yardModel, new N4SetupModel[]{cheModel});

        final Long cheGkeyOne = cheBuilderOne.getCheGkey();
        final Long cheGkeyTwo = cheBuilderTwo.getCheGkey();
        final Long laneGkey = getLaneGkey(yardModel);
        final Long originBlockGKey = yardModel.getBlockGkey("A2");
        final Long destinationBlockGKey = yardModel.getBlockGkey("A1");

        //Act
        final Long testLcpGkey = createTestLcp(cheGkeyOne, laneGkey, originBlockGKey, destinationBlockGKey);
        final Long testAltLcpGkey = createTestLcp(cheGkeyTwo, laneGkey, originBlockGKey, destinationBlockGKey);

        //Assert
        session().openAndRun(() -> {
            LaneChangePlanManagerPea lcpManager = new LaneChangePlanManagerPea();
            // The query must return the first machine's plan and exclude the second's, proving it
            // filters by machine rather than returning everything.
            List<Long> planKeys = lcpManager.findLcpGkeysForChe(cheGkeyOne);
            Assert.assertTrue(planKeys.contains(testLcpGkey));
            Assert.assertFalse(planKeys.contains(testAltLcpGkey));
        });
    }

    @Test
    public void testUpdateLcp() {

        //Arrange
        final YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
        final CheModel cheModel = new CheModel(yardModel);
        final CheBuilder cheBuilder = cheModel.createChe(CheKindEnum.RTG);
        harness().writeModels(yardModel, new N4SetupModel[]{cheModel});

        final Long cheGkey = cheBuilder.getCheGkey();
        final Long laneGkey = getLaneGkey(yardModel);
        final Long originBlockGKey = yardModel.getBlockGkey("A2");
        final Long destinationBlockGKey = yardModel.getBlockGkey("A1");
        final Long testLcpGkey = createTestLcp(cheGkey, laneGkey, originBlockGKey, destinationBlockGKey);

        //Act and Assert
        runAndAssertUpdateLcp(-1L, originBlockGKey, destinationBlockGKey, null, null, null,
                              ControlPropertyKeys.LCP_MANAGER_LCP_NOT_FOUND);
        // Here the plan exists but the destination block gkey -1 does not, so BLOCK_NOT_FOUND
        // shows that blocks are validated after the plan lookup.
        runAndAssertUpdateLcp(testLcpGkey, originBlockGKey, -1L, null, null, null,
                              ControlPropertyKeys.LCP_MANAGER_BLOCK_NOT_FOUND);

        // Moving the plan to DISPATCHED in its own session makes the next update see that status
        // and refuse with LCP_UPDATE_FAILED.
        session().openAndRun(() -> {
            LaneChangePlan testPlan = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class,
                                                                                      testLcpGkey);
            testPlan.setLcpStatus(LaneChangePlanStatusEnum.DISPATCHED);
        });

        runAndAssertUpdateLcp(testLcpGkey, originBlockGKey, destinationBlockGKey, null, null, null,
                              ControlPropertyKeys.LCP_MANAGER_LCP_UPDATE_FAILED);

        // Putting the status back to CONFIRMED is needed before the successful update; without it
        // the update would fail again.
        session().openAndRun(() -> {
            LaneChangePlan testPlan = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class,
                                                                                      testLcpGkey);
            testPlan.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
        });

        String pathMessage = "Test Path Message";
        String executionCriteria = "Test Execution Criteria";
        String message = "Test Message";
        // Origin and destination are passed swapped, so the assertions below can tell a real
        // update apart from the values set at creation.
        runAndAssertUpdateLcp(testLcpGkey, destinationBlockGKey, originBlockGKey, pathMessage, executionCriteria
                , message, null);

        session().openAndRun(() -> {
            LaneChangePlan testPlan = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class,
                                                                                      testLcpGkey);
            Assert.assertEquals(destinationBlockGKey, testPlan.getLcpOriginBlock().getAbnGkey());
            Assert.assertEquals(originBlockGKey, testPlan.getLcpDestinationBlock().getAbnGkey());
            Assert.assertEquals(pathMessage, testPlan.getLcpPathMessage());
            Assert.assertEquals(executionCriteria, testPlan.getLcpExecutionCriteria());
            Assert.assertEquals(message, testPlan.getLcpMessage());
        });
    }

    /**
     * Runs updateLcp in its own session. A null expected key means the update must succeed;
     * otherwise it must throw a BizViolation carrying that key.
     */
    private void runAndAssertUpdateLcp(@NotNull Long inLcpGkey,
                                       Long inOriginBlockGkey, @NotNull Long inDestinationBlockGkey,
                                       String inPathMessage, String inExecutionCriteria, String inMessage,
                                       PropertyKey inExpectedErrorPropertyKey) {
        session().openAndRun(() -> {
            LaneChangePlanManagerPea lcpManager = new LaneChangePlanManagerPea();
            try {
                lcpManager.updateLcp(inLcpGkey, inOriginBlockGkey, inDestinationBlockGkey, inPathMessage,
                                     inExecutionCriteria, inMessage);
                // Assert.fail throws an AssertionError, not a BizViolation, so it escapes the
                // catch below and fails the test.
                if (inExpectedErrorPropertyKey != null) {
                    Assert.fail("Exception expected: " + inExpectedErrorPropertyKey);
                }
            } catch (BizViolation inViolation) {
                // A BizViolation that was not expected is rethrown so the test fails with the
                // manager's own error.
                if (inExpectedErrorPropertyKey == null) {
                    throw inViolation;
                } else {
                    Assert.assertEquals("Expected error message not found", inExpectedErrorPropertyKey,
                                        inViolation.getMessageKey());
                }
            }
        });
    }

    @Test
    public void testCompleteLcp() {

        //Arrange
        final YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
        final CheModel cheModel = new CheModel(yardModel);
        final CheBuilder cheBuilder = cheModel.createChe(CheKindEnum.RTG);
        harness().writeModels(yardModel, new N4SetupModel[]{cheModel});

        final Long cheGkey = cheBuilder.getCheGkey();
        final Long laneGkey = getLaneGkey(yardModel);
        final Long originBlockGKey = yardModel.getBlockGkey("A2");
        final Long destinationBlockGKey = yardModel.getBlockGkey("A1");
        final Long testLcpGkey = createTestLcp(cheGkey, laneGkey, originBlockGKey, destinationBlockGKey);

        //Act and Assert
        runAndAssertCompleteLcp(-1L, ControlPropertyKeys.LCP_MANAGER_LCP_NOT_FOUND);

        // A CANCELED plan must not be completed; the expected key is LCP_COMPLETE_FAILED.
        session().openAndRun(() -> {
            LaneChangePlan testPlan = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class,
                                                                                      testLcpGkey);
            testPlan.setLcpStatus(LaneChangePlanStatusEnum.CANCELED);
        });

        runAndAssertCompleteLcp(testLcpGkey, ControlPropertyKeys.LCP_MANAGER_LCP_COMPLETE_FAILED);

        session().openAndRun(() -> {
            LaneChangePlan testPlan = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class,
                                                                                      testLcpGkey);
            // Going back to CONFIRMED is the state from which completion is expected to succeed.
            testPlan.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
        });

        runAndAssertCompleteLcp(testLcpGkey, null);

        session().openAndRun(() -> {
            LaneChangePlan testPlan = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class,
                                                                                      testLcpGkey);
            // The status is read back in a new session to confirm that completeLcp saved
            // COMPLETED, not just set it in memory.
            Assert.assertEquals("Expected COMPLETED status", LaneChangePlanStatusEnum.COMPLETED,
                                testPlan.getLcpStatus());
        });
    }

    /**
     * Same pattern as runAndAssertUpdateLcp but for completeLcp: a null key expects success, a
     * non-null key expects exactly that violation.
     */
    private void runAndAssertCompleteLcp(@NotNull Long inLcpGkey, PropertyKey inExpectedErrorPropertyKey) {
        session().openAndRun(() -> {
            LaneChangePlanManagerPea lcpManager = new LaneChangePlanManagerPea();
            try {
                lcpManager.completeLcp(inLcpGkey);
                if (inExpectedErrorPropertyKey != null) {
                    Assert.fail("Exception expected: " + inExpectedErrorPropertyKey);
                }
            } catch (BizViolation inViolation) {
                if (inExpectedErrorPropertyKey == null) {
                    throw inViolation;
                } else {
                    Assert.assertEquals("Expected error message not found", inExpectedErrorPropertyKey,
                                        inViolation.getMessageKey());
                }
            }
        });
    }

    @Test
    public void testConfirmLcp() {

        //Arrange
        final YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
        final CheModel cheModel = new CheModel(yardModel);
        final CheBuilder cheBuilder = cheModel.createChe(CheKindEnum.RTG);
        harness().writeModels(yardModel, new N4SetupModel[]{cheModel});

        final Long cheGkey = cheBuilder.getCheGkey();
        final Long laneGkey = getLaneGkey(yardModel);
        final Long originBlockGKey = yardModel.getBlockGkey("A2");
        final Long destinationBlockGKey = yardModel.getBlockGkey("A1");

        //Act and Assert

        //Non-existing Lcp -> Error
        runAndAssertConfirmLcp(-1L, ControlPropertyKeys.LCP_MANAGER_LCP_NOT_FOUND);

        final Long testLcpGkey = createTestLcp(cheGkey, laneGkey, originBlockGKey, destinationBlockGKey);

        //Wrong status -> Error
        runAndAssertConfirmLcp(testLcpGkey, ControlPropertyKeys.LCP_MANAGER_LCP_CONFIRM_FAILED_STATUS);

        // With status NEW and time frame T2, the status rule passes and the time-frame rule fails,
        // giving CONFIRM_FAILED_TIMEFRAME.
        session().openAndRun(() -> {
            LaneChangePlan laneChangePlan = (LaneChangePlan) getEntity(LaneChangePlan.class, testLcpGkey);
            laneChangePlan.setLcpStatus(LaneChangePlanStatusEnum.NEW);
            laneChangePlan.setLcpTimeFrame(LaneChangePlanTimeFrameEnum.T2);
        });

        //Non-imminent time-frame -> Error
        runAndAssertConfirmLcp(testLcpGkey, ControlPropertyKeys.LCP_MANAGER_LCP_CONFIRM_FAILED_TIMEFRAME);

        // A second plan for the same machine starts CONFIRMED; it is there to trigger the rule
        // that a machine may not hold two confirmed plans.
        Long testLcpConfirmedGkey = createTestLcp(cheGkey, laneGkey, originBlockGKey, destinationBlockGKey);

        // The first plan moves to T0, which the test expects to pass the time-frame rule, so the
        // next failure comes from the second plan (T5, CONFIRMED) instead.
        session().openAndRun(() -> {
            LaneChangePlan laneChangePlan = (LaneChangePlan) getEntity(LaneChangePlan.class, testLcpGkey);
            laneChangePlan.setLcpTimeFrame(LaneChangePlanTimeFrameEnum.T0);

            LaneChangePlan laneChangePlanConfirmed = (LaneChangePlan) getEntity(LaneChangePlan.class,
                                                                                testLcpConfirmedGkey);
            laneChangePlanConfirmed.setLcpTimeFrame(LaneChangePlanTimeFrameEnum.T5);
        });

        //Another confirmed LCP exists -> Error
        runAndAssertConfirmLcp(testLcpGkey, ControlPropertyKeys.LCP_MANAGER_LCP_CONFIRM_FAILED_CHE_HAS_CONFIRMED_LCP);

        // A third plan for the same machine becomes the earlier plan that blocks confirming the
        // first one.
        Long testLcpEarlierGkey = createTestLcp(cheGkey, laneGkey, originBlockGKey, destinationBlockGKey);

        session().openAndRun(() -> {
            LaneChangePlan laneChangePlan = (LaneChangePlan) getEntity(LaneChangePlan.class, testLcpGkey);
            // The first plan moves to T1 while the third becomes NEW at T0, so the third is
            // earlier than the first for the same machine.
            laneChangePlan.setLcpTimeFrame(LaneChangePlanTimeFrameEnum.T1);

            LaneChangePlan laneChangePlanEarlier = (LaneChangePlan) getEntity(LaneChangePlan.class, testLcpEarlierGkey);
            laneChangePlanEarlier.setLcpStatus(LaneChangePlanStatusEnum.NEW);
            laneChangePlanEarlier.setLcpTimeFrame(LaneChangePlanTimeFrameEnum.T0);

            // Cancelling the second plan in the same session removes the machine's other confirmed
            // plan. Without this the next call would fail with CHE_HAS_CONFIRMED_LCP rather than
            // the earlier-plan error.
            LaneChangePlanManagerPea lcpManager = new LaneChangePlanManagerPea();
            lcpManager.cancelLcp(testLcpConfirmedGkey);
        });

        //Earlier LCP exists -> Error
        runAndAssertConfirmLcp(testLcpGkey, ControlPropertyKeys.LCP_MANAGER_LCP_CONFIRM_FAILED_EARLIER_LCP_FOR_CHE);

        //Successful confirmation
        Long confirmedLcpGkey = runAndAssertConfirmLcp(testLcpEarlierGkey, null);

        //Assert
        session().openAndRun(() -> {
            // Confirming is expected to delete the input plan. The confirmed plan is found through
            // the gkey that confirmLcp returned, not the gkey it was given.
            LaneChangePlan laneChangePlanEarlier = (LaneChangePlan) getEntity(LaneChangePlan.class, testLcpEarlierGkey);
            Assert.assertNull("recommended LCP should have been deleted!", laneChangePlanEarlier);

            LaneChangePlan laneChangePlanConfirmed = (LaneChangePlan) getEntity(LaneChangePlan.class, confirmedLcpGkey);
            Assert.assertEquals("LCP should have been confirmed!",
                                LaneChangePlanStatusEnum.CONFIRMED,
                                laneChangePlanConfirmed.getLcpStatus());
        });
    }

    /**
     * Calls confirmLcp with fixed execution criteria and path message. On success it checks that
     * both were stored on the plan with the returned gkey and returns that gkey; on an expected
     * violation it returns null.
     */
    private Long runAndAssertConfirmLcp(@NotNull Long inLcpGkey, PropertyKey inExpectedErrorPropertyKey) {
        return (Long) session().openAndGet(() -> {
            LaneChangePlanManagerPea lcpManager = new LaneChangePlanManagerPea();
            try {
                // The second argument is stored as execution criteria and the third as path
                // message, as the assertions below show.
                Long lcpGkey = lcpManager.confirmLcp(inLcpGkey,
                                                     "{\"requiredMoves\": [23, 33, 25, 26, 27, 38, 29]}",
                                                     "04A-02B");
                if (inExpectedErrorPropertyKey != null) {
                    Assert.fail("Exception expected: " + inExpectedErrorPropertyKey);
                }
                // The plan is loaded with the returned gkey, because the input plan may no longer
                // exist after confirmation.
                LaneChangePlan lcp = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class, lcpGkey);
                Assert.assertEquals("{\"requiredMoves\": [23, 33, 25, 26, 27, 38, 29]}",
                                    lcp.getLcpExecutionCriteria());
                Assert.assertEquals("04A-02B", lcp.getLcpPathMessage());
                return lcpGkey;
            } catch (BizViolation inViolation) {
                // Returning null tells callers that no plan was confirmed; testConfirmLcp only
                // uses the return value of the call that succeeds.
                if (inExpectedErrorPropertyKey != null) {
                    Assert.assertEquals("Expected error message not found",
                                        inExpectedErrorPropertyKey,
                                        inViolation.getMessageKey());
                    return null;
                }
                // An unexpected violation is rethrown from inside the lambda, so the test fails
                // with the manager's error.
                throw inViolation;
            }
        });
    }

    @Test
    public void testCancelLcp() {

        //Arrange
        final YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
        final CheModel cheModel = new CheModel(yardModel);
        final CheBuilder cheBuilder = cheModel.createChe(CheKindEnum.RTG);
        harness().writeModels(yardModel, new N4SetupModel[]{cheModel});

        final Long cheGkey = cheBuilder.getCheGkey();
        final Long laneGkey = getLaneGkey(yardModel);
        final Long originBlockGKey = yardModel.getBlockGkey("A2");
        final Long destinationBlockGKey = yardModel.getBlockGkey("A1");
        final Long testLcpGkey = createTestLcp(cheGkey, laneGkey, originBlockGKey, destinationBlockGKey);

        //Act and Assert
        session().openAndRun(() -> {
            // This first check confirms the starting status that the cancel rules below are tested
            // against.
            LaneChangePlan testPlan = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class,
                                                                                      testLcpGkey);
            Assert.assertEquals(LaneChangePlanStatusEnum.CONFIRMED, testPlan.getLcpStatus());
        });

        // A NEW plan cannot be cancelled; cancelLcp must throw CANCEL_FAILED_STATUS, and the test
        // expects CONFIRMED as the status it accepts.
        session().openAndRun(() -> {
            LaneChangePlan testPlan = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class,
                                                                                      testLcpGkey);
            testPlan.setLcpStatus(LaneChangePlanStatusEnum.NEW);
        });

        session().openAndRun(() -> {
            LaneChangePlanManagerPea lcpManager = new LaneChangePlanManagerPea();
            try {
                lcpManager.cancelLcp(testLcpGkey);
                // If cancelLcp returns normally, this AssertionError is not caught by the
                // BizViolation catch and fails the test.
                Assert.fail("Exception expected: " + ControlPropertyKeys.LCP_MANAGER_LCP_CANCEL_FAILED_STATUS);
            } catch (BizViolation inViolation) {
                Assert.assertEquals("Expected error message not found",
                                    ControlPropertyKeys.LCP_MANAGER_LCP_CANCEL_FAILED_STATUS,
                                    inViolation.getMessageKey());
            }
        });

        // Restoring CONFIRMED in a separate session is what lets the next cancel succeed.
        session().openAndRun(() -> {
            LaneChangePlan testPlan = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class,
                                                                                      testLcpGkey);
            testPlan.setLcpStatus(LaneChangePlanStatusEnum.CONFIRMED);
        });

        session().openAndRun(() -> {
            LaneChangePlanManagerPea lcpManager = new LaneChangePlanManagerPea();
            lcpManager.cancelLcp(testLcpGkey);
        });

        // The CANCELED status is read back in a new session, so the change must have been saved.
        session().openAndRun(() -> {
            LaneChangePlan testPlan = (LaneChangePlan) HibernateApi.getInstance().get(LaneChangePlan.class,
                                                                                      testLcpGkey);
            Assert.assertEquals(LaneChangePlanStatusEnum.CANCELED, testPlan.getLcpStatus());
        });
    }

    /**
     * Looks up the gkey of the single block group under the thread's yard bin model by group name.
     * Iterables.getOnlyElement throws if the model has no block group or more than one.
     */
    protected Long getLaneGkey(YardModel inYardModel) {
        return (Long) session().openAndGet(() -> {
            String laneName = ((IBlockGroup) Iterables.getOnlyElement(inYardModel.getBlockGroups())).getGroupName();
            AbstractBin yardBinModel = ContextHelper.getThreadYard().getYrdBinModel();
            return BinGroup.findBinGroupFromOwningBinAndName(yardBinModel, laneName).getBgpGkey();
        });
    }

    /**
     * Creates a plan in its own session, using the fixed user, path message, execution criteria
     * and message fields, and returns the new plan's gkey. Tests call it outside any open session.
     */
    protected Long createTestLcp(Long inTestCheGkey,
                                 Long inTestOriginLaneGkey, Long inTestOriginBlockGKey,
                                 Long inTestDestinationBlockGkey) {
        // openAndGet returns Object, so the result is cast to the Long gkey that
        // createLaneChangePlan returns.
        return (Long) session().openAndGet(() -> {
            LaneChangePlanManagerPea lcpManager = new LaneChangePlanManagerPea();
            return lcpManager.createLaneChangePlan(_testUserId,
                                                   inTestCheGkey,
                                                   inTestOriginLaneGkey,
                                                   inTestOriginBlockGKey,
                                                   inTestDestinationBlockGkey,
                                                   _testPathMessage,
                                                   _testExecutionCriteria,
                                                   _testMessage);
        });
    }
}
