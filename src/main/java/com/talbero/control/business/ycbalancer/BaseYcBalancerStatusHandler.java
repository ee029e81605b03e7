/*
 * Handles the outcome of a yard crane balancer solve and records it. On a successful event the
 * model is taken from the completion event and kept in _model. The lane change plan
 * recommendations are then persisted, an OptimizationResults row is saved, and the model is
 * serialized to JSON and broadcast on the bus. On a failed event the results row carries the
 * failure text and a BizFailure is thrown. Each later step reads _model, so it must be assigned
 * first; the failure path has no such assignment and relies on null fallbacks.
 */
package com.talbero.control.business.ycbalancer;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.model.serialization.DemandModelSerializer;
import com.talbero.external.optimization.AbstractSolveStatusHandler;
import com.talbero.framework.esb.server.BroadcastTypeEnum;
import com.talbero.framework.esb.server.EsbJmsBroadcastProducer;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.ClusterNodeUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.optimization.business.model.OptimizationResults;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This implementation of {@link IYcBalancerStatusHandler} handles the completion event of the yard crane balancer solve.
 * <p>
 * When the solve completes successfully, this handler persists the lane change plan recommendations made by the model to the
 * database via a call to {@link BaseYcBalancerStatusHandler#persistLaneChangePlanRecommendations}. This implementation makes use of
 * {@link YcbLaneChangePlanPersister} to assist in persisting the information the database.
 * <p>
 * After the model persist is complete, the serialized model is broadcast as a yard crane balancer update.
 *
 */
public class BaseYcBalancerStatusHandler extends AbstractSolveStatusHandler implements IYcBalancerStatusHandler {

	/**
	 * Stored as the solution decisions when there is no model or the model yields no decision
	 * HTML.
	 */
	protected static final String HTML_NOT_PRESENT = "decision html not present";

	private static final Logger LOGGER = Logger.getLogger(BaseYcBalancerStatusHandler.class);
	/**
	 * Assigned only on a successful event; persistBalancerRunDecisions and getDecisions fall back
	 * to defaults when it is null.
	 */
	protected IYcBalancerModel _model;

	/**
	 * Handles a {@link ISolveStatusEvent} of the balancer solve.
	 *
	 * @param inSolveStatusEvent the ISolveStatusEvent
	 */
	@Override
	public void handleStatusEvent(@NotNull final ISolveStatusEvent inSolveStatusEvent) {
		LOGGER.info("handleStatusEvent");
		// The success path runs its steps in a fixed order: lane change persist, then the results
		// row, then the serialization and broadcast.
		if (inSolveStatusEvent.isSuccess()) {
			// The cast assumes the completion event is a YcBalancerCompletionEvent; any other type
			// ends in a ClassCastException.
			_model = ((YcBalancerCompletionEvent) inSolveStatusEvent.getCompletionEvent()).getModel();
			// Runs the lane change persist under the solving user's context with inner
			// transactions disabled; the Collection it returns is discarded.
			PersistenceTemplate.withInnerTransactionsDisabled(getProblemSolver().getUserContext()).invokeRunnable(this::persistLaneChangePlanRecommendations).throwIfError();
			persistBalancerRunDecisions(inSolveStatusEvent, null);
			serializeModelToCache();
		} else {
			LOGGER.error("YcBalancerStatusHandler reports error" + inSolveStatusEvent.getMessages());
			// The results row is written with the loggable message text before the throw, so the
			// failure is recorded even though the caller gets an exception.
			persistBalancerRunDecisions(inSolveStatusEvent, inSolveStatusEvent.getMessages().toLoggableString(getProblemSolver().getUserContext()));
			throw BizFailure.wrap(CarinaUtils.convertToBizViolation(inSolveStatusEvent.getMessages()));
		}
	}

	/**
	 * This method uses the {@link YcbLaneChangePlanPersister} to persist the lane change recommendations to the database.
	 */
	protected Collection persistLaneChangePlanRecommendations() {
		return new YcbLaneChangePlanPersister(_model).persistLaneChangePlanRecommendations();
	}

	/**
	 * @return the scheduler instance string made of the problem type id and the user's scope coordinates.
	 */
	private String buildSchedulerInstanceString() {
		String userCoords = null;
		Object gkey = null;
		Object entityName = null;
		Object problemSolutionGkey = null;

		ISolveContext solveContext = getProblemSolver().getSolveContext();
		if (null != solveContext) {
			gkey = solveContext.getProperty("EntityGkey");
			entityName = solveContext.getProperty("EntityName");
		}

		getProblemSolver().getUserContext();
		ScopeCoordinates scopeCoordinates = getProblemSolver().getUserContext().getScopeCoordinate();
		// Business coordinates are preferred; StringUtils.isEmpty treats both null and "" as
		// absent, and the full coordinate string is used instead.
		userCoords = scopeCoordinates.getBusinessCoords();

		if (StringUtils.isEmpty(userCoords)) {
			userCoords = scopeCoordinates.toString();
		}

		// For example, problem type id "P" with business coordinates "C" gives "P_C".
		return getProblemSolver().getProblemTypeId() + "_" + userCoords;
	}

	/**
	 * Stores the balancer run decisions of this solve request
	 *
	 * @param inSolveStatusEvent
	 */
	private void persistBalancerRunDecisions(@NotNull final ISolveStatusEvent inSolveStatusEvent, @Nullable final String inFailureString) {
		inSolveStatusEvent.getCompletionEvent();
		// With no model, the start time is the current instant, so it nearly matches the decision
		// time.
		final Date startTime = _model != null ? _model.getReferenceDate() : Date.from(Instant.now());
		final Date decisionTime = Date.from(Instant.now());
		final long sequencerExecutionTimeMillis = inSolveStatusEvent.getRuntimeMillis();
		final String sequencerInstanceString = buildSchedulerInstanceString();
		final String sequencerProblemType = getProblemSolver().getProblemTypeId();
		final String sequencerThreadName = Thread.currentThread().getName();
		final UserContext uc = getProblemSolver().getUserContext();
		ScopeCoordinates sc = uc.getScopeCoordinate();
		// The yard coordinate is cast to Long; if it is null, String.valueOf(Object) later stores
		// the text "null" as the scope gkey.
		Long yardGkey = (Long) sc.getScopeLevelCoord(ArgoScope.YARD.intValue());
		// A separate template under the system user context, so the results row is saved in its
		// own transaction and not as the solving user.
		PersistenceTemplate pt = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
		MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				OptimizationResults optimizationResults = new OptimizationResults();
				optimizationResults.setResultsScopeLevel(ScopeEnum.YARD.getScopeLevel());
				optimizationResults.setResultsScopeGkey(String.valueOf(yardGkey));
				optimizationResults.setResultsStartTime(startTime);
				optimizationResults.setResultsDecisionTime(decisionTime);
				optimizationResults.setResultsSolutionInstance(sequencerInstanceString);
				// The thread name doubles as the friendly name and, further down, as the execution
				// thread.
				optimizationResults.setResultsSolutionFriendlyName(sequencerThreadName);
				optimizationResults.setResultsProblemType(sequencerProblemType);
				optimizationResults.setResultsExecutionTime(sequencerExecutionTimeMillis);
				optimizationResults.setResultsExecutionNode(ClusterNodeUtils.getExecutionNode());
				optimizationResults.setResultsSolutionDecisions(getDecisions(_model));
				optimizationResults.setResultsExecutionThread(sequencerThreadName);
				optimizationResults.setResultsFailureDetails(inFailureString);
				HibernateApi.getInstance().save(optimizationResults);
			}
		});

		// Save errors are only logged, so a failed results row neither stops the broadcast on
		// success nor replaces the BizFailure on failure.
		if (mc.hasError()) {
			LOGGER.error("Error persisting optimization results. " + mc.toLoggableString(uc));
		}
	}

	/**
	 * Returns the decision html of the model, or a placeholder text when it is not present.
	 *
	 * @param inModel Instance.
	 * @return The decisions of the solve request.
	 */
	public String getDecisions(IYcBalancerModel inModel) {
		// The model's DECISION_HTML function is applied only when the model is non-null; if it
		// returns null, Optional.map yields empty and the placeholder is returned.
		return (String) Optional.ofNullable(inModel)
				.map(IYcBalancerModel.DECISION_HTML)
				.orElse(HTML_NOT_PRESENT);
	}

	protected void serializeModelToCache() {
		// Boolean.TRUE.equals treats a missing flag as false, so only an explicit TRUE skips both
		// the JSON storage and the broadcast.
		if (Boolean.TRUE.equals(_model.getValue(IYcBalancerModel.SCHEDULING_NOT_REQUIRED))) {
			return;
		}
		UserContext userContext = getProblemSolver().getUserContext();
		Long yardGkey = (Long) userContext.getScopeCoordinate().getScopeLevelCoord(ArgoScope.YARD.intValue());
		// The JSON is put back on the model under DECISION_JSON, so it stays there even when no
		// broadcast is sent.
		String modelJson = DemandModelSerializer.serializeFullModel(_model, yardGkey);
		_model.putValue(IYcBalancerModel.DECISION_JSON, modelJson);

		// The guard avoids building a log string from a potentially large JSON payload unless
		// tracing is on.
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Model JSON output: " + modelJson);
		}
		// Add the JSON string to the bus
		EsbJmsBroadcastProducer esbJmsBroadcastProducer = (EsbJmsBroadcastProducer) PortalApplicationContext.getBean("esbJmsBroadcastProducer");
		// When the producer is not running, no message is sent and no error is raised.
		if (esbJmsBroadcastProducer.isJmsBroadcastProducerRunning()) {
			esbJmsBroadcastProducer.broadcastMessage(generateBusEvent(yardGkey, modelJson), BroadcastTypeEnum.YARD_CRANE_BALANCER_UPDATE, generateHeaderMap(yardGkey));
		}
	}

	/**
	 * The event carries the yard gkey and the model JSON as its two attributes, under the
	 * YC_BALANCER_UPDATE type and keyed by yard gkey.
	 */
	protected BaseBusEvent generateBusEvent(Long inYardGkey, String inModelJson) {
		Map<MetafieldId, Serializable> eventAttributes = new HashMap<>(2);
		eventAttributes.put(ArgoField.YRD_GKEY, inYardGkey);
		eventAttributes.put(ControlBizMetafield.YCB_CACHE_ENTRY, inModelJson);
		return new BaseBusEvent(getProblemSolver().getUserContext(),
				BusEventTypeEnum.YC_BALANCER_UPDATE.getKey(),
				"YCB_CACHE_ENTITY",
				ArgoField.YRD_GKEY,
				eventAttributes);
	}

	/**
	 * Message headers hold the yard gkey and the send time in epoch milliseconds, read from the
	 * clock at each call.
	 */
	protected Map<String, Serializable> generateHeaderMap(Long inYardGkey){
		Map<String, Serializable> headerProps = new HashMap<>(2);
		headerProps.put("yardGkey", inYardGkey);
		headerProps.put("timestamp", System.currentTimeMillis());
		return headerProps;
	}
}
