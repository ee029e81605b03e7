package com.talbero.control.business.rtg;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicates;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.reader.RtgModelComponent;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.control.portal.optimization.rtg.model.RtgModelPrinter;
import com.talbero.external.optimization.AbstractSolveStatusHandler;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.ClusterNodeUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.ITranslationContext;
import com.talbero.framework.util.internationalization.TranslationUtils;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.optimization.business.OptimizationUtils;
import com.talbero.optimization.business.model.OptimizationResults;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.ICoordinate;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/***************************************************************
 *
 * The implementation of the abstract status handler for the RTG
 * sequencer. The handler acts depending on the success of the run.
 *
 */
public class BaseRtgSequencerStatusHandler extends AbstractSolveStatusHandler implements IRtgSequencerStatusHandler {

	private static final Logger LOGGER = Logger.getLogger( BaseRtgSequencerStatusHandler.class );

	protected IRtgModel _model;
	protected MessageTranslator _messageTranslator;


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleStatusEvent(@NotNull ISolveStatusEvent inSolveStatusEvent) {
		// Only a successful event carries the solved model, and the cast assumes its completion
		// event is an IRtgSolveCompletionEvent.
		if (inSolveStatusEvent.isSuccess()) {
			final IRtgSolveCompletionEvent event = (IRtgSolveCompletionEvent) inSolveStatusEvent.getCompletionEvent();
			_model = event.getModel();
			// The next method will create, update and delete the RtgMove entities for the lane
			PersistenceTemplate.withInnerTransactionsDisabled(getProblemSolver().getUserContext()).invokeRunnable(this::writeRtgMovesInTransaction).throwIfError();
			// Only the move write calls throwIfError; errors in this and the next two steps do not
			// stop the handler. They run after the write, which has already copied entity gkeys
			// onto the solver moves.
			PersistenceTemplate.withInnerTransactionsDisabled(getProblemSolver().getUserContext()).invokeRunnable(this::updateWiAssignmentData);
			PersistenceTemplate.withInnerTransactionsDisabled(getProblemSolver().getUserContext()).invokeRunnable(this::updateCheWorkload);
			PersistenceTemplate.withInnerTransactionsDisabled(getProblemSolver().getUserContext()).invokeRunnable(this::sendUpdatesForAllMannedCranes);
			persistSequencerRunDecisions(inSolveStatusEvent, null);
			printRtgMoves();
			deleteOldOptimizationResults();
		} else {
			// On failure the failure text is still recorded as an optimization result before the
			// violation is thrown to the caller.
			LOGGER.error("RtgSequencerDefaultStatusHandler reports error" + inSolveStatusEvent.getMessages());
			persistSequencerRunDecisions(inSolveStatusEvent, inSolveStatusEvent.getMessages().toLoggableString(getProblemSolver().getUserContext()));
			throw BizFailure.wrap(CarinaUtils.convertToBizViolation(inSolveStatusEvent.getMessages()));
		}
	}

	/**
	 * Updates the work instruction assignment data for the automated cranes.
	 */
	protected void updateWiAssignmentData() {
		long maxSeqForUpdates = 5;
		List<IRtgCrane> autoCranes = _model.getCranes().stream()
				.filter((c)-> c.findResource(IRtgCrane.IS_AUTOMATED, false))
				.collect(Collectors.toList());
		AutoRtgWiAssignmentUpdater updater = new AutoRtgWiAssignmentUpdater(autoCranes, maxSeqForUpdates);
		// Clearing for offline cranes runs before the update, so the update's own changes are
		// applied after the clearing.
		updater.clearAssignmentDataForOfflineCranes();
		updater.update();
	}

	protected void updateCheWorkload() {
		RtgWorkLoadUpdater workLoadUpdater = new RtgWorkLoadUpdater(_model);
		workLoadUpdater.updateCheWorkload();
		workLoadUpdater.resetCheWorkloadForOfflineCranes();
	}


    /**
     * Sends job list update messages for all manned cranes.
     *
     * @throws Exception if sending the updates fails.
     */
    protected void sendUpdatesForAllMannedCranes() throws Exception {
        RtgMovesEcn4Updater updater = new RtgMovesEcn4Updater(getConfigProvider().getMaxEcn4Jobs());
        List<IRtgCrane> mannedCranes = _model.getCranes().stream()
                .filter(c -> !c.findResource(IRtgCrane.IS_AUTOMATED, false))
                .collect(Collectors.toList());
        // With no manned cranes, no job list update is sent at all.
        if (!mannedCranes.isEmpty()) {
            LOGGER.debug("Sending Job List update for # of Ches: " + mannedCranes.size());
            updater.sendUpdates(mannedCranes);
        }
    }

    protected IRtgSequencerConfigProvider getConfigProvider() {
        return (IRtgSequencerConfigProvider) getProblemSolver().getConfigurationProvider();
    }


	/**
	 * Prints (when debug logging is enabled) the information currently on the sequencing model
	 */
	protected  void printRtgMoves(){
		RtgModelPrinter rtgPrinter = new RtgModelPrinter(LOGGER, Level.DEBUG);
		rtgPrinter.printModel(_model);
	}

	/**
	 * Writes the solver moves to the RtgMove entities of the lane and deletes the entities no longer needed.
	 */
	protected void writeRtgMovesInTransaction() {
		List<RtgMove> entities = findAllExistingRtgMovesForLane();
		LOGGER.debug("found " + entities.size() + " existing rtg moves for lane=" + _model.getRtgLane().getGroupName());
		Map<RtgMove,IRtgMove> map = pairUpMoves(entities);

		// All assigned moves get their fields and gkeys before any precedence string is built, so
		// assigned predecessors already carry their gkeys.
		Map<RtgMove,IRtgMove> assignedMoves = Maps.filterValues(map, move -> move.isAssigned());
		assignedMoves.forEach(this::updateMoveFields);
		assignedMoves.forEach(this::updatePrecedingMoves);

		Map<RtgMove,IRtgMove> unassignedMoves = Maps.filterValues(map, Predicates.not(move -> move.isAssigned()));
		unassignedMoves.forEach(this::updateUnassignedMoveFields);

		// Only existing entities that no solver move matched remain here and are deleted. Entities
		// created during pairing were never in this list.
		entities.removeAll(map.keySet());
		deleteMoves(entities);
	}

	protected void updateMoveFields(RtgMove inEntity, IRtgMove inMove) {
		IRtgAssignment assignment = inMove.getAssignment();
		inEntity.setRtgmoveCheGkey(assignment.getCrane().getCheGkey());
		inEntity.setRtgmoveCheShortName(assignment.getCrane().getCheName());
		inEntity.setRtgmoveSequenceIndex((long) assignment.getSequence());
		inEntity.setRtgmoveTimeSlot((long) assignment.getTimeSlot());
		inEntity.setRtgmoveWorkInstructionGkey(inMove.getLiftWiGkey());
		inEntity.setRtgmovePurpose(inMove.getWaMovePurpose());
		inEntity.setRtgmoveUfvGkey(inMove.getUfvGkey());
		inEntity.setRtgmoveContainerId(inMove.getContainerId());
		inEntity.setRtgmoveOriginYardStackGkey(inMove.getStartCoordinate().getBinGkey());
		inEntity.setRtgmoveOriginTier((long) inMove.getStartCoordinate().getFirstTierIndex());
		inEntity.setRtgmoveOriginBinName((String) inMove.getValue(IRtgMove.ORIGIN_BIN_NAME));
		inEntity.setRtgmoveDestYardStackGkey(inMove.getEndCoordinate().getBinGkey());
		inEntity.setRtgmoveDestTier((long) inMove.getEndCoordinate().getFirstTierIndex());
		inEntity.setRtgmoveDestinationBinName((String) inMove.getValue(IRtgMove.DESTINATION_BIN_NAME));
		// The block comes from the destination for inbound moves and from the origin otherwise.
		// The lane must contain that coordinate, because the block is dereferenced.
		ICoordinate blockCoord = inMove.isInbound() ? inMove.getEndCoordinate() : inMove.getStartCoordinate();
		IBlock block = _model.getRtgLane().findBlockContaining(blockCoord);
		inEntity.setRtgmoveBlockGkey(block.getBlockGkey());
		inEntity.setRtgmoveBlockName(block.getBlockName());
		// A missing withhold flag counts as false.
		if (Boolean.TRUE.equals(assignment.getCrane().getValue(IRtgCrane.WITHHOLD_ASSIGNMENTS_FROM_ECN4))) {
			inMove.setUserMessage(BasicUserMessage.create(ControlPropertyKeys.RTG_SEQUENCER_MOVE_WITHHELD_FROM_ECN4, inMove.getAssignment().getCrane().getCheName()));
			saveUserMessage(inEntity,inMove);
		} else {
			// An empty string clears any message saved from an earlier run.
			inEntity.updateRtgMessage("");
		}
		inEntity.setRtgmoveTruckReadyForTransfer(inMove.isTruckReadyForTransfer());
		inEntity.setRtgMoveKind(inMove.getWiMoveKind());

		// A null version counts as 0, so the first write stores 1 and each later write adds one.
		int versionNumber = MoreObjects.firstNonNull(inEntity.getRtgmoveVersionNumber(), 0);
		inEntity.setRtgmoveVersionNumber(versionNumber + 1);
		inMove.setRtgMoveGkey(inEntity.getRtgmoveGkey());
	}

	/**
	 * Crane fields are cleared, but time slot, block and version number keep their previous
	 * values.
	 */
	protected void updateUnassignedMoveFields(RtgMove inEntity, IRtgMove inMove) {
		saveUserMessage(inEntity, inMove);
		inEntity.setRtgmoveCheGkey(null);
		inEntity.setRtgmoveCheShortName(null);
		inEntity.setRtgmoveSequenceIndex(null);
		inEntity.setRtgmoveWorkInstructionGkey(inMove.getLiftWiGkey());
		inEntity.setRtgmovePurpose(inMove.getWaMovePurpose());
		inEntity.setRtgmoveUfvGkey(inMove.getUfvGkey());
		inEntity.setRtgmoveContainerId(inMove.getContainerId());
		inEntity.setRtgmoveOriginBinName((String) inMove.getValue(IRtgMove.ORIGIN_BIN_NAME));
		inEntity.setRtgmoveDestinationBinName((String) inMove.getValue(IRtgMove.DESTINATION_BIN_NAME));
		// Unassigned moves may lack coordinates; a missing side clears both its stack gkey and its
		// tier.
		if (inMove.getStartCoordinate() != null) {
			inEntity.setRtgmoveOriginYardStackGkey(inMove.getStartCoordinate().getBinGkey());
			inEntity.setRtgmoveOriginTier((long) inMove.getStartCoordinate().getFirstTierIndex());
		} else {
			inEntity.setRtgmoveOriginYardStackGkey(null);
			inEntity.setRtgmoveOriginTier(null);
		}
		if (inMove.getEndCoordinate() != null) {
			inEntity.setRtgmoveDestYardStackGkey(inMove.getEndCoordinate().getBinGkey());
			inEntity.setRtgmoveDestTier((long) inMove.getEndCoordinate().getFirstTierIndex());
		} else {
			inEntity.setRtgmoveDestYardStackGkey(null);
			inEntity.setRtgmoveDestTier(null);
		}
		inEntity.setRtgMoveKind(inMove.getWiMoveKind());
		inMove.setRtgMoveGkey(inEntity.getRtgmoveGkey());
	}

	protected void updatePrecedingMoves(RtgMove inEntity, IRtgMove inMove) {
		Set<Long> precedingMoves = getPrecedingMoves(inMove);
		// The ids are joined in set iteration order with no spaces, e.g. {12, 40} gives "12,40",
		// and an empty set gives "". A null gkey would make Joiner throw.
		String result = Joiner.on(',').join(precedingMoves);
		inEntity.setRtgmovePrecedingMoves(result);
	}

	/**
	 * Retrieves the gkeys of all of the preceding (blocking) moves for the inMove.
	 * <p>
	 * Only those blocking rules are included in results which were saved to the database as actual precedence relations.
	 *
	 * @param inMove the move to retrieve the preceding moves for
	 * @return the gkeys of the preceding (blocking) moves.
	 */
	protected Set<Long> getPrecedingMoves(IRtgMove inMove){
		// Several relations to the same preceding move collapse into one gkey.
		return _model.getPrecedenceModel().getAllRelationsPreceding(inMove).stream()
			   .filter(this::isPrecedenceRelationPersisted)
			   .map(r -> r.getBefore())
			   .map(IRtgMove::getRtgMoveGkey)
			   .collect(Collectors.toSet());
	}

	/**
	 * Checks if this relation was persisted as a precedence relation. The only relation type which was not persisted is STACKED_ON_TOP.
	 * <p>
	 * The relation returned by the model's getAllRelationsPreceding having only relation type STACKED_ON_TOP indicates that
	 * is was NOT persisted as a precedence relation.
	 * <p>
	 * The relation returned by the model's getAllRelationsPreceding having a combination of relation types STACKED_ON_TOP and others
	 * which are not STACKED_ON_TOP would indicate that it WAS persisted as a precedence relation and we should include it in the result.
	 *
	 * @param inRtgMoveRelation the relation to check for persistence
	 * @return true if this relation was persisted as a precedence relation, false if it was not
	 */
	protected boolean isPrecedenceRelationPersisted(PrecedenceModel.Relation<IRtgMove> inRtgMoveRelation){
		// True as soon as any type other than STACKED_ON_TOP appears. An empty type collection
		// gives false.
		Collection<String> relationTypes = inRtgMoveRelation.getRelationTypes();
		for (String relType : relationTypes) {
			if (!"STACKED_ON_TOP".equals(relType)){
				return true;
			}
		}
		return false;
	}

	public PrecedenceModel getPrecedenceModel() {
		return _model.getPrecedenceModel();
	}


	/**
	 * Returns map with each solver move keyed by the corresponding entity
	 */
	protected Map<RtgMove, IRtgMove> pairUpMoves(Collection<RtgMove> inEntities) {
		// Each entity is paired with one solver move and each move with one entity. A later move
		// matching the same entity replaces the earlier one, and putting a move already paired
		// with another entity throws.
		BiMap<RtgMove, IRtgMove> map = HashBiMap.create();
		for (IRtgMove rtgMove : getAllMovesFromModel()) {
			// Matching looks only at entities loaded from the database, never at ones created
			// earlier in this loop.
			RtgMove match = findMatchMaybeNull(rtgMove, inEntities);
			if (match == null) {
				match = createMoveEntity(rtgMove);
			}
			map.put(match, rtgMove);
		}
		return map;
	}

	/**
	 * Returns a lazy iterable representing the union of all moves contained in the model, all moves referenced from crane assignments
	 * and any blocked moves.
	 *
	 * @return the union of all moves contained in the model, all moves referenced from crane assignments and any blocked moves.
	 */
	@SuppressWarnings("unchecked")
	protected Iterable<IRtgMove> getAllMovesFromModel() {
		Set<IRtgMove> currentMoves = getAllCurrentMoves();
		// A move that is both in the model and in a crane assignment is returned only once.
		Iterable<IRtgMove> rtgMoves = Iterables.concat(_model.getMoves(),
				Iterables.filter(currentMoves, m -> !Iterables.contains(_model.getMoves(), m)));
		// The blocked moves are added only when the model holds a value for them.
		if (_model.getValue(RtgModelComponent.BLOCKED_MOVES) == null) {
			return rtgMoves;
		} else {
			return Iterables.concat(rtgMoves, (Iterable<IRtgMove>) _model.getValue(RtgModelComponent.BLOCKED_MOVES));
		}
	}

	/**
	 * Get all moves referenced from crane assignments.
	 *
	 * @return all moves referenced from crane assignments.
	 */
	protected Set<IRtgMove> getAllCurrentMoves() {
		return _model.getCranes().stream()
				.map(IRtgCrane::getCurrentAssignment)
				.filter(Objects::nonNull)
				.map(IRtgAssignment::getMoves)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());

	}

	protected RtgMove findMatchMaybeNull(IRtgMove inRtgMove, Collection<RtgMove> inEntities) {
		// Find the RtgMove entity that was created from the same WI as this solver move
		for (RtgMove entity : inEntities) {
			// An entity without a work instruction gkey matches any work instruction, as long as
			// UFV and purpose agree. The first entity that qualifies wins.
			if (entity.getRtgmoveWorkInstructionGkey() != null) {
				if (!Objects.equals(inRtgMove.getLiftWiGkey(), entity.getRtgmoveWorkInstructionGkey())) {
					continue;
				}
			}
			if (!Objects.equals(inRtgMove.getUfvGkey(), entity.getRtgmoveUfvGkey())) {
				continue;
			}
			if (!Objects.equals(inRtgMove.getWaMovePurpose(), entity.getRtgmovePurpose())) {
				continue;
			}

			return entity;
		}
		return null;
	}

	protected RtgMove createMoveEntity(IRtgMove inMove) {
		RtgMove entity = new RtgMove();
		entity.setRtgmoveYard(ContextHelper.getThreadYard());
		entity.setRtgmoveCreationTime(_model.getReferenceDate());
		entity.setRtgmoveLaneName(_model.getRtgLane().getGroupName());
		// updateMoveFields overwrites the block for assigned moves; unassigned moves keep 0.
		entity.setRtgmoveBlockGkey(0L);
		entity.setRtgmovePurpose(inMove.getWaMovePurpose());
		// The solve context property must be a Long or null, otherwise the cast throws.
		entity.setRtgmoveProblemSolutionGkey(
				(Long) getProblemSolver().getSolveContext().getProperty("ProblemSolutionGkey"));
		getHibernateApi().save(entity);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("created " + entity + " for " + inMove);
		}
		return entity;
	}

	protected void saveUserMessage(RtgMove inEntity, IRtgMove inMove) {
		UserMessage message = inMove.getUserMessage();
		if (message != null) {
			inEntity.updateRtgMessage(getMessageTranslator().getMessage(message.getMessageKey(), message.getParms()));
		}
	}

	protected MessageTranslator getMessageTranslator() {
		// The translator is built once, from the thread's user context, and reused for later
		// messages.
		if (_messageTranslator == null) {
			ITranslationContext translationContext = TranslationUtils.getTranslationContext(ContextHelper.getThreadUserContext());
			_messageTranslator = translationContext.getMessageTranslator();
		}
		return _messageTranslator;
	}

	protected void deleteMoves(Collection<RtgMove> inEntities) {
		LOGGER.info("deleting " + inEntities.size() + " moves which are no longer needed");
		for (RtgMove entity : inEntities) {
			getHibernateApi().delete(entity);
		}
	}

	/**
	 * Finds all RtgMove entities for the current lane; when mixed sequencing is enabled, only those which are part of the
	 * current problem solution.
	 *
	 * @return  the RtgMove entities found.
	 */
	@SuppressWarnings("unchecked")
	protected List<RtgMove> findAllExistingRtgMovesForLane(){
		DomainQuery dq = QueryUtils.createDomainQuery("RtgMove").addDqPredicate(
						PredicateFactory.eq(ControlField.RTGMOVE_LANE_NAME, _model.getRtgLane().getGroupName()));
		// With mixed sequencing, moves of other problem solutions on the same lane are not loaded,
		// so the deletion step leaves them alone.
		if(isMixedSequencingEnabled()){
			final Long psGkey = (Long) getProblemSolver().getSolveContext().getProperty("ProblemSolutionGkey");
			dq.addDqPredicate(PredicateFactory.eq(ControlField.RTGMOVE_PROBLEM_SOLUTION_GKEY, psGkey));
		}
		return (List<RtgMove>) getHibernateApi().findEntitiesByDomainQuery(dq);
	}

	protected boolean isMixedSequencingEnabled(){
		final IRtgSequencerConfigProvider configurationProvider = (IRtgSequencerConfigProvider)
				getProblemSolver().getConfigurationProvider();
		return configurationProvider.isMixedSequencingEnabled();
	}

	/**
	 * Creates common scheduler run instance string.
	 * @return the scheduler run instance string
	 */
	private String buildSchedulerInstanceString() {

		String userCoords = null;
		Object gkey = null;
		Object entityName = null;
		Object problemSolutionGkey = null;
		final ISolveContext solveContext = getProblemSolver().getSolveContext();
		// Without a solve context, entity name and gkey are concatenated as the text "null".
		if (solveContext != null) {
			gkey = solveContext.getProperty("EntityGkey");
			entityName = solveContext.getProperty("EntityName");
		}

		final UserContext userContext = getProblemSolver().getUserContext();
		final ScopeCoordinates scopeCoordinates = getProblemSolver().getUserContext().getScopeCoordinate();
		userCoords = scopeCoordinates.getBusinessCoords();
		// When the business coordinates are empty, the full scope coordinates string is used.
		// Example result: "RTG_YARD1_null_null".
		if (StringUtils.isEmpty(userCoords)) {
			userCoords = scopeCoordinates.toString();
		}

		return getProblemSolver().getProblemTypeId() + "_" + userCoords + "_" + entityName + "_" + gkey;
	}

	/**
	 * Persists the decisions or the failure details of the sequencer run as optimization results.
	 */
	protected void persistSequencerRunDecisions(@NotNull ISolveStatusEvent inSolveStatusEvent, @Nullable String inFailureString) {

		// A non-empty failure string short-circuits the test, so decisions are read only on the
		// success path.
		if (StringUtils.isEmpty(inFailureString) && StringUtils.isEmpty((String) _model.getValue(IRtgModel.DECISIONS))) {
			LOGGER.info("There is no decision or error to record for the RtgSequencer run. Not recording anything.");
			return;
		}

		inSolveStatusEvent.getCompletionEvent();

		final Date startTime = _model != null ? _model.getReferenceDate() : Date.from(Instant.now());
		final Date decisionTime = Date.from(Instant.now());
		final long sequencerExecutionTimeMillis = inSolveStatusEvent.getRuntimeMillis();
		final String sequencerInstanceString = buildSchedulerInstanceString();
		final String sequencerFriendlyName = getProblemSolver().getProblemTypeId() + "-"	+ (_model != null ? _model.getLaneName() : "?");
		final String sequencerProblemType = getProblemSolver().getProblemTypeId();
		final String sequencerThreadName = Thread.currentThread().getName();

		final UserContext uc = getProblemSolver().getUserContext();
		final ScopeCoordinates sc = uc.getScopeCoordinate();
		// A missing yard coordinate is stored below as the scope gkey "null".
		final Long yardGkey = (Long) sc.getScopeLevelCoord(ArgoScope.YARD.intValue());

		// The results are saved in a separate transaction under the system user. Errors there are
		// logged and never thrown, so recording cannot abort the handler.
		final PersistenceTemplate pt = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
		final MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				final OptimizationResults optimizationResults = new OptimizationResults();
				optimizationResults.setResultsScopeLevel(ScopeEnum.YARD.getScopeLevel());
				optimizationResults.setResultsScopeGkey(String.valueOf(yardGkey));
				optimizationResults.setResultsStartTime(startTime);
				optimizationResults.setResultsDecisionTime(decisionTime);
				optimizationResults.setResultsSolutionInstance(sequencerInstanceString);
				optimizationResults.setResultsSolutionFriendlyName(sequencerFriendlyName);
				optimizationResults.setResultsProblemType(sequencerProblemType);
				optimizationResults.setResultsExecutionTime(sequencerExecutionTimeMillis);
				optimizationResults.setResultsExecutionNode(ClusterNodeUtils.getExecutionNode());
				optimizationResults.setResultsSolutionDecisions(_model != null ? (String) _model.getValue(IRtgModel.DECISIONS) : "");
				optimizationResults.setResultsExecutionThread(sequencerThreadName);
				optimizationResults.setResultsFailureDetails(inFailureString);
				HibernateApi.getInstance().save(optimizationResults);
			}
		});
		if (mc.hasError()) {
			LOGGER.error("Error persisting optimization results. " + mc.toLoggableString(uc));
		}
	}


	/**
	 * Utility method to clear optimization results logs for this problem type from more than an hour ago.
	 */
	protected void deleteOldOptimizationResults(){
		try{
			// Results older than 60 minutes before now are purged, e.g. a run at 10:30 removes
			// those from before 9:30.
			final Date cutoffDate = DateUtils.addMinutes(Date.from(Instant.now()), -60);
			OptimizationUtils.purgeOptimizationResultsRecords(getProblemSolver().getProblemTypeId(), cutoffDate);
		} catch(Exception ex){
			LogUtils.forceLogAtDebug(
				LOGGER, "Error purging OptimizationResults for " + getProblemSolver().getProblemTypeId() + ":" + ex.getMessage()
			);
		}
	}
}
