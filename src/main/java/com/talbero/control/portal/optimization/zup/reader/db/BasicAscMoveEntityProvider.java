/*
 * Loads the ASC moves of the model's yard that have a crane and end after the snapshot time. Each
 * move is wrapped in a CachedAscMove that is linked to its cached CHE and, if present, its cached
 * work instruction, and the distinct CHEs and block gkeys are collected along the way. beforeRun
 * takes the CHE and work instruction providers from the context, doRun queries and processes the
 * moves, and afterRun publishes this component as IAscMoveEntityProvider. A move whose CHE or work
 * instruction cannot be resolved is skipped with a warning. The getters return read-only views of
 * collections created in doRun, so calling them before doRun throws NullPointerException because
 * the fields are still null.
 */
package com.talbero.control.portal.optimization.zup.reader.db;

import com.talbero.control.ControlField;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.optimization.zup.reader.AbstractZupModelReaderComponent;
import com.talbero.control.portal.optimization.zup.reader.IZupModelReaderContext;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BasicAscMoveEntityProvider extends AbstractZupModelReaderComponent implements IAscMoveEntityProvider {
	@Override
	protected void beforeRun(IZupModelReaderContext inContext) {
		super.beforeRun(inContext);

		_hapi = HibernateApi.getInstance();
		// Both providers must already be in the context when this component runs, because
		// processAscMoveEntity resolves every move through them.
		_cheProvider = inContext.getComponent(ICheEntityProvider.class);
		_wiProvider = inContext.getComponent(IWorkInstructionEntityProvider.class);
	}

	@Override
	protected void doRun(IZupModelReaderContext inContext) {
		final List<AscMove> queryResults = queryAscMoves();

		// The collections are created anew on each run, so a repeated run replaces the previous
		// results instead of adding to them.
		_ascMoves = new ArrayList<>(queryResults.size());
		_ascBlockGkeys = new HashSet<>();
		_ascChes = new HashSet<>();

		for (AscMove m : queryResults) {
			processAscMoveEntity(m);
		}
	}

	@Override
	protected void afterRun(IZupModelReaderContext inContext) {
		inContext.setComponent(IAscMoveEntityProvider.class, this);

		super.afterRun(inContext);
	}

	protected List<AscMove> queryAscMoves() {
		markTime();

		Serializable yardGkey = getContext().getModel().getYardGkey();
		Date snapshotTime = getContext().getModel().getSnapshotTime();
		DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_YARD, yardGkey));
		dq.addDqPredicate(PredicateFactory.isNotNull(ControlField.ASCMOVE_CRANE_GKEY));
		// The comparison is strictly greater, so a move ending exactly at the snapshot time is
		// left out. The two orderings group moves by crane and then by sequence index, and
		// _ascMoves keeps that order.
		dq.addDqPredicate(PredicateFactory.gt(ControlField.ASCMOVE_END_TIME, snapshotTime));
		dq.addDqOrdering(Ordering.asc(ControlField.ASCMOVE_CRANE_GKEY));
		dq.addDqOrdering(Ordering.asc(ControlField.ASCMOVE_SEQUENCE_INDEX));
		List<AscMove> results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

		reportTime(Level.DEBUG, "queryAscMoves() finds " + results.size() + " moves");
		return results;
	}

	protected void processAscMoveEntity(final AscMove inMove) {
		// A null result means no Che row exists for the crane gkey, and the move is dropped.
		CachedChe che = _cheProvider.findOrCreate(inMove.getAscmoveCraneGkey());
		if (che == null) {
			LOGGER.warn("cannot locate che for " + inMove);
			return;
		}

		// Move may not have a work instruction attached.
		Long wiGkey = inMove.getAscmoveWorkInstructionGkey();
		CachedWorkInstruction wi = null;
		// A move without a work instruction gkey is kept with a null wi. A gkey that cannot be
		// resolved drops the whole move.
		if (wiGkey != null) {
			wi = _wiProvider.findOrCreate(wiGkey);
			if (wi == null) {
				LOGGER.warn("cannot locate wi for " + inMove);
				return;
			}
		}

		CachedAscMove cachedAscMove = createCachedAscMove(inMove);
		cachedAscMove.setWi(wi);
		cachedAscMove.setChe(che);
		registerCachedMove(cachedAscMove);
	}

	protected CachedAscMove createCachedAscMove(AscMove inMove) {
		return new CachedAscMove(inMove);
	}

	/**
	 * The CHE provider keeps one CachedChe per gkey, so the set holds each crane once even though
	 * many moves share it.
	 */
	protected void registerCachedMove(CachedAscMove inMove) {
		_ascMoves.add(inMove);
		_ascChes.add(inMove.getChe());
		// This needs the entity to still be attached. A null block gkey would also enter the set,
		// since HashSet accepts null.
		_ascBlockGkeys.add(inMove.getEntity().getAscmoveBlockGkey());
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	@Override
	public Collection<CachedAscMove> getAscMoves() {
		return Collections.unmodifiableCollection(_ascMoves);
	}

	@Override
	public Collection<CachedChe> getAscChes() {
		return Collections.unmodifiableCollection(_ascChes);
	}

	@Override
	public Collection<Long> getAscBlockGkeys() {
		return Collections.unmodifiableCollection(_ascBlockGkeys);
	}

	protected HibernateApi _hapi;
	protected ICheEntityProvider             _cheProvider;
	protected IWorkInstructionEntityProvider _wiProvider;
	protected List<CachedAscMove>            _ascMoves;
	protected Set<CachedChe>                 _ascChes;
	protected Set<Long>                      _ascBlockGkeys;

	private static final Logger LOGGER = Logger.getLogger(BasicAscMoveEntityProvider.class);
}
