/*
 * Loads all QcMove rows for the model's QC gkey once and indexes each row in a multimap. A row can
 * be indexed under a prefixed work-instruction key, a prefixed work-assignment key, or both. doRun
 * fills the cache and then registers this provider on the reader context. getVisibleMoves and both
 * find methods also call initCache first, so the cache is loaded whichever of these runs first.
 * When several moves share one key, the find methods choose among them by their stored move-flow
 * name.
 */
package com.talbero.control.business.qc.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.talbero.control.ControlField;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches already existing <code>QcMove</code> objects and provides fast access to them.
 * <p/>
 * <p/>Execution of this component sets the context's "QcMove entity provider" property to itself.</p>
 * <p/>
 *
 * @see IQcMoveEntityProvider
 */
public class QcMoveEntityProvider extends AbstractQcModelReaderComponent implements IQcMoveEntityProvider {

    /**
     * The prefixes keep work-assignment and work-instruction keys apart in one map, so gkey 42
     * becomes "WA.42" or "WI.42" and the two never collide.
     */
    protected static final String WA_KEY_PREFIX = "WA.";
    protected static final String WI_KEY_PREFIX = "WI.";

    /**
     * A move with both gkeys is stored under two keys, so values() holds it twice.
     */
    protected final Multimap<Serializable, QcMove> _qcMoveMap;

    public QcMoveEntityProvider() {
        // ArrayListMultimap keeps insertion order per key, so the find methods see candidates in
        // the order the query returned them.
        _qcMoveMap = ArrayListMultimap.create();
    }

    @Override
    protected void doRun(@NotNull IQcModelReaderContext inContext) throws BizViolation {
        // The cache is filled before the provider is placed on the context.
        initCache();
        inContext.setQcMoveEntityProvider(this);
    }

    List<QcMove> queryMoves() {
        DomainQuery dq = QueryUtils.createDomainQuery("QcMove");
        // Restricts the query to moves whose QC gkey equals the current model's.
        dq.addDqPredicate(PredicateFactory.eq(ControlField.QCMOVE_QC_GKEY, _model.getQcGkey()));
        return (List<QcMove>) Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
    }

    protected void initCache() {
        // Without this guard, each lookup would query again and add every move to the multimap a
        // second time.
        if (!_cacheInitialized) {
            for (QcMove move : queryMoves()) {
                // A move with neither gkey is never cached, so no lookup and no call to
                // getVisibleMoves can return it.
                if (move.getQcmoveWorkInstructionGkey() != null) {
                    _qcMoveMap.put(getSynteticWiKey(move.getQcmoveWorkInstructionGkey()), move);
                }
                if (move.getQcmoveQcWorkAssignmentGkey() != null) {
                    _qcMoveMap.put(getSynteticWaKey(move.getQcmoveQcWorkAssignmentGkey()), move);
                }
            }
            // The flag is set only after the loop ends, so if queryMoves throws, the next call
            // queries again.
            _cacheInitialized = true;
        }
    }

    @Override
    public Collection<QcMove> getVisibleMoves() {
        initCache();
        // The caller gets a read-only view of the cached values and cannot change the cache
        // through it.
        return Collections.unmodifiableCollection(_qcMoveMap.values());
    }

    @Override
    @Nullable
    public QcMove findMatchingMoveByWaGkey(@NotNull Serializable inQcWaGkey, @Nullable QcMoveFlow inMoveFlow) {
        initCache();
        // Guava returns an empty collection, not null, for an absent key, so isEmpty is enough.
        Collection<QcMove> moves = _qcMoveMap.get(getSynteticWaKey(inQcWaGkey));
        if (moves.isEmpty()) {
            return null;
        } else if (moves.size() == 1 || inMoveFlow == null) {
            return moves.iterator().next();
        }

        // Half moves are compared using their first trolley state; all other flows use MAIN.
        QcMoveState trolley = inMoveFlow.isHalfMove() ? inMoveFlow.firstTrolley() : QcMoveState.MAIN;
        QcMove result = null;
        // The result is the first move whose flow name equals the requested one. If none matches,
        // it is the last move after the first whose stored flow contains the trolley state, or
        // else the first move. Example: for moves A (no flow), B (contains the trolley) and C
        // (does not), this returns B.
        for (QcMove move : moves) {
            String oldMoveFlow = move.getQcmoveQcMoveFlowName();
            if (inMoveFlow.getNameKey().equals(oldMoveFlow)) {
                return move;
            } else if (result == null) {
                result = move;
            } else if (oldMoveFlow != null && QcMoveFlow.valueOf(oldMoveFlow).contains(trolley)) {
                result = move;
            }
        }
        return result;
    }

    @Override
    @Nullable
    public QcMove findMatchingMoveByWiGkey(@NotNull Serializable inWiGkey, @Nullable QcMoveFlow inMoveFlow) {
        // Uses the same selection as findMatchingMoveByWaGkey; only the key prefix differs.
        initCache();
        Collection<QcMove> moves = _qcMoveMap.get(getSynteticWiKey(inWiGkey));
        if (moves.isEmpty()) {
            return null;
        } else if (moves.size() == 1 || inMoveFlow == null) {
            return moves.iterator().next();
        }

        QcMoveState trolley = inMoveFlow.isHalfMove() ? inMoveFlow.firstTrolley() : QcMoveState.MAIN;
        QcMove result = null;
        for (QcMove move : moves) {
            String oldMoveFlow = move.getQcmoveQcMoveFlowName();
            if (inMoveFlow.getNameKey().equals(oldMoveFlow)) {
                return move;
            } else if (result == null) {
                result = move;
            } else if (oldMoveFlow != null && QcMoveFlow.valueOf(oldMoveFlow).contains(trolley)) {
                result = move;
            }
        }
        return result;
    }

    /**
     * A null gkey throws NullPointerException here, which is why initCache checks for null before
     * building a key.
     */
    protected static String getSynteticWaKey(Serializable inWaGKey) {
        return WA_KEY_PREFIX + inWaGKey.toString();
    }

    protected static String getSynteticWiKey(Serializable inWiGKey) {
        return WI_KEY_PREFIX + inWiGKey.toString();
    }

    /**
     * Stays false until initCache has loaded the query result once, and nothing in this class
     * resets it, so rows written afterwards are not seen by this instance.
     */
    protected boolean _cacheInitialized = false;
}
