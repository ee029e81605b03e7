package com.talbero.control.portal.dtm.providers;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DtmCltpBlock implements Serializable {


    /**
     * Positions passed in later are dot-separated, and their second component must name a block.
     * This instance keeps the links whose origin lies in the block named here.
     */
    public static DtmCltpBlock createInstance( @NotNull String inBlockName ) {
        return new DtmCltpBlock( inBlockName );
    }

    /**
     * Updates the internal data structure based upon data added to the drive time map provider.
     * Works to evaluate the drive time to see if it is a valid number and then blocks the Cltp or Link
     * and finally puts the data in the appropriate map from {@link #_linkedDestTps} or {@link #_blockedOrigTps}
     */
    public void addOrUpdateEntry( @NotNull String inFromPosition, @NotNull String inToPosition, @NotNull Object inData ) {
        if ( !( inData instanceof Number ) ) {
            LOGGER.warn( "Invalid data entered for drive time: " + inData + " for (" + inFromPosition + ", " + inToPosition + ")" );
            return;
        }
        double driveTime = ( (Number) inData ).doubleValue();
        if ( Double.compare( driveTime, 0.0 ) < 0 ) {
            LOGGER.trace( "addOrUpdateEntry: Found negative drive time for DTM entry(" + inFromPosition + ", " + inToPosition + ") with value: " + inData + ", hence blocking" );
            blockedEntry( inFromPosition, inToPosition );
        }
        else if ( Double.compare( driveTime, 1E08 ) >= 0 ) {
            LOGGER.warn( "addOrUpdateEntry: Found drive time exceeding bounds for DTM entry(" + inFromPosition + ", " + inToPosition + "), hence deleting entry if present" );
            removeEntry( inFromPosition, inToPosition );
        }
        else {
            LOGGER.trace( "addOrUpdateEntry: Found valid drive time for DTM entry(" + inFromPosition + ", " + inToPosition + ") with value: " + inData + ", hence adding" );
            addActiveDtmEntry( inFromPosition, inToPosition );
        }
    }

    public void removeEntry( @NotNull String inFromPosition, @NotNull String inToPosition ) {
        // The block name is the second dot-separated component, so "A.B.C" gives "B". A position
        // without a dot throws ArrayIndexOutOfBoundsException.
        String toBlockName = inToPosition.split( "\\." )[1];
        removeLink( inFromPosition, inToPosition, toBlockName );
    }

    /**
     * Returns TPs in the destination block that are reached from unblocked origin TPs, minus TPs
     * blocked in the destination block itself. When nothing matches, the result can be the
     * immutable Collections.emptyList, so callers must not modify it.
     */
    public static List<String> getCltpsInDestLinkedFromOrig( @Nullable DtmCltpBlock inOriginCltp, @NotNull String inDestTzName, @Nullable DtmCltpBlock inDestCltp ) {
        if ( inOriginCltp == null ) {
            return Collections.emptyList();
        }
        List<String> validLinkedTps = inOriginCltp.getCltpsLinkedInDest( inDestTzName );
        if ( inDestCltp != null ) {
            // Destination-side blocks live in the destination's own instance, because this
            // instance only records its own blocked TPs.
            validLinkedTps.removeAll( inDestCltp.getListOfBlockedTps() );
        }
        return validLinkedTps;
    }

    /**
     * Returns origin TPs with at least one link into the destination block, excluding origin TPs
     * that are currently blocked.
     */
    public static List<String> getCltpsInOrigLinkedToDest( @Nullable DtmCltpBlock inOriginCltp, @NotNull String inDestTzName ) {
        if ( inOriginCltp == null ) {
            return Collections.emptyList();
        }
        List<String> validLinkedTps = inOriginCltp.getTpsLinkedToBlock( inDestTzName );
        validLinkedTps.removeAll( inOriginCltp.getListOfBlockedTps() );
        return validLinkedTps;
    }



    // Package Private methods


    /**
     * Check for {@link #_blockedOrigTps} if the position is blocked
     */
    boolean isPositionBlocked( @NotNull String inPosition ) {
        return _blockedOrigTps.contains( inPosition );
    }

    /**
     * It returns the list of blocked transfer points.
     */
    private List<String> getListOfBlockedTps() {
        // A copy, so callers' removeAll works on a stable snapshot of the concurrent set.
        return new ArrayList<>( _blockedOrigTps );
    }



    // Private methods that add or update the map data structures


    /**
     * Blocks the from position if the entry links a position of this block to itself, and finally removes the to position link
     * from from position if the {@link #_linkedDestTps} was already having the from and to related components
     */
    private void blockedEntry( @NotNull String inFromPosition, @NotNull String inToPosition ) {
        String toBlockName = inToPosition.split( "\\." )[1];
        if ( _origBlockName.equals( toBlockName ) && inFromPosition.equals( inToPosition ) ) {
            _blockedOrigTps.add( inFromPosition );
        }
        removeLink( inFromPosition, inToPosition, toBlockName );
    }

    /**
     * Removing the from and to transfer points from the blocked ones if they are blocked.
     * And finally if there is new entry then it adds the from position and to position keyed on the to block name
     * to the linked dest TPs
     */
    private void addActiveDtmEntry( @NotNull String inFromPosition, @NotNull String inToPosition ) {
        String toBlockName = inToPosition.split( "\\." )[1];
        if ( _blockedOrigTps.remove( inFromPosition ) ) {
            LOGGER.warn( inFromPosition + " found in blocked CLTPs, removing upon valid DTM entry(" + inFromPosition + ", " + inToPosition + ")" );
        }
        if ( _origBlockName.equals( toBlockName ) && _blockedOrigTps.remove( inToPosition ) ) {
            LOGGER.warn( inToPosition + " found in blocked CLTPs, removing upon valid DTM entry(" + inFromPosition + ", " + inToPosition + ")" );
        }
        if ( !inFromPosition.equals( inToPosition ) ) {
            LinkedCltpsInDestBlock toCltp = _linkedDestTps.computeIfAbsent( toBlockName, LinkedCltpsInDestBlock::createInstance );
            toCltp.addNewEntry( inFromPosition, inToPosition );
        }
    }

    /**
     * Removes the entry links from {@link #_linkedDestTps} for the original block.
     */
    private void removeLink( @NotNull String inFromPosition, @NotNull String inToPosition, @NotNull String inToBlockName ) {
        if ( _linkedDestTps.containsKey( inToBlockName ) ) {
            LinkedCltpsInDestBlock linkedCltp = _linkedDestTps.get( inToBlockName );
            linkedCltp.removeEntryIfExists( inFromPosition, inToPosition );
            if ( linkedCltp.getLinkedTpsSize() == 0 ) {
                _linkedDestTps.remove( inToBlockName );
            }
        }
    }



    // Private query methods


    /**
     * Returns the TPs in the destination block linked from unblocked TPs of this block.
     */
    private List<String> getCltpsLinkedInDest( @NotNull String inToBlockName ) {
        // Pairs whose origin TP is blocked are skipped here. Blocking therefore hides links
        // without deleting them, and unblocking restores them.
        return _linkedDestTps.containsKey( inToBlockName )
                ? new ArrayList<>( _linkedDestTps.get( inToBlockName ).getTpsLinkedFromUnblockedTps( _blockedOrigTps ) )
                : Collections.emptyList();
    }

    /**
     * Returns the TPs of this block that have links into the destination block.
     */
    private List<String> getTpsLinkedToBlock( @NotNull String inToBlockName ) {
        // Blocked origin TPs are still included here and are filtered out by the caller.
        return _linkedDestTps.containsKey( inToBlockName )
                ? new ArrayList<>( _linkedDestTps.get( inToBlockName ).getOriginLinks() ) : Collections.emptyList();
    }



    // Constructor for the parent class

    private DtmCltpBlock( @NotNull String inOrigBlockName ) {
        _origBlockName = inOrigBlockName;
    }


    // Private fields of the parent class

    private static final Logger LOGGER = Logger.getLogger( DtmCltpBlock.class );

    /**
     * A single block has been selected which has certain name which is {@link #_origBlockName} and the same name can be used
     * to access the yard Sparse Cache Map as the key.
     */
    private final String _origBlockName;

    /**
     * _blockedOrigTps gives the blocked or disabled Origin Cltps
     * These are Cltps in the block that received a negative drive time to themselves.
     */
    private final Set<String> _blockedOrigTps = ConcurrentHashMap.newKeySet();

    /**
     * Linked destination TPs is a big map mapping the destination block name to LinkedCltpsInDestBlock
     * LinkedCltpsInDestBlock is like a map of key which is the start position and many end positions
     * for many nodes in the destination block it is linked to.
     */
    private final Map<String, LinkedCltpsInDestBlock> _linkedDestTps = new ConcurrentHashMap<>();




    /**
     * Holds all links from this origin block into one destination block, as origin TP to a set of
     * destination TPs.
     */
    private static class LinkedCltpsInDestBlock implements Serializable {

        private LinkedCltpsInDestBlock( String inDestBlockName ) {
            _destBlockName = inDestBlockName;
        }

        protected static LinkedCltpsInDestBlock createInstance( @NotNull String inBlockName ) {
            return new LinkedCltpsInDestBlock( inBlockName );
        }

        protected void addNewEntry( @NotNull String inFromPosition, @NotNull String inToPosition ) {
            // HashMultimap keeps a set per key, so re-adding an existing (from, to) pair leaves a
            // single link.
            _linksFromOrigToDestBlockTps.put( inFromPosition, inToPosition );
        }

        protected void removeEntryIfExists( @NotNull String inFromPosition, @NotNull String inToPosition ) {
            if ( !_linksFromOrigToDestBlockTps.containsKey( inFromPosition ) ) {
                return;
            }
            _linksFromOrigToDestBlockTps.get( inFromPosition ).remove( inToPosition );
            if ( _linksFromOrigToDestBlockTps.get( inFromPosition ).isEmpty() ) {
                // Removes the origin key once it has no destinations left, so getOriginLinks lists
                // only origins with live links.
                _linksFromOrigToDestBlockTps.removeAll( inFromPosition );
            }
        }

        protected int getLinkedTpsSize() {
            // Counts (from, to) pairs, not origin keys.
            return _linksFromOrigToDestBlockTps.size();
        }

        protected Set<String> getTpsLinkedFromUnblockedTps( @NotNull Set<String> inBlockedOrigCltps ) {
            Set<String> linksFromUnblockedTps = new HashSet<>();
            synchronized ( _linksFromOrigToDestBlockTps ) {
                for ( Map.Entry<String, String> entry : _linksFromOrigToDestBlockTps.entries() ) {
                    if ( !inBlockedOrigCltps.contains( entry.getKey() ) ) {
                        linksFromUnblockedTps.add( entry.getValue() );
                    }
                }
            }
            return linksFromUnblockedTps;
        }

        protected Set<String> getOriginLinks() {
            // A live key view of the multimap; getTpsLinkedToBlock copies it before returning.
            return _linksFromOrigToDestBlockTps.keySet();
        }


        private final String _destBlockName;
        private final Multimap<String, String> _linksFromOrigToDestBlockTps = Multimaps.synchronizedSetMultimap( HashMultimap.create() );
    }



}
