/*
 * The previous run's first-sequenced move for each crane in the model is looked up and attached to
 * that crane. The lookup reads stored RtgMove rows for the model's cranes on the same lane, with
 * sequence index 1 and time slot 0 or 1. Each row is then matched to a live move of the current
 * model by work instruction, unit facility visit and purpose.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.control.ControlField;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Sets the first sequenced move of the previous optimization of each crane as the 'previousInitialMove' of that crane,
 * or null if that move is not found among the current moves of the model.
 */
public class RtgPreviousSequenceComponent extends AbstractRtgDataProviderComponent {


	private static final Logger LOGGER = Logger.getLogger(RtgPreviousSequenceComponent.class);


	@Override
	protected void doRun() {
		List<RtgMove> previousMoves = queryPreviousInitialMoves();
		for( RtgMove move : previousMoves ) {
			// Rows whose crane gkey does not belong to a crane in this model are skipped.
			IRtgCrane crane = getRtgModel().findCraneByGkey(move.getRtgmoveCheGkey());
			if( crane == null ) {
				continue;
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Setting previous initial move " + move + " on crane " + crane);
			}
			IRtgMove previousInitialMove = findMoveMatch(move);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Found previous initial move " + previousInitialMove + " on crane " + crane);
			}
			// A null result is still set, so a crane whose earlier first move is no longer in the
			// model loses any previous initial move it had.
			crane.setPreviousInitialMove(previousInitialMove);
		}
	}


	protected List<RtgMove> queryPreviousInitialMoves() {
		List<Long> craneGkeys = getRtgModel().getCranes().stream().map(IRtgCrane::getCheGkey).collect(Collectors.toList());
		// When there are no cranes, the method returns early instead of querying with an empty IN
		// list.
		if( craneGkeys.isEmpty() ) {
			LOGGER.debug("No cranes to schedule, returning empty list of previous moves");
			return new ArrayList<>();
		}
		DomainQuery dq = QueryUtils.createDomainQuery("RtgMove")
										   .addDqPredicate(PredicateFactory.in(ControlField.RTGMOVE_CHE_GKEY, craneGkeys))
										   .addDqPredicate(PredicateFactory.eq(ControlField.RTGMOVE_LANE_NAME, getRtgModel().getLaneName()))
										   .addDqPredicate(PredicateFactory.eq(ControlField.RTGMOVE_SEQUENCE_INDEX, 1))
										   .addDqPredicate(PredicateFactory.in(ControlField.RTGMOVE_TIME_SLOT, Arrays.asList(0,1)));
		return getHibernateApi().findEntitiesByDomainQuery(dq);
	}


	@Nullable
	protected IRtgMove findMoveMatch(RtgMove inMoveEntity) {
		// All three keys must match, and Objects.equals also treats two nulls as a match; if
		// several moves match, the first in model order is used.
		return getRtgModel().getMoves().stream().filter(rtgMove -> Objects.equals(inMoveEntity.getRtgmoveWorkInstructionGkey(), rtgMove.getLiftWiGkey()))
				.filter(rtgMove -> Objects.equals(inMoveEntity.getRtgmoveUfvGkey(), rtgMove.getUfvGkey()))
				.filter(rtgMove -> Objects.equals(inMoveEntity.getRtgmovePurpose(), rtgMove.getWaMovePurpose()))
				.findFirst().orElse(null);
	}
}
