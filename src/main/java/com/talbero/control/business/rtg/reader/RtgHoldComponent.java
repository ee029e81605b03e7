/*
 * Blocks candidate moves whose unit carries a hold that forbids the event tied to the move's kind.
 * For each run it fetches the services manager, then looks at every included, non-intrastack
 * candidate move. It maps the move kind to an event type and asks the services manager whether
 * that event is allowed on the move's unit. When it is not, it blocks the move with a warning that
 * names the container and move kind.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.util.InventoryUtil;
import com.talbero.services.business.rules.EventType;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * RTG constraint to block moves when there is a hold on the unit
 *
 */
public class RtgHoldComponent extends AbstractRtgDataProviderComponent {

	ServicesManager _servicesManager;
	/**
	 * Caches the event type looked up for each move kind across calls. A kind that maps to null is
	 * not stored by computeIfAbsent, so it is looked up again each time.
	 */
	final Map<WiMoveKindEnum, EventType> _eventTypes = new HashMap<>();

	@Override
	protected void doRun() {
		// Must be set before the loop, because isMoveOnHold calls it for every move checked.
		_servicesManager = getRoasteryBean("servicesManager");

		for (IRtgCandidateMove m : getCandidateMoves(this::isHoldCheckRequired)) {
			if (isMoveOnHold(m)) {
				UserMessage message = BasicUserMessage.create(
						ControlPropertyKeys.RTG_SEQUENCER_MOVE_HAS_HOLD,
						m.getContainerId(), m.getWiMoveKind().getName());
				m.setStateBlocked(Level.WARN, message);
			}
		}
	}

	protected boolean isHoldCheckRequired(IRtgCandidateMove inMove) {
		return inMove.getState() == IRtgCandidateMove.State.INCLUDED
				&& !inMove.isIntrastack();
	}

	protected boolean isMoveOnHold(IRtgCandidateMove inMove) {
		EventType eventType = _eventTypes.computeIfAbsent(inMove.getWiMoveKind(), InventoryUtil::mapWiMoveKindEnumToEventType);
		// A move kind with no matching event type is never treated as held.
		if (eventType != null) {
			Unit unit = inMove.getUfv().getUfvUnit();
			return !_servicesManager.isEventAllowed(eventType, unit);
		}
		return false;
	}
}
