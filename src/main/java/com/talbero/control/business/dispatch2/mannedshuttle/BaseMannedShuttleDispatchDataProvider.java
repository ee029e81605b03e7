/*
 * Loads scheduled ITV moves, turns each into a dispatch request and hands requests bound for the
 * same block out one at a time. createDispatchRequests returns every request without a destination
 * block, plus the first request for each block. The remaining requests wait in _requestsByBlock.
 * After each success or failure, the next queued request for that block is handed out.
 * createDispatchContext pairs a request with the handlers chosen for it, so block-bound requests
 * get the transfer zone decking handlers. createDispatchRequests must run before any follow-up
 * lookup, because it builds the shared queues.
 */
package com.talbero.control.business.dispatch2.mannedshuttle;

import com.google.common.base.Joiner;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.dispatch2.BasicDispatchContext;
import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchDataProvider;
import com.talbero.control.business.dispatch2.IDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.external.optimization.AbstractDataProvider;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.ISolveContext;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseMannedShuttleDispatchDataProvider extends AbstractDataProvider implements IDispatchDataProvider {
	private static final Logger LOGGER = Logger.getLogger(BaseMannedShuttleDispatchDataProvider.class);

	/**
	 * Keyed by destination block name; each queue holds the requests for that block not yet handed
	 * out, in query result order. It is null until createDispatchRequests has run.
	 */
	protected Map<String, Queue<IDispatchRequest>> _requestsByBlock;

	/**
	 * @return a list of {@link IDispatchRequest}s to use to initialize the solve, within a new transaction.
	 */
	@Override
	public List<IDispatchRequest> createDispatchRequests() {
		// Runs the query and request building through PersistenceTemplate with the solver's user
		// context; throwIfError rethrows a failure instead of returning a result.
		return PersistenceTemplate.withInnerTransactionsDisabled(getProblemSolver().getUserContext())
				.invokeCallable(this::createDispatchRequestsInTransaction)
				.throwIfError()
				.getResult();
	}

	@Override
	public IDispatchContext createDispatchContext(IDispatchRequest inRequest) {
		List<IDispatchHandler> handlers = getConfigProvider().getHandlers(inRequest);
		IDispatchContext context = new BasicDispatchContext(inRequest, handlers);
		// Stores the config provider in the context under a key, so code holding only the context
		// can read the settings.
		context.putValue(MannedShuttleDispatchKeys.MANNED_SHUTTLE_DISPATCH_CONFIG_PROVIDER, getConfigProvider());
		return context;
	}

	@Nullable
	@Override
	public IDispatchRequest findNextAfterFailure(@NotNull IDispatchRequest inFailedRequest) {
		return getNextDispatch(inFailedRequest);
	}

	@Nullable
	@Override
	public IDispatchRequest findNextAfterSuccess(@NotNull IDispatchRequest inSuccessRequest) {
		return getNextDispatch(inSuccessRequest);
	}

	/**
	 * Retrieve the next dispatch request after a success/failure
	 *
	 * Takes the next queued request for the same destination block; null if the request has no destination block
	 * or that block has no more queued requests.
	 */
	protected IDispatchRequest getNextDispatch(@NotNull IDispatchRequest inRequest) {
		// poll removes the request it returns, so each queued request is handed out at most once;
		// an empty or absent queue yields null.
		return inRequest.findResourceOptional(MannedShuttleDispatchKeys.REQUEST_DEST_BLOCK_NAME)
				.map(_requestsByBlock::get)
				.map(Queue::poll)
				.orElse(null);
	}

	@NotNull
	protected List<IDispatchRequest> createDispatchRequestsInTransaction() {
		List<ItvMove> itvMoves = getItvMoves();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Creating dispatch requests for ItvMoves: " + Joiner.on(',').join(itvMoves));
		}

		// Convert all ITVMoves to IDispatchRequests.
		// requestsByBlock just contains the IDispatchRequests headed TO the transfer zone.
		List<IDispatchRequest> allRequests = itvMoves.stream()
				.map(this::buildDispatchRequest)
				.collect(Collectors.toList());

		// groupingBy keeps the encounter order of allRequests inside each LinkedList. Example:
		// moves A (block B1), B (no block), C (B1) and D (B2) give B1:[A,C] and B2:[D].
		_requestsByBlock = allRequests.stream()
				.filter(request -> request.findResourceOptional(MannedShuttleDispatchKeys.REQUEST_DEST_BLOCK_NAME).isPresent())
				.collect(Collectors.groupingBy(
						request -> (String) request.findResource(MannedShuttleDispatchKeys.REQUEST_DEST_BLOCK_NAME),
						Collectors.toCollection(LinkedList::new)));

		// Continuing the example, this batch starts as [B].
		List<IDispatchRequest> firstDispatchBatch = allRequests.stream()
				.filter(request -> !request.findResourceOptional(MannedShuttleDispatchKeys.REQUEST_DEST_BLOCK_NAME).isPresent())
				.collect(Collectors.toList());

		// groupingBy only creates a group for a key with at least one request, so remove never
		// meets an empty queue here. In the example it takes A and D, the batch becomes [B, A, D],
		// and C waits until A is done.
		List<IDispatchRequest> initialBlockRequests = _requestsByBlock.values().stream()
				.map(Queue::remove)
				.collect(Collectors.toList());

		firstDispatchBatch.addAll(initialBlockRequests);
		return firstDispatchBatch;
	}

	@NotNull
	protected List<ItvMove> getItvMoves() {
		// Moves must have a snapshot from the last hour and a start time no later than now plus
		// the threshold. The two bounds come from separate Instant.now calls.
		Date oneHourAgo = Date.from(Instant.now().minus(Duration.ofHours(1)));
		Date dispatchCutoffTime = Date.from(Instant.now().plusMillis(getConfigProvider().getDispatchThresholdInMillis()));

		DomainQuery dq = QueryUtils.createDomainQuery("ItvMove")
				.addDqPredicate(PredicateFactory.eq(ControlField.ITVMOVE_STATUS, ControlItvMoveStatusEnum.SCHEDULED))
				.addDqPredicate(PredicateFactory.ge(ControlField.ITVMOVE_SNAPSHOT_TIME, oneHourAgo))
				.addDqPredicate(PredicateFactory.le(ControlField.ITVMOVE_START_TIME, dispatchCutoffTime))
				.addDqPredicate(PredicateFactory.eq(ControlField.ITVMOVE_DISPATCH_ORDER, 1));

		// Restrict to the CHE pool of the solve context, if one is given
		Long chePoolGkey = getChePoolGkeyFromSolveContext();
		// With no solve context or no EntityGkey property, moves from every CHE pool are included.
		if (chePoolGkey != null) {
			dq.addDqPredicate(PredicateFactory.eq(ControlField.ITVMOVE_CHE_POOL_GKEY, chePoolGkey));
		}

		return getHibernateApi().findEntitiesByDomainQuery(dq);
	}

	@Nullable
	protected Long getChePoolGkeyFromSolveContext() {
		ISolveContext context = getProblemSolver().getSolveContext();
		// The property is cast to Long, so any other type fails with ClassCastException.
		return context == null ? null : (Long) context.getProperty("EntityGkey");
	}

	@NotNull
	protected IDispatchRequest buildDispatchRequest(@NotNull ItvMove inItvMove) {
		BasicDispatchRequest request = new BasicDispatchRequest();
		// The twin key is only stored when the move has a twin, so its absence means no twin.
		if (inItvMove.getItvmoveTwinItvMoveGkey() != null) {
			request.putValue(MannedShuttleDispatchKeys.REQUEST_TWIN_ITV_MOVE_GKEY, inItvMove.getItvmoveTwinItvMoveGkey());
		}
		request.setWiGkey(inItvMove.getItvmoveWiGkey());
		request.setCheGkey(inItvMove.getItvmoveCheGkey());
		request.setWaMovePurpose(inItvMove.getItvmovePurpose());
		request.putValue(MannedShuttleDispatchKeys.REQUEST_ITV_MOVE_GKEY, inItvMove.getItvmoveGkey());
		request.putValue(MannedShuttleDispatchKeys.REQUEST_CHE_SHORT_NAME, inItvMove.getItvmoveCheShortName());

		setDestBlockName(request, inItvMove);
		return request;
	}

	protected void setDestBlockName(IDispatchRequest inRequest, ItvMove inItvMove) {
		// A destination block is set only for VeslDisch and YardMove work instructions that
		// resolve and have a block name on their to-position. In every other case the request
		// stays unqueued and goes out in the first batch. The warning is logged only when the WI
		// qualifies but no block name can be found.
		Optional.ofNullable(inItvMove.getItvmoveWiGkey())
				.map(wiGkey -> getEntity(WorkInstruction.class, wiGkey))
				.ifPresent(wi -> {
					if (WiMoveKindEnum.VeslDisch.equals(wi.getWiMoveKind()) ||
							WiMoveKindEnum.YardMove.equals(wi.getWiMoveKind())) {
						Optional<String> destBlockName = Optional.ofNullable(wi.getWiToPosition())
								.map(LocPosition::getBlockName);
						if (destBlockName.isPresent()) {
							inRequest.putValue(MannedShuttleDispatchKeys.REQUEST_DEST_BLOCK_NAME, destBlockName.get());
						} else {
							LOGGER.warn("Cannot resolve block name of WI to position: " + wi.describeWi());
						}
					}
				});
	}

	protected IMannedShuttleDispatchConfigProvider getConfigProvider() {
		// The cast requires the solver to be configured with an
		// IMannedShuttleDispatchConfigProvider.
		return (IMannedShuttleDispatchConfigProvider) getProblemSolver().getConfigurationProvider();
	}

	protected <T> T getEntity(Class<T> inClass, Long inGkey) {
		// Entity lookup goes through N4Resolver.SYSTEM; subclasses can override this method to
		// change it.
		return N4Resolver.SYSTEM.getEntity(inClass, inGkey);
	}
}
