/*
 * Runs the CHE dispatch steps of a solve strategy and gives each step its own PersistenceTemplate
 * transaction, so a failure for one CHE, ASC move or work queue is logged and reported without
 * stopping the rest. These steps cover idle ASCs, idle and laden AGVs, cancellation requests,
 * battery exchange and extra AHTs for work queues. Concrete subclasses pick the actual moves
 * through the abstract hooks, and this class loads entities by gkey, calls a hook and then reads
 * the returned MessageCollector. Errors reach the strategy through addMessageToCollector and, for
 * work-assignment violations, are written into the assignment's error details with a
 * dispatch-validation marker. The class keeps no mutable state of its own: data, configuration and
 * the user context come from the problem solver. Callers pass idle-AHT collections that the
 * battery and extra-AHT steps shrink in place.
 */
package com.talbero.control.portal.dispatch;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.dispatch.AscDispatchDecisionEvaluatorContext;
import com.talbero.control.business.dispatch.AscDispatchDecisionType;
import com.talbero.control.business.dispatch.AscTwinMoveDispatchDecisionEvaluator;
import com.talbero.control.business.dispatch.CandidateUtrForOutboundAscMoveFinder;
import com.talbero.control.business.dispatch.CompositeValidatorUtils;
import com.talbero.control.business.dispatch.IAhtBatteryLaneAssigner;
import com.talbero.control.business.dispatch.IAscDispatchDecisionEvaluator;
import com.talbero.control.business.dispatch.PriorCancelledAscMoveDispatchDecisionEvaluator;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.IWorkQueueAhtAssigner;
import com.talbero.control.util.EntityAwareBizViolation;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.business.atoms.DeckingHistoryRecordPhaseEnum;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.DeckingHistory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply move selection and failure handling through the abstract hooks below, and the
 * concrete methods here supply the transaction and error plumbing around them.
 */
public abstract class AbstractCheDispatchSolveStrategy extends AbstractSolveStrategy {

	/**
	 * Called inside a per-row transaction by dispatchToIdleAsc(QueryResult), which always passes
	 * CheKindEnum.ASC.
	 */
	protected abstract void dispatchToIdleAsc(@NotNull Long inCheGkey, @NotNull String inCheShortName, @NotNull Long inCheId, @NotNull CheKindEnum inCheKindEnum);

	/**
	 * Attempts to dispatch the work queue move to the given ASC.
	 *
	 * @param inAsc       the ASC to which a move is to be dispatched
	 * @param inAscMove   Value holder to hold the AscMove to be dispatched with it's details embedded in
	 * @return true if the move is dispatched to the ASC; false otherwise
	 */
	protected abstract boolean dispatchMoveToAsc(@NotNull Che inAsc, @NotNull ValueHolder inAscMove);

	/**
	 * Cancels the ASC move if required.
	 *
	 * @param inAscMoveValues value holder for asc move
	 */
	protected abstract void cancelAscMoveIfRequired(@NotNull QueryResult inAscMoveValues);

	/**
	 * Dispatches the given AGV to its next move.
	 *
	 * @param inAgv Che which is AGV
	 */
	protected abstract DispatchResult dispatchToIdleAgv(@NotNull Che inAgv);

	/**
	 * Receives each UserMessage that copyErrorsToMessageCollector forwards from a failed
	 * transaction.
	 */
	protected abstract void addMessageToCollector(@NotNull UserMessage inErrorMessage);

	/**
	 * Invoked by requestCancellationTask after the CHE has been found inside that task's
	 * transaction, so the argument is never null there.
	 */
	protected abstract void requestCancelIfNeeded(@NotNull final Che inChe);

	/**
	 * Invoked by predispatchAcceptedOpportunisticCancelsTask with the CHE loaded in that task's
	 * transaction.
	 */
	protected abstract void predispatchAcceptedOpportunisticCancels(@NotNull Che inChe);

	/**
	 * dispatchToIdleAgvTask calls this on the error path and also on the success path when the
	 * result holds neither a property key nor a WA gkey; in the latter case the collector holds no
	 * errors.
	 */
	protected abstract void handleFailureToDispatchAgv(@NotNull Long inCheGkey, @NotNull DispatchResult inDispatchResult, @NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector);

	/**
	 * Called only on the error path of dispatchToIdleAgvTask, right after
	 * handleFailureToDispatchAgv.
	 */
	protected abstract void handleFailureToCancelAndRedispatchAgvFromBtp(@NotNull Long inCheGkey, @NotNull DispatchResult inDispatchResult, @NotNull UserContext inUserContext);

	/**
	 * Called when a transaction ends without error but the DispatchResult carries a property key,
	 * from both the idle and the laden AGV tasks.
	 */
	protected abstract void handleSoftDispatchViolation(@NotNull Long inCheGkey, @NotNull DispatchResult inDispatchResult, @NotNull UserContext inUserContext);

	/**
	 * Returns true only when the CHE has a last known position with a bin and argoYardUtils
	 * reports that bin's ancestor at level 2 as a recharge block; a missing position or bin gives
	 * false.
	 */
	public boolean isCheLastKnownPositionAtBtp(@NotNull Che inChe) {
		if (inChe.getCheLastKnownLocPos() != null && inChe.getCheLastKnownLocPos().getPosBin() != null) {
			IArgoYardUtils argoYardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
			if (argoYardUtils.isBlockRecharge(inChe.getCheLastKnownLocPos().getPosBin().findAncestorBinAtLevel(2L))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the CHE and calls requestCancelIfNeeded in a transaction of its own; a CHE that has
	 * disappeared only logs a warning and returns, which produces no error message.
	 */
	protected void requestCancellationTask(@NotNull final Long inCheGkey, @NotNull final UserContext inUserContext) {
		log(Level.TRACE, "Executing requestCancellationTask for CheGkey:" + inCheGkey);
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);

		MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {

				// The CHE is reloaded by gkey inside the transaction, because the caller holds
				// only the key and not an attached entity.
				Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
				if (che == null) {
					log(Level.WARN, "The CHE queried cannot be now found in the database [che gkey=" + inCheGkey + "]");
					return;
				}
				log(Level.TRACE, "Issuing requestCancellationTask for Che:" + che.getCheShortName());
				requestCancelIfNeeded(che);
			}
		});
		// Errors are logged and also forwarded to the strategy's collector via
		// copyErrorsToMessageCollector.
		if (messageCollector.hasError()) {
			log(Level.ERROR, "An error occurred while requesting a cancel for [Che:" + inCheGkey + ", " + messageCollector.toString() + "]");
			copyErrorsToMessageCollector(messageCollector);
		}
	}

	/**
	 * Runs the opportunistic-cancel predispatch hook for one CHE in its own transaction; unlike
	 * requestCancellationTask, errors here are only logged and are not copied to the strategy's
	 * collector.
	 */
	protected void predispatchAcceptedOpportunisticCancelsTask(@NotNull final Long inCheGkey, @NotNull final UserContext inUserContext) {
		log(Level.TRACE, "Executing predispatchAcceptedOpportunisticCancelsTask for CheGkey:" + inCheGkey);
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);

		MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {

				Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
				log(Level.TRACE, "Issuing predispatchAcceptedOpportunisticCancelsTask for Che:" + che.getCheShortName());
				predispatchAcceptedOpportunisticCancels(che);
			}
		});
		if (messageCollector.hasError()) {
			log(Level.ERROR, "An error occurred in effectuatePendingRedispatchesForAcceptedOpportunisticCancels [Che:" + inCheGkey + ", " + messageCollector.toString() + "]");
		}
	}


	/**
	 * Runs dispatchMoveToAsc() in its own transaction.
	 *
	 * @param inAscCheGkey    idle asc
	 * @param inAscMove      asc move to dispatch if possible
	 * @param inUserContext   user context
	 */
	protected boolean nextSequencedMoveDispatchedToIdleAsc(@NotNull final Long inAscCheGkey,
																								 @NotNull final ValueHolder inAscMove,
                                                                 @NotNull final UserContext inUserContext) {
		// The boolean result travels out of the callback through setResult and
		// persistenceTemplate.getResult; a missing ASC or an exception leaves no result, and the
		// method then returns false.
		PersistenceTemplate<Boolean> persistenceTemplate = new PersistenceTemplate(inUserContext);
		MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback<Boolean>(getHibernateApi()) {
			@Override
			protected void doInTransaction() {
				Che che = (Che) getHibernateApi().get(Che.class, inAscCheGkey);

				if (che == null) {
					log(Level.WARN, "The ASC queried cannot be now found in the database [che gkey=" + inAscCheGkey + "]");
					return;
				}

				log(Level.TRACE, "Determining whether next move is dispatchable to the idle ASC [" + che + "; asc move gkey=" + inAscMove.getEntityPrimaryKey() + "]");
				// The hook's answer is stored as the transaction result and read after invoke
				// returns.
				setResult(dispatchMoveToAsc(che, inAscMove));
			}
		});

		if (messageCollector.hasError()) {
			log(Level.ERROR, "An error occurred while dispatching to the idle ASC [Che:" + inAscCheGkey + ", " + messageCollector.toString() + "]");
			copyErrorsToMessageCollector(messageCollector);
			// Each message is also appended to the thread's message collector, in addition to the
			// addMessageToCollector copy made just above.
			Iterator itr = messageCollector.getMessages().iterator();
			while (itr.hasNext()) {
				UserMessage um = (UserMessage) itr.next();
				getThreadMessageCollector().appendMessage(um);

			}
			//Reset the lift mode preference to SINGLE if the dispatch is infeasible because of the twin lift rules.
			if (messageCollector.containsMessage(ControlPropertyKeys.DISPATCH_VALIDATE_YC_TWIN_LIFT_INFEASIBLE)) {
				// This runs in a separate transaction opened after the failed dispatch
				// transaction, so the SINGLE preference is written independently of that failure.
				setLiftModePreferenceAsSingle(inUserContext, inAscMove);
			}
		}
		if (persistenceTemplate.hasResult()) {
			// Boolean.TRUE.equals treats a null result as false.
			return Boolean.TRUE.equals(persistenceTemplate.getResult());
		}
		return false;
	}


	/**
	 * If the dispatch to the YC is found to be infeasible, due to twin lift rules,
	 * reset the lift mode preference to SINGLE for the YC twin lift pairs.
	 *
	 * @param inUserContext   user context
	 * @param inAscMove      asc move
	 */
	private void setLiftModePreferenceAsSingle(@NotNull final UserContext inUserContext,
																						 @NotNull final ValueHolder inAscMove) {
		// Reads the WI and yc-twin-lift WI gkeys from the ASC move value holder and changes both
		// only when both are present; otherwise it only logs. The MessageCollector returned by
		// invoke is not inspected here.
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
		persistenceTemplate.invoke(new CarinaPersistenceCallback(getHibernateApi()) {
			@Override
			protected void doInTransaction() {
				final Long ascMoveGkey = (Long) inAscMove.getFieldValue(ControlField.ASCMOVE_GKEY);
				final Long wiGkey = (Long) inAscMove.getFieldValue(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY);

				final Long ycTwinLiftWiGkey = (Long) inAscMove.getFieldValue(ControlField.ASCMOVE_TWIN_LIFT_WI_GKEY);
				if ((wiGkey == null) || ycTwinLiftWiGkey == null) {
					log(Level.TRACE, "Failed to dispatch the AscMove [" + ascMoveGkey + " ] due to twin lift feasibility checks," +
							" found wiGkey [" + wiGkey + "], twinLiftWiGkey [" + ycTwinLiftWiGkey + "] in the AscMove, not setting the lift mode preference.");
				} else {
					WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
					WorkInstruction ycTwinLiftWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, ycTwinLiftWiGkey);
					log(Level.DEBUG, "Updating the lift mode preference to " + LiftModeEnum.SINGLE +
							" and resetting the yc twin lift companion field to null, for " + wi + " and " + ycTwinLiftWi);

					// The companion link on the first WI is cleared before both WIs get the SINGLE
					// lift mode preference.
					WorkInstruction.setAsYcTwinLiftCompanions(wi, null);
					wi.updateWiLiftModePreference(LiftModeEnum.SINGLE);

					ycTwinLiftWi.updateWiLiftModePreference(LiftModeEnum.SINGLE);
				}
			}
		});


	}

	/**
	 * Overridable access to the thread-bound collector that nextSequencedMoveDispatchedToIdleAsc
	 * fills with error messages.
	 */
	protected MessageCollector getThreadMessageCollector() {
		return ContextHelper.getThreadMessageCollector();
	}

	/**
	 * Runs dispatchToIdleAsc() for each ASC within its own persistence template, so that
	 * a failure for one ASC does not roll back the dispatches of the others.
	 *
	 * @param inQueryResult query result
	 */
	protected void dispatchToIdleAsc(@NotNull QueryResult inQueryResult) {
		// The user context is taken once from the problem solver and reused for every row's
		// transaction.
		final UserContext userContext = getProblemSolver().getUserContext();
		// Rows are read by index up to the current result count; each must carry the CHE gkey, id
		// and short name.
		for (int i = 0; i < inQueryResult.getCurrentResultCount(); i++) {
			final Long cheGkey = (Long) inQueryResult.getValue(i, ArgoField.CHE_GKEY);
			final Long cheId = (Long) inQueryResult.getValue(i, ArgoField.CHE_ID);
			final String cheShortName = (String) inQueryResult.getValue(i, ArgoField.CHE_SHORT_NAME);

			PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
			MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {

					log(Level.TRACE, "Determining next move for the idle ASC Che[" + cheGkey + ':' + cheShortName + ']');

					dispatchToIdleAsc(cheGkey, cheShortName, cheId, CheKindEnum.ASC);
				}
			});

			// On failure the messages go to the strategy's collector, and the first
			// WorkAssignment-tagged violation, if any, is also written into that assignment's
			// error details.
			if (messageCollector.hasError()) {
				log(Level.ERROR, "An error occurred while dispatching to the idle ASC Che[" + cheGkey + ':' + cheShortName + ']' + ", " + messageCollector.toString() + "]");
				copyErrorsToMessageCollector(messageCollector);
				copyErrorsToWorkassignmentsIfApplicable(userContext, messageCollector);
			}
		}
	}

	/**
	 * Dispatches one idle AGV in its own transaction and then branches on the outcome: errors mark
	 * the work assignment and call the failure hooks, a property key means a soft violation, a WA
	 * gkey means success and clears the failure marker, and anything else is handled as a failure
	 * to dispatch.
	 */
	protected void dispatchToIdleAgvTask(@NotNull Long inCheGkey, @NotNull UserContext inUserContext) {

		log(Level.TRACE, "Executing dispatchToIdleAgvTask for CheGkey:" + inCheGkey);
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
		CarinaPersistenceCallback callback = new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {

				// A missing AGV yields an empty DispatchResult, which later falls through to
				// handleFailureToDispatchAgv on the no-error path.
				Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
				if (che == null) {
					log(Level.WARN, "The AGV queried cannot be now found in the database [che gkey=" + inCheGkey + "]");
					setResult(new DispatchResult());
					return;
				}
				log(Level.TRACE, "Determining the next move for the idle AGV " + ControlUtils.describeChe(che));
				DispatchResult dr = dispatchToIdleAgv(che);
				// The result is stored before any violation is thrown, so the caller can still
				// read the WA gkey from the callback after the transaction fails.
				setResult(dr);
				// A violation is wrapped as an EntityAwareBizViolation tagged "WorkAssignment"
				// with the WA gkey and thrown so that the template reports an error;
				// copyErrorsToWorkassignmentsIfApplicable later matches on that entity name.
				if (dr.getBizViolation() != null) {
					EntityAwareBizViolation eabv = new EntityAwareBizViolation(dr.getBizViolation(), "WorkAssignment", dr.getWorkassignmentGkey());
					MessageCollector mc = MessageCollectorFactory.createMessageCollector();
					mc.appendMessage(eabv);
					throw new MessageCollectorWrapperException(mc);
				}
			}
		};
		MessageCollector messageCollector = persistenceTemplate.invoke(callback);
		// The result is read from the callback itself; a null result, for example when the hook
		// threw before setResult, is replaced with an empty DispatchResult.
		Object result = callback.getResult();
		final DispatchResult dispatchResult = result != null ? (DispatchResult) result : new DispatchResult();
		// The order matters: the violation text is first written into the WA error details, and
		// markWorkAssignmentForFailure then prefixes that new text with the failure marker.
		if (messageCollector.hasError()) {
			log(Level.ERROR, "An error occurred while dispatching to the idle AGV [Che:" + inCheGkey + ", " + messageCollector.toString() + "]");
			copyErrorsToMessageCollector(messageCollector);
			copyErrorsToWorkassignmentsIfApplicable(inUserContext, messageCollector);
			if (dispatchResult.getWorkassignmentGkey() != null) {
				markWorkAssignmentForFailure(dispatchResult.getWorkassignmentGkey(), inUserContext);
			}
			handleFailureToDispatchAgv(inCheGkey, dispatchResult, inUserContext, messageCollector);
			handleFailureToCancelAndRedispatchAgvFromBtp(inCheGkey, dispatchResult, inUserContext);
		} else {
			// A soft violation takes priority over a WA gkey; when neither is present nothing was
			// dispatched, and the failure hook receives a collector with no errors.
			if (dispatchResult.getPropertyKey() != null) {
				handleSoftDispatchViolation(inCheGkey, dispatchResult, inUserContext);
			} else if (dispatchResult.getWorkassignmentGkey() != null) {
				log(Level.DEBUG, "Unmarking WorkAssignment for failure for WA Gkey:" + dispatchResult.getWorkassignmentGkey());
				unmarkWorkAssignmentForFailure(dispatchResult.getWorkassignmentGkey(), inUserContext);
			} else {
				handleFailureToDispatchAgv(inCheGkey, dispatchResult, inUserContext, messageCollector);
			}
		}
	}

	/**
	 * Reads the soft-dispatch-validation setting for the thread's user context.
	 */
	protected boolean dispatchValidationEnabledBySettings() {
		return ControlConfig.CONTROL_HANDLE_SOFT_DISPATCH_VALIDATION_FAILURE.isOn(ContextHelper.getThreadUserContext());
	}

	/**
	 * Prepends DISPATCH_VALIDATION_FAILED_ON_WA to the WA's error details in its own transaction.
	 * Nothing changes when the WA is missing, the details are null or the marker is already there,
	 * so repeated calls add it once: details "X" become marker+"X", and a second call leaves them
	 * as they are.
	 */
	protected void markWorkAssignmentForFailure(final Serializable inWaGkey, UserContext inUserContext) {
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
		MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				WorkAssignment workAssignment = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, inWaGkey);
				if (workAssignment != null && workAssignment.getWorkassignmentErrorDetails() != null &&
						!workAssignment.getWorkassignmentErrorDetails().startsWith(CompositeValidatorUtils.DISPATCH_VALIDATION_FAILED_ON_WA)) {
					String existingError = workAssignment.getWorkassignmentErrorDetails();
					String markedError = CompositeValidatorUtils.DISPATCH_VALIDATION_FAILED_ON_WA + existingError;
					workAssignment.setWorkassignmentErrorDetails(markedError);
				}
			}
		});
		if (messageCollector.hasError()) {
			log(Level.ERROR, "An error occurred while marking WorkAssignment for failures [WA:" + inWaGkey + ", " + messageCollector.toString() + "]");
		}
	}

	/**
	 * Reverses markWorkAssignmentForFailure by cutting off the marker's length from the front:
	 * marker+"X" becomes "X", and details without the marker are left unchanged.
	 */
	protected void unmarkWorkAssignmentForFailure(final Serializable inWaGkey, UserContext inUserContext) {
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
		MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				WorkAssignment workAssignment = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, inWaGkey);
				if (workAssignment != null && workAssignment.getWorkassignmentErrorDetails() != null &&
						workAssignment.getWorkassignmentErrorDetails().startsWith(CompositeValidatorUtils.DISPATCH_VALIDATION_FAILED_ON_WA)) {
					String unMarkedError = workAssignment.getWorkassignmentErrorDetails().substring(CompositeValidatorUtils.DISPATCH_VALIDATION_FAILED_ON_WA.length(), workAssignment.getWorkassignmentErrorDetails().length());
					workAssignment.setWorkassignmentErrorDetails(unMarkedError);
				}
			}
		});
		if (messageCollector.hasError()) {
			log(Level.ERROR, "An error occurred while unmarking WorkAssignment for failures [WA:" + inWaGkey + ", " + messageCollector.toString() + "]");
		}
	}


	/**
	 * Copies all the {@link UserMessage}s from the input {@link MessageCollector} to this message collector
	 *
	 * @param inErrors {@link MessageCollector}
	 */
	private void copyErrorsToMessageCollector(@NotNull final MessageCollector inErrors) {
		// Only UserMessage instances are forwarded; other message objects in the collector are
		// skipped.
		for (Object userMessage : inErrors.getMessages()) {
			if (userMessage instanceof UserMessage) {
				addMessageToCollector((UserMessage) userMessage);
			}
		}
	}

	/**
	 * Finds the first EntityAwareBizViolation tagged "WorkAssignment" and writes its localized
	 * text into that WA's error details in a separate transaction; later matching violations are
	 * ignored.
	 */
	private void copyErrorsToWorkassignmentsIfApplicable(UserContext inUserContext, MessageCollector inMessageCollector) {
		for (Object userMessage : inMessageCollector.getMessages()) {
			if (!(userMessage instanceof EntityAwareBizViolation)) {
				continue;
			}
			final EntityAwareBizViolation entityAwareBizViolation = (EntityAwareBizViolation) userMessage;
			if (!"WorkAssignment".equals(entityAwareBizViolation.getEntityName())) {
				continue;
			}

			PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
			MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					WorkAssignment workAssignment = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, entityAwareBizViolation.getEntityGkey());
					if (workAssignment == null) {
						log(Level.WARN, "The WA queried cannot be now found in the database [WA gkey=" + entityAwareBizViolation.getEntityGkey() + "]");
						return;
					}
					String errorMessage = entityAwareBizViolation.getLocalizedMessage();
					// Text longer than 255 characters is cut to its first 254, so a 300-character
					// message is stored as 254 characters while a 255-character one is kept whole.
					if (errorMessage.length() > 255) {
						errorMessage = errorMessage.substring(0, 254);
					}
					workAssignment.setWorkassignmentErrorDetails(errorMessage);
				}
			});
			if (mc.hasError()) {
				log(Level.ERROR, "Unable to update the raw status of WA with error [WA gkey=" + entityAwareBizViolation.getEntityGkey() + ", waError=" + entityAwareBizViolation.getLocalizedMessage() + "]");
				log(Level.ERROR, "Message Collector: [" + mc.toString() + "]");
			}
			// The loop stops after the first WorkAssignment violation, whether or not the update
			// succeeded.
			break;
		}
	}

	/**
	 * Attempts to dispatch the work assignment.
	 *
	 * @param inWorkAssignment the move that is to be dispatched
	 * @return the dispatch result; it carries the violation if the dispatch isn't successful
	 */
	@NotNull
	protected DispatchResult dispatch(@NotNull final WorkAssignment inWorkAssignment) throws BizViolation {
		// Pending changes are flushed so the dispatcher's queries see them; a BizViolation,
		// including one from looking up the dispatcher bean, is returned inside a DispatchResult
		// with the WA gkey instead of propagating.
		try {
			HibernateApi.getInstance().flush();
			return getControlDispatcher().dispatchPendingWorkAssignmentAndReturnDr(inWorkAssignment);
		} catch (BizViolation bv) {
			return new DispatchResult(inWorkAssignment.getWorkassignmentGkey(), null, null, bv);
		}
	}

	/**
	 * Dispatches the move if possible.
	 *
	 * @param inCheDispatchDataHolder data holding prepare work assignment info
	 * @return dispatched work assignment if successful; null otherwise
	 * @throws BizViolation if the dispatched work assignment is not in UNKNOWN status
	 */
	protected WorkAssignment dispatch(@NotNull CheDispatchDataHolder inCheDispatchDataHolder) throws BizViolation {
		// The job data is read from the holder's "CHE_JOB_DATA" property; when it is absent the
		// method logs a warning and returns null without flushing or dispatching.
		final CheDispatchJobData jobData = (CheDispatchJobData) inCheDispatchDataHolder.getProperty("CHE_JOB_DATA");
		WorkAssignment dispatchedWa = null;
		try {
			if (jobData == null) {
				log(Level.WARN, "Attempted to dispatch with no job data");
				return null;
			}
			// flush to get the move POS offsets right to search for drive moves
			HibernateApi.getInstance().flush();

			// The dispatcher receives the unit assignments, the CHE gkey, the move purpose, the WA
			// gkey and the configuration flag for twin door directions.
			dispatchedWa = getControlDispatcher().dispatch(jobData.getCheUnitAssignmentList(), inCheDispatchDataHolder.getCheGkey(), jobData.getWaMovePurposeEnum(), jobData.getWorkAssignmentGkey(), getCheDispatchConfigurationProvider().shouldConsiderTwinDoorDirections());
			// handle DH process
			if (dispatchedWa != null) {
				// Decking history is updated only after a non-null dispatch, inside the same
				// transaction.
				handleDeckingHistory(inCheDispatchDataHolder, jobData);
			}
		} catch (BizViolation bv) {
			// The violation is tagged with the job's WA gkey and rethrown as a wrapped collector,
			// so the caller's transaction fails and the error can later be written onto that work
			// assignment.
			EntityAwareBizViolation eabv = new EntityAwareBizViolation(bv, "WorkAssignment", jobData.getWorkAssignmentGkey());
			MessageCollector mc = MessageCollectorFactory.createMessageCollector();
			mc.appendMessage(eabv);
			throw new MessageCollectorWrapperException(mc);
		}

		if (dispatchedWa != null) {
			// The WA is reloaded to see the status left by the dispatcher; any status other than
			// UNKNOWN raises WFTH_WRONG_WA_STATUS with the WA description, the expected status
			// name and the actual status name.
			HibernateApi.getInstance().refresh(dispatchedWa);
			if (dispatchedWa.getWorkassignmentStatusEnum() != WaStatusEnum.UNKNOWN) {
				// The expected-status text is UNKNOWN's name plus a space, trimmed back to the
				// name alone.
				StringBuilder sb = new StringBuilder();
				sb.append(WaStatusEnum.UNKNOWN.getName());
				sb.append(" ");
				throw BizViolation.create(ControlPropertyKeys.WFTH_WRONG_WA_STATUS, null, dispatchedWa.describeWa(), sb.toString().trim(), dispatchedWa.getWorkassignmentStatusEnum().getName());
			}
		}

		return dispatchedWa;
	}

	/**
	 * Handles the primary and twin decking-history records independently, reading gkeys and
	 * position names from the holder's properties. A found record is given the dispatched position
	 * name and the SELECTED phase. When no primary record exists, a housekeeping move with at
	 * least one unit assignment gets a new record created; the twin record is only ever updated.
	 */
	protected void handleDeckingHistory(@NotNull CheDispatchDataHolder inCheDispatchDataHolder, @NotNull CheDispatchJobData inJobData) {

		DeckingHistory dhRecord = DeckingHistory.hydrate((Serializable) inCheDispatchDataHolder.getProperty("DECKING_HISTORY_GKEY"));
		if (dhRecord != null) {
			// found a DH gkey. Mark it SELECTED and set the dispatched pos name
			String dispatchedPosName = (String) inCheDispatchDataHolder.getProperty("DECKING_HISTORY_POS_NAME");
			dhRecord.setDhToPosName(dispatchedPosName);
			dhRecord.setDhPhase(DeckingHistoryRecordPhaseEnum.SELECTED);

		} else {
			if (WaMovePurposeEnum.HOUSEKEEPING.equals(inJobData.getWaMovePurposeEnum())) {
				if (!inJobData.getCheUnitAssignmentList().isEmpty()) {
					// only one DH record is created in this scenario
					populateDeckingHistoryForHousekeeping(inJobData);
				}
			}
		}
		DeckingHistory dhTwinRecord = DeckingHistory.hydrate((Serializable) inCheDispatchDataHolder.getProperty("DECKING_HISTORY_TWIN_GKEY"));
		if (dhTwinRecord != null) {
			// found a twin DH gkey. Mark it SELECTED and set the dispatched pos name
			String dispatchedPosName = (String) inCheDispatchDataHolder.getProperty("DECKING_HISTORY_TWIN_POS_NAME");
			dhTwinRecord.setDhToPosName(dispatchedPosName);
			dhTwinRecord.setDhPhase(DeckingHistoryRecordPhaseEnum.SELECTED);
		}
	}

	/**
	 * Builds a housekeeping decking-history record from the first unit assignment only, and
	 * creates nothing when the unit facility visit has no housekeeping timestamp.
	 */
	private static void populateDeckingHistoryForHousekeeping(@NotNull CheDispatchJobData inJobData) {
		CheUnitAssignment ua = inJobData.getCheUnitAssignmentList().get(0);
		LocPosition dispatchPosition = ua.getDestination();
		UnitYardVisit uyv = UnitYardVisit.hydrate(ua.getUyvGkey());
		UnitFacilityVisit ufv = uyv.getUyvUfv();

		// there is no point storing DH record with HK details if HK is not initiated
		if (ufv.getUfvHousekeepingTimeStamp() != null) {
			// Revisit below line to see if we need to somehow account for the YARD bin name as well
			Yard yard = ContextHelper.getThreadYard();
			// The housekeeping future slot is resolved to a yard position in the thread's facility
			// and yard, using the unit's basic length.
			LocPosition hkPos = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
					LocTypeEnum.YARD, yard.getYrdId(), ufv.getUfvHousekeepingFutureSlot(), null, ufv.getBasicLength());
			boolean validHkData = (ufv.getUfvHousekeepingFutureSlot() != null) && (ufv.getUfvHousekeepingFutureScore() != null);
			// The housekeeping data counts as current only when the dispatch destination equals
			// that resolved position and both future slot and score are set; only then is the
			// score stored on the record, otherwise null.
			boolean hkDataIsNotStale = dispatchPosition.equals(hkPos) && validHkData;

			String detailsString = DeckingHistory.getHousekeepingDeckingHistoryDetails(hkDataIsNotStale, ufv);
			DeckingHistory.create(uyv, ufv.getUfvHousekeepingTimeStamp(), DeckingTypeEnum.HOUSEKEEPING.getKey(),
					"XPS", yard, hkPos, hkDataIsNotStale ? ufv.getUfvHousekeepingFutureScore() : null,
					null, detailsString, DeckingHistoryRecordPhaseEnum.SELECTED);
		}
	}

	/**
	 * Attempts to dispatch the laden AGV.
	 *
	 * @param inCheGkey    laden agv
	 * @param inUserContext user context
	 */
	protected void dispatchLadenAgvTask(@NotNull final Long inCheGkey, @NotNull final UserContext inUserContext) {
		// Dispatches one laden AGV in its own transaction. A violation becomes a BizFailure, and
		// errors are only logged; without an error, a result with a property key goes to
		// handleSoftDispatchViolation.
		log(Level.TRACE, "Executing dispatchLadenAgvTask for CheGkey:" + inCheGkey);
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);

		CarinaPersistenceCallback callback = new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);

				if (che == null) {
					log(Level.WARN, "The AGV queried cannot be now found in the database [che gkey=" + inCheGkey + "]");
					// A missing AGV still sets an empty DispatchResult, so the no-error branch
					// below always finds a result to inspect.
					setResult(new DispatchResult());
					return;
				}

				log(Level.DEBUG, "Dispatching the laden AGV " + ControlUtils.describeChe(che));

				try {
					DispatchResult dr = getControlDispatcher().attemptLadenItvDispatchAndReturnDr(che);
					setResult(dr);
				} catch (BizViolation bv) {
					throw BizFailure.wrap(bv);
				}
			}
		};

		MessageCollector messageCollector = persistenceTemplate.invoke(callback);

		if (messageCollector.hasError()) {
			log(Level.ERROR, "An error occurred while dispatching the laden AGV [Che:" + inCheGkey + ", " + messageCollector.toString() + "]");
		} else {
			Object result = callback.getResult();
			final DispatchResult dispatchResult = (DispatchResult) result;
			if (dispatchResult.getPropertyKey() != null) {
				handleSoftDispatchViolation(inCheGkey, dispatchResult, inUserContext);
			}
		}
	}

	/**
	 * Attempts to dispatch idle AHTs to the battery exchange assigned to them.
	 *
	 * @param inOutIdleAhts    idle ahts
	 * @param inUserContext   user context
	 */
	protected void processDispatchAhtToBatteryExchange(@NotNull Collection<Long> inOutIdleAhts,
																										 UserContext inUserContext) {
		// Sends idle AHTs to battery exchange positions chosen by the assigner library, one
		// transaction per CHE. Each successfully dispatched gkey is removed from inOutIdleAhts so
		// later steps no longer treat it as idle. The three early returns skip the final
		// reportInterval.
		startCodeTimer(Level.DEBUG, 0L);

		if (!isUseCheDispatchForBatteryDispatchingSettingEnabled()) {
			log(Level.DEBUG, "Processing Battery Dispatch setting is off");
			return;
		}
		if (inOutIdleAhts.isEmpty()) {
			log(Level.DEBUG, "Idle agv list is empty, not dispatching to battery exchange");
			return;
		}
		IAhtBatteryLaneAssigner ahtBatteryLaneAssigner = getAhtBatteryLaneAssigner(inUserContext);

		if (ahtBatteryLaneAssigner == null) {
			log(Level.DEBUG, "Cannot find the strategy to dispatch agv's to battery");
			return;
		}
		// The assigner maps CHE gkeys to battery exchange positions; only the CHEs it maps are
		// dispatched.
		Map<Long, LocPosition> btpAssignment = ahtBatteryLaneAssigner.mapChesToAvailableBatteryExchanges(inOutIdleAhts);
		List<Long> chesSuccessfullyDispatched = new ArrayList<>();
		for (Map.Entry<Long, LocPosition> agvToBtpPair : btpAssignment.entrySet()) {
			CarinaPersistenceCallback callback = new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// A CHE no longer in the database is skipped without an error or a result.
					Che che = (Che) this.getHibernateApi().get(Che.class, agvToBtpPair.getKey());
					if (che == null) {
						return;
					}
					try {
						// A SERVICING drive instruction to the mapped position is dispatched
						// first, and the CHE's pending WA is then cancelled with a reason naming
						// the CHE, both within one transaction.
						CheDriveAssignment driveAssignment = new CheDriveAssignment(agvToBtpPair.getValue(), DriveInstructionTypeEnum.SERVICING);
						getControlDispatcher().dispatchDriveInstruction(che , driveAssignment);
						getControlDispatcher().cancelPendingWaForChe(che, che.getCheShortName() +" diverted to recharge");
						setResult(che.getCheGkey());
					} catch (BizViolation bv) {
						throw BizFailure.wrap(bv);
					}
				}
			};
			PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
			MessageCollector messageCollector = persistenceTemplate.invoke(callback);
			// A failed CHE is only logged and stays in the idle collection.
			if (messageCollector.hasError()) {
				log(Level.DEBUG, String.format("Error dispatching recharge drive instruction for (%s) ", agvToBtpPair.getValue()));
			} else {
				chesSuccessfullyDispatched.add((Long) persistenceTemplate.getResult());
			}
		}

		inOutIdleAhts.removeAll(chesSuccessfullyDispatched);
		reportInterval("Time taken by processDispatchAhtToBatteryExchange ");
		return;
	}

	/**
	 * If the param "CONTROL_USE_CHE_DISPATCHER_FOR_AGV_RECHARGING" is not set return false, else true
	 *
	 * @return true if CONTROL_USE_CHE_DISPATCHER_FOR_AGV_RECHARGING is on
	 */
	protected boolean isUseCheDispatchForBatteryDispatchingSettingEnabled() {
		// Reads the recharge-dispatch setting for the thread's user context.
		UserContext userContext = ContextHelper.getThreadUserContext();
		return ControlConfig.CONTROL_USE_CHE_DISPATCHER_FOR_AGV_RECHARGING.isOn(userContext);
	}

	/**
	 * @param inOutIdleAhts    idle ahts from caller
	 * @param inUserContext   user context
	 */
	protected void processDispatchAdditionalAht(Collection<Long> inOutIdleAhts, UserContext inUserContext) {

		// Fetches work queues that expect an additional AHT, lets the assigner library pair them
		// with idle AHTs, dispatches those pairs and removes the dispatched gkeys from
		// inOutIdleAhts; with no queues or no assigner it returns and leaves the collection
		// untouched.
		Collection<WorkQueue> workQueues = getCheDispatchDataProvider().getWorkQueuesExpectingAdditionalAht();
		if (workQueues.isEmpty()) {
			log(Level.DEBUG, "No work queues require additional AHT");
			return;
		}
		IWorkQueueAhtAssigner additionalAhtAssigner = getAdditionalAhtAssigner(inUserContext);
		if (additionalAhtAssigner == null) {
			log(Level.DEBUG, "Cannot find the strategy to assign additional AHT to work queues, returning without dispatching additional AHT");
			return;
		}
		Map<WorkQueue, Che> wqCheAssignment = additionalAhtAssigner.assignAhtToWorkQueue(workQueues, inOutIdleAhts);
		Collection<Long> chesSuccessfullyDispatched = processDispatchAdditionalAhtToWq(inUserContext, wqCheAssignment);
		log(Level.INFO, "Removing the idle CHE that were dispatched to service the extra work at QC " + chesSuccessfullyDispatched);
		inOutIdleAhts.removeAll(chesSuccessfullyDispatched);
	}

	/**
	 * Each work-queue/CHE pair is handled in its own transaction, and the returned gkeys are those
	 * whose transaction ended without error.
	 */
	protected Collection<Long> processDispatchAdditionalAhtToWq(UserContext inUserContext, Map<WorkQueue, Che> inWqCheAssignment) {
		startCodeTimer(Level.DEBUG, 0L);
		List<Long> chesSuccessfullyDispatched = new ArrayList<>();
		for (final Map.Entry<WorkQueue, Che> entry : inWqCheAssignment.entrySet()) {
			CarinaPersistenceCallback callback = new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					Che che = (Che) HibernateApi.getInstance().get(Che.class, entry.getValue().getPrimaryKey());
					try {
						// The ITV receive drive instruction of the work queue is what the CHE is
						// sent to; the CHE's pending WA is cancelled after that dispatch.
						DriveInstruction di = getControlFinder().findItvReceiveDriveInstructionToDispatch(entry.getKey().getWqGkey());
						if (di == null) {
							log(Level.DEBUG, String.format("No drive instruction found for (%s)", entry.getKey()));
							// The outer instance is named explicitly because, inside the anonymous
							// callback, an unqualified this would refer to the callback.
							AbstractCheDispatchSolveStrategy.this.getMessageCollector().appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.NO_DRIVE_INSTRUCTION_FOUND_FOR_WQ_GKEY, null, new Object[]{entry.getKey()});
							return;
						}
						log(Level.DEBUG, String.format("Dispatching (%s) to (%s) ", di, ControlUtils.describeChe(che)));
						getControlDispatcher().dispatchDriveInstruction(che, di);
						getControlDispatcher().cancelPendingWaForChe(che, che.getCheShortName() + " diverted to WQ that needs extra AHT");
						setResult(che.getCheGkey());
					} catch (BizViolation bv) {
						throw BizFailure.wrap(bv);
					}
				}
			};
			PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
			MessageCollector messageCollector = persistenceTemplate.invoke(callback);
			if (messageCollector.hasError()) {
				log(Level.DEBUG, String.format("Error dispatching drive instruction for (%s) ", entry.getValue()));
			} else {
				chesSuccessfullyDispatched.add((Long) persistenceTemplate.getResult());
			}
		}
		reportInterval("Time taken by processDispatchAdditionalAhtToWq ");
		return chesSuccessfullyDispatched;
	}


	/**
	 * Delegates to the data provider, which returns the AHT gkeys that have no pending or active
	 * work assignment.
	 */
	protected Serializable[] filterIdleAhtWithNoPendingOrActiveWorkAssignment(@NotNull List<Serializable> inAhtGKeys) {
		return this.getCheDispatchDataProvider().filterIdleAhtWithNoPendingOrActiveWorkAssignment(inAhtGKeys);
	}

	/**
	 * Determines whether the transfer of an outbound ASC move can be made Asynchronous (rack transfer),
	 * which is the case when no AGV is dispatched for the move yet and the twins allow it.
	 *
	 * @param inAscMove the ASC move
	 * @return true if the move should be converted to a rack transfer
	 */
	protected boolean shouldConvertToRackTransfer(AscMove inAscMove) {
		// Cases in order: a non-outbound move gives false, and no master WI or an already
		// dispatched AGV gives false. Without a twin the result is true. With a twin the result is
		// true unless this is the second twin and the twins come from different blocks or need a
		// door turn.
		if (!inAscMove.isOutbound()) {
			log(Level.DEBUG, inAscMove + " is not an outbound ASC move");
			return false;
		}

		WorkInstruction ahtWi = TransferZoneDeckerUtils.getMasterWorkInstruction(inAscMove.getAscmoveUyv());
		if (ahtWi != null && isAgvNotDispatched(ahtWi)) {
			WorkInstruction twinAhtWi = ahtWi.getTwinCompanion(true);

			if (twinAhtWi == null) {
				log(Level.DEBUG, "No active AGV dispatch for ASC move. Setting preferred transfer type as Asynchronous for ASC move " + inAscMove);
				return true;
			} else {

				boolean twinsFromDifferentBlocks = ControlUtils.shouldAhtMoveBetweenOrigins(ahtWi, twinAhtWi);
				boolean doorTurnRequired = ControlUtils.shouldItvMakeDoorTurnForTwins(ahtWi, twinAhtWi);
				boolean isSecondTwin = isSecondTwin(ahtWi);

				// The expression reads as (!a && !b) || !c: for a second twin from the same block
				// needing a door turn it gives (true && false) || false, which is false, while a
				// first twin always gives true.
				if (!twinsFromDifferentBlocks && !doorTurnRequired || !isSecondTwin) {
					// eligible unless this is the second twin and the twins come from different blocks or need a door turn
					log(Level.DEBUG, "No active AGV dispatch for ASC move & twins are eligible for rack transfer. Setting preferred transfer type as Asynchronous for ASC move " + inAscMove);
					return true;
				} else {
					String message = String.format("Second twin not eligible for rack transfer, preferred transfer type should be direct interchange for ASC move %s; " +
									"twinsFromDifferentBlocks=%s, doorTurnRequired=%s",
							inAscMove, twinsFromDifferentBlocks, doorTurnRequired);

					log(Level.DEBUG, message);
					return false;
				}
			}
		}
		return false;
	}

	protected boolean isSecondTwin(@NotNull WorkInstruction inWi) {
		// A WI whose twin-with value is PREV is treated as the second of the pair.
		return TwinWithEnum.PREV.equals(inWi.getWiTwinWith());
	}

	/**
	 * True when the WI has no ITV work assignment, or when that assignment has no active status
	 * and its CHE is an AGV; an active assignment, or an inactive one on a non-AGV CHE, gives
	 * false.
	 */
	public boolean isAgvNotDispatched(@NotNull WorkInstruction inAhtWi) {
		WorkAssignment itvWa = inAhtWi.getWiItvWorkAssignment();
		return itvWa == null ||
				!itvWa.hasSomeActiveStatus() && CheKindEnum.AGV.equals(itvWa.getWorkassignmentChe().getCheKindEnum());
	}

	/**
	 * Select TP parked ITV for Outbound Move.
	 *
	 * @param inWorkInstruction the outbound work instruction
	 * @param inExpectedJobStepStateEnums expected job step states of the ITV
	 */
	@Nullable
	public Che selectItvParkedAtTpForOutboundMove(@NotNull WorkInstruction inWorkInstruction, CheJobStepStateEnum[] inExpectedJobStepStateEnums) {

		// Delegates the choice of an ITV parked at a transfer point to
		// CandidateUtrForOutboundAscMoveFinder, which uses the expected job step states; the
		// result may be null.
		return new CandidateUtrForOutboundAscMoveFinder(inWorkInstruction, inExpectedJobStepStateEnums).selectCandidateItvParkedAtTpForOutboundMove();
	}


	/**
	 * A PENDING_DISPATCH WA is cancelled unless unladen WIs for a different ITV exist for its CHE.
	 * A WA in the active statuses other than pending rejection is cancelled only when it is a
	 * productive AHT or reposition assignment, and any other status yields false.
	 */
	public boolean shouldCancelOrphanItvWa(@NotNull final WorkAssignment inOrphanWa) {
		boolean requestCancel = false;
		//A PENDING_DISPATCH ITV WA is cancelled unless unladen WIs intended for a different ITV exist
		if (WaStatusEnum.PENDING_DISPATCH.equals(inOrphanWa.getWorkassignmentStatusEnum())) {
			requestCancel = !getControlFinder().doUnladenWisIntendedForADifferentItvExist(inOrphanWa.getWorkassignmentChe());
		} else if (WorkAssignment.ACTIVE_WA_STATUSES_EXCLUDE_PENDING_REJECTION.contains(inOrphanWa.getWorkassignmentStatusEnum())) {
			//An active productive or reposition AHT WA is cancelled
			if (inOrphanWa.isProductiveAhtWorkAssignment() || inOrphanWa.isRepositionWorkAssignment()) {

				requestCancel = true;
			}
		}
		return requestCancel;
	}

	@NotNull
	protected IControlFinder getControlFinder() {
		// Beans are looked up by name on each call and not cached.
		return ((IControlFinder) getBean(BeanFactoryKeyEnum.ROASTERY, "controlFinder"));
	}

	@NotNull
	protected IControlDispatcher getControlDispatcher() throws BizViolation {
		return ((IControlDispatcher) getBean(BeanFactoryKeyEnum.ROASTERY, "autoControlDispatcher"));
	}

	/**
	 * The problem solver's data provider must implement ICheDispatchDataProvider, or the cast
	 * throws ClassCastException.
	 */
	protected ICheDispatchDataProvider getCheDispatchDataProvider() {
		return (ICheDispatchDataProvider) getProblemSolver().getDataProvider();
	}

	protected ICheDispatchConfigurationProvider getCheDispatchConfigurationProvider() {
		// The configuration provider likewise must implement ICheDispatchConfigurationProvider.
		return (ICheDispatchConfigurationProvider) getProblemSolver().getConfigurationProvider();
	}


	@NotNull
	protected static IControlManager getControlManager() {
		return ((IControlManager) Roastery.getBean("controlManager"));
	}

	@NotNull
	public static IJobStepManager getJobStepManager() {
		return ((IJobStepManager) Roastery.getBean("jobStepManager"));
	}


	/**
	 * Loads the work-queue AHT assigner extension library by name; a BizViolation is logged and
	 * yields null, and processDispatchAdditionalAht then returns without dispatching.
	 */
	@Nullable
	protected IWorkQueueAhtAssigner getAdditionalAhtAssigner(UserContext inUserContext) {
		try {
			return (IWorkQueueAhtAssigner) ExtensionUtils.getLibrary(inUserContext, WORKQUEUE_AHT_ASSIGNMENT_STRATEGY);
		} catch (BizViolation bv) {
			log(Level.ERROR, "Cannot get the battery destination assigner: " + bv.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Uses the charging-destination library when the yard has recharge transfer-zone bins, and the
	 * battery-lane library otherwise; a lookup failure yields null.
	 */
	@Nullable
	protected IAhtBatteryLaneAssigner getAhtBatteryLaneAssigner(UserContext inUserContext) {
		try {
			if (yardHasChargingStacks()) {
				return (IAhtBatteryLaneAssigner) ExtensionUtils.getLibrary(inUserContext, AHT_CHARGING_DESTINATION_ASSIGNMENT_STRATEGY);
			}
			return (IAhtBatteryLaneAssigner) ExtensionUtils.getLibrary(inUserContext, AHT_BATTERY_LANE_ASSIGNMENT_STRATEGY);
		} catch (BizViolation bv) {
			log(Level.ERROR, "Cannot get the library, got the exception " + bv.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * True when the thread yard's bin model has at least one transfer-zone bin in the "RECHARGE"
	 * group.
	 */
	private static boolean yardHasChargingStacks() {
		YardBinModel yardBinModel = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
		List<Serializable> solutionBinKeys = TransferZoneAssociation.findTransferZoneBinsMatchingGroup(yardBinModel, "RECHARGE");
		return !solutionBinKeys.isEmpty();
	}

	@NotNull
	protected List<IAscDispatchDecisionEvaluator> getAscDispatchDecisionEvaluators(@NotNull AscMove inAscMove) {

			// Both evaluators share one context built from the data provider, the configuration
			// provider and the ASC move.
			AscDispatchDecisionEvaluatorContext context =
					new AscDispatchDecisionEvaluatorContext(this.getCheDispatchDataProvider(), this.getCheDispatchConfigurationProvider(), inAscMove);

			// The evaluator order matters, because evaluateAscDispatchDecision stops at the first
			// STOP decision; the prior-cancelled evaluator therefore runs first.
			return Arrays.asList(
					new PriorCancelledAscMoveDispatchDecisionEvaluator(context),
					new AscTwinMoveDispatchDecisionEvaluator(context));

	}

	@NotNull
	public AscDispatchDecisionType evaluateAscDispatchDecision(@NotNull AscMove inAscMove) {
		AscDispatchDecisionType finalDecision = AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH;
		for (IAscDispatchDecisionEvaluator evaluator : getAscDispatchDecisionEvaluators(inAscMove)) {
			AscDispatchDecisionType evaluatorDecision = evaluator.evaluate();
			switch (evaluatorDecision) {
				case PROCEED_NEXT_MOVE_IN_SEQUENCE:
					finalDecision = AscDispatchDecisionType.PROCEED_NEXT_MOVE_IN_SEQUENCE;
					break;
				case STOP_ALL_DISPATCHES_FOR_THE_ASC:
					return evaluatorDecision;
				default:
			}
		}
		return finalDecision;
	}

	/**
	 * Immutable groupings of WI move stages and WA statuses, fixed at class load.
	 */
	private static final List<WiMoveStageEnum> ACTIVE_MOVE_STAGES = ImmutableList.of(WiMoveStageEnum.NONE, WiMoveStageEnum.PLANNED,
			WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_UNDERWAY);
	private static final Set<WaStatusEnum> INCOMPLETE_WA_STATUS_SET = ImmutableSet.of(WaStatusEnum.PENDING_DISPATCH, WaStatusEnum.PENDING_REJECTION,
			WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);

	/**
	 * Names of the extension libraries that getAdditionalAhtAssigner and getAhtBatteryLaneAssigner
	 * pass to ExtensionUtils.getLibrary.
	 */
	private static final String WORKQUEUE_AHT_ASSIGNMENT_STRATEGY = "WorkQueueAhtAssignmentStrategy";
	private static final String AHT_BATTERY_LANE_ASSIGNMENT_STRATEGY = "AhtBatteryLaneAssignmentStrategy";
	private static final String AHT_CHARGING_DESTINATION_ASSIGNMENT_STRATEGY = "AhtChargingDestinationAssignmentStrategy";
}
