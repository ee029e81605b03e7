package com.talbero.control.business.dispatch.cancel;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscMoveManagerPea;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.easymock.EasyMock;

/**
 * The test suite class for the {@link BaseAscDispatchCancellationEvaluator} class.
 */
public class BaseAscDispatchCancellationEvaluatorMockSaTestSuite extends TestCase {

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#determineIfAscDispatchCancelRequired()} returns an
	 * {@link AscDispatchCancellationResponse} instance that recommends not canceling dispatch when the following
	 * conditions are observed:
	 * <ul>
	 * <li>The ASC dispatch cancellation context's ITV WI is being transferred to an AGV.</li>
	 * <li>No transfer move has been dispatched by the ASC dispatch cancellation context.</li>
	 * </ul>
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testDetermineIfAscDispatchCancelRequiredUseCase1() throws Exception {
		// Only the two predicates named below are mocked; determineIfAscDispatchCancelRequired
		// itself runs its real code. No constructor is given to the builder, so none runs and the
		// evaluator's fields keep their default values. Any unmocked check reached here would
		// therefore fail rather than answer. This means the test also proves that evaluation stops
		// once no transfer move is dispatched, before the laden, parking, alternative-move or
		// wait-time checks are reached.
		BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
				addMockedMethod("isAscTransferringToAgv").
				addMockedMethod("isTransferMoveDispatched").
				createMock();
		// atLeastOnce makes verify fail unless the real decision method actually consults each
		// mocked predicate. Reordering the checks so that one of these is skipped breaks the test
		// even when the final answer stays the same.
		EasyMock.expect(evaluator.isAscTransferringToAgv()).andReturn(Boolean.TRUE).atLeastOnce();
		EasyMock.expect(evaluator.isTransferMoveDispatched()).andReturn(Boolean.FALSE).atLeastOnce();
		EasyMock.replay(evaluator);
		AscDispatchCancellationResponse response = evaluator.determineIfAscDispatchCancelRequired();
		Assert.assertFalse("Response should indicate no cancellation required", response.shouldCancelDispatch());
		EasyMock.verify(evaluator);
	}

    /**
     * Verifies that {@link BaseAscDispatchCancellationEvaluator#determineIfAscDispatchCancelRequired()} returns an
     * {@link AscDispatchCancellationResponse} instance that recommends not canceling dispatch when the following
     * conditions are observed:
     * <ul>
     * <li>The ASC dispatch cancellation context's ITV WI is being transferred to an AGV.</li>
     * <li>A transfer move has been dispatched by the ASC dispatch cancellation context.</li>
     * <li>The ASC's transfer move is carrying an unladen transfer WI.</li>
     * <li>The AGV is parked in its assigned transfer TP.</li>
     * </ul>
     *
     * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
     */
    public void testDetermineIfAscDispatchCancelRequiredUseCase2() throws Exception {
        // The parked-in-TP case. alternativeAscMoveExists and both wait-time checks stay unmocked,
        // so the decision must return "do not cancel" as soon as an unladen transfer finds the AGV
        // parked in its TP, without going any further.
        BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
                addMockedMethod("isAscTransferringToAgv").
                addMockedMethod("isTransferMoveDispatched").
                addMockedMethod("isAscTransferInLaden").
                addMockedMethod("isAgvParkedInTp").
                createMock();
        EasyMock.expect(evaluator.isAscTransferringToAgv()).andReturn(Boolean.TRUE).atLeastOnce();
        EasyMock.expect(evaluator.isTransferMoveDispatched()).andReturn(Boolean.TRUE).atLeastOnce();
        // Only the unladen path is exercised; a FALSE here is what lets evaluation continue to the
        // parking check.
        EasyMock.expect(evaluator.isAscTransferInLaden()).andReturn(Boolean.FALSE).atLeastOnce();
        EasyMock.expect(evaluator.isAgvParkedInTp()).andReturn(Boolean.TRUE).atLeastOnce();
        EasyMock.replay(evaluator);
        AscDispatchCancellationResponse response = evaluator.determineIfAscDispatchCancelRequired();
        Assert.assertFalse("Response should indicate no cancellation required", response.shouldCancelDispatch());
        EasyMock.verify(evaluator);
    }

    /**
     * Verifies that {@link BaseAscDispatchCancellationEvaluator#determineIfAscDispatchCancelRequired()} returns an
     * {@link AscDispatchCancellationResponse} instance that recommends not canceling dispatch when the following
     * conditions are observed:
     * <ul>
     * <li>The ASC dispatch cancellation context's ITV WI is being transferred to an AGV.</li>
     * <li>A transfer move has been dispatched by the ASC dispatch cancellation context.</li>
     * <li>The ASC's transfer move is carrying an unladen transfer WI.</li>
     * <li>The AGV is NOT parked in its assigned transfer TP.</li>
     * <li>No serviceable productive {@link AscMove} entity exists for the current ASC mover.</li>
     * </ul>
     *
     * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
     */
    public void testDetermineIfAscDispatchCancelRequiredUseCase3() throws Exception {
        // The same chain one step further. With the AGV not parked, finding no alternative
        // productive move must end the evaluation with "do not cancel". The wait-time checks stay
        // unmocked and would fail if reached.
        BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
                addMockedMethod("isAscTransferringToAgv").
                addMockedMethod("isTransferMoveDispatched").
                addMockedMethod("isAscTransferInLaden").
                addMockedMethod("isAgvParkedInTp").
                addMockedMethod("alternativeAscMoveExists").
                createMock();
        EasyMock.expect(evaluator.isAscTransferringToAgv()).andReturn(Boolean.TRUE).atLeastOnce();
        EasyMock.expect(evaluator.isTransferMoveDispatched()).andReturn(Boolean.TRUE).atLeastOnce();
        EasyMock.expect(evaluator.isAscTransferInLaden()).andReturn(Boolean.FALSE).atLeastOnce();
        EasyMock.expect(evaluator.isAgvParkedInTp()).andReturn(Boolean.FALSE).atLeastOnce();
        EasyMock.expect(evaluator.alternativeAscMoveExists()).andReturn(Boolean.FALSE).atLeastOnce();
        EasyMock.replay(evaluator);
        AscDispatchCancellationResponse response = evaluator.determineIfAscDispatchCancelRequired();
        Assert.assertFalse("Response should indicate no cancellation required", response.shouldCancelDispatch());
        EasyMock.verify(evaluator);
    }

    /**
     * Verifies that {@link BaseAscDispatchCancellationEvaluator#determineIfAscDispatchCancelRequired()} returns an
     * {@link AscDispatchCancellationResponse} instance that recommends not canceling dispatch when the following
     * conditions are observed:
     * <ul>
     * <li>The ASC dispatch cancellation context's ITV WI is being transferred to an AGV.</li>
     * <li>A transfer move has been dispatched by the ASC dispatch cancellation context.</li>
     * <li>The ASC's transfer move is carrying an unladen transfer WI.</li>
     * <li>The AGV is NOT parked in its assigned transfer TP.</li>
     * <li>A serviceable productive {@link AscMove} entity exists for the current ASC mover.</li>
     * <li>The AGV has NOT been given an assignment in production for a period of time equal to or greater than the Allowable Dispatch Wait Time.</li>
     * <li>The current time has NOT exceeded the {@link WorkInstruction}'s dispatch time + maximum delay time window.</li>
     * </ul>
     *
     * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
     */
    public void testDetermineIfAscDispatchCancelRequiredUseCase4() throws Exception {
        // Both wait-time checks are mocked and must each be consulted. When the ETA check does not
        // ask for cancellation, the current-time check is still run afterwards.
        BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
                addMockedMethod("isAscTransferringToAgv").
                addMockedMethod("isTransferMoveDispatched").
                addMockedMethod("isAscTransferInLaden").
                addMockedMethod("isAgvParkedInTp").
                addMockedMethod("alternativeAscMoveExists").
                addMockedMethod("isAscWaitTimeExpiredByAgvEta").
                addMockedMethod("isAscWaitTimeExpiredByCurrentTime").
                createMock();
        EasyMock.expect(evaluator.isAscTransferringToAgv()).andReturn(Boolean.TRUE).atLeastOnce();
        EasyMock.expect(evaluator.isTransferMoveDispatched()).andReturn(Boolean.TRUE).atLeastOnce();
        EasyMock.expect(evaluator.isAscTransferInLaden()).andReturn(Boolean.FALSE).atLeastOnce();
        EasyMock.expect(evaluator.isAgvParkedInTp()).andReturn(Boolean.FALSE).atLeastOnce();
        EasyMock.expect(evaluator.alternativeAscMoveExists()).andReturn(Boolean.TRUE).atLeastOnce();
        // The wait-time checks return response objects rather than booleans, so these mocks let
        // each test control shouldCancelDispatch directly. They are replayed and verified with the
        // evaluator; otherwise they would still be recording and their expectations would go
        // unenforced.
        AscDispatchCancellationResponse etaResponse = EasyMock.createMock(AscDispatchCancellationResponse.class);
        EasyMock.expect(etaResponse.shouldCancelDispatch()).andReturn(Boolean.FALSE).atLeastOnce();
        EasyMock.expect(evaluator.isAscWaitTimeExpiredByAgvEta()).andReturn(etaResponse).atLeastOnce();
        AscDispatchCancellationResponse timeResponse = EasyMock.createMock(AscDispatchCancellationResponse.class);
        EasyMock.expect(timeResponse.shouldCancelDispatch()).andReturn(Boolean.FALSE).atLeastOnce();
        EasyMock.expect(evaluator.isAscWaitTimeExpiredByCurrentTime()).andReturn(timeResponse).atLeastOnce();
        EasyMock.replay(evaluator, etaResponse, timeResponse);
        // "Do not cancel" here depends on both sub-responses declining. Use cases 5 and 6 flip
        // each of them in turn.
        AscDispatchCancellationResponse response = evaluator.determineIfAscDispatchCancelRequired();
        Assert.assertFalse("Response should indicate no cancellation required", response.shouldCancelDispatch());
        EasyMock.verify(evaluator, etaResponse, timeResponse);
    }

    /**
     * Verifies that {@link BaseAscDispatchCancellationEvaluator#determineIfAscDispatchCancelRequired()} returns an
     * {@link AscDispatchCancellationResponse} instance that recommends canceling dispatch when the following
     * conditions are observed:
     * <ul>
     * <li>The ASC dispatch cancellation context's ITV WI is being transferred to an AGV.</li>
     * <li>A transfer move has been dispatched by the ASC dispatch cancellation context.</li>
     * <li>The ASC's transfer move is carrying an unladen transfer WI.</li>
     * <li>The AGV is NOT parked in its assigned transfer TP.</li>
     * <li>A serviceable productive {@link AscMove} entity exists for the current ASC mover.</li>
     * <li>The AGV has been given an assignment in production for a period of time equal to or greater than
     *     the Allowable Dispatch Wait Time.</li>
     * </ul>
     *
     * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
     */
    public void testDetermineIfAscDispatchCancelRequiredUseCase5() throws Exception {
        // isAscWaitTimeExpiredByCurrentTime is not mocked here. Once the ETA check asks for
        // cancellation, the evaluator must return without running the current-time check, because
        // that real code would be running on an instance whose constructor never ran. Together
        // with use case 6, this shows the ETA check is consulted first.
        BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
                addMockedMethod("isAscTransferringToAgv").
                addMockedMethod("isTransferMoveDispatched").
                addMockedMethod("isAscTransferInLaden").
                addMockedMethod("isAgvParkedInTp").
                addMockedMethod("alternativeAscMoveExists").
                addMockedMethod("isAscWaitTimeExpiredByAgvEta").
                createMock();
        EasyMock.expect(evaluator.isAscTransferringToAgv()).andReturn(Boolean.TRUE).atLeastOnce();
        EasyMock.expect(evaluator.isTransferMoveDispatched()).andReturn(Boolean.TRUE).atLeastOnce();
        EasyMock.expect(evaluator.isAscTransferInLaden()).andReturn(Boolean.FALSE).atLeastOnce();
        EasyMock.expect(evaluator.isAgvParkedInTp()).andReturn(Boolean.FALSE).atLeastOnce();
        EasyMock.expect(evaluator.alternativeAscMoveExists()).andReturn(Boolean.TRUE).atLeastOnce();
        AscDispatchCancellationResponse etaResponse = EasyMock.createMock(AscDispatchCancellationResponse.class);
        EasyMock.expect(etaResponse.shouldCancelDispatch()).andReturn(Boolean.TRUE).atLeastOnce();
        EasyMock.expect(evaluator.isAscWaitTimeExpiredByAgvEta()).andReturn(etaResponse).atLeastOnce();
        EasyMock.replay(evaluator, etaResponse);
        AscDispatchCancellationResponse response = evaluator.determineIfAscDispatchCancelRequired();
        // The ETA check alone is enough to require cancellation.
        Assert.assertTrue("Response should indicate dispatch cancellation is required", response.shouldCancelDispatch());
        EasyMock.verify(evaluator, etaResponse);
    }

    /**
     * Verifies that {@link BaseAscDispatchCancellationEvaluator#determineIfAscDispatchCancelRequired()} returns an
     * {@link AscDispatchCancellationResponse} instance that recommends canceling dispatch when the following
     * conditions are observed:
     * <ul>
     * <li>The ASC dispatch cancellation context's ITV WI is being transferred to an AGV.</li>
     * <li>A transfer move has been dispatched by the ASC dispatch cancellation context.</li>
     * <li>The ASC's transfer move is carrying an unladen transfer WI.</li>
     * <li>The AGV is NOT parked in its assigned transfer TP.</li>
     * <li>A serviceable productive {@link AscMove} entity exists for the current ASC mover.</li>
     * <li>The AGV has NOT been given an assignment in production for a period of time equal to or greater than
     *     the Allowable Dispatch Wait Time.</li>
     * <li>The current time has exceeded the {@link WorkInstruction}'s dispatch time + maximum delay time window.</li>
     * </ul>
     *
     * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
     */
    public void testDetermineIfAscDispatchCancelRequiredUseCase6() throws Exception {
        // With the ETA check answering "do not cancel" and the current-time check answering
        // "cancel", the overall answer is "cancel". Either check alone can trigger cancellation,
        // and the second is only reached when the first declines.
        BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
                addMockedMethod("isAscTransferringToAgv").
                addMockedMethod("isTransferMoveDispatched").
                addMockedMethod("isAscTransferInLaden").
                addMockedMethod("isAgvParkedInTp").
                addMockedMethod("alternativeAscMoveExists").
                addMockedMethod("isAscWaitTimeExpiredByAgvEta").
                addMockedMethod("isAscWaitTimeExpiredByCurrentTime").
                createMock();
        EasyMock.expect(evaluator.isAscTransferringToAgv()).andReturn(Boolean.TRUE).atLeastOnce();
        EasyMock.expect(evaluator.isTransferMoveDispatched()).andReturn(Boolean.TRUE).atLeastOnce();
        EasyMock.expect(evaluator.isAscTransferInLaden()).andReturn(Boolean.FALSE).atLeastOnce();
        EasyMock.expect(evaluator.isAgvParkedInTp()).andReturn(Boolean.FALSE).atLeastOnce();
        EasyMock.expect(evaluator.alternativeAscMoveExists()).andReturn(Boolean.TRUE).atLeastOnce();
        AscDispatchCancellationResponse etaResponse = EasyMock.createMock(AscDispatchCancellationResponse.class);
        EasyMock.expect(etaResponse.shouldCancelDispatch()).andReturn(Boolean.FALSE).atLeastOnce();
        EasyMock.expect(evaluator.isAscWaitTimeExpiredByAgvEta()).andReturn(etaResponse).atLeastOnce();
        AscDispatchCancellationResponse timeResponse = EasyMock.createMock(AscDispatchCancellationResponse.class);
        EasyMock.expect(timeResponse.shouldCancelDispatch()).andReturn(Boolean.TRUE).atLeastOnce();
        EasyMock.expect(evaluator.isAscWaitTimeExpiredByCurrentTime()).andReturn(timeResponse).atLeastOnce();
        EasyMock.replay(evaluator, etaResponse, timeResponse);
        AscDispatchCancellationResponse response = evaluator.determineIfAscDispatchCancelRequired();
        Assert.assertTrue("Response should indicate dispatch cancellation is required", response.shouldCancelDispatch());
        EasyMock.verify(evaluator, etaResponse, timeResponse);
    }

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isAscWaitTimeExpiredByAgvEta()} returns a response
	 * instance indicating that dispatch cancellation is not recommended when the ETA dispatching feature is disabled.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testIsAscWaitTimeExpiredByAgvEtaUseCase1() throws Exception {
		// A default EasyMock mock rejects any call that was not recorded. With ETA dispatching
		// disabled, the method must therefore return after this one flag, without reading the ITV
		// work assignment, the CHE or any time values.
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.isEtaDispatchingEnabled()).andReturn(Boolean.FALSE).atLeastOnce();
		EasyMock.replay(context);
		BaseAscDispatchCancellationEvaluator evaluator = new BaseAscDispatchCancellationEvaluator(context);
		AscDispatchCancellationResponse response = evaluator.isAscWaitTimeExpiredByAgvEta();
		Assert.assertFalse("Response should indicate no cancellation required", response.shouldCancelDispatch());
		EasyMock.verify(context);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isAscWaitTimeExpiredByAgvEta()} returns a response
	 * instance indicating that dispatch cancellation is not recommended when the ETA dispatching feature is enabled
	 * but the current WI has not been dispatched to an AGV.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testIsAscWaitTimeExpiredByAgvEtaUseCase2() throws Exception {
		// Enabled, but with no ITV work assignment. The method must answer "do not cancel" without
		// asking a missing assignment for its CHE and without reading the dispatch time or delay
		// window. describeChe is still consulted on this path.
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.isEtaDispatchingEnabled()).andReturn(Boolean.TRUE).atLeastOnce();
		EasyMock.expect(context.getItvWa()).andReturn(null).atLeastOnce();
		EasyMock.expect(context.describeChe()).andReturn("AGV").atLeastOnce();
		EasyMock.replay(context);
		BaseAscDispatchCancellationEvaluator evaluator = new BaseAscDispatchCancellationEvaluator(context);
		AscDispatchCancellationResponse response = evaluator.isAscWaitTimeExpiredByAgvEta();
		Assert.assertFalse("Response should indicate no cancellation required", response.shouldCancelDispatch());
		EasyMock.verify(context);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isAscWaitTimeExpiredByAgvEta()} returns a response
	 * instance indicating that dispatch cancellation is not recommended when all of the following conditions have been
	 * observed:
	 * <ul>
	 * <li>The ETA dispatching feature is enabled.</li>
	 * <li>The current WI has been dispatched to an AGV.</li>
	 * <li>The AGV has not yet been assigned a JSS that contains an ETA value.</li>
	 * </ul>
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testIsAscWaitTimeExpiredByAgvEtaUseCase3() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.isEtaDispatchingEnabled()).andReturn(Boolean.TRUE).atLeastOnce();
		WorkAssignment agvWa = EasyMock.createMock(WorkAssignment.class);
		EasyMock.expect(context.getItvWa()).andReturn(agvWa).atLeastOnce();
		EasyMock.expect(agvWa.describeWa()).andReturn("WA").atLeastOnce();
		Che agv = EasyMock.createMock(Che.class);
		EasyMock.expect(agvWa.getWorkassignmentChe()).andReturn(agv).atLeastOnce();
		// A dispatched transfer-out move leads to the ETA being looked up for the
		// TOROWTOCOLLECTCNTR job step state.
		EasyMock.expect(context.isTransferOutDispatched()).andReturn(Boolean.TRUE).atLeastOnce();
		EasyMock.expect(context.describeChe()).andReturn("CHE").atLeastOnce();
		EasyMock.replay(context, agvWa, agv);
		BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
				addMockedMethod("findJssEta").
				withConstructor(context).
				createMock();
		// A null ETA must end the check with "do not cancel". getDispatchTimeInMillis and
		// getDelayTimeWindow are not recorded on the replayed context, so no time arithmetic may
		// happen on this path.
		EasyMock.expect(evaluator.findJssEta(agvWa, CheJobStepStateEnum.TOROWTOCOLLECTCNTR)).andReturn(null).atLeastOnce();
		AscDispatchCancellationResponse response = evaluator.isAscWaitTimeExpiredByAgvEta();
		Assert.assertFalse("Response should indicate no cancellation required", response.shouldCancelDispatch());
		EasyMock.verify(context, agvWa, agv);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isAscWaitTimeExpiredByAgvEta()} returns a response
	 * instance indicating that dispatch cancellation is not recommended when all of the following conditions are observed:
	 * <ul>
	 * <li>The ETA dispatching feature is enabled.</li>
	 * <li>The current WI has been dispatched to an AGV.</li>
	 * <li>The AGV has been assigned a JSS that contains an ETA value.</li>
	 * <li>The ETA value is less than or equal to the current system time.</li>
	 * </ul>
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testIsAscWaitTimeExpiredByAgvEtaUseCase4() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.isEtaDispatchingEnabled()).andReturn(Boolean.TRUE).atLeastOnce();
		WorkAssignment agvWa = EasyMock.createMock(WorkAssignment.class);
		EasyMock.expect(context.getItvWa()).andReturn(agvWa).atLeastOnce();
		EasyMock.expect(agvWa.describeWa()).andReturn("WA").atLeastOnce();
		Che agv = EasyMock.createMock(Che.class);
		EasyMock.expect(agvWa.getWorkassignmentChe()).andReturn(agv).atLeastOnce();
		EasyMock.expect(context.isTransferOutDispatched()).andReturn(Boolean.TRUE).atLeastOnce();
		EasyMock.expect(context.describeChe()).andReturn("CHE").atLeastOnce();
		EasyMock.expect(context.getDispatchTimeInMillis()).andReturn(ArgoUtils.timeNowMillis()).atLeastOnce();
		// The ETA is compared against the dispatch time plus the delay window, not against the
		// current time alone. Taking the window as seconds, the deadline is dispatch + 600 000 ms.
		// The ETA is captured a few milliseconds after the dispatch time, far inside that
		// deadline, so the answer is "do not cancel".
		EasyMock.expect(context.getDelayTimeWindow()).andReturn(600L).atLeastOnce();
		BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
				withConstructor(context).
				addMockedMethod("findJssEta").
				createMock();
		Date eta = ArgoUtils.timeNow();
		// The lookup must use exactly this work assignment and the TOROWTOCOLLECTCNTR state; the
		// same pairing with a dispatched transfer-out move is pinned in use cases 5 and 6.
		EasyMock.expect(evaluator.findJssEta(agvWa, CheJobStepStateEnum.TOROWTOCOLLECTCNTR)).andReturn(eta).atLeastOnce();
		EasyMock.replay(context, agvWa, agv, evaluator);
		AscDispatchCancellationResponse response = evaluator.isAscWaitTimeExpiredByAgvEta();
		Assert.assertFalse("Response should indicate no cancellation required", response.shouldCancelDispatch());
		EasyMock.verify(context, agvWa, agv, evaluator);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isAscWaitTimeExpiredByAgvEta()} returns a response
	 * instance indicating that dispatch cancellation is required when all of the following conditions are observed:
	 * <ul>
	 * <li>The ETA dispatching feature is enabled.</li>
	 * <li>The current WI has been dispatched to an AGV.</li>
	 * <li>The AGV has been assigned a JSS that contains an ETA value.</li>
	 * <li>The ETA value is greater than the system time + the "Allowable Dispatch Wait Time" threshold.</li>
	 * </ul>
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testIsAscWaitTimeExpiredByAgvEtaUseCase5() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.isEtaDispatchingEnabled()).andReturn(Boolean.TRUE).atLeastOnce();
		WorkAssignment agvWa = EasyMock.createMock(WorkAssignment.class);
		EasyMock.expect(context.getItvWa()).andReturn(agvWa).atLeastOnce();
		EasyMock.expect(agvWa.describeWa()).andReturn("WA").atLeastOnce();
		Che agv = EasyMock.createMock(Che.class);
		EasyMock.expect(agvWa.getWorkassignmentChe()).andReturn(agv).atLeastOnce();
		EasyMock.expect(context.isTransferOutDispatched()).andReturn(Boolean.TRUE).atLeastOnce();
		EasyMock.expect(context.describeChe()).andReturn("CHE").atLeastOnce();
		EasyMock.expect(context.getDispatchTimeInMillis()).andReturn(ArgoUtils.timeNowMillis()).atLeastOnce();
		// Taking the window as seconds, the deadline is dispatch + 60 000 ms.
		EasyMock.expect(context.getDelayTimeWindow()).andReturn(60L).atLeastOnce();
		BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
				withConstructor(context).
				addMockedMethod("findJssEta").
				createMock();
		// The ETA lands about 500 000 ms after the dispatch time, well past the 60 000 ms
		// deadline, so the answer is "cancel".
		Date eta = new Date(ArgoUtils.timeNowMillis() + TimeUnit.SECONDS.toMillis(500));
		EasyMock.expect(evaluator.findJssEta(agvWa, CheJobStepStateEnum.TOROWTOCOLLECTCNTR)).andReturn(eta).atLeastOnce();
		EasyMock.replay(context, agvWa, agv, evaluator);
		AscDispatchCancellationResponse response = evaluator.isAscWaitTimeExpiredByAgvEta();
		Assert.assertTrue("Response should indicate no cancellation required", response.shouldCancelDispatch());
		EasyMock.verify(context, agvWa, agv, evaluator);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isAscWaitTimeExpiredByAgvEta()} returns a response
	 * instance indicating that dispatch cancellation is not recommended when the ETA dispatching feature is enabled
	 * but no dispatch time has been recorded for the current WI.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testIsAscWaitTimeExpiredByAgvEtaUseCase6() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.isEtaDispatchingEnabled()).andReturn(Boolean.TRUE).atLeastOnce();
		WorkAssignment agvWa = EasyMock.createMock(WorkAssignment.class);
		EasyMock.expect(context.getItvWa()).andReturn(agvWa).atLeastOnce();
		EasyMock.expect(agvWa.describeWa()).andReturn("WA").atLeastOnce();
		Che agv = EasyMock.createMock(Che.class);
		EasyMock.expect(agvWa.getWorkassignmentChe()).andReturn(agv).atLeastOnce();
		EasyMock.expect(context.isTransferOutDispatched()).andReturn(Boolean.TRUE).atLeastOnce();
		EasyMock.expect(context.describeChe()).andReturn("CHE").atLeastOnce();
		// A missing dispatch time means there is no deadline to compare with, and the answer is
		// "do not cancel" even though an ETA and a window are present.
		EasyMock.expect(context.getDispatchTimeInMillis()).andReturn(null).atLeastOnce();
		// The window is still read on this path, so reading it cannot depend on the dispatch time
		// being present.
		EasyMock.expect(context.getDelayTimeWindow()).andReturn(60L).atLeastOnce();
		BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
				withConstructor(context).
				addMockedMethod("findJssEta").
				createMock();
		EasyMock.expect(evaluator.findJssEta(agvWa, CheJobStepStateEnum.TOROWTOCOLLECTCNTR)).andReturn(new Date(ArgoUtils.timeNowMillis())).atLeastOnce();
		EasyMock.replay(context, agvWa, agv, evaluator);
		AscDispatchCancellationResponse response = evaluator.isAscWaitTimeExpiredByAgvEta();
		Assert.assertFalse("Response should indicate no cancellation required", response.shouldCancelDispatch());
		EasyMock.verify(context, agvWa, agv, evaluator);
	}

	/**
	 * Asserts that {@link BaseAscDispatchCancellationEvaluator#isAscWaitTimeExpiredByCurrentTime()} returns a response
	 * instance indicating no cancellation is required for the given dispatch time and a 60 second delay time window.
	 *
	 * @param inDispatchTimeInMillis the dispatch time of the current WI, may be <code>null</code>.
	 * @throws Exception thrown if any unexpected errors occur during execution of this test case.
	 */
	private void assertAscWaitTimeExpiredByCurrentTime(Long inDispatchTimeInMillis) throws Exception {
		// describeChe is not recorded here, so the "do not cancel" path of the current-time check
		// must not call it. Use case 2 records it for the cancelling path.
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.getDispatchTimeInMillis()).andReturn(inDispatchTimeInMillis).atLeastOnce();
		EasyMock.expect(context.getDelayTimeWindow()).andReturn(60L).atLeastOnce();
		EasyMock.replay(context);
		BaseAscDispatchCancellationEvaluator evaluator = new BaseAscDispatchCancellationEvaluator(context);
		AscDispatchCancellationResponse response = evaluator.isAscWaitTimeExpiredByCurrentTime();
		Assert.assertFalse("Response should indicate no cancellation required", response.shouldCancelDispatch());
		EasyMock.verify(context);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isAscWaitTimeExpiredByCurrentTime()} returns a response
	 * instance indicating no cancellation is required when any of these conditions occur:
	 * <ul>
	 * <li>The current WI has just been dispatched.</li>
	 * <li><code>null</code> exists on the dispatch cancellation context for the time that the current WI
	 *     was dispatched.</li>
	 * </ul>
	 *
	 * @throws Exception thrown if any unexpected errors occur during execution of this test case.
	 */
	public void testIsAscWaitTimeExpiredByCurrentTimeUseCase1() throws Exception {
		// The dispatch time is now and the window is 60 s, so the deadline is about now + 60 000
		// ms. The check runs within milliseconds and has not expired.
		assertAscWaitTimeExpiredByCurrentTime(ArgoUtils.timeNowMillis());
		// A null dispatch time is treated as not expired, so a missing value never triggers
		// cancellation.
		assertAscWaitTimeExpiredByCurrentTime(null);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isAscWaitTimeExpiredByCurrentTime()} returns a response
	 * instance indicating cancellation is required when all of the following conditions are observed:
	 * <ul>
	 * <li>The delay time window has been set.</li>
	 * <li>The current time has exceeded the sum of the delay time window plus the
	 * time that the current WI was dispatched.</li>
	 * </ul>
	 *
	 * @throws Exception thrown if any unexpected errors occur during execution of this test case.
	 */
	public void testIsAscWaitTimeExpiredByCurrentTimeUseCase2() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		// The dispatch time is now − 600 000 ms. With a 60 s window, the deadline was now − 540
		// 000 ms and has already passed, so the answer is "cancel".
		Long dispatchTimeInMillis = ArgoUtils.timeNowMillis() - TimeUnit.SECONDS.toMillis(600);
		EasyMock.expect(context.getDispatchTimeInMillis()).andReturn(dispatchTimeInMillis).atLeastOnce();
		EasyMock.expect(context.getDelayTimeWindow()).andReturn(60L).atLeastOnce();
		EasyMock.expect(context.describeChe()).andReturn("AGV").atLeastOnce();
		EasyMock.replay(context);
		BaseAscDispatchCancellationEvaluator evaluator = new BaseAscDispatchCancellationEvaluator(context);
		AscDispatchCancellationResponse response = evaluator.isAscWaitTimeExpiredByCurrentTime();
		Assert.assertTrue("Response should indicate no cancellation required", response.shouldCancelDispatch());
		EasyMock.verify(context);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#alternativeAscMoveExists()} returns <code>false</code>
	 * when no ASC WI GKey exists on the dispatch cancellation context.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testAlternativeAscMoveExistsUseCase1() throws Exception {
		// A null ASC WI gkey must give false before any move lookup. getCheGkey is not recorded,
		// so querying moves here would fail the test.
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.getAscWiGkey()).andReturn(null).atLeastOnce();
		EasyMock.expect(context.describeChe()).andReturn("AGV").atLeastOnce();
		EasyMock.replay(context);
		BaseAscDispatchCancellationEvaluator evaluator = new BaseAscDispatchCancellationEvaluator(context);
		boolean doProdMovesExist = evaluator.alternativeAscMoveExists();
		Assert.assertFalse("No AscMove entities should have been found", doProdMovesExist);
		EasyMock.verify(context);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#alternativeAscMoveExists()} returns <code>false</code>
	 * when no ASC moves are found for the current ASC mover.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testAlternativeAscMoveExistsUseCase2() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		WorkInstruction ascWi = EasyMock.createMock(WorkInstruction.class);
		EasyMock.expect(context.getAscWiGkey()).andReturn(1L).atLeastOnce();
		EasyMock.expect(context.describeChe()).andReturn("ASC").atLeastOnce();
		EasyMock.expect(context.getCheGkey()).andReturn(1L).atLeastOnce();
		// getAscMoveManager is mocked so the test supplies the manager itself; the real manager is
		// never consulted.
		BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
				withConstructor(context).
				addMockedMethod("getAscMoveManager").
				createMock();
		IAscMoveManager ascMoveManager = EasyMock.createMock(AscMoveManagerPea.class);
		// Moves are fetched by the value returned from getCheGkey. An empty result gives false.
		EasyMock.expect(ascMoveManager.findMovesByAsc(1L)).andReturn(Collections.<AscMove>emptyList()).atLeastOnce();
		EasyMock.expect(evaluator.getAscMoveManager()).andReturn(ascMoveManager).atLeastOnce();
		EasyMock.replay(context, ascWi, ascMoveManager, evaluator);
		boolean doProdMovesExist = evaluator.alternativeAscMoveExists();
		Assert.assertFalse("No AscMove entities should have been found", doProdMovesExist);
		EasyMock.verify(context, ascWi, ascMoveManager, evaluator);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#alternativeAscMoveExists()} returns <code>false</code>
	 * when no {@link WorkInstruction} GKey value is present on the ASC move.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testAlternativeAscMoveExistsUseCase3() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		WorkInstruction ascWi = EasyMock.createMock(WorkInstruction.class);
		EasyMock.expect(context.getAscWiGkey()).andReturn(1L).atLeastOnce();
		EasyMock.expect(context.describeChe()).andReturn("ASC").atLeastOnce();
		EasyMock.expect(context.getCheGkey()).andReturn(1L).atLeastOnce();
		AscMove ascMove = EasyMock.createMock(AscMove.class);
		// A move without a WI gkey is skipped. productiveAscMoveExists is not mocked here, and
		// reaching it would call isInbound on this move mock, which has no such recording.
		EasyMock.expect(ascMove.getAscmoveWorkInstructionGkey()).andReturn(null).atLeastOnce();
		Collection<AscMove> ascMoveColl = Collections.singletonList(ascMove);
		BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
				withConstructor(context).
				addMockedMethod("getAscMoveManager").
				createMock();
		IAscMoveManager ascMoveManager = EasyMock.createMock(AscMoveManagerPea.class);
		EasyMock.expect(ascMoveManager.findMovesByAsc(1L)).andReturn(ascMoveColl).atLeastOnce();
		EasyMock.expect(evaluator.getAscMoveManager()).andReturn(ascMoveManager).atLeastOnce();
		EasyMock.replay(context, ascWi, ascMoveManager, evaluator, ascMove);
		boolean doProdMovesExist = evaluator.alternativeAscMoveExists();
		Assert.assertFalse("No AscMove entities should have been found", doProdMovesExist);
		EasyMock.verify(context, ascWi, ascMoveManager, evaluator, ascMove);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#alternativeAscMoveExists()} returns <code>false</code>
	 * when the only ASC move found refers to the same {@link WorkInstruction} GKey as the current ASC WI.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testAlternativeAscMoveExistsUseCase4() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		WorkInstruction ascWi = EasyMock.createMock(WorkInstruction.class);
		EasyMock.expect(context.getAscWiGkey()).andReturn(1L).atLeastOnce();
		EasyMock.expect(context.describeChe()).andReturn("ASC").atLeastOnce();
		EasyMock.expect(context.getCheGkey()).andReturn(1L).atLeastOnce();
		AscMove ascMove = EasyMock.createMock(AscMove.class);
		// Gkey 1 equals the context's ASC WI gkey, so this move belongs to the current WI and is
		// not an alternative. It is skipped without the productivity check, which is unmocked here
		// and would fail if called.
		EasyMock.expect(ascMove.getAscmoveWorkInstructionGkey()).andReturn(1L).atLeastOnce();
		Collection<AscMove> ascMoveColl = Collections.singletonList(ascMove);
		BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
				withConstructor(context).
				addMockedMethod("getAscMoveManager").
				createMock();
		IAscMoveManager ascMoveManager = EasyMock.createMock(AscMoveManagerPea.class);
		EasyMock.expect(ascMoveManager.findMovesByAsc(1L)).andReturn(ascMoveColl).atLeastOnce();
		EasyMock.expect(evaluator.getAscMoveManager()).andReturn(ascMoveManager).atLeastOnce();
		EasyMock.replay(context, ascWi, ascMoveManager, evaluator, ascMove);
		boolean doProdMovesExist = evaluator.alternativeAscMoveExists();
		Assert.assertFalse("No AscMove entities should have been found", doProdMovesExist);
		EasyMock.verify(context, ascWi, ascMoveManager, evaluator, ascMove);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#alternativeAscMoveExists()} returns <code>false</code>
	 * when a productive move cannot be found.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testAlternativeAscMoveExistsUseCase5() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		WorkInstruction ascWi = EasyMock.createMock(WorkInstruction.class);
		EasyMock.expect(context.getAscWiGkey()).andReturn(1L).atLeastOnce();
		EasyMock.expect(context.describeChe()).andReturn("ASC").atLeastOnce();
		EasyMock.expect(context.getCheGkey()).andReturn(1L).atLeastOnce();
		AscMove ascMove = EasyMock.createMock(AscMove.class);
		// Gkey 2 differs from the context's gkey 1, so this move is a candidate and its
		// productivity decides the result.
		EasyMock.expect(ascMove.getAscmoveWorkInstructionGkey()).andReturn(2L).atLeastOnce();
		Collection<AscMove> ascMoveColl = Collections.singletonList(ascMove);
		BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
				withConstructor(context).
				addMockedMethods("getAscMoveManager", "productiveAscMoveExists").
				createMock();
		// The argument must be the very move returned by the manager, so the scan passes each move
		// as it is found.
		EasyMock.expect(evaluator.productiveAscMoveExists(ascMove)).andReturn(Boolean.FALSE).atLeastOnce();
		IAscMoveManager ascMoveManager = EasyMock.createMock(AscMoveManagerPea.class);
		EasyMock.expect(ascMoveManager.findMovesByAsc(1L)).andReturn(ascMoveColl).atLeastOnce();
		EasyMock.expect(evaluator.getAscMoveManager()).andReturn(ascMoveManager).atLeastOnce();
		EasyMock.replay(context, ascWi, ascMoveManager, evaluator, ascMove);
		boolean doProdMovesExist = evaluator.alternativeAscMoveExists();
		Assert.assertFalse("No AscMove entities should have been found", doProdMovesExist);
		EasyMock.verify(context, ascWi, ascMoveManager, evaluator, ascMove);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#alternativeAscMoveExists()} returns <code>true</code>
	 * when a productive move is found.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testAlternativeAscMoveExistsUseCase6() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		WorkInstruction ascWi = EasyMock.createMock(WorkInstruction.class);
		EasyMock.expect(context.getAscWiGkey()).andReturn(1L).atLeastOnce();
		EasyMock.expect(context.describeChe()).andReturn("ASC").atLeastOnce();
		EasyMock.expect(context.getCheGkey()).andReturn(1L).atLeastOnce();
		AscMove ascMove = EasyMock.createMock(AscMove.class);
		EasyMock.expect(ascMove.getAscmoveWorkInstructionGkey()).andReturn(2L).atLeastOnce();
		Collection<AscMove> ascMoveColl = Collections.singletonList(ascMove);
		BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
				withConstructor(context).
				addMockedMethods("getAscMoveManager", "productiveAscMoveExists").
				createMock();
		// A productive candidate makes the method return true. With a single-element list, this
		// does not show whether the scan stops at the first match.
		EasyMock.expect(evaluator.productiveAscMoveExists(ascMove)).andReturn(Boolean.TRUE).atLeastOnce();
		IAscMoveManager ascMoveManager = EasyMock.createMock(AscMoveManagerPea.class);
		EasyMock.expect(ascMoveManager.findMovesByAsc(1L)).andReturn(ascMoveColl).atLeastOnce();
		EasyMock.expect(evaluator.getAscMoveManager()).andReturn(ascMoveManager).atLeastOnce();
		EasyMock.replay(context, ascWi, ascMoveManager, evaluator, ascMove);
		boolean doProdMovesExist = evaluator.alternativeAscMoveExists();
		Assert.assertTrue("No AscMove entities should have been found", doProdMovesExist);
		EasyMock.verify(context, ascWi, ascMoveManager, evaluator, ascMove);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#productiveAscMoveExists(AscMove)} returns
	 * <code>true</code> when an inbound move is provided.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testProductiveAscMoveExistsUseCase1() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		// describeChe is recorded only in the cases that return true. Use cases 4 and 5 give the
		// context no recordings, so a false result must not describe the CHE.
		EasyMock.expect(context.describeChe()).andReturn("ASC").atLeastOnce();
		AscMove ascMove = EasyMock.createMock(AscMove.class);
		EasyMock.expect(ascMove.isInbound()).andReturn(Boolean.TRUE).atLeastOnce();
		// anyTimes lets an inbound move alone decide the result, whether or not isOutbound is also
		// read.
		EasyMock.expect(ascMove.isOutbound()).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.replay(context, ascMove);
		BaseAscDispatchCancellationEvaluator evaluator = new BaseAscDispatchCancellationEvaluator(context);
		boolean doProdMovesExist = evaluator.productiveAscMoveExists(ascMove);
		Assert.assertTrue("No AscMove entities should have been found", doProdMovesExist);
		EasyMock.verify(context, ascMove);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#productiveAscMoveExists(AscMove)} returns
	 * <code>true</code> when an outbound move is provided.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testProductiveAscMoveExistsUseCase2() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.describeChe()).andReturn("ASC").atLeastOnce();
		AscMove ascMove = EasyMock.createMock(AscMove.class);
		EasyMock.expect(ascMove.isInbound()).andReturn(Boolean.FALSE).atLeastOnce();
		EasyMock.expect(ascMove.isOutbound()).andReturn(Boolean.TRUE).atLeastOnce();
		EasyMock.replay(context, ascMove);
		BaseAscDispatchCancellationEvaluator evaluator = new BaseAscDispatchCancellationEvaluator(context);
		boolean doProdMovesExist = evaluator.productiveAscMoveExists(ascMove);
		Assert.assertTrue("No AscMove entities should have been found", doProdMovesExist);
		EasyMock.verify(context, ascMove);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#productiveAscMoveExists(AscMove)} returns
	 * <code>true</code> when a rehandle move is provided that has a related WI.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testProductiveAscMoveExistsUseCase3() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.describeChe()).andReturn("ASC").atLeastOnce();
		AscMove ascMove = EasyMock.createMock(AscMove.class);
		EasyMock.expect(ascMove.isInbound()).andReturn(Boolean.FALSE).atLeastOnce();
		EasyMock.expect(ascMove.isOutbound()).andReturn(Boolean.FALSE).atLeastOnce();
		// A move that is neither inbound nor outbound but is a rehandle is handed to
		// isRelatedWiForRehandle.
		EasyMock.expect(ascMove.isRehandle()).andReturn(Boolean.TRUE).atLeastOnce();
		BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
				withConstructor(context).
				addMockedMethods("isRelatedWiForRehandle").
				createMock();
		// With no count given, EasyMock expects exactly one call, so the rehandle check runs once
		// per move.
		EasyMock.expect(evaluator.isRelatedWiForRehandle(ascMove)).andReturn(Boolean.TRUE);
		EasyMock.replay(context, ascMove, evaluator);
		boolean doProdMovesExist = evaluator.productiveAscMoveExists(ascMove);
		Assert.assertTrue("No AscMove entities should have been found", doProdMovesExist);
		EasyMock.verify(context, ascMove, evaluator);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#productiveAscMoveExists(AscMove)} returns
	 * <code>false</code> when a rehandle move is provided that has no related WI.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testProductiveAscMoveExistsUseCase4() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		AscMove ascMove = EasyMock.createMock(AscMove.class);
		EasyMock.expect(ascMove.isInbound()).andReturn(Boolean.FALSE).atLeastOnce();
		EasyMock.expect(ascMove.isOutbound()).andReturn(Boolean.FALSE).atLeastOnce();
		EasyMock.expect(ascMove.isRehandle()).andReturn(Boolean.TRUE).atLeastOnce();
		BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
				withConstructor(context).
				addMockedMethods("isRelatedWiForRehandle").
				createMock();
		// A rehandle without a related WI is not productive.
		EasyMock.expect(evaluator.isRelatedWiForRehandle(ascMove)).andReturn(Boolean.FALSE);
		EasyMock.replay(context, ascMove, evaluator);
		boolean doProdMovesExist = evaluator.productiveAscMoveExists(ascMove);
		Assert.assertFalse("No AscMove entities should have been found", doProdMovesExist);
		EasyMock.verify(context, ascMove, evaluator);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#productiveAscMoveExists(AscMove)} returns
	 * <code>false</code> when an "other" move is provided (i.e.: not inbound, outbound or rehandle).
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testProductiveAscMoveExistsUseCase5() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		AscMove ascMove = EasyMock.createMock(AscMove.class);
		EasyMock.expect(ascMove.isInbound()).andReturn(Boolean.FALSE).atLeastOnce();
		EasyMock.expect(ascMove.isOutbound()).andReturn(Boolean.FALSE).atLeastOnce();
		// A move that is neither inbound, outbound nor rehandle gives false.
		// isRelatedWiForRehandle is not mocked here, and its real code would call
		// getAscmoveRelatedWorkInstruction, which is not recorded, so the rehandle check must not
		// run.
		EasyMock.expect(ascMove.isRehandle()).andReturn(Boolean.FALSE).atLeastOnce();
		EasyMock.replay(context, ascMove);
		BaseAscDispatchCancellationEvaluator evaluator = new BaseAscDispatchCancellationEvaluator(context);
		boolean doProdMovesExist = evaluator.productiveAscMoveExists(ascMove);
		Assert.assertFalse("No AscMove entities should have been found", doProdMovesExist);
		EasyMock.verify(context, ascMove);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isRelatedWiForRehandle(AscMove)} returns results
	 * indicating that a related WI does not exist.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testIsRelatedWiForRehandleUseCase1() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.describeChe()).andReturn("ASC").atLeastOnce();
		AscMove ascMove = EasyMock.createMock(AscMove.class);
		// A null related WI gives false before any block comparison.
		EasyMock.expect(ascMove.getAscmoveRelatedWorkInstruction()).andReturn(null).atLeastOnce();
		EasyMock.replay(context, ascMove);
		BaseAscDispatchCancellationEvaluator evaluator = new BaseAscDispatchCancellationEvaluator(context);
		boolean isRehandleOrRelated = evaluator.isRelatedWiForRehandle(ascMove);
		Assert.assertFalse("No related WI should have been found on AscMove", isRehandleOrRelated);
		EasyMock.verify(context, ascMove);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isRelatedWiForRehandle(AscMove)} returns
	 * <code>false</code> when the related WI's positions do not belong to different blocks.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testIsRelatedWiForRehandleUseCase2() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.describeChe()).andReturn("ASC").atLeastOnce();
		AscMove ascMove = EasyMock.createMock(AscMove.class);
		WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
		// anyTimes leaves open whether, and in which order, the positions are fetched. Both are
		// null, so the order of arguments to doPositionsBelongToDifferentBlocks cannot be told
		// apart by these tests.
		EasyMock.expect(wi.getWiToPosition()).andReturn(null).anyTimes();
		EasyMock.expect(wi.getWiFromPosition()).andReturn(null).anyTimes();
		EasyMock.expect(ascMove.getAscmoveRelatedWorkInstruction()).andReturn(wi).atLeastOnce();
		BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
				withConstructor(context).
				addMockedMethods("doPositionsBelongToDifferentBlocks").
				createMock();
		// If the related WI's positions are in the same block, the rehandle has no related WI.
		EasyMock.expect(evaluator.doPositionsBelongToDifferentBlocks(null, null)).andReturn(Boolean.FALSE).atLeastOnce();
		EasyMock.replay(context, ascMove, wi, evaluator);
		boolean isRehandleOrRelated = evaluator.isRelatedWiForRehandle(ascMove);
		Assert.assertFalse("No related WI should have been found on AscMove", isRehandleOrRelated);
		EasyMock.verify(context, ascMove, wi, evaluator);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isRelatedWiForRehandle(AscMove)} returns
	 * <code>true</code> when the related WI's positions belong to different blocks.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testIsRelatedWiForRehandleUseCase3() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.describeChe()).andReturn("ASC").atLeastOnce();
		AscMove ascMove = EasyMock.createMock(AscMove.class);
		WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
		EasyMock.expect(wi.getWiToPosition()).andReturn(null).anyTimes();
		EasyMock.expect(wi.getWiFromPosition()).andReturn(null).anyTimes();
		EasyMock.expect(ascMove.getAscmoveRelatedWorkInstruction()).andReturn(wi).atLeastOnce();
		BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
				withConstructor(context).
				addMockedMethods("doPositionsBelongToDifferentBlocks").
				createMock();
		// If the related WI's from and to positions lie in different blocks, the rehandle counts
		// as related, and so as productive.
		EasyMock.expect(evaluator.doPositionsBelongToDifferentBlocks(null, null)).andReturn(Boolean.TRUE).atLeastOnce();
		EasyMock.replay(context, ascMove, wi, evaluator);
		boolean isRehandleOrRelated = evaluator.isRelatedWiForRehandle(ascMove);
		Assert.assertTrue("No related WI should have been found on AscMove", isRehandleOrRelated);
		EasyMock.verify(context, ascMove, wi, evaluator);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isAgvParkedInTp()} returns results indicating that
	 * an AGV has not been dispatched to the current WI.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testIsAgvParkedInTpUseCase1() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.describeChe()).andReturn("ASC").atLeastOnce();
		// Without an ITV, the result is false before the transfer TP is read, since getTransferTp
		// is not recorded.
		EasyMock.expect(context.getItv()).andReturn(null).atLeastOnce();
		EasyMock.replay(context);
		BaseAscDispatchCancellationEvaluator evaluator = new BaseAscDispatchCancellationEvaluator(context);
		boolean isAgvParkedInTp = evaluator.isAgvParkedInTp();
		Assert.assertFalse("No AGV should be dispatched to the WI", isAgvParkedInTp);
		EasyMock.verify(context);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isAgvParkedInTp()} returns results indicating that
	 * the AGV dispatched to the current WI is not parked in the same block as the transfer TP.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testIsAgvParkedInTpUseCase2() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.describeChe()).andReturn("ASC").atLeastOnce();
		EasyMock.expect(context.getTransferTp()).andReturn(null).atLeastOnce();
		Che agv = EasyMock.createMock(Che.class);
		EasyMock.expect(context.getItv()).andReturn(agv).atLeastOnce();
		EasyMock.expect(agv.getCheLastKnownLocPos()).andReturn(null).atLeastOnce();
		BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
				withConstructor(context).
				addMockedMethods("doPositionsBelongToDifferentBlocks").
				createMock();
		// Parked means the positions are not in different blocks. When this helper is not mocked,
		// it answers true for null positions (see testDoPositionsBelongToDifferentBlocks), so an
		// AGV without a last-known position, or a missing transfer TP, reads as not parked.
		EasyMock.expect(evaluator.doPositionsBelongToDifferentBlocks(null, null)).andReturn(Boolean.TRUE).atLeastOnce();
		EasyMock.replay(context, agv, evaluator);
		boolean isAgvParkedInTp = evaluator.isAgvParkedInTp();
		Assert.assertFalse("The AGV should not be parked in the same block as the transfer TP", isAgvParkedInTp);
		EasyMock.verify(context, agv, evaluator);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isAgvParkedInTp()} returns results indicating that
	 * the AGV dispatched to the current WI is parked in the same block as the assigned transfer TP.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testIsAgvParkedInTpUseCase3() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.describeChe()).andReturn("ASC").atLeastOnce();
		EasyMock.expect(context.getTransferTp()).andReturn(null).atLeastOnce();
		Che agv = EasyMock.createMock(Che.class);
		EasyMock.expect(context.getItv()).andReturn(agv).atLeastOnce();
		EasyMock.expect(agv.getCheLastKnownLocPos()).andReturn(null).atLeastOnce();
		BaseAscDispatchCancellationEvaluator evaluator = EasyMock.createMockBuilder(BaseAscDispatchCancellationEvaluator.class).
				withConstructor(context).
				addMockedMethods("doPositionsBelongToDifferentBlocks").
				createMock();
		// A same-block answer from the helper is what makes the AGV count as parked in its TP.
		EasyMock.expect(evaluator.doPositionsBelongToDifferentBlocks(null, null)).andReturn(Boolean.FALSE).atLeastOnce();
		EasyMock.replay(context, agv, evaluator);
		boolean isAgvParkedInTp = evaluator.isAgvParkedInTp();
		Assert.assertTrue("The AGV should be parked in the same block as the transfer TP", isAgvParkedInTp);
		EasyMock.verify(context, agv, evaluator);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isTransferMoveDispatched()} correctly returns <code>true</code>
	 * when an inbound ASC move has been dispatched and an outbound move has not.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testIsTransferMoveDispatchedUseCase1() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		// anyTimes allows the OR to short-circuit, so either flag may go unread.
		EasyMock.expect(context.isTransferInDispatched()).andReturn(Boolean.TRUE).anyTimes();
		EasyMock.expect(context.isTransferOutDispatched()).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.replay(context);
		BaseAscDispatchCancellationEvaluator evaluator = new BaseAscDispatchCancellationEvaluator(context);
		boolean isMoveDispatched = evaluator.isTransferMoveDispatched();
		Assert.assertTrue("A transfer out move should be dispatched", isMoveDispatched);
		EasyMock.verify(context);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isTransferMoveDispatched()} correctly returns <code>true</code>
	 * when an outbound ASC move has been dispatched and an inbound move has not.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testIsTransferMoveDispatchedUseCase2() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.isTransferInDispatched()).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.expect(context.isTransferOutDispatched()).andReturn(Boolean.TRUE).anyTimes();
		EasyMock.replay(context);
		BaseAscDispatchCancellationEvaluator evaluator = new BaseAscDispatchCancellationEvaluator(context);
		boolean isMoveDispatched = evaluator.isTransferMoveDispatched();
		Assert.assertTrue("A transfer out move should be dispatched", isMoveDispatched);
		EasyMock.verify(context);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isTransferMoveDispatched()} correctly returns <code>true</code>
	 * when both an inbound and an outbound ASC move has been dispatched.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testIsTransferMoveDispatchedUseCase3() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.isTransferInDispatched()).andReturn(Boolean.TRUE).anyTimes();
		EasyMock.expect(context.isTransferOutDispatched()).andReturn(Boolean.TRUE).anyTimes();
		EasyMock.replay(context);
		BaseAscDispatchCancellationEvaluator evaluator = new BaseAscDispatchCancellationEvaluator(context);
		boolean isMoveDispatched = evaluator.isTransferMoveDispatched();
		Assert.assertTrue("A transfer out move should be dispatched", isMoveDispatched);
		EasyMock.verify(context);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#isTransferMoveDispatched()} correctly returns false
	 * when neither an inbound nor an outbound ASC move has been dispatched.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testIsTransferMoveDispatchedUseCase4() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		EasyMock.expect(context.isTransferInDispatched()).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.expect(context.isTransferOutDispatched()).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.replay(context);
		BaseAscDispatchCancellationEvaluator evaluator = new BaseAscDispatchCancellationEvaluator(context);
		boolean isMoveDispatched = evaluator.isTransferMoveDispatched();
		Assert.assertFalse("A transfer out move should be dispatched", isMoveDispatched);
		EasyMock.verify(context);
	}

	/**
	 * Verifies that {@link BaseAscDispatchCancellationEvaluator#doPositionsBelongToDifferentBlocks(LocPosition, LocPosition)}
	 * will return true when a null {@link LocPosition} instance is provided.
	 *
	 * @throws Exception Thrown if any unexpected errors are encountered during execution of this test case.
	 */
	public void testDoPositionsBelongToDifferentBlocks() throws Exception {
		AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
		// The context is replayed with no recordings, so the helper must not touch the context at
		// all.
		EasyMock.replay(context);
		BaseAscDispatchCancellationEvaluator evaluator = new BaseAscDispatchCancellationEvaluator(context);
		// Null positions count as belonging to different blocks. Callers that turn "different
		// blocks" into "not parked" or "related" inherit this for missing positions.
		Assert.assertTrue("Should return true when passing a null LocPosition object", evaluator.doPositionsBelongToDifferentBlocks(null, null));
		EasyMock.verify(context);
	}

    /**
     * Verifies that {@link BaseAscDispatchCancellationEvaluator#isAscTransferInLaden()} returns <code>false</code>
     * when the ASC WI is null.
     *
     * @throws Exception thrown if there are any errors during execution of this test method.
     */
    public void testAscTransferInLadenWiIsNull() throws Exception {
        AscDispatchCancellationContext contextMock = EasyMock.createMock(AscDispatchCancellationContext.class);
        // once() means the ASC WI is fetched exactly once. A null WI gives false before
        // isTransferInDispatched is asked, since that call is not recorded here.
        EasyMock.expect(contextMock.getAscWi()).andReturn(null).once();
        EasyMock.replay(contextMock);
        BaseAscDispatchCancellationEvaluator baseAscDispatchCancellationEvaluator =
                new BaseAscDispatchCancellationEvaluator(contextMock);
        Assert.assertFalse(baseAscDispatchCancellationEvaluator.isAscTransferInLaden());
        EasyMock.verify(contextMock);
    }

    /**
     * Verifies that {@link BaseAscDispatchCancellationEvaluator#isAscTransferInLaden()} returns <code>false</code>
     * when the ITV WI is <i>not</i> being transferred to ASC.
     *
     * @throws Exception thrown if there are any errors during execution of this test method.
     */
    public void testAscTransferInLadenNotDispatched() throws Exception {
        AscDispatchCancellationContext contextMock = EasyMock.createMock(AscDispatchCancellationContext.class);
        WorkInstruction ascWiMock = EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(contextMock.getAscWi()).andReturn(ascWiMock).once();
        // The checks run in order: WI present, then transfer-in dispatched, then being carried.
        // isBeingCarried is not recorded, so an undispatched transfer-in must stop the check.
        EasyMock.expect(contextMock.isTransferInDispatched()).andReturn(false).once();
        EasyMock.replay(contextMock, ascWiMock);
        BaseAscDispatchCancellationEvaluator baseAscDispatchCancellationEvaluator =
                new BaseAscDispatchCancellationEvaluator(contextMock);
        Assert.assertFalse(baseAscDispatchCancellationEvaluator.isAscTransferInLaden());
        EasyMock.verify(contextMock, ascWiMock);
    }

    /**
     * Verifies that {@link BaseAscDispatchCancellationEvaluator#isAscTransferInLaden()} returns <code>false</code>
     * when the ASC WI is <i>not</i> being carried.
     *
     * @throws Exception thrown if there are any errors during execution of this test method.
     */
    public void testAscTransferInLadenAscIsNotBeingCarried() throws Exception {
        AscDispatchCancellationContext contextMock = EasyMock.createMock(AscDispatchCancellationContext.class);
        WorkInstruction ascWiMock = EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(contextMock.getAscWi()).andReturn(ascWiMock).once();
        EasyMock.expect(contextMock.isTransferInDispatched()).andReturn(true).once();
        EasyMock.expect(ascWiMock.isBeingCarried()).andReturn(false).once();
        EasyMock.replay(contextMock, ascWiMock);
        BaseAscDispatchCancellationEvaluator baseAscDispatchCancellationEvaluator =
                new BaseAscDispatchCancellationEvaluator(contextMock);
        Assert.assertFalse(baseAscDispatchCancellationEvaluator.isAscTransferInLaden());
        EasyMock.verify(contextMock, ascWiMock);
    }

    /**
     * Verifies that {@link BaseAscDispatchCancellationEvaluator#isAscTransferInLaden()} returns <code>true</code>
     * because the ASC WI is being carried.
     *
     * @throws Exception thrown if there are any errors during execution of this test method.
     */
    public void testDoNotCancelLadenTransferInAscIsBeingCarried() throws Exception {
        AscDispatchCancellationContext contextMock = EasyMock.createMock(AscDispatchCancellationContext.class);
        WorkInstruction ascWiMock = EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(contextMock.getAscWi()).andReturn(ascWiMock).once();
        EasyMock.expect(contextMock.isTransferInDispatched()).andReturn(true).once();
        // Laden only when all three hold: a WI is present, the transfer-in is dispatched and the
        // WI is being carried.
        EasyMock.expect(ascWiMock.isBeingCarried()).andReturn(true).once();
        EasyMock.replay(contextMock, ascWiMock);
        BaseAscDispatchCancellationEvaluator baseAscDispatchCancellationEvaluator =
                new BaseAscDispatchCancellationEvaluator(contextMock);
        Assert.assertTrue(baseAscDispatchCancellationEvaluator.isAscTransferInLaden());
        EasyMock.verify(contextMock, ascWiMock);
    }

    /**
     * Verifies that {@link AscDispatchCancellationContext#isAscTransferringToAgv()} returns <code>false</code> when the
     * ITV WI has not been set.
     *
     * @throws Exception thrown if there are any errors during execution of this test method.
     */
    public void testIsAscTransferringToAgvWiNull() throws Exception {
        // A partial mock of the context. Only getItvWi is mocked, so isAscTransferringToAgv runs
        // its real code. No constructor runs, so the method can rely only on getItvWi for its
        // data.
        AscDispatchCancellationContext contextMock = EasyMock.createMockBuilder(AscDispatchCancellationContext.class).
                addMockedMethod("getItvWi").
                createMock();
        // once() means the ITV WI is fetched exactly once per call.
        EasyMock.expect(contextMock.getItvWi()).andReturn(null).once();
        EasyMock.replay(contextMock);
        Assert.assertFalse(contextMock.isAscTransferringToAgv());
        EasyMock.verify(contextMock);
    }

    /**
     * Verifies that {@link AscDispatchCancellationContext#isAscTransferringToAgv()} returns <code>false</code> when the
     * ITV WI's {@link WorkInstruction#getWiItvWorkAssignment()} returns <code>null</code>.
     *
     * @throws Exception thrown if there are any errors during execution of this test method.
     */
    public void testIsAscTransferringToAgvItvWaNull() throws Exception {
        AscDispatchCancellationContext contextMock = EasyMock.createMockBuilder(AscDispatchCancellationContext.class).
                addMockedMethod("getItvWi").
                createMock();
        WorkInstruction agvWiMock = EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(contextMock.getItvWi()).andReturn(agvWiMock).once();
        // A null work assignment gives false before any CHE is asked for.
        EasyMock.expect(agvWiMock.getWiItvWorkAssignment()).andReturn(null).once();
        EasyMock.replay(contextMock, agvWiMock);
        Assert.assertFalse(contextMock.isAscTransferringToAgv());
        EasyMock.verify(contextMock, agvWiMock);
    }

    /**
     * Verifies that {@link AscDispatchCancellationContext#isAscTransferringToAgv()} returns <code>false</code> when the
     * ITV WA's {@link WorkAssignment#getWorkassignmentChe()} method returns <code>null</code>.
     *
     * @throws Exception thrown if there are any errors during execution of this test method.
     */
    public void testIsAscTransferringToAgvWaCheNull() throws Exception {
        AscDispatchCancellationContext contextMock = EasyMock.createMockBuilder(AscDispatchCancellationContext.class).
                addMockedMethod("getItvWi").
                createMock();
        WorkInstruction agvWiMock = EasyMock.createMock(WorkInstruction.class);
        WorkAssignment agvWaMock = EasyMock.createMock(WorkAssignment.class);
        EasyMock.expect(contextMock.getItvWi()).andReturn(agvWiMock).once();
        EasyMock.expect(agvWiMock.getWiItvWorkAssignment()).andReturn(agvWaMock).once();
        // A null CHE gives false before any kind is read.
        EasyMock.expect(agvWaMock.getWorkassignmentChe()).andReturn(null).once();
        EasyMock.replay(contextMock, agvWiMock, agvWaMock);
        Assert.assertFalse(contextMock.isAscTransferringToAgv());
        EasyMock.verify(contextMock, agvWiMock, agvWaMock);
    }

    /**
     * Verifies that {@link AscDispatchCancellationContext#isAscTransferringToAgv()} returns <code>false</code> when the
     * ITV WA's {@link Che#getCheKindEnum()} method returns <code>null</code>.
     *
     * @throws Exception thrown if there are any errors during execution of this test method.
     */
    public void testIsAscTransferringToAgvCheKindEnumNull() throws Exception {
        AscDispatchCancellationContext contextMock = EasyMock.createMockBuilder(AscDispatchCancellationContext.class).
                addMockedMethod("getItvWi").
                createMock();
        WorkInstruction agvWiMock = EasyMock.createMock(WorkInstruction.class);
        WorkAssignment agvWaMock = EasyMock.createMock(WorkAssignment.class);
        Che cheMock = EasyMock.createMock(Che.class);
        EasyMock.expect(contextMock.getItvWi()).andReturn(agvWiMock).once();
        EasyMock.expect(agvWiMock.getWiItvWorkAssignment()).andReturn(agvWaMock).once();
        EasyMock.expect(agvWaMock.getWorkassignmentChe()).andReturn(cheMock).once();
        // A null kind gives false.
        EasyMock.expect(cheMock.getCheKindEnum()).andReturn(null).once();
        EasyMock.replay(contextMock, agvWiMock, agvWaMock, cheMock);
        Assert.assertFalse(contextMock.isAscTransferringToAgv());
        EasyMock.verify(contextMock, agvWiMock, agvWaMock, cheMock);
    }

    /**
     * Validates that the {@link AscDispatchCancellationContext#isAscTransferringToAgv()} method correctly
     * identifies whether an ITV is being transferred to AGV based on a given {@link CheKindEnum}.
     *
     * @param inCheKind the {@link CheKindEnum} instance for which to validate.
     * @throws Exception thrown if there are any errors during execution of this test method.
     */
    private void validateIsAscTransferringToAgvByCheKindEnum(CheKindEnum inCheKind) throws Exception {
        AscDispatchCancellationContext contextMock = EasyMock.createMockBuilder(AscDispatchCancellationContext.class).
                addMockedMethod("getItvWi").
                createMock();
        WorkInstruction agvWiMock = EasyMock.createMock(WorkInstruction.class);
        WorkAssignment agvWaMock = EasyMock.createMock(WorkAssignment.class);
        Che cheMock = EasyMock.createMock(Che.class);
        EasyMock.expect(contextMock.getItvWi()).andReturn(agvWiMock).once();
        EasyMock.expect(agvWiMock.getWiItvWorkAssignment()).andReturn(agvWaMock).once();
        EasyMock.expect(agvWaMock.getWorkassignmentChe()).andReturn(cheMock).once();
        EasyMock.expect(cheMock.getCheKindEnum()).andReturn(inCheKind).once();
        EasyMock.replay(contextMock, agvWiMock, agvWaMock, cheMock);
        // Only the AGV kind may give true; every other kind must give false.
        boolean expectedResult = CheKindEnum.AGV == inCheKind;
        Assert.assertEquals("isAscTransferringToAgv() should return " + expectedResult, expectedResult, contextMock.isAscTransferringToAgv());
        EasyMock.verify(contextMock, agvWiMock, agvWaMock, cheMock);
    }

    /**
     * Verifies that the {@link AscDispatchCancellationContext#isAscTransferringToAgv()} method correctly
     * identifies whether or not an ITV is currently being transferred to an AGV based on the {@link CheKindEnum}
     * that is retrieved from the {@link Che} instance associated with the ITV's {@link WorkAssignment}. A positive
     * response from this test will only be returned in the case where:
     * <ul>
     * <li>An ITV {@link WorkInstruction} has been set on the dispatch context.</li>
     * <li>The ITV WI's {@link WorkInstruction#getWiItvWorkAssignment()} method returns a WA.</li>
     * <li>The ITV WA's {@link WorkAssignment#getWorkassignmentChe()} method returns a Che instance.</li>
     * <li>The ITV Che's {@link Che#getCheKindEnum()} returns {@link CheKindEnum#AGV}.</li>
     * </ul>
     *
     * @throws Exception thrown if there are any errors during execution of this test method.
     */
    public void testIsAscTransferringToAgvByCheKindEnum() throws Exception {
        // Every CheKindEnum value is checked, including AGV, so any kind later added to the enum
        // is covered and expected to give false. The raw Iterator needs the cast below.
        Iterator iterator = CheKindEnum.iterator();
        while (iterator.hasNext()) {
            validateIsAscTransferringToAgvByCheKindEnum((CheKindEnum) iterator.next());
        }
    }
}
