package com.talbero.control.business.dispatch;
import com.google.common.collect.ImmutableList;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.eci.api.IEciServiceInvoker;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.SparcsInventoryUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Session logic used while dispatching CHEs. It records the anticipated fetch, put and carry CHEs
 * on work instructions, stores job distances and the destination qualifier on a CHE, and cancels
 * its pending or active work assignments.
 */
public class ControlDispatcherPea extends BaseSessionPea implements IControlDispatcher {

	private IEciServiceInvoker _eciServiceInvoker;
	private IWaMovePurposeResolver _waMovePurposeResolver;
	private IDispatchValidator _compositeDispatchValidator;
	private static final Logger LOGGER = Logger.getLogger(ControlDispatcherPea.class);

	private void updateMvhsCarryChe(@NotNull WorkInstruction inWi, Che inChe, boolean inOverwrite) {
		// With inOverwrite false, a carry CHE that is already recorded is kept.
		if (inOverwrite || !inWi.isMvhsCarryCheSet()) {
			inWi.updateMvhsCarryCheId(inChe.getCheShortName());
			inWi.updateMvhsCarryCheIndex(inChe.getCheId());
		}
	}

	private void updateMvhsCarryChe(@NotNull WorkInstruction inWi, Che inChe, @Nullable Che inPrevChe) {
		// The carry CHE is overwritten only when none is recorded yet, or when the recorded index
		// belongs to inPrevChe. A carry CHE recorded by any other CHE is kept. With inPrevChe
		// null, only an unset carry CHE is filled in.
		if (!inWi.isMvhsCarryCheSet() || inPrevChe != null && inWi.getMvhsCarryCheIndex().equals(inPrevChe.getCheId())) {
			inWi.updateMvhsCarryCheId(inChe.getCheShortName());
			inWi.updateMvhsCarryCheIndex(inChe.getCheId());
		}
	}

	private void guessAnticipatedChes(WorkInstruction inWi, CheOperatingModeEnum inOpMode) {
		boolean fetchCheNotSet = !inWi.isMvhsFetchCheSet();
		boolean putCheNotSet = !inWi.isMvhsPutCheSet();
		// Because of this early return, SELFCOMPLETE mode refreshes the put CHE only when the
		// fetch CHE is still unset.
		if (!fetchCheNotSet && !putCheNotSet) {
			return;
		}
		//Step-1 - Get fetch Che information
		if (fetchCheNotSet) {
			Che fetchChe = getFetchCheForWorkInstruction(inWi);
			if (fetchChe != null) {
				inWi.updateMvhsFetchCheIndex(fetchChe.getCheId());
				inWi.updateMvhsFetchCheId(fetchChe.getCheShortName());
			}
			else {
				// When no fetch CHE is found, the fields are written as index 0 with an empty id
				// rather than left as they were.
				inWi.updateMvhsFetchCheIndex(0L);
				inWi.updateMvhsFetchCheId("");
			}
		}

		//Step-2 - Get put Che information
		boolean isSelfComplete = CheOperatingModeEnum.SELFCOMPLETE.equals(inOpMode);
		// In SELFCOMPLETE mode the put CHE is looked up again even when one is already recorded.
		if (putCheNotSet || isSelfComplete) {
			Che putChe = getPutCheForWorkInstruction(inWi);
			// An automated yard crane is never recorded as the put CHE. It gets the same 0 and
			// empty values as when no CHE is found.
			if (putChe != null && !putChe.isAutomatedYardCrane()) {
				inWi.updateMvhsPutCheIndex(putChe.getCheId());
				inWi.updateMvhsPutCheId(putChe.getCheShortName());
			}
			else {
				inWi.updateMvhsPutCheIndex(0L);
				inWi.updateMvhsPutCheId("");
			}
		}
	}

	@Nullable
	private Che getFetchCheForWorkInstruction(@NotNull WorkInstruction inWi) {
		WiMoveKindEnum moveKind = inWi.getWiMoveKind();
		if (moveKind == null) {
			return null;
		}

		else if (moveKind.equals(WiMoveKindEnum.VeslDisch) || moveKind.equals(WiMoveKindEnum.RailDisch)) {
			WorkQueue wiWorkQueue = inWi.getWiWorkQueue();
			PointOfWork pow = wiWorkQueue.getWqPowViaWorkShift();

			if (pow != null && (pow.getPointofworkCheId() != null)) {
				DomainQuery dq = QueryUtils.createDomainQuery("Che").addDqPredicate(PredicateFactory.eq(ArgoField.CHE_ID, pow.getPointofworkCheId()));
				// Only active CHEs match, and at most one entity is expected for the id.
				dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
				Che fetchCrane = (Che)HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
				return fetchCrane;
			}
		}
		else {
			AbstractBin fetchBin = inWi.getWiFromPosition().getPosBin();
			if (!AbstractBin.isBinInstanceOf(fetchBin, YardStack.class)) {
				return null;
			}
			YardStack stack = YardStack.downcast(fetchBin);
			Che fetchChe = getControlFinder().findFirstCheWithZoneInStack(stack);
			return fetchChe;
		}

		return null;
	}

	@Nullable
	@Override
	public Che getPutCheForWorkInstruction(@NotNull WorkInstruction inWi) {
		WiMoveKindEnum moveKind = inWi.getWiMoveKind();
		if (moveKind == null) {
			return null;
		}
		//if it is a vessel or rail load, the put Che is the crane of the work queue's point of work
		else if (moveKind.equals(WiMoveKindEnum.VeslLoad) || moveKind.equals(WiMoveKindEnum.RailLoad)) {
			WorkQueue wiWorkQueue = inWi.getWiWorkQueue();
			PointOfWork pow = wiWorkQueue.getWqPowViaWorkShift();

			if (pow != null && (pow.getPointofworkCheId() != null)) {
				DomainQuery dq = QueryUtils.createDomainQuery("Che").addDqPredicate(PredicateFactory.eq(ArgoField.CHE_ID, pow.getPointofworkCheId()));
				dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
				Che putCrane = (Che)HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
				return putCrane;
			}
		}
		else {
			// The put side uses the to-position, not the planned position that the distance code
			// uses as the destination.
			AbstractBin putBin = inWi.getWiToPosition().getPosBin();
			if (!AbstractBin.isBinInstanceOf(putBin, YardStack.class)) {
				return null;
			}
			YardStack stack = YardStack.downcast(putBin);
			Che putChe = getControlFinder().findFirstCheWithZoneInStack(stack);
			return putChe;
		}
		return null;
	}

	private void updateCheDispatchFields(@NotNull Che inChe, @NotNull List<WorkInstruction> inWorkInstructions) {
		LocTypeEnum destinationLocType = LocTypeEnum.YARD;
		// With no work instructions, both distances stay 0 and the destination type stays YARD.
		Long distanceToStart = 0l;
		Long distanceOfJob = 0l;
		if(!inWorkInstructions.isEmpty()) {
			WorkInstruction firstWi = inWorkInstructions.get(0);
			LocPosition origin = firstWi.getWiFromPosition();
			LocPosition destination = firstWi.getWiPosition();
			// Only the first work instruction counts. Distances cached on it take precedence over
			// a fresh calculation.
			if(firstWi.getMvhsDistToStart() != null) {
				distanceToStart = firstWi.getMvhsDistToStart();
			}
			else {
				distanceToStart = getDistanceBetween(firstWi, inChe, inChe.getCheLastKnownLocPos(), origin);
			}
			if(firstWi.getMvhsDistOfCarry() != null) {
				distanceOfJob = firstWi.getMvhsDistOfCarry();
			}
			else {
				distanceOfJob = getDistanceBetween(firstWi, inChe, origin, destination);
			}
			// A null destination gives UNKNOWN, not the YARD default.
			destinationLocType = (destination != null) ? destination.getPosLocType() : LocTypeEnum.UNKNOWN;
		}
		updateCheDispatchFields(inChe, distanceToStart, distanceOfJob, destinationLocType);
	}

	/**
	 * Returns the yard manager's distance cut to a whole number, so 12.9 becomes 12. Returns 0
	 * when either position is null, or when resolving a bin or measuring fails. Failures are
	 * logged and not rethrown, so dispatch goes on with 0.
	 */
	@NotNull
	private Long getDistanceBetween(@Nullable WorkInstruction inWi, @NotNull Che inChe, @Nullable LocPosition inOrigin, @Nullable LocPosition inDestination){
		IYardManager yardManager = getYardManager();
		YardBinModel yrdBinModel = getYardBinModel();
		Double distance = 0.0;
		if(inOrigin != null && inDestination != null) {
			try {
				AbstractBin originBin = resolveBinForDistanceCalculation(inWi, inChe, inOrigin);
				AbstractBin destBin = resolveBinForDistanceCalculation(inWi, inChe, inDestination);
				distance = yardManager.getDistanceBetweenBins(yrdBinModel, originBin, destBin);
			} catch (Exception e) {
				distance = 0.0;
				LOGGER.error("Error finding distance between bins [origin="+inOrigin.getPosName() + " destination=" + inDestination.getPosName(), e);
			}
			return distance.longValue();
		}
		return distance.longValue();
	}

	/**
	 * Resolves a bin to get distance between bins.
	 * Rules:
	 * - if inWi is null, return the full location position bin as is
	 * - if inChe is a YC, return the full location position bin as is
	 * - if inLocation is a TZ, return the full location position bin as is
	 * - if inLocation is a vessel, return the relevant QC Tz Bin related to the work instruction
	 * - if inLocation is Asc block related to any transfer zone, return the TZ bin instead of block bin
	 * @return AbstractBin
	 * @throws BizViolation
	 */
	private AbstractBin resolveBinForDistanceCalculation(@Nullable WorkInstruction inWi, @NotNull Che inChe, @NotNull LocPosition inLocation) throws BizViolation {
		if(inWi == null){
			LOGGER.debug("inWi is null, return location is pos bin");
			return inLocation.getPosBin();
		} else if(inChe.isYardCrane()){
			LOGGER.debug("For Yard Cranes, return location is pos bin");
			return inLocation.getPosBin();
		} else if(inLocation.isTransferZone()){
			LOGGER.debug("TZ location, return location is pos bin");
			return inLocation.getPosBin();
		} else if(LocTypeEnum.VESSEL.equals(inLocation.getPosLocType())){
			return resolveBinFromVesselLocation(inWi, inLocation);
		} else if(inLocation.isProtectedYardPosition()){
			return resolveBinFromAscBlockLocation(inLocation);
		}
		LOGGER.debug("resolveBinForDistanceCalculation - default value - return location is pos bin");
		return inLocation.getPosBin();
	}

	private static AbstractBin resolveBinFromAscBlockLocation(@NotNull LocPosition inLocation) {
		AbstractBlock block = BinModelHelper.getBlockFromModelBin(inLocation.getPosBin());
		if(block == null){
			LOGGER.debug("Owning block is null, return location pos bin");
			return inLocation.getPosBin();
		}
		// The first association that is relevant to vessel load or discharge wins, so the list
		// order decides which transfer zone is used.
		List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTZAssociationsForStowageBin(block.getAbnGkey());
		for(TransferZoneAssociation tza : tzaList){
			if(AgvModelHelper.isTZARelevant(tza, ImmutableList.of(WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch))){
				LOGGER.debug("Return TZ with relevant move kind allowed - " + tza.getTzaTransferZoneBin().getAbnName());
				return tza.getTzaTransferZoneBin();
			}
		}
		LOGGER.debug("resolveBinFromAscBlockLocation - default value - return location pos bin");
		return inLocation.getPosBin();
	}

	private AbstractBin resolveBinFromVesselLocation(@NotNull WorkInstruction inWi, @NotNull LocPosition inLocation) throws BizViolation {

		// A missing work queue is handled the same way as a missing point of work.
		PointOfWork pow = inWi.getWiWorkQueue() != null ? inWi.getWiWorkQueue().getWqPowViaWorkShift() : null;
		if(pow == null){
			LOGGER.debug("Pow is null, return location pos bin");
			return inLocation.getPosBin();
		}
		Che qc = getControlFinder().findAssociatedCraneCheForPOW(pow);
		if(qc == null){
			LOGGER.debug("Qc che is null, return location pos bin");
			return inLocation.getPosBin();
		}
		IArgoYardUtils argoYardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
		Serializable binGkey = argoYardUtils.getQcTransferZoneBlockGkey(qc.getCheShortName());
		if(binGkey != null){
			AbstractBin resultBin = (AbstractBin) _hibernateApi.load(AbstractBin.class, binGkey);
			LOGGER.debug("Return relevant Qc Tz - " + resultBin.getAbnName());
			return resultBin;
		}
		LOGGER.debug("resolveBinFromVesselLocation - default value - return location pos bin");
		return inLocation.getPosBin();
	}

	private void updateCheDispatchFields(@NotNull Che inChe, @NotNull Long inDistanceToStart,
										 @NotNull Long inDistanceOfCarry,
										 @NotNull LocTypeEnum inDestinationLocType) {
		// A new dispatch clears the lift time and the manual-dispatch flag.
		inChe.setCheTimeLift(null);
		inChe.setCheManualDispatch(false);
		inChe.setCheToJobDistance(inDistanceToStart);
		inChe.setCheJobDistance(inDistanceOfCarry);
		// The qualifier is always followed by one trailing space.
		inChe.setCheQualifiers(SparcsInventoryUtils.getXpsLocationQualifier(inDestinationLocType) + " ");
	}

	private void resetCheDispatchFields(@NotNull Che inChe, boolean inSuspendAutoDispatch) {
		LOGGER.info("Resetting dispatch fields for " + inChe + (inSuspendAutoDispatch ? ", suspending auto-dispatch" :
				", not suspending auto-dispatch"));
		// A reset stamps the time and returns the CHE to IDLE. Auto-dispatch suspension can only
		// be switched on here, never off.
		inChe.setCheLastTime(new Date());
		inChe.setCheManualDispatch(false);
		inChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		if (inSuspendAutoDispatch) {
			inChe.setCheSuspendAutoDispatch(true);
		}
	}

	@Override
	public void resetWiDispatchFieldsForWa(@NotNull WorkAssignment inWorkAssignment) {
		Che che = inWorkAssignment.getWorkassignmentChe();
		List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);
		// When the assignment has no linked work instructions, the active in-progress ones
		// dispatched to its CHE are cleared instead.
		if (wiList.isEmpty()) {
			wiList = getControlFinder().findActiveInProgressWisDispatchedToItvOrChe(inWorkAssignment.getWorkassignmentChe());
		}
		for (WorkInstruction wi : wiList) {
			ControlUtils.clearWiDispatchFields(che, wi);
		}

	}

	@Override
	public void cancelCheWorkAssignments(@NotNull Che inChe, boolean inHardReset, String inReason) throws BizViolation {
		// Pending assignments are cancelled directly. Active ones are sent through the ECI queue,
		// which alone receives inHardReset.
		List<WorkAssignment> pendingWas = getControlFinder().findPendingWAsForChe(inChe);
		for (WorkAssignment wa : pendingWas) {
			requestDispatchCancel(wa, inReason);
		}
		List<WorkAssignment> activeWas = getControlFinder().findActiveWAsForChe(inChe);
		for (WorkAssignment wa : activeWas) {
			enqueueCancelRequest(wa, inHardReset, inReason);
		}
	}

	@Override
	public void enqueueCancelRequest(@NotNull WorkAssignment inWorkAssignment, boolean inHardReset, @NotNull String inReason) {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Enqueueing cancellation request for " +inWorkAssignment.describeWa() + ": " + inReason);
		}
		// The cancel request carries the calling thread's user context.
		UserContext threadUserContext = ContextHelper.getThreadUserContext();
		assert threadUserContext != null;
		_eciServiceInvoker.enqueueWaCancelRequest(threadUserContext, inWorkAssignment.getWorkassignmentGkey(),
														  inWorkAssignment.getWorkassignmentChe().getCheKindEnum(), inReason,
														  inHardReset);
	}




	public void setEciServiceInvoker(@NotNull IEciServiceInvoker inEciServiceInvoker) {	_eciServiceInvoker = inEciServiceInvoker; }

	public void setWaMovePurposeResolver(@NotNull IWaMovePurposeResolver inWaMovePurposeResolver) {
		_waMovePurposeResolver = inWaMovePurposeResolver;
	}

	public void setCompositeDispatchValidator(@NotNull IDispatchValidator inCompositeDispatchValidator) {
		_compositeDispatchValidator = inCompositeDispatchValidator;
	}

	public IDispatchValidator getCompositeDispatchValidator() { return _compositeDispatchValidator; }

	private void setDefaultCompositeDispatchValidatorIfNeeded(){
		// The "autoCompositeDispatchValidator" bean is used only when no validator was injected.
		if(_compositeDispatchValidator == null) {
			_compositeDispatchValidator = (IDispatchValidator) Roastery.getBean("autoCompositeDispatchValidator");
		}
	}

	@NotNull
	List<WorkInstruction> selectDispLadenWiCandidatesToReceive(@Nullable WorkAssignment inPrevItvWa)
			throws BizViolation {
		// An assignment without work instructions yields an empty list.
		Serializable[] prevWaWiGkeys = ControlUtils.listWiKeysForWa(inPrevItvWa);
		if (prevWaWiGkeys.length == 0) {
			return Collections.emptyList();
		}
		List<WorkInstruction> candidateWis = new ArrayList<WorkInstruction>();
		// Only ITV_RECEIVE assignments can produce candidates. Any other purpose returns an empty
		// list.
		if (WaMovePurposeEnum.ITV_RECEIVE.equals(inPrevItvWa.getWorkassignmentMovePurposeEnum())) {
			if (prevWaWiGkeys.length == 0) {
				return Collections.emptyList();
			}
			for (Serializable wiGkey : prevWaWiGkeys) {
				WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
				// A work instruction that is not being carried is logged but still checked for a
				// twin.
				if (!wi.isBeingCarried()) {
					LOGGER.error("selectDispLadenWiCandidatesToReceive saw " + wi.getWiMoveStage().getName() + " " + wi.describeWi() +
							" on prev. " + ControlUtils.describeWaInclWi(inPrevItvWa) + ", expected " +
							"CARRY_UNDERWAY");
				}
				WorkInstruction twinWi = getControlFinder().findScheduledTwinCarryCompanion(wi);
				// Returns at the first work instruction whose twin carry companion is still
				// PLANNED, so the list holds at most one candidate. More than one work instruction
				// on the previous assignment is logged but does not stop the selection.
				if (twinWi != null && WiMoveStageEnum.PLANNED.equals(twinWi.getWiMoveStage())) {
					if (prevWaWiGkeys.length > 1) {
						LOGGER.error("selectDispLadenWiCandidatesToReceive considering " + twinWi.describeWi() + " (twin of " +
								wi.getWiMoveStage().getName() + " " + wi.describeWi() + ") to receive while more than"
								+ " 1 WI present on prev. " + ControlUtils.describeWaInclWi(inPrevItvWa));
					}
					candidateWis.add(twinWi);
					LOGGER.debug("selectDispLadenWiCandidatesToReceive considering " + twinWi.describeWi() + " (twin " +
							"of " + wi.getWiMoveStage().getName() + " " + wi.describeWi() + "), prev. " +
							ControlUtils.describeWaInclWi(inPrevItvWa));
					return candidateWis;
				}
			}
		}
		return candidateWis;
	}

	private static Long getTpGkeyIfPosIsTp(LocPosition inPos) {
		// Only yard or exchange-lane truck positions that are also transfer zones give a gkey.
		// Null and all other positions give null.
		if (inPos != null && (LocTypeEnum.YARD.equals(inPos.getPosLocType()) || inPos.isTruckPositionInExchangeLane())
				&& inPos
				.isTransferZone()
		) {
			AbstractBin bin = inPos.getPosBin();
			if (bin == null) {
				return null;
			}
			// reload the bin by its gkey; no gkey is returned when it cannot be found
			Serializable binGkey = bin.getAbnGkey();
			// The gkey returned is that of the bin looked up again. When the lookup finds nothing,
			// the result is null.
			AbstractBin binReloaded = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, binGkey);
			if (binReloaded == null) {
				return null;
			}
			return binReloaded.getAbnGkey();
		}
		return null;
	}

}
