/*
 * Keeps a per-yard cache of DtmCltpBlock objects in step with drive time map inserts and removals,
 * and answers link queries between two blocks. The cache key is the block name, taken as the
 * second dot-separated part of a position. Inserts and removals first check that both positions
 * are cantilever transfer points. They then look up the origin position's block, creating it only
 * on insert, change it, and put it back into the yard cache. Queries only read cached blocks, so a
 * block that was never stored yields an empty list or false.
 */
package com.talbero.control.portal.dtm.providers;

import com.talbero.cache.ICache;
import com.talbero.control.eci.autodb.AutoDbPositionHelper;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DtmCltpBlockProvider {

	public void updateCltpMapOnDtmInsert( @NotNull String inFromEcsPosition, @NotNull String inToEcsPosition,
	                                      @Nullable Object inData, @NotNull Serializable inYardGkey )
	{
		if (inData == null)
		{
			LOGGER.warn( "null drive time populated from: " + inFromEcsPosition + " to: " + inToEcsPosition );
			return;
		}
		// Passing this check also guarantees at least one period in each position, which
		// getBlockNameFromEcsPos relies on.
		if ( !isCantileverTransferPoint( inFromEcsPosition ) || !isCantileverTransferPoint( inToEcsPosition ) )
		{
			LOGGER.error( "Both (" + inFromEcsPosition + ", " + inToEcsPosition + ") must be valid CLTPs to update the CLTP Map" );
			return;
		}
		// Lookup and creation use the from position's block only; the to position's block name is
		// resolved inside DtmCltpBlock and kept as a key of its link map.
		DtmCltpBlock fromCltpBlock = findOrCreateCltpBlockForEcsPos( inFromEcsPosition, inYardGkey );
		fromCltpBlock.addOrUpdateEntry( inFromEcsPosition, inToEcsPosition, inData );
		// The changed block is put back under its block name after the update, so the cache entry
		// for that name is rewritten on every insert.
		getDtmCltpBlockMapForYard( inYardGkey ).put( getBlockNameFromEcsPos( inFromEcsPosition ), fromCltpBlock );
	}

	public void removeDtmEntryIfPresent( @NotNull String inFromEcsPosition, @NotNull String inToEcsPosition, @NotNull Serializable inYardGkey )
	{
		if ( !isCantileverTransferPoint( inFromEcsPosition ) || !isCantileverTransferPoint( inToEcsPosition ) )
		{
			LOGGER.info( "Both (" + inFromEcsPosition + ", " + inToEcsPosition + ") must be CLTPs to be present in the CLTP Map" );
			return;
		}
		DtmCltpBlock fromCltpBlock = findCltpBlockForEcsPosition( inFromEcsPosition, inYardGkey );
		if ( fromCltpBlock != null )
		{
			fromCltpBlock.removeEntry( inFromEcsPosition, inToEcsPosition );
			// Nothing is created here: a from position whose block was never cached means there is
			// no link to remove.
			getDtmCltpBlockMapForYard( inYardGkey ).put( getBlockNameFromEcsPos( inFromEcsPosition ), fromCltpBlock );
		}
	}

	public boolean areCltzsLinked( @NotNull String inFromTz, @NotNull String inToTz, @NotNull Serializable inYardGkey )
	{
		// The origin-side list is checked first and the && short-circuits, so the destination
		// block is only looked up when the origin has links into it.
		return !getTpsInOrigLinkedToDest( inFromTz, inToTz, inYardGkey ).isEmpty()
		    && !getTpsInDestLinkedFromOrig( inFromTz, inToTz, inYardGkey ).isEmpty();
	}

	public List<String> getTpsInDestLinkedFromOrig( @NotNull String inOrigTzName, @NotNull String inDestTzName, @NotNull Serializable inYardGkey )
	{
		DtmCltpBlock originCltp = findCltpBlockForBlockName( inOrigTzName, inYardGkey );
		DtmCltpBlock destCltp = findCltpBlockForBlockName( inDestTzName, inYardGkey );
		// destCltp may be null when the destination block was never cached; the destination's
		// blocked TPs are then not filtered out.
		return DtmCltpBlock.getCltpsInDestLinkedFromOrig( originCltp, inDestTzName, destCltp );
	}

	public List<String> getTpsInOrigLinkedToDest( @NotNull String inOrigTzName, @NotNull String inDestTzName, @NotNull Serializable inYardGkey )
	{
		DtmCltpBlock originCltp = findCltpBlockForBlockName( inOrigTzName, inYardGkey );
		return DtmCltpBlock.getCltpsInOrigLinkedToDest( originCltp, inDestTzName );
	}

	public void removeAllForYard( @NotNull Serializable inYardGkey )
	{
		ICache<String,Object> cltpBlockMap = getDtmCltpBlockMapForYard( inYardGkey );
		// Drops every cached block for the yard, so the next insert for any block starts from a
		// new empty DtmCltpBlock.
		cltpBlockMap.removeAll();
		LOGGER.debug( "Clearing the DtmCltpBlockMap for yard: " + inYardGkey );
	}

	boolean isTpBlocked( @NotNull String inPosition, @NotNull Serializable inYardGkey )
	{
		if ( !isCantileverTransferPoint( inPosition ) )
		{
			return false;
		}
		DtmCltpBlock cltpBlock = findCltpBlockForEcsPosition( inPosition, inYardGkey );
		if ( cltpBlock == null )
		{
			return false;
		}
		return cltpBlock.isPositionBlocked( inPosition );
	}



	/**
	 * For example "X.B1.7" splits into three parts and goes on to the cantilever check, while
	 * "XB17" has one part and is rejected.
	 */
	private static boolean isCantileverTransferPoint( @NotNull String inPosition )
	{
		String[] posComponents = inPosition.split( "\\." );
		if ( posComponents.length < 2 )
		{
			LOGGER.error( "Invalid position supplied, position(" + inPosition + ") must have block name after the first period(.) to proceed" );
			return false;
		}
		else if ( !AutoDbPositionHelper.isCantileverTp( inPosition ) )
    {
      LOGGER.error(inPosition + " not a cantilever TP to utilize the methods of DtmCltpBlockProvider");
      return false;
    }
		return true;
	}


	@NotNull
	private static DtmCltpBlock findOrCreateCltpBlockForEcsPos( @NotNull String inEcsPosition, @NotNull Serializable inYardGkey )
	{
		return findOrCreateCltpBlockForBlockName( getBlockNameFromEcsPos( inEcsPosition ), inYardGkey );
	}

	@NotNull
	private static DtmCltpBlock findOrCreateCltpBlockForBlockName( @NotNull String inBlockName, @NotNull Serializable inYardGkey )
	{
		// A new block is stored right away, so repeated inserts for the same block name reuse the
		// same cached object.
		DtmCltpBlock cltpBlock = findCltpBlockForBlockName( inBlockName, inYardGkey );
		if ( cltpBlock == null )
		{
			cltpBlock = DtmCltpBlock.createInstance( inBlockName );
			getDtmCltpBlockMapForYard( inYardGkey ).put( inBlockName, cltpBlock );
		}
		return cltpBlock;
	}

	@Nullable
	private static DtmCltpBlock findCltpBlockForEcsPosition( @NotNull String inEcsPosition, @NotNull Serializable inYardGkey )
	{
		return findCltpBlockForBlockName( getBlockNameFromEcsPos( inEcsPosition ), inYardGkey );
	}

	@Nullable
	private static DtmCltpBlock findCltpBlockForBlockName( @NotNull String inBlockName, @NotNull Serializable inYardGkey )
	{
		Object cltpBlock = getDtmCltpBlockMapForYard( inYardGkey ).get( inBlockName );
		// A missing key or a cached value of another type both come back as null.
		return cltpBlock instanceof DtmCltpBlock ? (DtmCltpBlock) cltpBlock : null;
	}

	@NotNull
	private static ICache<String,Object> getDtmCltpBlockMapForYard( @NotNull Serializable inYardGkey ) {
		return DriveTimeCacheAccessor.getSparseWatersideCltpCacheForYard( inYardGkey );
	}

	private static String getBlockNameFromEcsPos( @NotNull String inEcsPosition ) {
		// Precondition: the position holds at least one period, otherwise indexing [1] throws
		// ArrayIndexOutOfBoundsException.
		return inEcsPosition.split( "\\." )[1];
	}


	public static final String BEAN_ID = "dtmCltpBlockProvider";

  private static final Logger LOGGER = Logger.getLogger( DtmCltpBlockProvider.class );
}
