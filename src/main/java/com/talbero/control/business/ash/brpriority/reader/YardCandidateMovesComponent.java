/*
 * Picks the candidate yard moves out of the work instructions that
 * WorkInstructionProviderComponent put in the scheduler model. It runs only when the model has
 * both work instructions and ready CHEs. Each yard move not yet scheduled is added to the
 * candidate map under the same point of work as in the source map. The candidate map is added to
 * and never cleared here, so the emptiness check after it sees any entries it already held.
 */
package com.talbero.control.business.ash.brpriority.reader;

import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ash.brpriority.IAshPrioritySchedulerModel;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class YardCandidateMovesComponent extends AbstractAshPrioritySchedulerDataProviderComponent {

	private static final Logger LOGGER = Logger.getLogger(YardCandidateMovesComponent.class);

	@Override
	protected void doRun() {
		IAshPrioritySchedulerModel model = getModel();
		addCandidateYardMoves(model.getWiMap(), model.getCandidateWiMap());
		if (model.getCandidateWiMap().isEmpty()) {
			LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-no candidate moves after executing backreach priority rules");
		}
	}


	@Override
	protected boolean shouldRun() {
		return !getModel().getWiMap().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
	}

	protected void addCandidateYardMoves(@NotNull Multimap<PointOfWork, WorkInstruction> inMovesMap,
										 @NotNull Multimap<PointOfWork, WorkInstruction> inCandidateMovesMap) {
		for (PointOfWork pow : inMovesMap.keySet()) {
			for (WorkInstruction wi : inMovesMap.get(pow)) {
				wi.getWiItvWorkAssignment();
				// Only YardMove kinds pass, and only when isMoveNotYetScheduled accepts them; the
				// other move kinds stay in the work-instruction map but never become candidates.
				if (WiMoveKindEnum.YardMove.equals(wi.getWiMoveKind()) && isMoveNotYetScheduled(wi)) {
					inCandidateMovesMap.put(pow, wi);
				}
			}
		}
	}
}
