/*
 * Drives the Groovy strategy's cancelAscMoveIfRequired method through a GroovyHelper, with
 * EasyMock mocks in place of the script's collaborators. The runner records the expectations
 * common to every case: context and evaluator creation, service finder lookups and service event
 * recording. It then hands the mocks to one use case through a shared test-data holder so the case
 * can add its own expectations. Finally it replays, invokes the method with fixed CHE values and
 * verifies. The three use cases cover no cancellation, cancellation without an ASC WA, and
 * cancellation that enqueues a cancel request.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.dispatch.cancel.AscDispatchCancellationContext;
import com.talbero.control.business.dispatch.cancel.AscDispatchCancellationResponse;
import com.talbero.control.business.dispatch.cancel.IAscDispatchCancellationEvaluator;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.services.business.ServicesFinder;

import java.util.function.Consumer;

import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * An easyMock supplementary test for the {@code cancelAscMoveIfRequired(Long, Long, String)} method.
 */
public class CheDispatchSolveStrategyAscCancelMockSaTestSuite extends TestCase {

    /**
     * Full name and relative path of the method holder.
     */
    private static final String CHE_DISPATCH_SOLVE_STRATEGY = "extension/system/dispatch/CheDispatchSolveStrategy.groovy";

    public CheDispatchSolveStrategyAscCancelMockSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * One test method per use case; each runs the same setup with a different Consumer.
     */
    public void testCancelAscMoveIfRequiredUseCase1() throws Exception {
        runCancelAscMoveIfRequiredTest(new UseCase1());
    }

    public void testCancelAscMoveIfRequiredUseCase2() throws Exception {
        runCancelAscMoveIfRequiredTest(new UseCase2());
    }

    public void testCancelAscMoveIfRequiredUseCase3() throws Exception {
        runCancelAscMoveIfRequiredTest(new UseCase3());
    }

    /**
     * Run {@code cancelAscMoveIfRequired(Long, Long, String)} test. Use the different test cases to verify method functionality.
     *
     * @param inUseCase method test case
     * @throws Exception if the invoked method or the mock setup fails
     */
    @SuppressWarnings("unchecked")
    protected void runCancelAscMoveIfRequiredTest(@NotNull final Consumer<AscDispatchCancellationTestData> inUseCase) throws Exception {
        // The same values are passed to the real method and to the context-creation expectation,
        // so that expectation only matches if the method forwards them unchanged.
        Long cheGkey = 1L;
        Long cheId = 1L;
        String cheShortName = "ABC";

        // The listed script methods are the ones stubbed through helper.expect below, while
        // cancelAscMoveIfRequired is invoked through the same helper afterwards.
        GroovyHelper helper = GroovyHelper.create(
                CHE_DISPATCH_SOLVE_STRATEGY,
                "createAscDispatchCancellationContext",
                "createAscDispatchCancellationEvaluator",
                "getControlDispatcher",
                "getProblemSolver",
                "recordAscCancellationServiceEvent",
                "getServiceFinder");

        // Partial mock of ControlDispatcherPea in which only enqueueCancelRequest is mocked, so
        // that is the call a use case can expect on the dispatcher.
        IControlDispatcher dispatcher = EasyMock.createMockBuilder(ControlDispatcherPea.class)
                .addMockedMethod("enqueueCancelRequest", WorkAssignment.class, boolean.class, String.class)
                .createMock();
        AscDispatchCancellationContext context = EasyMock.createMock(AscDispatchCancellationContext.class);
        IAscDispatchCancellationEvaluator evaluator = EasyMock.createMock(IAscDispatchCancellationEvaluator.class);
        AscDispatchCancellationResponse response = EasyMock.createMock(AscDispatchCancellationResponse.class);
        ServicesFinder servicesFinder = EasyMock.createMock(ServicesFinder.class);

        // Expectations shared by every use case. The method must build a context from the CHE
        // values, build an evaluator from that context and ask it for a response, each at least
        // once, or verification fails.
        EasyMock.expect(evaluator.determineIfAscDispatchCancelRequired()).andReturn(response).atLeastOnce();
        helper.expect("createAscDispatchCancellationContext", cheGkey, cheId, cheShortName).andReturn(context).atLeastOnce();
        helper.expect("createAscDispatchCancellationEvaluator", context).andReturn(evaluator).atLeastOnce();

        // Service lookups and event recording are allowed any number of times, including none, and
        // the finder always reports that no unacknowledged related event exists.
        helper.expect("getServiceFinder", new Object[0]).andReturn(servicesFinder).anyTimes();
        EasyMock.expect(servicesFinder.doesUnacknowledgedEventByRelatedEntityExist(EasyMock.<Entity>anyObject(),
                EasyMock.<EventEnum>anyObject())).andReturn(false).anyTimes();

        helper.expect("recordAscCancellationServiceEvent", EasyMock.anyObject(), EasyMock.anyString(), EasyMock.anyObject(),
                EasyMock.anyObject()).anyTimes();

        AscDispatchCancellationTestData testData = new AscDispatchCancellationTestData(context, response, helper, dispatcher);
        // The use case adds its expectations here, while the mocks are still in record state
        // before any replay. It may also register an ASC WA mock on the test data.
        inUseCase.accept(testData);

        WorkAssignment ascWa = testData.getAscWa();
        // The WA mock exists only when a use case created one (UseCase3), so it is replayed, and
        // later verified, only in that case.
        if (ascWa == null) {
            EasyMock.replay(dispatcher, context, evaluator, response, servicesFinder);
        } else {
            EasyMock.replay(dispatcher, context, evaluator, response, ascWa, servicesFinder);
        }

        helper.replay();

        // Runs the real method against the replayed mocks. The helper is verified first, then the
        // plain mocks, which fails if any atLeastOnce expectation was never met.
        helper.invokeMethod("cancelAscMoveIfRequired", cheGkey, cheId, cheShortName);

        helper.verify();

        if (ascWa == null) {
            EasyMock.verify(dispatcher, context, evaluator, response, servicesFinder);
        } else {
            EasyMock.verify(dispatcher, context, evaluator, response, ascWa, servicesFinder);
        }
    }

    /**
     * Objects necessary for the test operation.
     */
    private static class AscDispatchCancellationTestData {
        private final AscDispatchCancellationContext _context;
        private final AscDispatchCancellationResponse _response;
        private final GroovyHelper _helper;
        private final IControlDispatcher _dispatcher;
        /**
         * Stays null unless the use case created a WA mock; the runner reads it after the use case
         * returns to decide which mocks to replay and verify.
         */
        private WorkAssignment _ascWa;

        AscDispatchCancellationTestData(AscDispatchCancellationContext inContext,
                                        AscDispatchCancellationResponse inResponse,
                                        GroovyHelper inHelper,
                                        IControlDispatcher inDispatcher) {
            _context = inContext;
            _response = inResponse;
            _helper = inHelper;
            _dispatcher = inDispatcher;
        }

        public AscDispatchCancellationContext getContext() {
            return _context;
        }

        public AscDispatchCancellationResponse getResponse() {
            return _response;
        }

        public GroovyHelper getHelper() {
            return _helper;
        }

        public IControlDispatcher getDispatcher() {
            return _dispatcher;
        }

        public WorkAssignment getAscWa() {
            return this._ascWa;
        }

        public void setWorkAssignment(@NotNull final WorkAssignment inAscWa) {
            this._ascWa = inAscWa;
        }
    }

    /**
     * Handler of the test use case.
     * <p>
     * The evaluator decides not to cancel the dispatch, so neither the ASC WA nor the dispatcher may be used.
     */
    private static class UseCase1 implements Consumer<AscDispatchCancellationTestData> {
        /**
         * The response says not to cancel, and reading the ASC WA or getting the dispatcher throws
         * UnsupportedOperationException, so neither may be touched when no cancellation is
         * required.
         */
        @Override
        public void accept(final AscDispatchCancellationTestData inTestData) {
            EasyMock.expect(inTestData.getContext().getAscWa()).andThrow(new UnsupportedOperationException()).anyTimes();
            EasyMock.expect(inTestData.getResponse().shouldCancelDispatch()).andReturn(Boolean.FALSE).atLeastOnce();
            inTestData.getHelper().expect("getControlDispatcher", null).andThrow(new UnsupportedOperationException()).anyTimes();
        }
    }

    /**
     * Handler of the test use case.
     * <p>
     * The evaluator decides to cancel the dispatch, but there is no ASC WA, so the dispatcher may not be used.
     */
    private static class UseCase2 implements Consumer<AscDispatchCancellationTestData> {
        @Override
        public void accept(final AscDispatchCancellationTestData inTestData) {
            // The context yields no WA while the response asks for cancellation; getting the
            // dispatcher still throws, so the method must stop before reaching it.
            EasyMock.expect(inTestData.getContext().getAscWa()).andReturn(null).anyTimes();
            EasyMock.expect(inTestData.getResponse().shouldCancelDispatch()).andReturn(Boolean.TRUE).atLeastOnce();

            inTestData.getHelper().expect("getControlDispatcher", null).andThrow(new UnsupportedOperationException()).anyTimes();
        }
    }

    /**
     * Handler of the test use case.
     * <p>
     * The ASC WA exists and the evaluator decides to cancel the dispatch, so a cancel request is enqueued.
     */
    private static class UseCase3 implements Consumer<AscDispatchCancellationTestData> {
        @Override
        public void accept(final AscDispatchCancellationTestData inTestData) {
            // Created here rather than in the runner and stored through setWorkAssignment, so the
            // runner includes it in replay and verify; describeWa must be called at least once.
            WorkAssignment wa = EasyMock.createMock(WorkAssignment.class);
            EasyMock.expect(wa.describeWa()).andReturn("WA").atLeastOnce();
            inTestData.setWorkAssignment(wa);
            // The response's reason must reach the dispatcher unchanged: the expected cancel
            // request is (wa, false, "abc"), matched with eq on each argument and required at
            // least once.
            String reason = "abc";
            EasyMock.expect(inTestData.getContext().getAscWa()).andReturn(wa).anyTimes();
            EasyMock.expect(inTestData.getResponse().shouldCancelDispatch()).andReturn(Boolean.TRUE).atLeastOnce();
            EasyMock.expect(inTestData.getResponse().getReason()).andReturn(reason).atLeastOnce();

            IControlDispatcher dispatcher = inTestData.getDispatcher();
            inTestData.getHelper().expect("getControlDispatcher", null).andReturn(dispatcher).atLeastOnce();
            dispatcher.enqueueCancelRequest(EasyMock.eq(wa), EasyMock.eq(false), EasyMock.eq(reason));
            EasyMock.expectLastCall().atLeastOnce();
        }
    }
}
