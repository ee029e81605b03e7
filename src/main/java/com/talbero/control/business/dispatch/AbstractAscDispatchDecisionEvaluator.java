package com.talbero.control.business.dispatch;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheHbr;
import com.talbero.argo.business.xps.model.EcEventMapper;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.AscMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.LogUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Abstract class that provides common services used by implementing rules for
 * evaluating a potential ASC work instruction.
 */
public abstract class AbstractAscDispatchDecisionEvaluator implements IAscDispatchDecisionEvaluator {

    private static final Logger LOGGER = Logger.getLogger(AbstractAscDispatchDecisionEvaluator.class);

    /**
     * Constructor that initializes this evaluator with the context in which it is being evaluated.
     *
     */
    public AbstractAscDispatchDecisionEvaluator(@NotNull AscDispatchDecisionEvaluatorContext inContext) {
        // The context is kept as given, and subclasses read it through _context.
        _context = inContext;
    }

    /**
     * Checks whether the given ASC move has been aborted due to AGV delays
     *
     * @param inAscMove  Given ASC move
     * @param inUnitId   Unit Id of the ASC move
     * @param inCutoff   Given cutoff time
     * @return True if the ASC move has been aborted. False, otherwise or if ASCs on the ASC move block are not available
     */
    public boolean hasAscBeenAbortedDueToAgvDelay(@NotNull AscMove inAscMove, String inUnitId, Date inCutoff) {
        Collection<Che> ascs = _context.getAscsOnTheBlock();
        // A null collection means the ASCs are unknown, and that is reported as not aborted. An
        // empty collection is not null and still runs the query.
        if (ascs == null) {
            LogUtils.log(LOGGER, Level.TRACE, () -> "ASCs are not available for AscMove " + inAscMove);
            return false;
        }

        // The unit is checked against every ASC on the block at once, not against one particular
        // ASC.
        boolean wasMoveCancelled = isAscMoveCancelled(inUnitId, ascs, inCutoff);
        if (wasMoveCancelled) {
            LogUtils.log(LOGGER, Level.DEBUG, () -> "The AscMove " + inAscMove + " was cancelled");
        }
        return wasMoveCancelled;
    }

    /**
     * Returns the ASCs with zones in the block of the given ASC move
     *
     * @param inAscMove Given ASC Move
     * @return The ASCs on the block corresponding to the move
     */
    protected Collection<Che> getChesForAscBlock(@NotNull AscMove inAscMove) {
        // The finder is fetched by bean name on each call, not cached.
        IControlFinder controlFinder = (IControlFinder)Roastery.getBean("controlFinder");
        // The block is loaded by the gkey stored on the move, and its ASCs are the ones with zones
        // in that block.
        StackBlock mainStowageBlock = (StackBlock)HibernateApi.getInstance().get(StackBlock.class, inAscMove.getAscmoveBlockGkey());
        Collection<Che> ASCs = controlFinder.findChesWithZonesInBlock(mainStowageBlock);
        return (ASCs);
    }

    /**
     * Returns true if a cancelled ASC work assignment was found for the given unit id and ASC
     * that occurred after the cutoff time.
     *
     * @param inUnitId  The unit id to use for evaluation of a cancelled ASC work assignment
     * @param inWaChe   The ASC that is a candidate for a ASC move
     * @param inCutoff  The cutoff time after which a cancelled work instruction with the same details
     *                  must not exist
     * @return True if a cancelled work assignment with the same details was found after the cutoff time.
     */
    protected boolean isAscMoveCancelled(String inUnitId, Che inWaChe, Date inCutoff) {
        // Wraps the single ASC so that the collection overload builds the query.
        Collection<Che> inWaChes = Arrays.asList(inWaChe);
        return isAscMoveCancelled(inUnitId, inWaChes, inCutoff);
    }
    /**
     * Returns true if a cancelled ASC work assignment was found for the given unit id on one of the given ASCs
     * that occurred after the cutoff time.
     *
     * @param inUnitId  The unit id to use for evaluation of a cancelled ASC work assignment
     * @param inWaChes   The ASCs that are candidates for a ASC move
     * @param inCutoff  The cutoff time after which a cancelled work instruction with the same details
     *                  must not exist
     * @return True if a cancelled work assignment with the same details was found after the cutoff time.
     */
    protected boolean isAscMoveCancelled(String inUnitId, Collection<Che> inWaChes, Date inCutoff) {

        // The query only finds events whose error details start with this message text, so it must
        // be looked up with the same key the cancellation used.
        String waErrorMsg = ControlUtils.getMessage(ControlPropertyKeys.CANCEL_ASC_WA_DUE_TO_AGV_DELAY_AND_REDIRECT_IF_LADEN, null);
        // An empty ASC collection gives an empty list of names for the IN predicate.
        Collection<String> cheShortNames = inWaChes.stream()
                .map(CheHbr::getCheShortName)
                .collect(Collectors.toList());
        DomainQuery dq = getCancelledWaQuery(inUnitId, cheShortNames, waErrorMsg, inCutoff);

        // Only existence matters here; one matching event is enough.
        boolean cancellationFound = HibernateApi.getInstance().existsByDomainQuery(dq);

        LogUtils.log(LOGGER, Level.TRACE, () -> String.format(
                "Redispatch of Cancelled Move Evaluation: %s for Unit %s, Ches(s) %s after cut off time %s is %s",
                waErrorMsg, inUnitId, cheShortNames, inCutoff, cancellationFound ? "found" : "not found"));

        return cancellationFound;
    }

    /**
     * Returns a {@link DomainQuery} instance constructed using the parameters passed to retrieve an EcEvent instance
     * found after the cutoff for a cancelled ASC work instruction with the same details.
     *
     * @param inUnitId  The unit id to use for evaluation of a cancelled ASC work assignment
     * @param inCheShortNames   The names of ASCs that are candidates for a ASC move
     * @param inWaErrorMsg Start of the error details of the cancelled ASC work assignment
     * @param inCutoff  The cutoff time after which a cancelled work instruction with the same details
     *                  must not exist
     * @return A {@link DomainQuery} instance to retrieve an EcEvent instance found after the cutoff for a cancelled ASC
     * work instruction with the same details.
     */
    protected DomainQuery getCancelledWaQuery(String inUnitId, Collection<String> inCheShortNames, String inWaErrorMsg, Date inCutoff) {

        // All five predicates must hold together. The error details match as a prefix, so text
        // after the looked-up message is ignored, and the timestamp must be strictly after the
        // cutoff, so an event at exactly the cutoff is not counted.
        return QueryUtils.createDomainQuery("EcEvent")
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE, EcEventMapper.getEcEventType("ABCN")))
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_ID_NAME, inUnitId))
                .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_CHE_NAME, inCheShortNames))
                .addDqPredicate(PredicateFactory.like(ArgoField.ECEVENT_WORK_ASSIGNMENT_ERROR_DETAILS, inWaErrorMsg + "%"))
                .addDqPredicate(PredicateFactory.gt(ArgoField.ECEVENT_TIMESTAMP, inCutoff));
    }

    /**
     * The context in which a work instruction for an ASC move is being evaluated.
     */
    protected AscDispatchDecisionEvaluatorContext _context;
}
