package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.IRtgDispatchConfigProvider;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.List;

/**
 * Fails a transfer-in or transfer-out dispatch when another truck is already at the transfer-zone
 * row. UTRs are checked first; if one blocks, the OTR check is skipped.
 */
public class RtgDispatchTpOccupancyValidation extends AbstractDispatchHandler {
	/**
	 * Only UTRs whose last known step is at the row to collect or drop a container count as
	 * blockers.
	 */
	protected static final CheJobStepStateEnum[] BLOCK_STATES = {CheJobStepStateEnum.ATROWTOCOLLECTCNTR, CheJobStepStateEnum.ATROWTODROPCNTR};

	@Override
	public boolean shouldRun() {
		// Only truck transfers touch the transfer zone, so every other move purpose skips this
		// handler.
		if (!WaMovePurposeEnum.TRANSFER_IN.equals(getDispatchRequest().getWaMovePurpose())
				&& !WaMovePurposeEnum.TRANSFER_OUT.equals(getDispatchRequest().getWaMovePurpose())) {
			return false;
		}
		// Only look at the block if we are allowing dispatch when trucks are in the TZ.
		// Look at both, not just the carry, as we are looking at both inbound moves and outbound moves.
		IRtgDispatchConfigProvider configProvider = (IRtgDispatchConfigProvider)_context.findResource(RtgKeys.RTG_DISPATCH_CONFIG_PROVIDER);
		return configProvider.isTruckInTzDispatchReady();
	}

	@Override
	public void process() {

		IDispatchRequest request = _context.getDispatchRequest();
		boolean isInbound = WaMovePurposeEnum.TRANSFER_IN == request.getWaMovePurpose();
		boolean isGateMove = ((WorkInstruction)_context.findResource(RtgKeys.RTG_CARRY_WI)).isGateMove();
		// Inbound moves lift from the truck, so the transfer zone is the origin stack; outbound
		// moves drop onto the truck, so it is the destination.
		Long tzStackGkey = isInbound ? request.getMoveOriginStackGkey() : request.getMoveDestinationStackGkey();

		// Once a UTR blocks, only that failure is reported.
		if (checkForUtrBlockers(isGateMove, tzStackGkey)) return;

		checkForOtrBlockers(isGateMove, tzStackGkey);
	}

	/**
	 * Check if there are any OTRs holding up the move at either the dest or origin row.
	 * Don't look at the terminal's carrier, it might actually be the OTR we're trying to dispatch.
	 * We know we're going to carry a truck, but the carrier might be either a TM truck, that we can't see at the gate,
	 * or other-chassis that we can see.  So for gate move just assume the single WI.
	 */
	protected void checkForOtrBlockers(boolean inIsGateMove, Long inBinGkey) {
		AbstractBin transferPoint = (AbstractBin)getEntity(AbstractBin.class, inBinGkey);
		List<TruckVisitDetails> otrsInRow = findOccupyingTruckVisitDetailsForRow(transferPoint);
		if (otrsInRow.isEmpty()) {
			return;
		}
		if (inIsGateMove) {
			Long tranGkey = ((WorkInstruction)_context.findResource(RtgKeys.RTG_CARRY_WI)).getWiTranGkey();
			TruckVisitDetails carryTvDetails = ((TruckTransaction)getEntity(TruckTransaction.class, tranGkey)).getTranTruckVisit();
			// The truck visit carrying this gate move would otherwise count as blocking itself.
			otrsInRow.removeIf(tvd -> carryTvDetails.equals(tvd));
		}
		if (!otrsInRow.isEmpty()) {
			Che rtg = Che.getChe(_context.getDispatchRequest().getCheGkey());
			// Only the first blocking truck's ID is reported.
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TZ_DISPATCH_TP_BLOCKED, rtg, getCarrierForLogging(inIsGateMove), otrsInRow.get(0).getTvdtlsTruckId()));
		}
	}

	/**
	 * Check if there are any UTRs holding up the move at either the dest or origin row.
	 * Don't look at the terminal's carrier, it might actually be the UTR we're trying to dispatch.
	 * The carry CHE itself is only ignored when this is not a gate move.
	 */
	protected boolean checkForUtrBlockers(boolean inIsGateMove, Long inTransferGkey) {

		Long[] transferGkeyArray = {inTransferGkey};

		IControlFinder controlFinder = (IControlFinder)Roastery.getBean("controlFinder");
		List<Che> utrsInRow = controlFinder.findUtrLastKnownInBins(transferGkeyArray, BLOCK_STATES);

		// A gate move's carrier is a truck visit, not a CHE, so nothing is removed from the UTR
		// list in that case.
		if (!inIsGateMove) {
			Che carryChe = (Che)_context.findResource(RtgKeys.RTG_CARRY_CHE);
			utrsInRow.remove(carryChe);
		}

		if (!utrsInRow.isEmpty()) {
			Che rtg = Che.getChe(_context.getDispatchRequest().getCheGkey());
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TZ_DISPATCH_TP_BLOCKED, rtg, getCarrierForLogging(inIsGateMove), utrsInRow.get(0)));
			return true;
		}
		return false;
	}

	/**
	 * Gate moves name the carrier by the truck visit of the carry WI's transaction; all other
	 * moves use the carry CHE.
	 */
	protected String getCarrierForLogging(boolean inIsGateMove) {
		if (inIsGateMove) {
			Long tranGkey = ((WorkInstruction)_context.findResource(RtgKeys.RTG_CARRY_WI)).getWiTranGkey();
			return ((TruckTransaction)getEntity(TruckTransaction.class, tranGkey)).getTranTruckVisit().toString();
		} else {
			return ((Che)_context.findResource(RtgKeys.RTG_CARRY_CHE)).toString();
		}
	}


}
