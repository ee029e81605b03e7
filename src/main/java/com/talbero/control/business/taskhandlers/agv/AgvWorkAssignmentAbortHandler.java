/*
 * Redispatches an AGV whose laden work assignment was aborted. It does so only if the CHE is still
 * online and its carried work instruction is not headed to a vessel or rail position. The class
 * offers only this static entry point, and the private constructor blocks instances. The finder,
 * manager and dispatcher come from inherited static helpers.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.taskhandlers.WorkAssignmentAbortHandler;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvWorkAssignmentAbortHandler extends WorkAssignmentAbortHandler {

	private AgvWorkAssignmentAbortHandler() {
		// Nothing to do
	}

	/**
	 * Returns the dispatcher's new assignment. It returns null when the status isn't ABORTED, the
	 * CHE is offline, the target is not a yard position, or dispatch throws a BizViolation, which
	 * is added to the collector instead.
	 */
	public static WorkAssignment redispatchAbortedLadenItv(@NotNull WorkAssignment inAbortedWa,
														   @NotNull MessageCollector inMessageCollector) {
		if (!WaStatusEnum.ABORTED.equals(inAbortedWa.getWorkassignmentStatusEnum())) {
			return null;
		}

		Che che = inAbortedWa.getWorkassignmentChe();
		if (!ControlUtils.isCheOnline(che)) {
			LOGGER.info(che + " status [" + che.getCheStatusEnum() + "] is not online, not redispatching the aborted move.");
			return null;
		}
		List<WorkInstruction> wiCarriedByAgv = getControlFinder().findWorkInstructionsCarriedByItvOrChe(che);
		WorkInstruction wi = null;
		// Only the first carried work instruction decides. With none, the position checks and
		// acknowledgement are skipped, but dispatch is still tried.
		if (!wiCarriedByAgv.isEmpty()) {
			wi = wiCarriedByAgv.get(0);
		}
		if (wi != null) {
			LocPosition pos = getControlManager().getWiPositionForAhtToDriveTo(wi);
			// With no drive-to position, the yard and transfer-zone checks are skipped and only
			// the abort event is acknowledged.
			if (pos != null) {
				if (!pos.isYardPosition()) {
					LOGGER.warn("Not redispatching the aborted " + inAbortedWa.describeWa() + " because it is to vessel/rail position.");
					return null;
				}
				// A transfer-zone target has its yard stack blocked before the redispatch.
				if (pos.isTransferZone()) {
					blockYardStack(pos, inAbortedWa, "Abort of laden " + inAbortedWa);
				}
			}

			acknowledgeCheAbortServiceEvent(che, wi, ControlPropertyKeys.ACKNOWLEDGED_BY_ABORT_HANDLER);
		}

		// Writes pending changes, such as the stack block and acknowledgement, to the database
		// before the dispatcher runs.
		HibernateApi.getInstance().flush();

		try {
			return getControlDispatcher().dispatchItvIfLaden(inAbortedWa, true);
		} catch (BizViolation bv) {
			LOGGER.warn("Cannot redispatch the laden " + inAbortedWa.describeWa() + ":" + bv.getLocalizedMessage());
			inMessageCollector.appendMessage(bv);
		}

		return null;
	}

	private static final Logger LOGGER = Logger.getLogger(AgvWorkAssignmentAbortHandler.class);
}
