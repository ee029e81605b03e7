/*
 * Adapts the argo-side utility interface to control-layer services: each method either reads a
 * config setting or fetches the controlFinder or controlDispatcher bean from Roastery by name on
 * every call and delegates to it. The move-history update goes finder first, to collect the work
 * assignment's instructions, then dispatcher once per instruction, and no state is held between
 * calls.
 */
package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoControlUtils;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArgoControlUtils implements IArgoControlUtils {

	@Override
	public boolean isTransferZoneArrivalEnabledForSequencer() {
		// True only when the sequencer transfer-zone arrival setting, read for the current
		// thread's user context, is set to TRANSFER_ZONE.
		return ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL.isSetTo("TRANSFER_ZONE", ContextHelper.getThreadUserContext());
	}

	@Override
	public void updateWiMoveHistoryDistances(@NotNull WorkAssignment inWorkAssignment, @NotNull Che inUtrChe) {
		IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
		List<WorkInstruction> wiList = controlFinder.findWorkInstructionsForWorkAssignment(inWorkAssignment);

		// An assignment without instructions is logged at debug level and skipped rather than
		// treated as an error.
		if(wiList.isEmpty()){
			LOGGER.debug("Could not find related WorkInstructions for this WorkAssignment:" + inWorkAssignment.describeWa());
			return;
		}
		IControlDispatcher controlDispatcher =  (IControlDispatcher)Roastery.getBean("controlDispatcher");
		for (WorkInstruction workInstruction : wiList) {
			controlDispatcher.updateUtrWiMoveHistoryDistances(workInstruction, inUtrChe);
		}
	}

  /**
   * Passes the CHE and stage filter straight to the finder; the raw list, or null, is returned
   * unchanged.
   */
  @Nullable
	public List getListOfWisDispatchedToItvOrChe(final Che inChe, final List<WiMoveStageEnum> inMoveStages)
	{
		IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
		return controlFinder.findWisDispatchedToItvOrChe(inChe, inMoveStages);
	}

private static final Logger LOGGER = Logger.getLogger(ArgoControlUtils.class);
}
