/*
 * Post-processes the candidate-move collection shared through the reader context, changing move
 * states rather than creating moves. It first blocks accepted moves that sit beneath deferred
 * moves. It then spreads blocking to accepted, non-ongoing moves that are under a blocked move or
 * share a ufv with one. Next it deletes accepted, non-ongoing rehandles that have nothing accepted
 * or deferred below them. Finally it stores blocked and deferred counts and AscMove gkeys on the
 * model; beforeProcess must run first because every step reads the cached collection.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Analyzes and blocks ASC moves that cannot succeed, based on other moves in the model,
 * such as a ufv that is trapped directly BELOW another ufv, and deletes rehandles
 * that have no productive moves below them.
 */
public class AscBlockedMoveComponent 
    extends AbstractAscModelReaderComponent
{
    protected void beforeProcess(IAscModelReaderContext inContext)
    {
        super.beforeProcess(inContext);
        // Cache the shared collection here; every method below reads this field rather than the
        // context.
        _candidateMoves = inContext.getCandidateMoves();
    }

    protected void doRun(IAscModelReaderContext inContext) throws BizViolation
    {
        // The order matters: trapping under deferred moves seeds BLOCKED states that the next pass
        // spreads, and rehandle deletion comes after blocking so that moves blocked by then no
        // longer count as productive beneath a rehandle; recording runs last so it sees final
        // states.
        findAndBlockMovesBelowDeferredMoves();
        
        findAndBlockMovesThatCannotBeExecuted();
        findAndDeleteUnnecessaryRehandles();
        
        recordBlockedMoveGkeys();
        recordDeferredMoveGkeys();
    }

    protected void recordBlockedMoveGkeys()
    {
        int blockedMoveCount = 0;
        Set<Serializable> blockedMoveGkeys = new HashSet<Serializable>();
        // Every blocked candidate is counted, but only those with an entity and a non-null gkey
        // enter the set, so two blocked moves where one has a null gkey give count 2 and a set of
        // size 1.
        for (ICandidateMove candidate : _candidateMoves.filter(CandidateMoveState.BLOCKED))
        {
            LOGGER.warn(prependClassName("detects move was BLOCKED: " + candidate));
            blockedMoveCount++;
            
            if (candidate.hasAscMoveEntity())
            {
                Serializable gkey = candidate.getAscMoveEntity().getAscmoveGkey();
                if (gkey != null)
                {
                    blockedMoveGkeys.add(candidate.getAscMoveEntity().getAscmoveGkey());
                }
            }
        }

        // Record this information on the model.
        getContext().getModel().setOptionalProperty(
                "BLOCKED_ASCMOVE_GKEYS_PROPERTY", blockedMoveGkeys);
        getContext().getModel().setOptionalProperty(
                "BLOCKED_ASCMOVE_COUNT_PROPERTY", blockedMoveCount);
    }

    protected void recordDeferredMoveGkeys()
    {
        int deferredMoveCount = 0;
        // Same rule as for blocked moves: the count covers every deferred candidate, while the set
        // holds only non-null entity gkeys.
        Set<Serializable> blockedMoveGkeys = new HashSet<Serializable>();
        for (ICandidateMove candidate : _candidateMoves.filter(CandidateMoveState.DEFERRED))
        {
            LOGGER.warn(prependClassName("detects move was DEFERRED: " + candidate));
            deferredMoveCount++;
            
            if (candidate.hasAscMoveEntity())
            {
                Serializable gkey = candidate.getAscMoveEntity().getAscmoveGkey();
                if (gkey != null)
                {
                    blockedMoveGkeys.add(candidate.getAscMoveEntity().getAscmoveGkey());
                }
            }
        }

        // Record this information on the model.
        getContext().getModel().setOptionalProperty(
                "DEFERRED_ASCMOVE_GKEYS_PROPERTY", blockedMoveGkeys);
        getContext().getModel().setOptionalProperty(
                "DEFERRED_ASCMOVE_COUNT_PROPERTY", deferredMoveCount);
    }

    protected void findAndBlockMovesBelowDeferredMoves()
    {
        // Single pass over every deferred/accepted pair; only the accepted move whose start lies
        // below the deferred move's start is blocked, and further spreading is left to
        // findAndBlockMovesThatCannotBeExecuted.
        for (ICandidateMove deferredMove : _candidateMoves.filter(CandidateMoveState.DEFERRED))
        {
            for (ICandidateMove acceptedMove : _candidateMoves.filter(CandidateMoveState.ACCEPTED))
            {
                if (deferredMove.getStartWaypoint().isStackedAbove(acceptedMove.getStartWaypoint()))
                {
                    acceptedMove.setStateBlocked("move is trapped below a deferred move and cannot be sent to the scheduler",
                            acceptedMove.getStartWaypoint());
                }
            }
        }
    }

    protected void findAndBlockMovesThatCannotBeExecuted()
    {
        // Repeat this until all blocked moves are found.
        boolean repeat = true;
        // Blocking one move can make another blockable, such as a move further down the same stack
        // or another move for the same ufv, so the scan repeats until a full pass blocks nothing;
        // ongoing moves are never touched.
        while (repeat)
        {
            repeat = false;
            for (ICandidateMove move : _candidateMoves
                    .filter(Predicates.and(CandidateMoveState.ACCEPTED, Predicates.not(ICandidateMove.ONGOING))))
            {
                if (blockMoveIfNotExecutable(move))
                {
                    repeat = true;
                }
            }
        }
    }

    protected void findAndDeleteUnnecessaryRehandles()
    {
        // Repeat this until no more rehandles are deleted.
        boolean repeat = true;
        // Deleting a rehandle removes it from the accepted set, so a rehandle stacked above it
        // with nothing else productive below becomes deletable on the next pass; the loop ends
        // when a pass deletes nothing.
        while (repeat)
        {
            repeat = false;
            for (ICandidateMove rehandle : _candidateMoves.filter(Predicates
                    .and(CandidateMoveState.ACCEPTED, ICandidateMove.REHANDLE, Predicates.not(ICandidateMove.ONGOING))))
            {
                if (deleteRehandleIfNotNecessary(rehandle))
                {
                    repeat = true;
                }
            }
        }
    }

    protected boolean deleteRehandleIfNotNecessary(ICandidateMove inRehandle)
    {
        IAscWaypoint rehandleStartWaypoint = inRehandle.getStartWaypoint();

        // Any accepted or deferred move under the rehandle's start keeps it, including another
        // rehandle, so a rehandle above a retained rehandle also survives.
        for (ICandidateMove acceptedMove : _candidateMoves.filter(
                Predicates.or(CandidateMoveState.ACCEPTED, CandidateMoveState.DEFERRED)))
        {
            if (rehandleStartWaypoint.isStackedAbove(acceptedMove.getStartWaypoint()))
            {
                // We have found an accepted or deferred move below the rehandle,
                // therefore it is productive.
                return false;
            }
        }

        inRehandle.setStateDeleted(prependClassName("rehandle does not have any productive moves below it"));
        return true;
    }

    protected boolean blockMoveIfNotExecutable(ICandidateMove inMove)
    {
        // Each blocked move is tested two ways: position, where the blocked move lies above this
        // one, and ufv identity, where any shared ufv blocks this move wherever it sits.
        for (ICandidateMove blockedMove : _candidateMoves.filter(Predicates.or(CandidateMoveState.BLOCKED)))
        {
            if (blockedMove.getStartWaypoint().isStackedAbove(inMove.getStartWaypoint()))
            {
                inMove.setStateBlocked(prependClassName("this move is below another blocked move"), 
                                       inMove.getStartWaypoint());
                return true;
            }
            
            Serializable ufvGkey = inMove.getUfvGkey();
            if (ufvGkey.equals(blockedMove.getUfvGkey()))
            {
                inMove.setStateBlocked(prependClassName("all moves for ufv " + ufvGkey + " will be blocked"), 
                                       inMove.getStartWaypoint());
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns this class's own logger so that logging done through getLogger is attributed to this
     * component.
     */
    protected Logger getLogger()
    {
        return LOGGER;
    }
    
    private static final Logger LOGGER = Logger.getLogger(AscBlockedMoveComponent.class);

    /**
     * Accumulates the candidate moves for all reader components.
     */
    private ICandidateMoveCollection _candidateMoves;

}
