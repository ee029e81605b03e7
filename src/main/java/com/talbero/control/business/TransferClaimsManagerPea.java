package com.talbero.control.business;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.dispatch.CompositeValidatorContext;
import com.talbero.control.business.dispatch.CompositeValidatorUtils;
import com.talbero.control.business.dispatch.DecoratedStatefulTransferClaimComparator;
import com.talbero.control.business.dispatch.IDispatchValidator;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.inventory.util.position.Positionable;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.TransferClaimHelper;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A TransferClaimsManagerPea determines whether a check for transfer claims is necessary, and then runs various checks against them.
 * A dispatch is blocked when another occupant of the lane holds a competing claim that the checks do not clear.
 */
public class TransferClaimsManagerPea implements IDispatchValidator {

	/**
	 * Returns null to allow the dispatch, or a violation naming the WI and CHE when another
	 * occupant holds a competing claim.
	 */
	@Override
	public BizViolation validateDispatch(CompositeValidatorContext inValidatorContext, Che inChe,
										 WorkInstruction inWorkInstruction, WorkAssignment inWorkAssignment) {

		if (!dispatchValidationEnabledBySettings()) {
			//quick exit: this feature is switched off via a setting
			LOGGER.debug("validateDispatch: bypassed because TRANSFER_CLAIM_MANAGER_VALIDATE_DISPATCH is OFF");
			return null;
		}

		final boolean claimExists = doesTransferClaimExist(inValidatorContext, inWorkInstruction, inChe.getCheGkey(), inChe.getCheKindEnum());

		//respect the claim if it exists
		if (claimExists) {
			return BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__ANOTHER_CHE_HAS_A_COMPETING_CLAIM_FOR_THE_LANE, null,
					inWorkInstruction.toString(), inChe.toString());
		}
		return null;
	}

	/**
	 * @return - the manager PEA is enabled for dispatch validation if
	 * this feature is licensed and not switched off via a setting.
	 */
	protected boolean dispatchValidationEnabledBySettings() {
		final boolean transferClaimsValidationEnabled =
				ControlConfig.TRANSFER_CLAIM_MANAGER_VALIDATE_DISPATCH.isOn(ContextHelper.getThreadUserContext());
		return ControlUtils.isAutomationLicensed(ContextHelper.getThreadUserContext()) &&
				transferClaimsValidationEnabled;
	}

	private boolean doesTransferClaimExist(CompositeValidatorContext inValidatorContext,
										   @NotNull WorkInstruction inWi,
										   @NotNull Serializable inCheGkey,
										   @NotNull CheKindEnum inCheKindEnum) {
		LocPosition position;

		// RTG and RMG exit before the refresh below, so they never touch the database here.
		if (CheKindEnum.RTG.equals(inCheKindEnum) || CheKindEnum.RMG.equals(inCheKindEnum)) {
			LOGGER.debug("Transfer claims validation dont apply for RTG / RMG");
			return false; //never validate the claims for RTG / RMG
		}

		//first refresh the incoming WI & its associated WI-UYV state
		HibernateApi.getInstance().refresh(inWi);

		UnitYardVisit wiUyv = inWi.getWiUyv();
		final Serializable dispatchingWiGkey = inWi.getWiGkey();

		if (dispatchingWiGkey != null) {
			WorkInstruction dispatchingWi = WorkInstruction.hydrate(dispatchingWiGkey);
			//if its a gate, we don't do claim validation
			if (dispatchingWi.isGateMove()) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(
							String.format("WI(%s) being validated is a gate move, claim validation doesn't apply", dispatchingWi));
				}
				return false;
			}
		}

		//position to evaluate the claim against
		if ((position = CompositeValidatorUtils.getPositionToEvaluate(wiUyv, dispatchingWiGkey)) == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(
						String.format("No valid position found for inDispatchingWiGkey(%s) to evaluate a claim against, unable to apply claim " +
								"rules; dispatch will be allowed", dispatchingWiGkey));
			}
			return false;
		}

		YardStack positionStack;

		LOGGER.debug("Getting position's stack");
		// we want to consider claims if any on other occupants on the stack
		if ((positionStack = getYardStackFrom(position)) == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(
						String.format("Position(%s) is not a yard stack, unable to apply claim rules, dispatch will be allowed", position));
			}
			return false;
		}

		Long positionStackGkey = positionStack.getAbnGkey();

		LOGGER.debug("Position's stack is " + positionStack);

		LOGGER.debug("----/START/ determining if dispatch should be blocked /START/--- ");
		LOGGER.debug("CHE type under dispatch consideration : " + inCheKindEnum);
		LOGGER.debug("gkey of CHE for dispatch consideration : " + inCheGkey);
		LOGGER.debug("gkey of WI for dispatch consideration : " + dispatchingWiGkey);
		LOGGER.debug("TP position to evaluate against for dispatch to : " + position);

		//FIRST: special-case short circuit check
		//to prevent an AGV dispatching to a transfer point where a different AGV is already in the lane

		//AGV also includes its companion ASH
		if (isPositionOccupiedWithDifferentBusyAht(positionStack, inCheKindEnum, position, inCheGkey)) {
			return true;
		}

		//if the WI is ITV planned: hold on to this fact: used in decker utils for occupant ordering
		WorkInstruction itvWorkInstruction;
		if ((itvWorkInstruction = CompositeValidatorUtils.findItvWorkInstructionIfAny(wiUyv)) == null) {
			LOGGER.debug("Found itv WI of " + itvWorkInstruction + " for " + wiUyv);
		} else {
			LOGGER.debug("Found itv WI of " + itvWorkInstruction.describeWiInclDispatchStateInfo() + " for " + wiUyv +
					" : is dispatched ? " + itvWorkInstruction.getWiEcStateItvDispatch());
		}
		// Only an explicit TRUE counts as dispatched, and a null state counts as not dispatched.
		boolean itvWorkInstructionIsDispatched =
				itvWorkInstruction != null && Boolean.TRUE.equals(itvWorkInstruction.getWiEcStateItvDispatch());


		YardSection section;
		if ((section = CompositeValidatorUtils.getYardSectionFrom(position)) == null) {
			LOGGER.debug("No valid inSection " + section + " found for TP " + position +
					", unable to find occupants, dispatch will be allowed");
			return false;
		}

		//gather positionables for the section that satisfy the stack filtering, to pass along to validators
		List<IPositionable> positionables = findPositionablesOfInterest(
				position, inCheKindEnum, itvWorkInstructionIsDispatched, section);

		if (positionables.isEmpty()) {
			LOGGER.debug("No occupant positionables found for " + position + ", dispatch will be allowed");
			return false;
		}

		LOGGER.debug("Positionables of interest : " + CompositeValidatorUtils.describeOccupants(positionables));

		// The comparator keeps state for this stack and UYV. It is used for the sort and again for
		// the dispatch and lane checks on the first occupant.
		final DecoratedStatefulTransferClaimComparator comparator =
				new DecoratedStatefulTransferClaimComparator(positionStackGkey, wiUyv.getPrimaryKey());

		if (positionables.size() > 1) {
			LOGGER.debug("Sorting positionables ( " + CompositeValidatorUtils.describeOccupants(positionables) + " ) " +
					"to ensure ones w/ dispatches are first & that they are" +
					"sorted by dispatch time");
			//we want to ensure that WIs are sorted in earliest dispatch order
			//if any of them have been dispatched
			Collections.sort(positionables, comparator);
			LOGGER.debug("Sorted positionables  : " + CompositeValidatorUtils.describeOccupants(positionables));
		}

		//put this sorted list of positionables of interest into the validator context to be
		//used for this TP when applying further validators
		inValidatorContext.appendOrCreateTransferPointMap(position, positionables);

		//the first sorted occupant is the claim candidate
		IPositionable positionableToValidate = positionables.get(0);

		LOGGER.debug("Will validate claim against this positionable " + positionableToValidate);

		//#1 - does dispatch exist?
		boolean dispathUnderwayOrJustComplete =
				comparator.determineIfDispatchUnderwayOrJustCompleteFor(positionableToValidate);

		boolean ufvInSameLane = comparator.isUfvInSameLane(positionableToValidate);
		boolean agvInSameLane = comparator.isAgvInSameLane(positionableToValidate);

		if (dispathUnderwayOrJustComplete || ufvInSameLane || agvInSameLane) {
			//store the active claim in the context to propagate
			inValidatorContext.storeActiveClaimForTransferPoint(position, positionableToValidate);
		}

		// This is the exact complement of the condition above, so an active claim is stored only
		// when validation goes on.
		if (!dispathUnderwayOrJustComplete && !ufvInSameLane && !agvInSameLane) {
			LOGGER.debug("Candidate positionable occupant " + positionables.get(0) + " does not have any dispatches underway, and there was no UFV " +
					"occupant or AGV occupant - validations unnecessary - " +
					"WI candidate " + dispatchingWiGkey + " can be dispatched");
			return false;
		}

		LOGGER.debug("Determining claim UFV for " + positionableToValidate);
		//get the UFV to associate with this occupant
		UnitFacilityVisit claimUfv = getMatchingUfvOccupantOrEarliest(wiUyv.getUyvUfv().getPrimaryKey(), positionables, section.getAbnGkey());

		if (claimUfv == null) {
			LOGGER.error("doesTransferClaimExist() - claimUfv == null, unable to apply claim rules; dispatch will be allowed " + inWi.describeWi());
			return false;
		}

		//run the relevant claim checks
		return !doTransportAndUfvValidationsPass(wiUyv, inCheGkey, positionableToValidate, claimUfv);
	}

	private static boolean isPositionOccupiedWithDifferentBusyAht(@NotNull YardStack inPositionStack,
																  @NotNull CheKindEnum inCheKindEnum,
																  @NotNull LocPosition inPosition, @NotNull Serializable inCheGkey) {

		final List<Serializable> laneStackKeys = getStacksInThisLane(inPositionStack);

		if (CheKindEnum.AGV.equals(inCheKindEnum) || CheKindEnum.ASH.equals(inCheKindEnum)) {
			//for AGV / ASH, look at the stacks in the lane of the TP position
			final List<Che> chesInPosition = getControlFinder().findChesLastKnownInBins(laneStackKeys);
			if (chesInPosition.isEmpty()) {
				LOGGER.debug("No che occupants found in the lane for " + inPosition);
			} else {
				for (Che cheInPos : chesInPosition) {
					LOGGER.debug("Found che occupant " + cheInPos.getCheShortName() + " in the lane " + inPosition);
					// Only automated ITVs block, and never the CHE being dispatched.
					if (cheInPos.isAutomatedItv()) {
						final boolean isSameChe = inCheGkey.equals(cheInPos.getPrimaryKey());
						if (!isSameChe) {
							LOGGER.debug(cheInPos.getCheShortName() + " is a different busy AGV, dispatch will not be allowed");
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Rather than consider just stack of interest, Get all the Adjacent stacks in case of automation lanes
	 *
	 * Get the list of stacks in the lane of interest -
	 * either the cantilever TP/LZU or the automation lane (column within a block or axis of a whole block)
	 *
	 * @param inStack LocPosition's owning stack
	 * @return List of Long representing Stack GKeys of Stacks in this lane
	 */
	private static List<Serializable> getStacksInThisLane(@NotNull YardStack inStack) {
		List<Serializable> stacksInThisLane = new ArrayList<>();

		final IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
		// A cantilever TP lane is the stack plus its adjacent column stack, if there is one.
		if (yardUtils.isStackCantileverTransferPoint(inStack)) {
			stacksInThisLane.add(inStack.getAbnGkey());
			//add adjacent stacks in case of stack is cantilever transfer point
			final Long reservationAdjacentStackGkey = YardStack.getAdjacentColumnStackGkey(inStack);
			if (reservationAdjacentStackGkey != null) {
				stacksInThisLane.add(reservationAdjacentStackGkey);
			}
		} else {
			final StackBlock block = inStack.getOwningBlock();

			// In a straddle block the lane is every stack of the stack's section.
			if (yardUtils.isBlockStraddleBlock(block)) {
				final YardSection stackSection = (YardSection) HibernateApi.getInstance().downcast(inStack.getAbnParentBin(), YardSection.class);

				final Serializable[] sectionStackKeys = YardStack.findAllYardStacksOwnedBySection(stackSection.getAbnGkey());
				//Added all stacks in the section
				Collections.addAll(stacksInThisLane, sectionStackKeys);

			} else {
				//grab all the owning block's sections' stack GKeys
				final Serializable[] blockStackKeys = YardStack.findAllYardStacksOwnedByBlock(block.getAbnGkey());
				final Long inStackColIndex = inStack.getAstColIndex();

				for (Serializable stackGkey : blockStackKeys) {
					YardStack stack = YardStack.hydrate(stackGkey);
					//Got all the stacks having same Column index as inStack
					//And these are the stacks which can impact the claims
					if (inStackColIndex.equals(stack.getAstColIndex())) {
						stacksInThisLane.add(stack.getAbnGkey());
					}
				}
			}
		}
		return stacksInThisLane;
	}

	private static boolean doTransportAndUfvValidationsPass(@NotNull final UnitYardVisit inWiUyv,
															@NotNull final Serializable inDispatchCheGkey,
															@NotNull final IPositionable inPrimaryPositionableToConsider,
															@NotNull final UnitFacilityVisit inClaimUfv) {

		LOGGER.debug("Validation inputs : WI UYV=" + inWiUyv + " : dispatch CHE gkey=" + inDispatchCheGkey + " : occupant="  + inPrimaryPositionableToConsider
		+ " : claim UFV=" + inClaimUfv);

		final Map<String, Boolean> claimChecks = new HashMap<String, Boolean>();
		final Che dispatchChe = Che.hydrate(inDispatchCheGkey);

		final WorkInstruction dispatchItvWorkInstruction =
				CompositeValidatorUtils.findItvWorkInstructionIfAny(inWiUyv);

		final LocPosition wiPosition = CompositeValidatorUtils.getPositionToEvaluate(inWiUyv, null);

		//(a) the supplied positionable is a WI - this may be a carry or a claim
		//(b) the positionable is a UFV - it is already on the TP and hence considered as "occupied"
		if(inPrimaryPositionableToConsider.isWorkInstruction()) {

			LOGGER.debug("Occupant " + inPrimaryPositionableToConsider + " is a WI, running WI validations");

			WorkInstruction claimWorkinstruction = WorkInstruction.hydrate(inPrimaryPositionableToConsider.getKey());
			UnitYardVisit claimUyv = claimWorkinstruction.getWiUyv();
			WorkInstruction claimItvWorkInstruction = CompositeValidatorUtils.findItvWorkInstructionIfAny(claimUyv);

			LocPosition claimPosition = CompositeValidatorUtils.getPositionToEvaluate(claimUyv, null);

			// When no evaluation position is found for the claim, the UFV's last known position is
			// used for the tier check.
			if (claimPosition == null){
				claimPosition = claimUyv.getUyvUfv().getUfvLastKnownPosition();
				LOGGER.debug("ClaimPosition is null for ufv " + claimUyv + " using UFV lastknown position " + claimPosition);
			}

			// The twin UYV comes from the dispatching unit's ITV WI. It stays null when there is
			// none.
			final UnitYardVisit wiTwinUyv = findScheduledTwinUyv(inDispatchCheGkey, dispatchItvWorkInstruction);

			//SAME check
			validateSameUfv(inWiUyv, claimUyv, claimChecks);
			LOGGER.debug("Claim validation check results: [Same UFV Check, " + claimChecks.get(SAME_CHECK) + "]");

			//Tier Check
			validateTier(wiPosition, claimPosition, claimChecks);
			LOGGER.debug("Claim validation check results: [Tier Check, " + claimChecks.get(TIER_CHECK) + "]");

			//CHASSIS check
			validateChassis(claimUyv.getUyvUfv(), claimChecks);
			LOGGER.debug("Claim validation check results: [Chassis Check, " + claimChecks.get(CHASSIS_CHECK) + "]");

			//TWIN checks
			validateTwinUfv(wiTwinUyv, claimUyv, claimChecks);
			LOGGER.debug("Claim validation check results: [Twin UFV Check, " + claimChecks.get(TWIN_CHECK) + "]");

			//ITV checks include the Wi transport checks
			validateItvDispatch(claimWorkinstruction, claimItvWorkInstruction, dispatchItvWorkInstruction, claimChecks);
			LOGGER.debug("Claim validation check results: [ITV Check, " + claimChecks.get(ITV_CHECK) + "]");

			WorkInstruction claimAscWorkInstruction = findTransferAscWorkInstructionIfAny(claimUyv);
			WorkInstruction dispatchAscWorkInstruction = findTransferAscWorkInstructionIfAny(inWiUyv);
			//ASC checks - these depend on the results of the TWIN and ITV checks
			validateCheDispatch(claimAscWorkInstruction, dispatchAscWorkInstruction, dispatchChe, claimChecks);
			LOGGER.debug("Claim validation check results: [ASC Check, " + claimChecks.get(ASC_CHECK) + "]");

			// The WI path passes only when both the ITV and ASC entries are TRUE. A passed Same,
			// Tier or Chassis check forces both to TRUE, so any common pass clears the claim. A
			// TWIN pass forces ITV to TRUE but still needs the ASC check.
			return Boolean.TRUE.equals(claimChecks.get(ITV_CHECK)) &&
					Boolean.TRUE.equals(claimChecks.get(ASC_CHECK));


		} else if(inPrimaryPositionableToConsider.isUfv()) {
			LOGGER.debug("Occupant is a UFV, running UFV validations");

			// For a UFV occupant, the claim UYV is the one for the current thread yard.
			UnitYardVisit claimUyv = inClaimUfv.getUyvForYard(ContextHelper.getThreadYard());

			//SAME check
			validateSameUfv(inWiUyv, claimUyv, claimChecks);
			LOGGER.debug("Claim validation check results: [Same UFV Check, " + claimChecks.get(SAME_CHECK) + "]");

			//Tier Check
			validateTier(wiPosition, inClaimUfv.getUfvLastKnownPosition(), claimChecks);
			LOGGER.debug("Claim validation check results: [Tier Check, " + claimChecks.get(TIER_CHECK) + "]");

			//CHASSIS check
			validateChassis(inClaimUfv, claimChecks);
			LOGGER.debug("Claim validation check results: [Chassis Check, " + claimChecks.get(CHASSIS_CHECK) + "]");

			//TWIN - not for UFVs in the TP

			return passesAnyCommonChecks(claimChecks);

		} else {
			//the occupant is neither a WI nor a UFV
			return false;
		}

	}

	@Nullable
	private static UnitYardVisit findScheduledTwinUyv(@NotNull final Serializable inDispatchCheGkey,
													  @Nullable final WorkInstruction inDispatchItvWorkInstruction) {
		UnitYardVisit scheduledTwinUyv = null;
		if (inDispatchItvWorkInstruction != null) {

			LOGGER.debug("dispatch Itv WI = " + inDispatchItvWorkInstruction.describeWiInclDispatchStateInfo());

			try {
				Che dispatchChe = Che.hydrate(inDispatchCheGkey);
				WorkInstruction scheduledTwin = getControlFinder().findScheduledTwinCarryCompanion(inDispatchItvWorkInstruction);

				if (scheduledTwin != null) {
					// For an AGV, the scheduled twin counts only if its ITV work assignment is
					// absent, finished, or already belongs to this AGV. For other CHE kinds it
					// always counts.
					if(CheKindEnum.AGV.equals(dispatchChe.getCheKindEnum())) {
						WorkAssignment itvWorkAssignment = scheduledTwin.getWiItvWorkAssignment();
						if (itvWorkAssignment == null ||
							itvWorkAssignment.isWorkAssignmentFinished() ||
							itvWorkAssignment.getWorkassignmentChe().equals(dispatchChe)) {
							// the AGV that is getting dispatched
							scheduledTwinUyv = scheduledTwin.getWiUyv();
						}
					} else {
						scheduledTwinUyv = scheduledTwin.getWiUyv();
					}
				} else {
					//fall back to the twin carry WI of a coupled TT
					WorkInstruction twinCarryWiForCoupledTT =
							getControlFinder().findTwinCarryWiForCoupledTT(inDispatchItvWorkInstruction);
					if (twinCarryWiForCoupledTT != null) {
						scheduledTwinUyv = twinCarryWiForCoupledTT.getWiUyv();
					}
				}
			} catch (BizViolation inBizViolation) {
				LOGGER.error(inBizViolation);
			}
		} else {
			LOGGER.debug("dispatch Itv WI was null, unable to find scheduled twin UYV");
		}
		return scheduledTwinUyv;
	}

	/**
	 * The messages are appended to the caller's buffer, so the logged text builds on its prefix.
	 */
	private static boolean areWorkAssignmentsValid(@NotNull StringBuilder inLogBuffer,
												   @Nullable WorkAssignment inDispItvWorkAssignment,
												   @Nullable WorkAssignment inResvItvWorkAssignment) {

		if (inDispItvWorkAssignment == null) {
			LOGGER.warn(inLogBuffer.append("dispatch WI's ITV WA was null").toString());
			return false;
		}

		if (inDispItvWorkAssignment.isWorkAssignmentAbortedOrRejected()) {
			LOGGER.warn(inLogBuffer.append("dispatch WI's ITV WA was aborted or rejected").toString());
			return false;
		}

		if (inResvItvWorkAssignment == null) {
			LOGGER.warn(inLogBuffer.append("reservation WI's ITV WA was null").toString());
			return false;
		}

		if (inResvItvWorkAssignment.isWorkAssignmentAbortedOrRejected()) {
			LOGGER.warn(inLogBuffer.append("reservation WI's ITV WA was aborted or rejected").toString());
			return false;
		}

		return true;
	}

	private static void validateCheDispatch(@Nullable WorkInstruction inReservationWi,
											@Nullable WorkInstruction inDispatchWi,
											@NotNull Che inDispatchChe,
											@NotNull Map<String, Boolean> inOutClaimChecks) {

		if (passesAnyCommonChecks(inOutClaimChecks)) {
			//no need to bother with this if commons are true
			inOutClaimChecks.put(ASC_CHECK, true);
			return;
		}

		final StringBuilder sb = new StringBuilder("Unable to validate ASC checks for claims reservations - ");
		// A missing dispatch or claim WI, or a claim WI without a CHE work assignment, passes the
		// ASC check. Only a comparable pair can fail it.
		if (inDispatchWi == null) {
			LOGGER.warn(sb.append("inDispatchWi was null").toString());
			inOutClaimChecks.put(ASC_CHECK, true);
			return;
		}

		if (inReservationWi == null) {
			LOGGER.warn(sb.append("inReservationWi was null").toString());
			inOutClaimChecks.put(ASC_CHECK, true);
			return;
		}

		LOGGER.debug("claim Asc WI = " + inReservationWi.describeWiInclDispatchStateInfo());
		LOGGER.debug("dispatch Asc WI = " + inDispatchWi.describeWiInclDispatchStateInfo());

		WorkAssignment resvCheWorkAssignment = inReservationWi.getWiCheWorkAssignment();
		WorkAssignment dispCheWorkAssignment = inDispatchWi.getWiCheWorkAssignment();

		if(resvCheWorkAssignment == null) {
			inOutClaimChecks.put(ASC_CHECK, true);
			return;
		}

		Che resvChe = resvCheWorkAssignment.getWorkassignmentChe();
		// When the dispatch WI has no CHE work assignment, the claim's CHE is used, so the two
		// compare equal unless the next step substitutes a non-ITV dispatching CHE.
		Che dispChe = dispCheWorkAssignment != null? dispCheWorkAssignment.getWorkassignmentChe():resvCheWorkAssignment.getWorkassignmentChe();

		//if the che being dispatched is not an ITV, compare against that che
		if (!inDispatchChe.isItv()) {
			dispChe = inDispatchChe;
		}

		// A claim CHE assignment with no active status does not hold the TP, so the check passes.
		if(!resvCheWorkAssignment.hasSomeActiveStatus()) {
			inOutClaimChecks.put(ASC_CHECK, true);
			return;
		}


		// Different CHEs always fail the ASC check. With the same CHE, a TWIN pass clears it.
		// Otherwise a passed ITV check clears it only if either TP position is asynchronous.
		if(resvChe.equals(dispChe)) {

			//same ASC: a twin passes, otherwise a passed ITV check needs an asynchronous TP
			if(Boolean.TRUE.equals(inOutClaimChecks.get(TWIN_CHECK))) {
				inOutClaimChecks.put(ASC_CHECK, true);
				return;
			} else if(Boolean.TRUE.equals(inOutClaimChecks.get(ITV_CHECK))) {
				LocPosition pos1 = CompositeValidatorUtils.getPositionToEvaluate(inReservationWi.getWiUyv(), null);
				LocPosition pos2 = CompositeValidatorUtils.getPositionToEvaluate(inDispatchWi.getWiUyv(), null);
				inOutClaimChecks.put(ASC_CHECK,
						pos1 != null && pos2 != null? pos1.isAsynchronousTp()||pos2.isAsynchronousTp():false);
				return;
			}
		}

		inOutClaimChecks.put(ASC_CHECK, false);
	}

	private static void validateItvDispatch(@Nullable WorkInstruction inClaimWi,
											@Nullable WorkInstruction inClaimItvWi,
											@Nullable WorkInstruction inDispatchItvWi,
											@NotNull Map<String, Boolean> inOutClaimChecks) {

		// A common or TWIN pass makes the transport check moot, so it is set TRUE without looking
		// at work assignments.
		if (passesAnyCommonChecks(inOutClaimChecks) ||
			Boolean.TRUE.equals(inOutClaimChecks.get(TWIN_CHECK)) ) {
			//no need to bother with this if commons or twin are true
			inOutClaimChecks.put(ITV_CHECK, true);
			return;
		}

		final StringBuilder sb = new StringBuilder("Unable to validate transport checks for claims reservations - ");
		// With no ITV WI for the dispatching unit there is nothing to compare, and the check
		// passes.
		if (inDispatchItvWi == null) {
			LOGGER.warn(sb.append("dispatch WI was null").toString());
			inOutClaimChecks.put(ITV_CHECK, true);
			return;
		}

		final WorkAssignment dispItvWorkAssignment = inDispatchItvWi.getWiItvWorkAssignment();
		final WorkAssignment resvItvWorkAssignment = inClaimItvWi != null ? inClaimItvWi.getWiItvWorkAssignment() : null;

		//the claim has to have an ITV planned for the transport checks below to run
		if(inClaimItvWi == null || //trivial
				(inClaimItvWi.getWiIntendedChe() == null
						&& (resvItvWorkAssignment == null || resvItvWorkAssignment.isWorkAssignmentAbortedOrRejected())
				)
		) {
			LOGGER.warn(sb.append("reservation WI was null or had not ITV plan yet").toString());
			// Without a claim ITV plan the check passes by default. It is overridden to false
			// below when the dispatch goes to a rack position while the claim unit is still in the
			// TP.
			inOutClaimChecks.put(ITV_CHECK, true);

			//if the claim's UFV is still in the TP and the dispatch goes to a rack position, block the dispatch
			boolean ufvStillPresentInTP = inClaimWi == null ||
					ControlUtils.wiMoveStageEqualsOrComesBefore(inClaimWi.getWiMoveStage(),
							WiMoveStageEnum.CARRY_READY);

			LocPosition pos = CompositeValidatorUtils.getPositionToEvaluate(inDispatchItvWi.getWiUyv(), null);

			if (pos != null && pos.isRack() && ufvStillPresentInTP) {
				inOutClaimChecks.put(ITV_CHECK, false);
			}

			return;
		}

		LOGGER.debug("claim Itv WI = " + inClaimItvWi.describeWiInclDispatchStateInfo());
		LOGGER.debug("dispatch Itv WI = " + inDispatchItvWi.describeWiInclDispatchStateInfo());

		// From here both ITV work assignments must exist and be neither aborted nor rejected, or
		// the check fails.
		if (!areWorkAssignmentsValid(sb, dispItvWorkAssignment, resvItvWorkAssignment)) {

			inOutClaimChecks.put(ITV_CHECK, false);
			return;
		}

		final Che reservationWiChe = resvItvWorkAssignment.getWorkassignmentChe();
		final Che dispatchingWiChe = dispItvWorkAssignment.getWorkassignmentChe();


		final boolean success =
				reservationWiChe != null && dispatchingWiChe != null &&
						reservationWiChe.getCheGkey().equals(dispatchingWiChe.getCheGkey());

		LocPosition claimItvWiPos = CompositeValidatorUtils.getPositionToEvaluate(inClaimItvWi.getWiUyv(), null);
		LocPosition dispatchItvWiPos = CompositeValidatorUtils.getPositionToEvaluate(inDispatchItvWi.getWiUyv(), null);

		if(success) {
			//same ITV: passes unless both positions are rack positions
			inOutClaimChecks.put(ITV_CHECK, claimItvWiPos != null && dispatchItvWiPos != null ? !(claimItvWiPos.isRack() && dispatchItvWiPos.isRack()) : false );
		} else {

			// a competing ITV already at the TP is allowed
			final LocPosition lastAgvPos = dispatchingWiChe != null ? dispatchingWiChe.getCheLastKnownLocPos() : null;
			if (dispatchItvWiPos != null && lastAgvPos != null && dispatchItvWiPos.isSamePosition(lastAgvPos)) {
				LOGGER.warn("Ignoring claim for TP " + dispatchItvWiPos + " by " + reservationWiChe + " because competing " + dispatchingWiChe
						+ " is already at the TP");
				inOutClaimChecks.put(ITV_CHECK, true);
				return;
			}

			inOutClaimChecks.put(ITV_CHECK, false);
		}
	}

	private static boolean passesAnyCommonChecks(Map<String, Boolean> inOutClaimChecks) {
		// A check that was never stored counts as not passed, because Boolean.TRUE.equals(null) is
		// false.
		return Boolean.TRUE.equals(inOutClaimChecks.get(SAME_CHECK)) ||
				Boolean.TRUE.equals(inOutClaimChecks.get(CHASSIS_CHECK)) ||
				Boolean.TRUE.equals(inOutClaimChecks.get(TIER_CHECK));
	}

	private static void validateSameUfv(@NotNull UnitYardVisit inWiUyv,
										@NotNull UnitYardVisit inClaimUyv,
										@NotNull Map<String, Boolean> inOutClaimChecks) {
		inOutClaimChecks.put(SAME_CHECK, validateUfv(inWiUyv, inClaimUyv));
	}

	private static void validateTwinUfv(@Nullable UnitYardVisit inTwinWiUyv,
										@NotNull UnitYardVisit inClaimUyv,
										@NotNull Map<String, Boolean> inOutClaimChecks) {
		// When a common check already passed, TWIN is stored as false, meaning not evaluated.
		// Later checks rely on the common result instead.
		if (passesAnyCommonChecks(inOutClaimChecks) ||
			inTwinWiUyv == null) {
			inOutClaimChecks.put(TWIN_CHECK, false);
			return;
		}

		inOutClaimChecks.put(TWIN_CHECK, validateUfv(inTwinWiUyv, inClaimUyv));

	}

	private static void validateChassis(@NotNull UnitFacilityVisit inClaimUfv,
										@NotNull Map<String, Boolean> inOutClaimChecks) {
		if (passesAnyCommonChecks(inOutClaimChecks)) {
			// False here means not evaluated because a common check already passed, not that the
			// claim unit is no chassis.
			inOutClaimChecks.put(CHASSIS_CHECK, false);
			return;
		}

		inOutClaimChecks.put(CHASSIS_CHECK, isChassis(inClaimUfv));
	}


	/**
	 * Same means the two UYV primary keys are equal. A null UYV on either side never matches.
	 */
	private static boolean validateUfv(@NotNull UnitYardVisit inWiUyv, @NotNull UnitYardVisit inClaimUyv) {
		StringBuilder sb = new StringBuilder("Unable to validate same UFV checks for claims reservations - ");
		if (inWiUyv == null) {
			LOGGER.warn(sb.append("WI UYV is null").toString());
			return false;
		}

		if (inClaimUyv == null) {
			LOGGER.warn(sb.append("reservation UYV is null").toString());
			return false;
		}

		final Serializable claimUyvGkey = inClaimUyv.getPrimaryKey();
		return claimUyvGkey.equals(inWiUyv.getPrimaryKey());
	}

	private static void validateTier(@Nullable LocPosition inReservationPos, @Nullable LocPosition inClaimPos, @NotNull Map<String, Boolean> inOutClaimChecks) {

		// A missing position, a null tier or tier 0 never passes the tier check.
		if (passesAnyCommonChecks(inOutClaimChecks) ||
			inClaimPos == null || inReservationPos == null || inClaimPos.getPosTier() == null || inReservationPos.getPosTier() == null ||
				inClaimPos.getPosTier() == 0 || inReservationPos.getPosTier() == 0 ) {
			inOutClaimChecks.put(TIER_CHECK, false);
			return;
		}

		// The tier check passes only when the claim sits strictly lower. A claim at tier 1 against
		// a dispatch at tier 2 gives true; equal tiers give false.
		inOutClaimChecks.put(TIER_CHECK, inClaimPos.getPosTier() < inReservationPos.getPosTier());
	}

	//--------------- SUPPORT METHODS -----------------------------------------------

	/**
	 * Gets matching UFV or the earliest UFV on a given lane
	 *
	 * @param inUfvGkey     - the UFV GKey to match
	 * @param inOccupants   - list of positionables
	 * @param inSectionGkey - the GKey of the section
	 * @return = the UnitFacilityVisit for the positionable
	 */
	@Nullable
	private static UnitFacilityVisit getMatchingUfvOccupantOrEarliest(@NotNull Serializable inUfvGkey,
																	  @NotNull List<IPositionable> inOccupants,
																	  @NotNull Serializable inSectionGkey) {
		// The first occupant is the default. After the sort it is the earliest one, and the caller
		// guarantees the list is not empty.
		IPositionable matchingOrEarliestOccupant = inOccupants.get(0);
		for (IPositionable occupant : inOccupants) {
			final Serializable ufvBinGkey = TransferClaimHelper.getPositionableUfvPosBinGkey(occupant);
			AbstractBin ufvSection = null;
			if (ufvBinGkey != null) {
				final AbstractBin ufvBin =
						(AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, ufvBinGkey);
				//section level ancestor of the UFV bin
				ufvSection = ufvBin.findAncestorBinAtLevel(3L);
				if (ufvSection == null) {
					LOGGER.warn("No section ancestor found for ufv bin " + ufvBin.getHumanReadableKey() + " for positionable " + occupant.toString());
				}
			}

			// An occupant matches only if its UFV bin's section-level ancestor is the given
			// section and its UFV gkey equals inUfvGkey. The first match wins.
			if (ufvSection != null && inSectionGkey.equals(ufvSection.getAbnGkey()) &&
					occupant.getUfvGkey().equals(inUfvGkey)) {
				matchingOrEarliestOccupant = occupant;
				break;
			}
		}

		//this might be null
		return (matchingOrEarliestOccupant == null) ?
				null : UnitFacilityVisit.hydrate(matchingOrEarliestOccupant.getUfvGkey());
	}

	/**
	 * A unit that is missing counts as not a chassis.
	 */
	private static boolean isChassis(UnitFacilityVisit inUfv) {
		final Unit unit = inUfv.getUfvUnit();
		return unit != null && unit.isPrimaryEqAChassis();
	}


	/**
	 * Look for ASC packages for the UYV
	 *
	 * @param inUyv - the unit visit whose moves need to be searched for ASC.
	 * @return - the WI that the ASC may be associated with - or null none could be found.
	 */
	@Nullable
	private static WorkInstruction findTransferAscWorkInstructionIfAny(@NotNull UnitYardVisit inUyv) {
		Preconditions.checkNotNull(inUyv, "findTransferAscWorkInstructionIfAny(): inUyv should not be null");

		List<WorkInstruction> plans = inUyv.getSortedMoveChain();

		if (plans.isEmpty()) {
			//no plans
			return null;
		}

		// A single plan is returned whatever its CHE kind. Only longer chains are filtered to
		// ASC-dispatchable plans.
		if (plans.size() == 1) {
			//just one plan - is that the transfer ASC?
			return plans.get(0);
		}

		IControlManager manager = (IControlManager) Roastery.getBean("controlManager");

		//the move chain has more than one plan - take the last plan that the ASC is dispatchable to,
		//ignoring intra-stack plans
		List<WorkInstruction> dispatchableWis = manager.findWorkInstructionsDispatchableToCheKind(plans, CheKindEnum.ASC);
		WorkInstruction dispatchableWi = null;
		// The last dispatchable plan that is not intra-stack wins. If every dispatchable plan is
		// intra-stack, null is returned.
		for (final WorkInstruction wi : dispatchableWis) {
			if (!ControlUtils.isIntraStackPlan(wi)) {
				dispatchableWi = wi;
			}
		}

		return dispatchableWi;
	}



	/**
	 * @param inLocPosition - the LocPosition from which to extract the overlying stack
	 * @return - the yardStack that owns inLocPosition, or null otw
	 */
	@Nullable
	private static YardStack getYardStackFrom(@NotNull LocPosition inLocPosition) {
		// Only positions whose bin is a yard stack can be evaluated. Any other bin returns null,
		// and the dispatch is then allowed.
		if (AbstractBin.isBinInstanceOf(inLocPosition.getPosBin(), YardStack.class)) {
			return (YardStack) HibernateApi.getInstance().downcast(inLocPosition.getPosBin(), YardStack.class);
		}
		return null;
	}

	private static boolean isStackOfInterest(LocPosition inReservationPos,
											 CheKindEnum inDispatchCheKind,
											 boolean inIsWiItvDispatched,
											 Long inStackGkey) {
		final YardStack yardStack = YardStack.hydrate(inStackGkey);
		final String yardStackLogStr = yardStack.toString();

		// inIsWiItvDispatched is only logged and does not affect the result.
		LOGGER.debug("Determining if stack " + yardStackLogStr + " is of interest with respect to " +
				"the reservation position " + inReservationPos + " : inIsWiItvDispatched ? " + inIsWiItvDispatched);

		final AbstractBin reservationBin = inReservationPos.getPosBin();
		YardSection reservationSection = CompositeValidatorUtils.getYardSectionFrom(inReservationPos);

		//exit with false if the stack is not in the reservation position's section
		if (reservationSection != null && reservationSection.equals(yardStack.getAbnParentBin())) {
			final boolean cantileverTransferPoint = inReservationPos.isCantileverTransferPoint();
			final boolean wheeledTransferPoint = inReservationPos.isWheeled();
			//the lane is the whole section when the TP is neither wheeled nor cantilever
			final boolean isLaneWholeSection = !wheeledTransferPoint && !cantileverTransferPoint;

			if (isLaneWholeSection && CheKindEnum.AGV.equals(inDispatchCheKind)) {
				LOGGER.debug("Lane is whole section & we are dispatching an AGV - stack " + yardStackLogStr + " is of interest");
				return true;
			} else if (reservationBin.getAbnGkey().equals(inStackGkey)) {
				LOGGER.debug("Reservation position & stack are the same - stack is of interest");
				return true;
			} else if ((cantileverTransferPoint || CheKindEnum.ASC.equals(inDispatchCheKind)) && !wheeledTransferPoint) {
				// the adjacent column stack to the reservation position is also of interest
				LOGGER.debug("cantileverTransferPoint ? " + cantileverTransferPoint +
						" : inDispatchCheKind = " + inDispatchCheKind +
						" : wheeledTransferPoint ? " + wheeledTransferPoint +
						" : evaluating adjacent column stack to the reservation position");
				final YardStack reservationStack = YardStack.downcast(reservationBin);
				final Long reservationAdjacentStackGkey = YardStack.getAdjacentColumnStackGkey(reservationStack);
				if (reservationAdjacentStackGkey != null && reservationAdjacentStackGkey.equals(inStackGkey)) {
					LOGGER.debug("Stack " + yardStackLogStr + " is the adjacent column stack to the reservation position - stack is of interest");
					return true;
				}
			}
		} else {
			LOGGER.debug("Skipping stack " + yardStackLogStr + " - it is not in inSection " +
					(reservationSection != null ? reservationSection.getAbnName() : "unknown"));
			return false;
		}
		LOGGER.debug("Stack " + yardStackLogStr + " is not of interest to " + inReservationPos +
				" and che kind " + inDispatchCheKind.getKey());
		return false;
	}

	private static List<IPositionable> findPositionablesOfInterest(
			@NotNull LocPosition inTpPosition,
			CheKindEnum inDispatchCheKind,
			boolean inIsWiItvDispatched,
			@NotNull YardSection inSection) {

		LOGGER.debug("Finding all positionables for the section : " + inSection);

		//find the stacks in the section
		List<AbstractBin> stacks = inSection.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		// With no stacks found, an empty list makes the caller allow the dispatch.
		if (stacks == null) {
			LOGGER.debug("No stacks in section " + inSection + " !! Unable to find positionables !");
			return Collections.emptyList();
		}
		List<Serializable> binOfInterest = new ArrayList<Serializable>();
		//now filter to the stacks for the single TP that matter
		LOGGER.debug("Now filtering the positionables, by stack - using TZ Decker utils to consolidate by stack ...");
		for (AbstractBin stack : stacks) {
			if (isStackOfInterest(inTpPosition, inDispatchCheKind, inIsWiItvDispatched, (Long)stack.getPrimaryKey())) {
				binOfInterest.add(stack.getPrimaryKey());
			} else {
				LOGGER.debug("We'll be ignoring occupants for stack " + stack);
			}
		}

		List<IPositionable> filteredPosList = collectPositionables(binOfInterest);
		LOGGER.debug("List of occupants before filterPositionablesByWiMoveStage: " + filteredPosList);
		// An empty list is returned as is, skipping the move-stage filter.
		return filteredPosList.isEmpty()? filteredPosList: filterPositionablesByWiMoveStage(filteredPosList);
	}

	private static List<IPositionable> collectPositionables(List<Serializable> inBinGkeys) {

		List<IPositionable> result = new ArrayList<IPositionable>();

		List<Positionable> positionables = getPositionablesAtBins(inBinGkeys);
		List<String> logStrList = new ArrayList<String>();

		for (Serializable binGKey : inBinGkeys) {
			YardStack stack = YardStack.hydrate(binGKey);
			List<IPositionable> stackOccupants = TransferZoneDeckerUtils.populatePositionablesForStack(stack, positionables, logStrList, true);
			// A null result from the decker utils skips that stack and adds no occupants.
			if (stackOccupants == null) {
				LOGGER.debug("Stack occupants for stack " + stack + " was null, skipping");
				continue;
			}
			result.addAll(stackOccupants);
			LOGGER.debug("Here are the consolidated stack occupants for stack " + stack + " as returned by the decker utils : " + stackOccupants);
			LOGGER.debug("--- TZ Decker utils log output for this stack consolidation (note : some occupant data may have been dropped) ---");
			LOGGER.debug("/// START ///");
			// logStrList is never cleared, so each stack's dump also repeats the entries of
			// earlier stacks.
			for (String logEntry : logStrList) {
				LOGGER.debug(logEntry);
			}
			LOGGER.debug("/// END ///");
		}

		return result;
	}

	private static List<IPositionable> filterPositionablesByWiMoveStage(@NotNull List<IPositionable> inFilteredPosList) {

		//drop WI occupants whose next WI has already moved past CARRY_READY

		List<IPositionable> positionablesForStack = new ArrayList<IPositionable>();

		for (IPositionable occupant : inFilteredPosList) {

			if(!occupant.isWorkInstruction()) {
				// UFV
				positionablesForStack.add(occupant);
				continue;
			}
			WorkInstruction occupantWi = WorkInstruction.hydrate(occupant.getKey());

			//for a completed ITV inbound transfer carry, look at the next WI
			if(occupantWi!= null && occupantWi.isCarryOrPutComplete() &&
					TransferZoneDeckerUtils.isItvInboundTransfer(occupantWi.getWiUyv())) {

				WorkInstruction ascWi = occupantWi.getNextWorkInstruction();
				if(ascWi != null && !ControlUtils.wiMoveStageEqualsOrComesBefore(ascWi.getWiMoveStage(), WiMoveStageEnum.CARRY_READY)) {
					LOGGER.debug("Not considering the wi for claim validation " + occupantWi.describeWi() +
							" as the next WI possibly being carried by the Che " + ascWi.describeWi());
					continue;
				}
			}
			positionablesForStack.add(occupant);
		}

		LOGGER.debug("Final positionables after filtering by WI Move stage " + positionablesForStack);
		return positionablesForStack;
	}

	private static List<Positionable> getPositionablesAtBins(List<Serializable> inBinGkeys) {

		// set the hints
		MetafieldIdList posFields = new MetafieldIdList();

		// UFV
		posFields.add(UnitField.UFV_POS_BIN);
		// Unit IDs are fetched only for debug logging and are never read by the checks.
		if(LOGGER.isDebugEnabled()) {
			posFields.add(UnitField.UFV_UNIT_ID);          // to help debug
		}

		posFields.add(MovesCompoundField.WI_CHE_JOB_STEP_STATE);
		posFields.add(MovesCompoundField.WI_ITV_JOB_STEP_STATE);
		posFields.add(MovesCompoundField.WI_CHE_WA_CHE_KIND);

		// The UFV query runs before the WI fields are added, so it fetches only the UFV and
		// job-step fields. The WI query below gets both sets because the list is reused.
		List<Positionable> posList = TransferZoneDeckerUtils.getUFVPositionablesInStacks(inBinGkeys, posFields, TimeFrame.COMPOSITE);

		LOGGER.debug("UFV positionables for the inSection : " + posList);

		// WIs
		if(LOGGER.isDebugEnabled()) {
			posFields.add(UnitField.WI_UNIT_ID);
		}

		posFields.add(UnitField.WI_UFV_POS_BIN);
		posFields.add(UnitField.WI_POS_BIN);

		//dispatch exclusions
		posFields.add(MovesField.WI_IS_IMMINENT_MOVE);
		posFields.add(MovesField.WI_IS_DEFINITE_MOVE);
		posFields.add(MovesField.WI_GKEY);
		posFields.add(MovesField.WI_EC_STATE_DISPATCH);
		posFields.add(MovesField.WI_EC_STATE_ITV_DISPATCH);

		//dispatch assignments
		posFields.add(MovesField.WI_ITV_WORK_ASSIGNMENT);
		posFields.add(MovesField.WI_CHE_WORK_ASSIGNMENT);
		posFields.add(MovesField.WI_MOVE_STAGE);

		posFields.add(UnitField.WI_POS_SLOT);
		posFields.add(UnitField.WI_UFV_GKEY);

		posFields.add(MovesField.WI_IS_ALMOST_CURRENT);
		posFields.add(MovesField.WI_IS_ALMOST_IMMINENT);

		posFields.add(MovesCompoundField.WI_ITV_LAST_KNOWN_POS_BIN);

		List<Positionable>wiPosList = TransferZoneDeckerUtils.getWIPositionablesToAndFromStacks(inBinGkeys, posFields, TimeFrame.COMPOSITE);

		posList.addAll(wiPosList);

		return posList;
	}

	//--------------IoC --------------------------------
	private static IControlFinder getControlFinder(){
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	//------------- CONSTANTS -------------------------------
	private static final Logger LOGGER = Logger.getLogger(TransferClaimsManagerPea.class);

	//the checks each PEA implements need to be maintained only here
	private static final String SAME_CHECK = "Same UFV Check";
	private static final String TWIN_CHECK = "Twin UFV Check";
	private static final String ITV_CHECK = "ITV Check";
	private static final String ASC_CHECK = "ASC Check";
	private static final String CHASSIS_CHECK = "Chassis Check";
	private static final String TIER_CHECK = "Tier Check";
}
