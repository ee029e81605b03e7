/*
 * Marks candidate moves that the reader found but that cannot be worked. Moves lacking a start or
 * end coordinate are excluded, every included move is blocked when the model has no cranes, and
 * included moves touching a temporarily blocked stack are blocked with a warning. doRun loads the
 * coordinate provider and the optional stack status map into fields, then applies the three checks
 * in that order, querying the INCLUDED moves afresh before the first and last checks.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.layout.IBinCoordinateProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * {@link RtgMoveValidationComponent} rejects seemingly invalid moves discovered during initial data reading.
 */
public class RtgMoveValidationComponent extends AbstractRtgDataProviderComponent {

	private static final Logger LOGGER = Logger.getLogger(RtgMoveValidationComponent.class);

	/**
	 * These fields are package-visible and filled by doRun, so calling blockMoveForStackStatus
	 * directly needs both fields set first.
	 */
	IBinCoordinateProvider _coordProvider;
	Map<Long, String> _stackStatusMap;

	@Override
	protected void doRun() {
		_coordProvider = findResource(IRtgDataProviderContext.COORDINATE_PROVIDER);
		// A missing status map becomes an empty map, so the lookup in blockMoveForStackStatus
		// needs no null check on the map.
		_stackStatusMap = findResourceOptional(IRtgDataProviderContext.STACK_STATUS_MAP).orElse(Collections.emptyMap());

		getCandidateMoves(IRtgCandidateMove.State.INCLUDED).forEach(this::blockMoveForNullCoordinates);
		blockMovesIfNoCranesAvailable();
		// This check runs last on a fresh INCLUDED list, so moves excluded for null coordinates
		// never reach findStackGkeysForRange with a null coordinate.
		getCandidateMoves(IRtgCandidateMove.State.INCLUDED).forEach(this::blockMoveForStackStatus);
	}

	protected void blockMoveForStackStatus(IRtgCandidateMove inMove) {
		// The stacks of both ends are gathered before any status is read. The first temp-blocked
		// stack found blocks the move and stops the scan, so only one message is set.
		List<Long> stackGkeys = new ArrayList<>(_coordProvider.findStackGkeysForRange(inMove.getStartCoordinate()));
		stackGkeys.addAll(_coordProvider.findStackGkeysForRange(inMove.getEndCoordinate()));
		for (Long stackGkey : stackGkeys) {
			String stackStatus = _stackStatusMap.get(stackGkey);
			if (StackStatusUtils.isTempBlocked(stackStatus)) {
				String binName = getEntity(AbstractBin.class, stackGkey).getAbnName();
				UserMessage userMessage = createUserMessage(ControlPropertyKeys.RTG_SEQUENCER_TEMP_BLOCKED_STACK_STATUS, binName);
				inMove.setStateBlocked(Level.WARN, userMessage);
				return;
			}
		}
	}

	protected void blockMoveForNullCoordinates(IRtgCandidateMove inMove) {
		// The start coordinate is tested first and returns early, so a move missing both
		// coordinates is excluded only once.
		if (inMove.getStartCoordinate() == null) {
			inMove.setStateExcluded(Level.DEBUG, "missing start coordinate");
			return;
		}
		if (inMove.getEndCoordinate() == null) {
			inMove.setStateExcluded(Level.DEBUG, "missing end coordinate");
		}
	}

	protected void blockMovesIfNoCranesAvailable() {
		if (!getRtgModel().getCranes().isEmpty()) {
			return;
		}
		// no cranes are available, all moves will be blocked
		if (getCandidateMoves().stream().anyMatch(IRtgCandidateMove.State.INCLUDED)) {
			LOGGER.warn("no cranes available, all moves will be blocked");
		}
		UserMessage blockedMessage = createUserMessage(ControlPropertyKeys.RTG_SEQUENCER_NO_CRANES_AVAILABLE);
		getCandidateMoves().stream()
				.filter(IRtgCandidateMove.State.INCLUDED)
				.forEach(m -> m.setStateBlocked(Level.DEBUG, blockedMessage));
	}
}
