/*
 * Fails TRANSFER_OUT dispatch requests when the CHE was just redirected after an abort for no
 * truck, and the request's destination stack is where the redirected work's next WI goes. process
 * reads the previous redirect WA gkey from the dispatch resources and finds the CHE's most recent
 * aborted WA. It goes on only when that WA's abort type is ABORT_ON_NO_TRUCK. It then follows
 * redirect WA to its WI, then to the next WI, and resolves a stack gkey through
 * determineNextWiTpGkey. Any missing link ends processing without failing the request.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RtgDispatchRecentNoTruckAbort extends AbstractDispatchHandler {

	private static final Logger LOGGER = Logger.getLogger(RtgDispatchRecentNoTruckAbort.class);


	@Override
	public boolean shouldRun() {
		return WaMovePurposeEnum.TRANSFER_OUT.equals(getDispatchRequest().getWaMovePurpose());
	}

	@Override
	public void process() {

		IDispatchRequest request = getDispatchRequest();

		// An absent resource yields null, and so does an entity that no longer exists; either case
		// means there was no recent redirect, and the handler leaves the request untouched.
		Long redirectWaGkey = (Long) findResource(RtgKeys.PREVIOUS_REDIRECT_WA, null);

		WorkAssignment redirectedWa = redirectWaGkey == null ? null : (WorkAssignment) getEntity(WorkAssignment.class, redirectWaGkey);

		if (redirectedWa == null) {
			return;
		}

		// The abort is matched only by CHE and ABORTED status, so it is the CHE's latest abort,
		// not one linked directly to the redirected WA.
		WorkAssignment abortedWa = getControlFinder().findMostRecentWorkAssignmentForChe(request.getCheGkey(), WaStatusEnum.ABORTED);
		if (abortedWa == null) {
			LOGGER.debug("Could not find related abortedWa for redirected WA - " + redirectedWa);
			return;
		}

		WaAbortTypeEnum abortTypeEnum = abortedWa.getWorkassignmentAbortTypeEnum();

		if (!WaAbortTypeEnum.ABORT_ON_NO_TRUCK.equals(abortTypeEnum)) {
			return;
		}

		WorkInstruction wiForRedirectedWa = getControlFinder().findWiForWa(redirectedWa);

		if (wiForRedirectedWa == null) {
			LOGGER.error("Could not find WI for redirected WA - " + redirectedWa);
			return;
		}

		WorkInstruction nextWi = wiForRedirectedWa.getNextWorkInstruction();

		if (nextWi == null) {
			LOGGER.error("Could not find next WI for redirected WA's WI - " + wiForRedirectedWa.describeWi());
			return;
		}

		Long nextWiTpGkey = determineNextWiTpGkey(nextWi);
		if (nextWiTpGkey == null) {
			return;
		}


		// A null destination stack gkey never equals the resolved gkey, so such requests pass;
		// only an exact stack match marks the dispatch failed with the truck-not-arrived message.
		if (nextWiTpGkey.equals(request.getMoveDestinationStackGkey())) {
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED));
		}
	}


	/**
	 * For a Delivery WI the target stack is the yard stack of its truck transaction's appointed
	 * exchange lane; for any other kind it is the bin of the WI's position. Each missing link is
	 * logged as an error and gives null, which process treats as nothing to block.
	 */
	protected Long determineNextWiTpGkey(@NotNull WorkInstruction inNextWi) {
		Long nextWiTpGkey;
		if (WiMoveKindEnum.Delivery.equals(inNextWi.getWiMoveKind())) {
			TruckTransaction transaction = (TruckTransaction) getEntity(TruckTransaction.class, inNextWi.getWiTranGkey());
			if (transaction == null) {
				LOGGER.error("Road WI has no truck transaction - " + inNextWi.describeWi());
				return null;
			}
			ExchangeLane appointedLane = transaction.getTranAppointedExchangeLane();
			if (appointedLane == null) {
				LOGGER.error("WI has no appointed lane - " + inNextWi.describeWi());
				return null;
			}

			AbstractBin yardStackBin = appointedLane.getYardStack();
			if (yardStackBin == null) {
				LOGGER.error("No yard stack found for appointed lane - " + inNextWi.describeWi());
				return null;
			}
			nextWiTpGkey = yardStackBin.getAbnGkey();
		} else {
			AbstractBin waTpPosBin = inNextWi.getWiPosition().getPosBin();
			if (waTpPosBin == null) {
				LOGGER.error("WI has not pos bin - " + inNextWi.describeWi());
				return null;
			}
			nextWiTpGkey = waTpPosBin.getAbnGkey();
		}
		return nextWiTpGkey;
	}


	/**
	 * The finder is fetched from the bean lookup on every call rather than held in a field.
	 */
	protected IControlFinder getControlFinder() {
		return (IControlFinder)getRoasteryBean("controlFinder");
	}


	/**
	 * Casts whatever getEntity returns for the given class and gkey to WorkAssignment.
	 */
	protected WorkAssignment getWorkAssignment(Class<WorkAssignment> inClass, Serializable inGkey) {
		return (WorkAssignment) getEntity(inClass, inGkey);
	}

}
