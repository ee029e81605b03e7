package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.optimization.asc.BasicCandidateMove;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.util.AscBinModelWaypointFactory;
import com.talbero.control.portal.optimization.asc.util.IAscBlockCache;
import com.talbero.control.portal.optimization.asc.util.IAscMoveEntityProvider;
import com.talbero.control.portal.optimization.asc.util.IStackStatusProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The common behavior for ASC model reader components that resolves instances
 * of <code>WorkInstruction</code>.
 * 
 */
public abstract class AbstractWorkInstructionComponent
    extends AbstractAscModelReaderComponent
{
    //~ Methods ////////////////////////////////////////////////////////////////

    /**
     * @see com.talbero.control.portal.optimization.asc.reader.AbstractAscModelReaderComponent#run(IAscModelReaderContext)
     */
    public void run(IAscModelReaderContext inContext)
        throws BizViolation
    {
        // Any Throwable from the base run, including errors, is logged and swallowed here, so none
        // reaches the caller and this component's moves are simply not processed.
        try
        {
            super.run(inContext);
        }
        catch (Throwable t)
        {
            getLogger().error("throwable trapped in run(), moves for this component will not be processed", t);
        }
    }

    /**
     * @see com.talbero.control.portal.optimization.asc.reader.AbstractAscModelReaderComponent#beforeProcess(IAscModelReaderContext)
     */
    protected void beforeProcess(IAscModelReaderContext inContext)
    {
        super.beforeProcess(inContext);

        // Kept so subclasses can add candidates without going back through the context.
        _candidateMoves = inContext.getCandidateMoves();

        // The block cache, stack status provider and waypoint factory are read as untyped optional
        // properties and cast. If the block cache is absent, the next line throws.
        IAscBlockCache blockCache = (IAscBlockCache)inContext.getOptionalProperty(
                "ASC_BLOCK_CACHE");
        _yard = blockCache.getYard();
        _mainStowageBlock = blockCache.getMainStowageBlock();
        _ascBlocks = blockCache.getAllBlocks();
        _transferZoneBlocks = blockCache.getTransferZoneBlocks();
        _stackStatusProvider = (IStackStatusProvider)inContext.getOptionalProperty(
                "STACK_STATUS_PROVIDER");
        _waypointFactory = (AscBinModelWaypointFactory)inContext.getOptionalProperty(
                "WAYPOINT_FACTORY");

        // Set before findExistingAscMoves runs, so the snapshot time is available to anything that
        // call reaches.
        _snapshotTime = inContext.getModel().getSnapshotTime();
        // Must come after super.beforeProcess, because the lookup goes through getContext().
        _existingAscMoves = findExistingAscMoves();
    }

    /**
     * @see com.talbero.control.portal.optimization.asc.reader.AbstractAscModelReaderComponent#afterProcess(IAscModelReaderContext)
     */
    protected void afterProcess(IAscModelReaderContext inContext)
    {
        // Runs after processing has matched moves to work instructions, and before the base
        // afterProcess. Whatever is still in _existingAscMoves at this point had no matching work
        // instruction.
        deleteStaleAscMoves();
        super.afterProcess(inContext);
    }

    /**
     * Finds existing AscMove that corresponds to the given WorkInstruction, and if not found,
     * creates a new AscMove instance.
     *
     * @param inWorkInstruction   Some WorkInstruction.
     * @return An AscMove.
     */
    protected AscMove findOrCreateAscMove(WorkInstruction inWorkInstruction)
    {
        // The gkey must be non-null, because equals is called on it below.
        Serializable wiGkey = inWorkInstruction.getWiGkey();

        for (Iterator iterator = _existingAscMoves.iterator(); iterator.hasNext();)
        {
            AscMove move = (AscMove)iterator.next();

            // Linear scan. At most one pre-existing move is returned per matching gkey.
            if (wiGkey.equals(move.getAscmoveWorkInstructionGkey()))
            {
                getLogger().debug("found pre-existing move for wi gkey=" + inWorkInstruction.getWiGkey());
                // Removing the match means it is never treated as stale. A second call for the
                // same work instruction creates a new AscMove.
                iterator.remove();
                return move;
            }
        }

        getLogger().debug("creating new AscMove for " + inWorkInstruction);
        return createAscMove();
    }

    /**
     * Marks all remaining pre-existing AscMove instances that were not matched to a
     * Work Instruction as deleted candidate moves.
     */
    protected void deleteStaleAscMoves()
    {
        for (Iterator iterator = _existingAscMoves.iterator(); iterator.hasNext();)
        {
            AscMove move = (AscMove)iterator.next();

            // Each unmatched move becomes a DELETED candidate, so its removal is decided with the
            // other candidates.
            BasicCandidateMove deletedMove = new BasicCandidateMove(move,
                    prependClassName("detects stale AscMove"),
                    CandidateMoveState.DELETED);
            getContext().getCandidateMoves().addCandidateMove(deletedMove);
        }

        // Cleared so that a second call adds no duplicate DELETED candidates.
        _existingAscMoves.clear();
    }

    /**
     * Retrieves the AscMove entities for this component whose gkeys are among the
     * gkeys for ongoing moves.
     *
     * @return A Set of <code>AscMove</code>.
     */
    protected Set<AscMove> findExistingAscMoves()
    {
        IAscMoveEntityProvider entityProvider = getContext().getAscMoveEntityProvider();
        Collection<Serializable> ongoingMoveGkeys = getAscMoveGkeysForOngoingMoves();

        // Only moves carrying this component's ID and one of the ongoing gkeys are kept.
        // createAscMove stamps that ID.
        Set<AscMove> moves = entityProvider.filterMovesForComponent(getComponentId(), ongoingMoveGkeys);

        // The guard avoids building a string of the whole set when debug is off.
        if (getLogger().isDebugEnabled())
        {
            getLogger().debug("found " + moves.size() + " pre-existing AscMoves: " + moves);
        }

        return moves;
    }

    /**
     * Returns an Iterable of the excluded <code>ICandidateMove</code> instances for this component.
     * 
     * @return An Iterable of <code>ICandidateMove</code>.
     */
    protected Iterable<ICandidateMove> getCandidateMovesFromWiQuery()
    {
        ICandidateMoveCollection candidateMoves = this.getContext().getCandidateMoves();
        // Keeps only EXCLUDED candidates whose component ID equals this component's.
        return candidateMoves.filter(
                Predicates.and(CandidateMoveState.EXCLUDED, getPredicateForComponentId(getComponentId())));
    }

    /**
     * Returns a predicate that tests for <code>ICandidateMove</code> instances where the
     * component ID matches that of the given parameter.
     * 
     * @param inComponentId  A component ID, may be null.
     * @return predicate testing candidate moves for a specific component ID.
     */
    protected Predicate<ICandidateMove> getPredicateForComponentId(final String inComponentId)
    {
        return new Predicate<ICandidateMove>() 
        {
            public boolean apply(ICandidateMove inMove)
            {
                // A null ID matches only moves whose ID is also null. Calling equals on the
                // non-null parameter avoids an NPE when the move's ID is null.
                return inComponentId == null ? 
                        inMove.getComponentId() == null :
                            inComponentId.equals(inMove.getComponentId());
            }
        };
    }
    
    /**
     * Returns a new AscMove instance, initialized with the ID of this Component.
     * 
     * @return An AscMove.
     */
    protected AscMove createAscMove()
    {
        AscMove move = getContext().getAscMoveEntityProvider().createAscMove();
        // The ID stamped here is what findExistingAscMoves filters on in later runs.
        move.setAscmoveComponentId(getComponentId());
        return move;
    }
    
    /**
     * Accepts a candidate move.
     * 
     * @param inMove A candidate move.
     */
    protected void acceptCandidateMove(ICandidateMove inMove)
    {
        // Waypoints are refreshed before saving, so the persisted entity carries them.
        inMove.updateWaypoints();
        HibernateApi.getInstance().save(inMove.getAscMoveEntity());
        // The state becomes accepted only after save returns. If save throws, the move keeps its
        // previous state.
        inMove.setStateAccepted("accepted by " + getComponentId());
    }
    
    /**
     * Returns true if the given waypoint is on a rack.
     * 
     * @param inWaypoint A waypoint.
     * @return true if the given waypoint is on a rack.
     */
    protected boolean isRack(IAscWaypoint inWaypoint)
    {
        Serializable binGkey = inWaypoint.getBinGkey();
        String stackStatus = _stackStatusProvider.getStackStatus(binGkey);
        // A bin counts as a rack when its stack status has an asynchronous TP transfer type.
        return StackStatusUtils.isTpTransferTypeAsync(stackStatus);
    }

    /**
     * Returns the component ID.
     * 
     * @return A string.
     */
    protected abstract String getComponentId();

    /**
     * Pre-existing AscMove entities for this component that have not yet been matched
     * to a Work Instruction.
     */
    protected Set<AscMove> _existingAscMoves;

    /** Accumulates the candidate moves for all reader components. */
    protected ICandidateMoveCollection _candidateMoves;
    
    /**  All stack blocks on the ASC. */
    protected List<StackBlock> _ascBlocks;

    /** All transfer zone blocks. */
    protected List<StackBlock> _transferZoneBlocks;

    /** The yard for the transaction. */
    protected Yard _yard;
    
    /** The main stowage zone for the yard. */
    protected StackBlock _mainStowageBlock;

    /** The time of the model snapshot. */
    protected Date _snapshotTime;

    /** Provides the stack status of bins. */
    protected IStackStatusProvider _stackStatusProvider;

    /** Used to create waypoints from grid locations. */
    protected AscBinModelWaypointFactory _waypointFactory;
    
}
