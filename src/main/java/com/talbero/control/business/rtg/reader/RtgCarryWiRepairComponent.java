/*
 * Reattaches missing ITV work assignments to the carry work instructions of candidate moves. doRun
 * passes each move that survives filter() to repairWiWaLink. That method acts only when the object
 * link is null but a nonzero key is stored. It looks the key up in the thread's yard and writes a
 * warning audit message whether or not the assignment is found.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.framework.util.Predicates;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.function.Predicate;

import org.apache.log4j.Level;

public class RtgCarryWiRepairComponent extends AbstractRtgDataProviderComponent {

	@Override
	protected void doRun() {
		getCandidateMoves().stream()
				.filter(filter())
				.forEach(this::repairWiWaLink);
	}

	/**
	 * The final clause guarantees a non-null carry WI, so repairWiWaLink can dereference it
	 * without a check; intrastack and gate moves are never repaired.
	 */
	protected Predicate<IRtgCandidateMove> filter() {
		return IRtgCandidateMove.State.INCLUDED
				.and(Predicates.not(IRtgMoveCommon::isIntrastack))
				.and(Predicates.not(IRtgMoveCommon::isGateMove))
				.and((m) -> m.getCarryWi() != null);
	}

	protected void repairWiWaLink(IRtgCandidateMove inMove) {
		WorkInstruction carryWi = inMove.getCarryWi();

		if(carryWi.getWiItvWorkAssignment() == null) {
			Long wiItvPkey = carryWi.getWiItvWorkAssignmentPkey();
			// A key of 0 is handled like null: no lookup and no audit message.
			if(wiItvPkey != null && wiItvPkey != 0) {
				WorkAssignment itvWa = WorkAssignment.findByPkey(ContextHelper.getThreadYardKey(), wiItvPkey);
				if(itvWa != null) {
					inMove.addAuditMessage(Level.WARN, "repairing carry wi link, itvWa=" + itvWa.describeWa());
					carryWi.updateWiItvWorkAssignment(itvWa);
				} else {
					// The link stays null here; only the audit message records that the lookup
					// failed.
					inMove.addAuditMessage(Level.WARN, "cannot locate itvWorkAssignment for pkey: " + wiItvPkey);
				}
			}
		}
	}

}
