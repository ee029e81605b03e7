package com.talbero.control.business.model;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.AbstractJobExecutionOrderEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.control.ArgoControlManagerPea;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.control.util.ExpediterUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.VesselConfig;
import com.talbero.yard.business.decking.PreferredTpCollector;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlManagerPea extends ArgoControlManagerPea implements IControlManager {

	private static final Logger LOGGER = Logger.getLogger(ControlManagerPea.class);

	/**
	 * This method retrieves and adds the list of preferred transfer point locations for given work instruction (from).
	 * See the preferred transfer point manager for details on how it is determined.
	 */
	private void addPreferredTPsForTZDecking(List<AbstractBin> inPreferredBinList, WorkInstruction inContextWI, Che inAGV, QueueServerClass inQueueServerClass, TransferZoneRedeckingPreference inRedeckingPreference) {
		// Without a list or a work instruction there is nothing to fill, so the caller's list
		// stays unchanged.
		if (inPreferredBinList == null || inContextWI == null) {
			return;
		}
		PreferredTpCollector preferredTzManager = new PreferredTpCollector(inQueueServerClass);
		LocPosition fromPos = inContextWI.getWiFromPosition();
		AbstractBin fromBin = fromPos != null ? fromPos.getPosBin() : null;
		// This is the ancestor at level 2 of the from bin. It is compared with the AGV's ancestor
		// at the same level.
		AbstractBin fromBlock = fromBin != null ? fromBin.findAncestorBinAtLevel(Long.valueOf(2L)) : null;
		// Attempt to add the TP where the AGV is located
		if (inAGV != null) { // if there is an AGV
			LocPosition agvPos = inAGV.getCheLastKnownLocPos();
			AbstractBin agvBin = agvPos != null ? agvPos.getPosBin() : null;
			if (AbstractBin.isBinInstanceOf(agvBin, YardStack.class)) {
				YardStack agvTP = (YardStack)HibernateApi.getInstance().downcast(agvBin, YardStack.class);
				AbstractBin agvBlock = agvBin != null ? agvBin.findAncestorBinAtLevel(Long.valueOf(2L)) : null;
				StackBlock agvTZ = (StackBlock)HibernateApi.getInstance().downcast(agvBlock, StackBlock.class);
				// If AGV is at a pad from which WI.level3block can rehandle to AGV, add that pad as a preference.
				if (fromBlock != null && agvTZ != null && TransferZoneAssociation.existsTransferZoneAssociation(fromBlock, agvTZ)) {
					preferredTzManager.attemptAddTpLane(agvTP, PreferredTpCollector.PreferredTpReason.AGV_AT_TP);
				}
			}
		}
		// Attempt to add the intended pad
		if (TransferZoneRedeckingPreference.REFINE.equals(inRedeckingPreference)) {
			LocPosition wiPos = inContextWI.getWiToPosition();
			// if the intended position is a TP in a transfer zone, then get the bin and add it.
			if (wiPos.isTransferZone() && AbstractBin.isBinInstanceOf(wiPos.getPosBin(), YardStack.class)) {
				YardStack tp = (YardStack)_hibernateApi.downcast(wiPos.getPosBin(), YardStack.class);
				preferredTzManager.attemptAddTpLane(tp, PreferredTpCollector.PreferredTpReason.PLAN_TO_TP);
			}
		}
		// Get the preferred TPs
		inPreferredBinList.addAll(preferredTzManager.getPreferredTpList());
	}

	/**
	 * Finds the active WorkInstruction that correlates with input WorkAssignment.
	 * Null can be returned if no result found.
	 *
	 * @param inWa a WorkAssignment
	 * @return a WorkInstruction found by the WorkAssignment
	 */
	@Override
	@Nullable
	public WorkInstruction findActiveWorkInstructionForWorkAssignment(@Nullable WorkAssignment inWa) {
		if (inWa == null) {
			return null;
		}

		// The query has no ordering. If several active work instructions share this work
		// assignment, which one is returned is not fixed.
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
		dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_CHE_WORK_ASSIGNMENT, inWa.getWorkassignmentGkey()));
		List<WorkInstruction> wiList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

		for (WorkInstruction wi : wiList) {
			// Work instructions that may be considered complete are skipped. If every match is
			// complete, the result is null.
			if (wi.mayConsiderComplete()) {
				continue;
			}

			return wi;
		}

		return null;
	}

	@Override
	/**
	 * Checks if the WorkAssignment is expeditable.
	 * Reasons why it is not expeditable are returned as warnings in the message collector;
	 * an empty collector means the WorkAssignment is expeditable.
	 */
	public MessageCollector isExpeditableWorkAssignment(@NotNull WorkAssignment inWorkAssignment) {
		// Each check returns at its first failure with exactly one warning. Returning an empty
		// collector means every required check passed.
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();

		WaStatusEnum waStatusEnum = inWorkAssignment.getWorkassignmentStatusEnum();
		// Only an ACCEPTED work assignment can be expedited.
		if (!WaStatusEnum.ACCEPTED.equals(waStatusEnum)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("WA(%s) is not expeditable since WaStatusEnum(%s)", inWorkAssignment.describeWa(), waStatusEnum));
			}
			mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_WA_STATUS, null, new Object[]{inWorkAssignment, waStatusEnum});
			return mc;
		}

		// Checking that the CHE is an AGV or automated truck.

		Che che = inWorkAssignment.getWorkassignmentChe();
		CheKindEnum cheKindEnum = che.getCheKindEnum();
		// Only an AGV or automated truck can be expedited.
		if (!che.isAgvOrAutoTruck()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("WA(%s) is not expeditable since CheKindEnum(%s)", inWorkAssignment.describeWa(), cheKindEnum));
			}
			mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_CHE_KIND, null, new Object[]{inWorkAssignment, cheKindEnum});
			return mc;
		}

		// ITV parked at parallel buffer : CheJobStepStateEnum.ATPARALLELBUFFER
		CheJobStepStateEnum cheJobStepStateEnum = che.getCheJobStepStateEnum();
		// The CHE must be parked at the parallel buffer.
		if (!CheJobStepStateEnum.ATPARALLELBUFFER.equals(che.getCheJobStepStateEnum())) {
			if (LOGGER.isDebugEnabled()) {
				String cause = String.format("CheJobStepState(%s) is not 'AT_PARALLELBUFFER'", cheJobStepStateEnum);
				LOGGER.debug(String.format("WA(%s) is not expeditable since %s", inWorkAssignment.describeWa(), cause));
			}
			mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_CHE_NOT_AT_PARALLELBUFFER, null, new Object[]{inWorkAssignment, cheJobStepStateEnum});
			return mc;
		}

		ConfigProvider configProvider = (ConfigProvider)Roastery.getBean("configProvider");
		Boolean allowAnyAgv = (Boolean)configProvider.getEffectiveSetting(ContextHelper.getThreadUserContext(), VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER);
		// When this setting is on, the work-instruction checks below are skipped and the empty
		// collector marks the work assignment expeditable.
		if (allowAnyAgv) { //if the setting is set to true any agv that is at the parallel buffer will be considered expeditable
			if (LOGGER.isDebugEnabled()) {
				String cause = String
						.format("setting %s is set to true and Agv: %s is at the parallel buffer", VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER, che.getCheShortName());
				LOGGER.debug(String.format("WA(%s) is expeditable since %s", inWorkAssignment.describeWa(), cause));
			}
			return mc;
		}

		IControlFinder controlFinder = (IControlFinder)Roastery.getBean("controlFinder");
		List<WorkInstruction> wis = controlFinder.findWorkInstructionsForWorkAssignment(inWorkAssignment);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Found WIs " + WorkInstruction.listOfWisAsString(wis) + " related to " + inWorkAssignment.describeWa());
		}
		// If there are no WIs then this ItvWA is not expediting QC.
		// Hence should not be allowed to pickup at the parallel buffer.
		if (wis == null || wis.isEmpty()) {
			LOGGER.debug(String.format("WA(%s) is not expeditable since  related WorkInstruction or WorkQueue not found", inWorkAssignment.describeWa()));
			mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_RELATED_ENTITY_NOT_FOUND, null, new Object[]{inWorkAssignment});
			return mc;
		} else {
			WorkQueue primaryWorkQueue = null;
			//find primary order
			for (WorkInstruction wi : wis) {
				JobExecutionOrderEnum jobExecutionOrder = AbstractJobExecutionOrderEnum.convertFrom(wi.getWiItvDispatchOrder());
				if (JobExecutionOrderEnum.SINGLE.equals(jobExecutionOrder) || JobExecutionOrderEnum.TWIN_FIRST.equals(jobExecutionOrder)) {
					primaryWorkQueue = wi.getWiWorkQueue();
					break;
				}
			}

			if (primaryWorkQueue == null) {
				if (LOGGER.isDebugEnabled()) {
					String cause = " the 'primary' workqueue could not be determined";
					LOGGER.debug(String.format("WA(%s) is not expeditable since %s", inWorkAssignment.describeWa(), cause));
				}
				mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_WQ_NOT_DETERMINED, null, new Object[]{inWorkAssignment});
				return mc;
			}

			List<WorkInstruction> applicableWIs = new ArrayList<>();
			for (WorkInstruction wi : wis) {
				// Only work instructions on the primary queue are checked for loading and
				// swapping. The rest of the list is ignored.
				if (primaryWorkQueue.equals(wi.getWiWorkQueue())) {
					applicableWIs.add(wi);
				}
			}

			boolean canBeLoaded = true;
			for (WorkInstruction wi : applicableWIs) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Checking if " + wi.describeWi() + " can be loaded to " + wi.getWiToPosition());
				}
				try {
					// Because of the short-circuit, isLoadable is not called again once one work
					// instruction fails. A BizViolation also counts as not loadable, so a single
					// failure makes the result false.
					canBeLoaded = canBeLoaded && ExpediterUtils.isLoadable(wi, wi.getWiToPosition());
				}
				catch (BizViolation bv) {
					LOGGER.debug("Exception occurred determining if WI " + wi + " can be loaded: " + bv.getMessage());
					canBeLoaded = false;
				}
			}
			if (canBeLoaded) {
				if (LOGGER.isDebugEnabled()) {
					String cause = String.format("Work instructions %s can be loaded to their planned location.", WorkInstruction.listOfWisAsString(applicableWIs));
					LOGGER.debug(String.format("WA(%s) is expeditable since %s", inWorkAssignment.describeWa(), cause));
				}
				return mc;
			}
			Boolean allowUnitWithMatchingStowFactor = (Boolean)configProvider.getEffectiveSetting(ContextHelper.getThreadUserContext(),
					VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS);
			// Units that cannot be loaded as planned are only given the swap check when this
			// setting is on. Otherwise the work assignment fails here.
			if (!allowUnitWithMatchingStowFactor) {
				if (LOGGER.isDebugEnabled()) {
					String cause = String
							.format("setting %s is set to false and the units at parallel buffer cannot currently be loaded as planned", VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS);
					LOGGER.debug(String.format("WA(%s) is not expeditable since %s", inWorkAssignment.describeWa(), cause));
				}
				mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_UNITS_NOT_LOADABLE_TO_PLAN, null, new Object[]{inWorkAssignment});
				return mc;
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Checking if WIs are swappable with another in queue: " + primaryWorkQueue);
			}
			try {
				MessageCollector mcSwap = ExpediterUtils.isSwappable(applicableWIs, primaryWorkQueue, inWorkAssignment);
				// Messages are copied only when the swap check raised at least one WARNING, and
				// then all of its messages are copied. With no warning, mc stays empty and the
				// work assignment counts as expeditable.
				if(mcSwap.containsMessageLevel(MessageLevel.WARNING)){
					for (Object message : mcSwap.getMessages()) {
						mc.appendMessage((UserMessage) message);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("isSwappable MessageCollector has message: " + message.toString());
						}
					}
				}
			}
			catch (BizViolation bv) {
				// The exception is registered and a generic warning is added, so the collector is
				// non-empty and the work assignment is not expeditable.
				LOGGER.debug("Exception occurred determining if WIs for " + inWorkAssignment.describeWa() + " can be swapped: " + bv.getMessage());
				mc.registerExceptions(bv);
				mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_UNKNOWN_REASON, null, new Object[]{inWorkAssignment});
			}
			return mc;
		}
	}

	/**
	 * Prepares the work assignment for deletion: work instructions and drive instructions drop their links to it.
	 *
	 *  @param inWorkAssignmentKey gkey of the work assignment
	 */
	public void prepareWorkAssignmentForDelete(@NotNull Serializable inWorkAssignmentKey) {

		// The callback runs through the persistence template. Its errors are read from the
		// returned collector below instead of being thrown.
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(ContextHelper.getThreadUserContext() );
		MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {

			protected void doInTransaction() {

				List<WorkInstruction> workInstructions = WorkInstruction.findAssociatedWorkInstruction(inWorkAssignmentKey);
				for(WorkInstruction wi : workInstructions){
					if(wi != null) {
						// Each link is cleared only when it points at this key. A work instruction
						// may hold it as its CHE assignment, its ITV assignment, or both.
						if (wi.getWiCheWorkAssignment() != null && inWorkAssignmentKey.equals(wi.getWiCheWorkAssignment().getWorkassignmentGkey())) {
							wi.setFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT, null);
						}
						if (wi.getWiItvWorkAssignment() != null && inWorkAssignmentKey.equals(wi.getWiItvWorkAssignment().getWorkassignmentGkey())) {
							wi.setFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT, null);
						}
					}

					//reset the work assignment in the DI
					DriveInstruction driveInstruction = DriveInstruction.findBy((Long)inWorkAssignmentKey);
					if(driveInstruction != null){
						driveInstruction.setDiWorkAssignment(null);
					}
				}
			}
		});

		// Only SEVERE messages are forwarded to the thread's collector. Without that collector,
		// the whole collector is bound to the transaction parms. If neither exists, the errors are
		// dropped.
		if (messageCollector.hasError()) {
			MessageCollector mainMc = ContextHelper.getThreadMessageCollector();
			List<UserMessage> errList = messageCollector.getMessages(MessageLevel.SEVERE);
			if (mainMc != null) {
				for (UserMessage um : errList) {
					mainMc.appendMessage(um);
				}
			} else { // Context MC is not available. Log it to the transaction parms.
				TransactionParms parms = TransactionParms.getBoundParms();
				if (parms != null) { // Transaction is available.
					parms.setMessageCollector(messageCollector);
				}
			}
		}
	}

	/**
	 * Pre-dispatch unit to move starts.
	 *
	 * @param inWorkInstruction     Pre-dispatched work instruction
	 * @param inWorkAssignment      WA correlating with inWorkInstruction
	 * @param inJobExecutionOrderEnum The order (single, twin first, etc.) that the passed WorkInstruction may or must be executed in.
	 * @param inAssignWiToWa        Whether or not to update intended assignment.
	 * @param inPrefTransferLocationAtOrigin UFV's preferred transfer location when construct unit move
	 * @param inPreferableTransferTypeAtOrigin queueServerClass of yard stowage rqmnt
	 * @param inPrefTransferLocationAtDest WI's preferred transfer location when construct unit move
	 * @param inPreferableTransferTypeAtDest WI's decking restrict
	 */
	@Override
	public void preDispatchUnitMoveToPendingAssignment(@NotNull WorkInstruction inWorkInstruction,
													   @NotNull WorkAssignment inWorkAssignment,
													   @NotNull JobExecutionOrderEnum inJobExecutionOrderEnum,
													   boolean inAssignWiToWa,
													   TransferLocationEnum inPrefTransferLocationAtOrigin,
													   QueueServerClass inPreferableTransferTypeAtOrigin,
													   TransferLocationEnum inPrefTransferLocationAtDest,
													   QueueServerClass inPreferableTransferTypeAtDest) {

		// Only a PENDING_DISPATCH work assignment is handled. Any other status returns without
		// changing or saving anything.
		if (!WaStatusEnum.PENDING_DISPATCH.equals(inWorkAssignment.getWorkassignmentStatusEnum())) {
			return;
		}

		String currentWaMsg = "";
		String prevWaMsg = "";
		String intendedCheMsg = "";
		if (inWorkAssignment.getWorkassignmentChe().isItv()) {
			intendedCheMsg = " and updated the intended CHE to: " + inWorkAssignment.getWorkassignmentChe().getCheShortName();

			inWorkInstruction.updateIntendedChe(inWorkAssignment.getWorkassignmentChe());

			if (inAssignWiToWa) {
				WorkAssignment wa = inWorkInstruction.getWiItvWorkAssignment();
				// An existing ITV work assignment that is still incomplete keeps the work
				// instruction. prevWaMsg is built before the update, so it names the assignment
				// being replaced.
				if (wa == null || !wa.isWorkAssignmentIncomplete()) {
					prevWaMsg = (inWorkInstruction.getWiItvWorkAssignment() != null) ? ", replacing previous " + inWorkInstruction.getWiItvWorkAssignment().describeWa() : "";
					inWorkInstruction.updateWiItvWorkAssignment(inWorkAssignment);
					currentWaMsg = ", to " + inWorkAssignment.describeWa();
				}
			}

			// convertTo may give null. In that case the existing dispatch order on the work
			// instruction is left unchanged.
			Long dispatchOrder = inJobExecutionOrderEnum.convertTo();
			if (dispatchOrder != null) {
				inWorkInstruction.updateWiItvDispatchOrder(dispatchOrder);
			}
		} else {
			// A non-ITV CHE is set as the CHE work assignment unconditionally, regardless of
			// inAssignWiToWa.
			inWorkInstruction.updateWiCheWorkAssignment(inWorkAssignment);
		}

		// StowageRestriction refers to the origin. DeckingRestriction refers to the destination.
		// In order to remain compliant with both, UFV.YardStowageType and the WI's decking restriction can be set when construct unit move.
		UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
		// A null argument leaves the corresponding UFV or work-instruction field untouched rather
		// than clearing it.
		if (inPreferableTransferTypeAtOrigin != null ) {
			ufv.setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, getStowageRestrictionEnum(inWorkAssignment, inPreferableTransferTypeAtOrigin));
		}
		if (inPrefTransferLocationAtOrigin != null) {
			ufv.setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, inPrefTransferLocationAtOrigin);
		}
		
		if (inPreferableTransferTypeAtDest != null) {
			inWorkInstruction.setFieldValue(MovesField.WI_DECKING_RESTRICT, getDeckingRestrictionEnum(inWorkAssignment, inPreferableTransferTypeAtDest));
		}
		if (inPrefTransferLocationAtDest!= null) {
			inWorkInstruction.setFieldValue(MovesField.WI_PREFERRED_TRANSFER_LOCATION, inPrefTransferLocationAtDest);
		}

		// Both entities are saved and then flushed, so the changes are written before the log line
		// and the return.
		_hibernateApi.saveOrUpdate(inWorkInstruction);
		_hibernateApi.saveOrUpdate(ufv);
		_hibernateApi.flush();
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Pre-dispatched " + inWorkInstruction.describeWi() + currentWaMsg + prevWaMsg + intendedCheMsg);
		}
	}
	/**
	 * Returns the UnitFacilityVisits of the units in the latest QC dispatch transaction of the given WorkInstruction's
	 * QC work assignment.
	 * @param inWorkInstruction the work instruction whose CHE work assignment is checked
	 * @return the UFVs in the same QC transaction, empty if none are found
	 */
	private List<UnitFacilityVisit> getUfvsInSameQcTran(@NotNull WorkInstruction inWorkInstruction) {
		List<UnitFacilityVisit> ufvsInTran = new ArrayList<>();
		WorkAssignment qcWa = inWorkInstruction.getWiCheWorkAssignment();
		// Only a CHE work assignment with move purpose QC_MOVE is looked up. Any other work
		// assignment returns the empty list.
		if (qcWa != null && qcWa.getWorkassignmentMovePurposeEnum() == WaMovePurposeEnum.QC_MOVE){
			String tranId = getControlFinder().findLatestEcEventTransactionId(qcWa, "DSPT");
			// A missing or empty transaction id yields an empty list, as does a work assignment
			// that is not a QC move.
			if (tranId != null && !tranId.isEmpty()){
				List<String> unitRefs = getControlFinder().findUnitRefsFromQcTranEcEvents(tranId, "UCID");
				if (!unitRefs.isEmpty()) {
					ufvsInTran = getControlFinder().findUfvsWithUnitRefs(unitRefs.toArray(new String[unitRefs.size()]));
				}
			}
		}
		return ufvsInTran;
	}
	@Override
	public boolean isAnyOtherWiInSameQcTranToApron(@NotNull WorkInstruction inWorkInstruction) {
		List<UnitFacilityVisit> ufvsInTran = getUfvsInSameQcTran(inWorkInstruction);
		for(UnitFacilityVisit ufv: ufvsInTran){
			// The work instruction's own UFV is skipped so that only companions in the transaction
			// are tested.
			if(ufv.equals(inWorkInstruction.getWiUfv())){
				continue;
			}
			WorkInstruction companionWi = ufv.getNextWorkInstruction();
			// A companion with no next work instruction is logged and skipped, and does not make
			// the result true.
			if(companionWi == null){
				LOGGER.warn(ufv.toString() + ", companion of " + inWorkInstruction.describeWi() +  " in same QC transaction has no plan");
				continue;
			}
			// The result is true as soon as one companion's next work instruction targets the
			// apron.
			if(companionWi.getWiToPosition().isApron()){
				return true;
			}
		}
		return false;
	}

}
