/*
 * Builds CachedWorkInstruction objects one whole chain at a time. When an uncached work
 * instruction is requested, every work instruction of the same unit yard visit is queried in
 * move-number order and wrapped, reusing instances already cached. The chain is then doubly linked
 * in that order, each entry gets from and to positions, and every entry is stored by gkey. _hapi
 * is set only in doRun, so both findOrCreate overloads work only after doRun. afterRun publishes
 * the provider in the context.
 */
package com.talbero.control.portal.optimization.zup.reader.db;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.portal.optimization.zup.reader.AbstractZupModelReaderComponent;
import com.talbero.control.portal.optimization.zup.reader.IZupModelReaderContext;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicWorkInstructionEntityProvider extends AbstractZupModelReaderComponent implements IWorkInstructionEntityProvider {
	@Override
	protected void doRun(IZupModelReaderContext inContext) {
		_hapi = HibernateApi.getInstance();
	}

	@Override
	protected void afterRun(IZupModelReaderContext inContext) {
		inContext.setComponent(IWorkInstructionEntityProvider.class, this);
		super.afterRun(inContext);
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	protected void initChain(final List<CachedWorkInstruction> inCachedWis) {
		// n is size minus one, so a chain of zero or one entries gets no links. For three entries,
		// 0 is linked to 1 and 1 is linked to 2.
		int n = inCachedWis.size() - 1;
		for (int i = 0; i < n; i++) {
			doubleLinkWis(inCachedWis.get(i), inCachedWis.get(i + 1));
		}

		// container movement in order
		for (CachedWorkInstruction cachedWi : inCachedWis) {
			LOGGER.debug("creating CachedWorkInstruction for: " + cachedWi.getEntity());
			// The position lookups read the previous and next neighbours, so every link must be
			// set by the first loop before this loop runs.
			LocPosition fromPosition = findFromPosition(cachedWi);
			cachedWi.setFromPosition(fromPosition);
			LocPosition toPosition = findToPosition(cachedWi);
			cachedWi.setToPosition(toPosition);
			register(cachedWi);
			LOGGER.debug("created " + cachedWi);
		}
	}

	@Override
	public CachedWorkInstruction findOrCreate(final WorkInstruction inWorkInstruction) {
		Preconditions.checkNotNull(inWorkInstruction);

		final Long gkey = inWorkInstruction.getWiGkey();
		// On a miss the whole chain is built and the lookup is repeated. That second lookup
		// returns null if the chain query did not return this gkey.
		CachedWorkInstruction wi = lookupCachedWorkInstruction(gkey);
		if (wi == null) {
			// Note that the chain query returns entities, not cached entities. So every time we call
			// query chain we create new cached entities. Ensures by lookup that we do not re-create already
			// created cached entities.
			initChain(createCachedWiChain(inWorkInstruction));

			// Note that we have to ensure this returns a built CACHED wi
			return lookupCachedWorkInstruction(gkey);
		}
		return wi;
	}

	@Nullable
	@Override
	public CachedWorkInstruction findOrCreate(final Long inWiGkey) {
		Preconditions.checkNotNull(inWiGkey);
		CachedWorkInstruction cachedWi = lookupCachedWorkInstruction(inWiGkey);
		if (cachedWi == null) {
			// A null result means no row exists for the gkey, and null is returned to the caller.
			final WorkInstruction wi = (WorkInstruction) _hapi.get(WorkInstruction.class, inWiGkey);
			if (wi == null) {
				LOGGER.warn("Hibernate.get() cannot locate WorkInstruction entity with gkey: " + inWiGkey);
				return null;
			}
			cachedWi = findOrCreate(wi);
		}

		return cachedWi;
	}

	protected CachedWorkInstruction lookupCachedWorkInstruction(Long inWiGkey) {
		return _map.get(inWiGkey);
	}

	protected List<CachedWorkInstruction> createCachedWiChain(WorkInstruction inWi) {
		final List<WorkInstruction> chain = queryWiChain(inWi);

		final List<CachedWorkInstruction> cachedWis = new ArrayList<>(chain.size());
		for (WorkInstruction wi : chain) {
			// Work instructions that are already cached are reused rather than duplicated, but
			// initChain then resets their links and positions to match this chain.
			cachedWis.add(findOrCreateProtected(wi));
		}

		LOGGER.info("chain contains " + chain.size() + " for " + inWi);
		return cachedWis;
	}

	protected CachedWorkInstruction findOrCreateProtected(final WorkInstruction inWi) {
		CachedWorkInstruction cachedWi = lookupCachedWorkInstruction(inWi.getWiGkey());
		if (cachedWi == null) {
			cachedWi = createCachedEntity(inWi);
		}
		return cachedWi;
	}

	protected List<WorkInstruction> queryWiChain(WorkInstruction inWi) {
		final UnitYardVisit uyv = inWi.getWiUyv();
		// The chain is selected by unit yard visit, so a work instruction without one cannot be
		// chained.
		assertNotNull("uyv cannot be null, query does not support work instructions with tbd units", uyv);

		// Ascending move number defines the previous/next order used for linking and for the
		// position fallbacks.
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
								   .addDqPredicate(PredicateFactory.eq(MovesField.WI_UYV, uyv.getUyvGkey()))
								   .addDqOrdering(Ordering.asc(MovesField.WI_MOVE_NUMBER));
		return _hapi.findEntitiesByDomainQuery(dq);
	}

	protected void register(CachedWorkInstruction inCachedWi) {
		_map.put(inCachedWi.getGkey(), inCachedWi);
	}

	protected void doubleLinkWis(CachedWorkInstruction inBefore, CachedWorkInstruction inAfter) {
		inBefore.setNextWi(inAfter);
		inAfter.setPrevWi(inBefore);
	}

	protected CachedWorkInstruction createCachedEntity(@NotNull WorkInstruction inWi) {
		return new CachedWorkInstruction(inWi);
	}

	/**
	 * If this move is complete, its own position is the from position. Otherwise a completed
	 * previous move supplies it, and failing that the unit facility visit's last known position,
	 * or null. Example: for chain A (complete) then B (not complete), B's from position is A's
	 * position.
	 */
	protected LocPosition findFromPosition(CachedWorkInstruction inCachedWi) {
		WorkInstruction myWi = inCachedWi.getEntity();
		if (myWi.isWiMoveComplete()) {
			return myWi.getWiPosition();
		}

		if (inCachedWi.hasPreviousWi()) {
			WorkInstruction prevWi = inCachedWi.getPreviousWi().getEntity();
			if (prevWi.isWiMoveComplete()) {
				return prevWi.getWiPosition();
			}
		}

		UnitFacilityVisit ufv = myWi.getWiUfv();
		return ufv == null ? null : ufv.getUfvLastKnownPosition();
	}

	/**
	 * If this move is not complete, its own position is the to position. Otherwise a completed
	 * next move supplies it, and failing that the unit facility visit's last known position, or
	 * null. Example: for chain A then B, both complete, A's to position is B's position.
	 */
	protected LocPosition findToPosition(CachedWorkInstruction inCachedWi) {
		WorkInstruction myWi = inCachedWi.getEntity();
		if (!myWi.isWiMoveComplete()) {
			return myWi.getWiPosition();
		}

		if (inCachedWi.hasNextWi()) {
			WorkInstruction nextWi = inCachedWi.getNextWi().getEntity();
			if (nextWi.isWiMoveComplete()) {
				return nextWi.getWiPosition();
			}
		}

		UnitFacilityVisit ufv = myWi.getWiUfv();
		return ufv == null ? null : ufv.getUfvLastKnownPosition();
	}

	/**
	 * Maps work instruction gkey to its cached wrapper. Entries are added only through register,
	 * which initChain calls for every chain member.
	 */
	protected final Map<Long, CachedWorkInstruction> _map = new HashMap<>();
	protected HibernateApi _hapi;

	protected static final Logger LOGGER = Logger.getLogger(BasicWorkInstructionEntityProvider.class);
}
