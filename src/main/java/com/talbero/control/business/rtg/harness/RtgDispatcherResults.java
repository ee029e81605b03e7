/*
 * Wraps a solver status event and its dispatch completion event so tests can inspect the dispatch
 * requests a solve produced. The constructor runs doAsserts inside a persistence template on the
 * solver's user context and rethrows any error, so building an instance already checks each
 * successful request against stored entities. Every read of the requests goes through delegate(),
 * which requires a successful solve and a present completion event. The assert methods use JUnit
 * and return this so checks can be chained, while the get and one-dispatch methods return the
 * request itself.
 */
package com.talbero.control.business.rtg.harness;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.IDispatchCompletionEvent;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

/**
 * A fluent-style API for the inspection and auditing of the dispatch requests created by a solver run.
 *
 */
public class RtgDispatcherResults implements IDispatchCompletionEvent {

	/**
	 * Solve outcome; its success flag gates all access to the dispatch requests.
	 */
	final ISolveStatusEvent _event;
	/**
	 * Completion event taken from the solve event at construction; it may be null, which
	 * delegate() rejects.
	 */
	final IDispatchCompletionEvent _delegate;
	final IProblemSolver _problemSolver;

	/**
	 * Move purposes that a successfully dispatched work assignment may have; doAsserts fails on
	 * any other.
	 */
	private static final List<WaMovePurposeEnum> VALID_MOVE_PURPOSES = Arrays.asList(
			WaMovePurposeEnum.INTRASTACK,
			WaMovePurposeEnum.REHANDLE,
			WaMovePurposeEnum.TRANSFER_IN,
			WaMovePurposeEnum.TRANSFER_OUT );

	/**
	 * The fields are set before the checks run, because doAsserts reads the requests through
	 * delegate(). A failed solve or a missing completion event therefore makes construction fail.
	 */
	public RtgDispatcherResults(ISolveStatusEvent inEvent, IProblemSolver inProblemSolver) {
		_event = inEvent;
		//noinspection unchecked
		_delegate = (IDispatchCompletionEvent) inEvent.getCompletionEvent();
		_problemSolver = inProblemSolver;

		// Runs the entity checks inside the persistence template; throwIfError surfaces any
		// assertion failure or exception raised during the run.
		new PersistenceTemplate(inProblemSolver.getUserContext()).invokeRunnable(this::doAsserts).throwIfError();
	}

	/**
	 * Every read of the requests passes through here. checkState throws IllegalStateException when
	 * the solve did not succeed, and checkNotNull throws NullPointerException when no completion
	 * event was supplied.
	 */
	IDispatchCompletionEvent delegate() {
		Preconditions.checkState(_event.isSuccess(), "solve status must indicate success in order to access results");
		Preconditions.checkNotNull(_delegate, "dispatch completion event is not present");
		return _delegate;
	}

	public ISolveStatusEvent getSolveStatusEvent() {
		return _event;
	}

	public IProblemSolver getProblemSolver() {
		return _problemSolver;
	}

	@Override
	public List<IDispatchRequest> getDispatchRequests() {
		return delegate().getDispatchRequests();
	}

	/**
	 * Fails on the first request flagged successful; an empty request list passes.
	 */
	public RtgDispatcherResults assertAllFailed() {
		IDispatchRequest request = getDispatchRequests()
				.stream()
				.filter(IDispatchRequest::isDispatchSuccess)
				.findFirst()
				.orElse(null);
		if (request != null) {
			Assert.fail("expecting no successful dispatches, but found success: " + request);
		}

		return this;
	}

	/**
	 * Requires exactly one request, and that request must have failed with the given key.
	 */
	public RtgDispatcherResults assertFailure(PropertyKey inPropertyKey) {
		assertDispatchRequestCount(1);
		assertFailureReason(0, inPropertyKey);
		return this;
	}

	/**
	 * The index is not range-checked here, so an out-of-range index throws
	 * IndexOutOfBoundsException rather than an assertion error.
	 */
	public RtgDispatcherResults assertFailureReason(int inIndex, PropertyKey inPropertyKey) {
		IDispatchRequest request = getDispatchRequests().get(inIndex);
		Assert.assertTrue("expecting failure " + inPropertyKey + " but found successful dispatch", request.isDispatchFailed());
		Assert.assertEquals("unexpected failure reason", inPropertyKey, request.getFailureKey());
		return this;
	}

	public RtgDispatcherResults assertDispatchRequestCount(int inCount) {
		Assert.assertEquals("unexpected number of dispatch requests", inCount, getDispatchRequests().size());
		return this;
	}

	/**
	 * Failure keys are gathered only on a mismatch so the message can list them. For example,
	 * expecting 2 when there is 1 success and 1 failure reports that one failure's key.
	 */
	public RtgDispatcherResults assertDispatchRequestSuccessCount(int inCount) {
		long successCount = getDispatchRequests()
				.stream()
				.filter(IDispatchRequest::isDispatchSuccess)
				.count();

		if (successCount != inCount) {
			Collection<String> failures = getDispatchRequests()
					.stream()
					.filter(IDispatchRequest::isDispatchFailed)
					.map(IDispatchRequest::getFailureKey)
					.map(PropertyKey::getKey)
					.collect(Collectors.toList());

			// Reached only when the counts differ, so this always fails; inCount is widened to
			// long for the comparison.
			Assert.assertEquals("unexpected number of successful dispatch requests, observed failures=" + failures, inCount, successCount);
		}

		return this;
	}

	public RtgDispatcherResults assertDispatchRequestFailedCount(int inCount) {
		long failedCount = getDispatchRequests()
				.stream()
				.filter(IDispatchRequest::isDispatchFailed)
				.count();

		Assert.assertEquals("unexpected number of failed dispatch requests", inCount, failedCount);
		return this;
	}

	/**
	 * Returns the one and only dispatch request, regardless of its success or failure status.
	 *
	 * @return the only dispatch request
	 */
	public IDispatchRequest getOnlyDispatchRequest() {
		assertDispatchRequestCount(1);
		return getDispatchRequests().get(0);
	}

	/**
	 * Asserts that the one and only dispatch request is a success, then returns that dispatch request.
	 *
	 * @return the only dispatch request; success is guaranteed
	 */
	public IDispatchRequest assertOneDispatchSuccess() {
		IDispatchRequest request = getOnlyDispatchRequest();
		assertDispatchSuccess(request);
		return request;
	}

	/**
	 * Asserts that the one and only dispatch request is a success and that it has a particular WA move purpose,
	 * then returns that dispatch request.
	 *
	 * @param inMovePurpose the move purpose to validate against the work assignment
	 * @return the only dispatch request; success and move purpose are guaranteed
	 */
	public IDispatchRequest assertOneDispatchSuccess(WaMovePurposeEnum inMovePurpose) {
		IDispatchRequest request = getOnlyDispatchRequest();
		assertDispatchSuccess(request);
		Assert.assertEquals("unexpected wa move purpose", inMovePurpose, request.getWaMovePurpose());
		return request;
	}

	public RtgDispatcherResults assertAllSuccess() {
		final List<IDispatchRequest> requests = getDispatchRequests();

		Assert.assertTrue("expecting at least one dispatch", !requests.isEmpty());
		requests.forEach(RtgDispatcherResults::assertDispatchSuccess);

		return this;
	}

	/**
	 * Static so it can also be passed as a method reference. A failed request reports its key and
	 * message, and a request neither failed nor flagged successful still fails on the success
	 * flag.
	 */
	public static void assertDispatchSuccess(IDispatchRequest inRequest) {
		if (inRequest.isDispatchFailed()) {
			String message = inRequest + " failed with: " + inRequest.getFailureKey() + " (" + inRequest.getFailureMessage() + ')';
			Assert.fail(message);
		}

		Assert.assertTrue("dispatch success flag is not set to true", inRequest.isDispatchSuccess());
	}

	public RtgDispatcherResults assertDispatchSuccess(int inRequestIndex) {
		final List<IDispatchRequest> requests = getDispatchRequests();

		// Only the upper bound is checked; an index at or past the list size fails with this
		// message.
		Assert.assertTrue("cannot find dispatch request for index: " + inRequestIndex, inRequestIndex < requests.size());
		assertDispatchSuccess(requests.get(inRequestIndex));

		return this;
	}

	public RtgDispatcherResults assertDispatchFailure(int inRequestIndex) {
		final List<IDispatchRequest> requests = getDispatchRequests();

		Assert.assertTrue("cannot find dispatch request for index: " + inRequestIndex, inRequestIndex < requests.size());
		IDispatchRequest request = requests.get(inRequestIndex);
		Assert.assertTrue("expecting dispatch failure for " + request, request.isDispatchFailed());
		return this;
	}

	/**
	 * Fails with an assertion rather than an index error when there are no requests.
	 */
	public IDispatchRequest getFirstDispatchRequest() {
		Assert.assertTrue("expecting at least one dispatch request", getDispatchRequests().size() >= 1);
		return getDispatchRequests().get(0);
	}

	/**
	 * Returns the first successful request in list order, skipping any failures before it; when
	 * none succeeded it throws IllegalStateException.
	 */
	public IDispatchRequest getFirstSuccessfulDispatchRequest() {
		return getDispatchRequests()
				.stream()
				.filter(IDispatchRequest::isDispatchSuccess)
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("there are no successful dispatch requests (expecting at least one)"));
	}

	/**
	 * Checks that exactly one request succeeded, then returns it; any number of failed requests is
	 * allowed alongside it.
	 */
	public IDispatchRequest getOnlySuccessfulDispatchRequest() {
		assertDispatchRequestSuccessCount(1);
		return getFirstSuccessfulDispatchRequest();
	}

	/**
	 * Requires exactly one request overall that succeeded with work instruction key inWiGkey. That
	 * key may have been filled in by getWorkInstruction during construction.
	 */
	public IDispatchRequest assertOneSuccessfulDispatchWithWi(@NotNull Long inWiGkey) {
		IDispatchRequest request = getOnlyDispatchRequest();
		assertOneDispatchSuccess();
		Assert.assertEquals("Incorrect move dispatched", inWiGkey, request.getWiGkey());
		return request;
	}

	/**
	 * Checks each successful request against stored entities. Its work assignment must exist with
	 * status UNKNOWN or SENDING and an allowed move purpose, its work instruction must exist at
	 * PLANNED stage, and its CHE must exist and be IDLE. Failed requests are skipped.
	 */
	private void doAsserts() {
		List<IDispatchRequest> requests = delegate().getDispatchRequests();
		for (IDispatchRequest request : requests) {
			if (request.isDispatchSuccess()) {
				// WA asserts
				WorkAssignment wa = (WorkAssignment) N4Resolver.SYSTEM.getEntity(WorkAssignment.class, request.getWaGkey());
				Assert.assertNotNull(wa);
				Assert.assertTrue( WaStatusEnum.UNKNOWN == wa.getWorkassignmentStatusEnum() || WaStatusEnum.SENDING == wa.getWorkassignmentStatusEnum());
				Assert.assertTrue(VALID_MOVE_PURPOSES.contains(wa.getWorkassignmentMovePurposeEnum()));

				WorkInstruction wi = getWorkInstruction(request, wa);
				Assert.assertNotNull(wi);
				Assert.assertEquals(WiMoveStageEnum.PLANNED, wi.getWiMoveStage());
				Che rtg = (Che) N4Resolver.SYSTEM.getEntity(Che.class, request.getCheGkey());
				Assert.assertNotNull(rtg);
				Assert.assertEquals(CheJobStepStateEnum.IDLE, rtg.getCheJobStepStateEnum());
			}
		}
	}

	/**
	 * Resolves the request's work instruction by its key first. If the key is null or finds
	 * nothing, it queries for the unique instruction matching the request's Uyv gkey and the
	 * assignment's pkey.
	 */
	private static WorkInstruction getWorkInstruction(@NotNull final IDispatchRequest inRequest, @NotNull final WorkAssignment inWa) {
		WorkInstruction wi = null;
		if (inRequest.getWiGkey() != null) {
			wi = (WorkInstruction) N4Resolver.SYSTEM.getEntity(WorkInstruction.class, inRequest.getWiGkey());
			if (wi != null) {
				return wi;
			}
		}

		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_UYV, inRequest.getUyvGkey()))
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_CHE_WORK_ASSIGNMENT_PKEY, inWa.getWorkassignmentPkey()));
		wi = (WorkInstruction) Roastery.getHibernateApi().getUniqueEntityByDomainQuery(dq);
		// Writes the found key back onto the request, which the cast requires to be a
		// BasicDispatchRequest, so later getWiGkey reads see it.
		if (wi != null) {
			((BasicDispatchRequest) inRequest).setWiGkey(wi.getWiGkey());
		}
		// Null when neither lookup finds an instruction; doAsserts then fails its not-null check.
		return wi;
	}
}
