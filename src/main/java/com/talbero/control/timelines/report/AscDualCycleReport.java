/*
 * Writes asc_dual_cycle.csv into the controller's output directory, with one row per
 * ASC_FULL_MOVES timeline and a closing totals row. For each timeline, findChainsInTimeline walks
 * the intervals in order and groups runs in which inbound and outbound moves alternate, with at
 * most 30 seconds between one move's end and the next move's start. Only runs of three or more
 * moves count as chains. writeLine reports these chains next to the timeline's interval and
 * transfer counts and adds each figure into _totals. writeTotalLine then reads _totals, so it must
 * run after every writeLine call.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.Multiset;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class AscDualCycleReport {

	private static final Logger LOGGER = Logger.getLogger( AscDualCycleReport.class );
	private static final char DELIMITER = ',';

	private final TimelineController _controller;
	/**
	 * Running sums over all rows, by index: 0 chain count, 1 chain moves, 2 all intervals, 3
	 * transfer-ins, 4 transfer-outs. Nothing resets them, so they sum every writeLine call made on
	 * this instance.
	 */
	private int[] _totals = new int[5];

	public AscDualCycleReport( TimelineController inController ) {
		_controller = inController;
	}

	public void write() throws IOException {
		File outFile = new File( _controller.getOutputDir(), "asc_dual_cycle.csv" );
		// Try-with-resources closes both writers even when a row throws, so the file is flushed
		// and released either way.
		try( FileWriter fileWriter = new FileWriter( outFile ); PrintWriter pw = new PrintWriter( fileWriter ) ) {
			pw.println( "ascName" + DELIMITER + "chainCount" + DELIMITER + "totalChainMoves" + DELIMITER + "totalMoveCount"
					+ DELIMITER + "transferInCount" + DELIMITER + "transferOutCount" + DELIMITER + "avgChainLength" + DELIMITER
					+ "%dualCycle" );
			for( ITimeline timeline : _controller.getTimelineManager().ofType( TimelineType.ASC_FULL_MOVES ) ) {
				writeLine( pw, timeline );
			}
			// Comes after the loop because it prints the sums that the writeLine calls built up.
			writeTotalLine( pw );
		}
	}

	protected void writeLine( PrintWriter inWriter, ITimeline inTimeline ) {

		Collection<Chain> chains = findChainsInTimeline( inTimeline );
		inWriter.append( inTimeline.getEquipmentId() ).append( DELIMITER );

		_totals[ 0 ] += chains.size();
		inWriter.print( chains.size() );
		inWriter.print( DELIMITER );

		// Counts only the moves that fall inside valid chains, so it is never larger than the
		// timeline's interval count.
		int totalChainMoves = chains.stream().mapToInt( Chain::size ).sum();
		_totals[ 1 ] += totalChainMoves;
		inWriter.print( totalChainMoves );
		inWriter.print( DELIMITER );

		// Multiset size counts every occurrence, so the third column is the total number of
		// intervals across all types.
		Multiset<IntervalType> moves = Timelines.countIntervals( inTimeline );
		_totals[ 2 ] += moves.size();
		inWriter.print( moves.size() );
		inWriter.print( DELIMITER );

		int transferInCount = moves.count( IntervalType.ASC_TRANSFER_IN );
		_totals[ 3 ] += transferInCount;
		inWriter.print( transferInCount );
		inWriter.print( DELIMITER );

		int transferOutCount = moves.count( IntervalType.ASC_TRANSFER_OUT );
		_totals[ 4 ] += transferOutCount;
		inWriter.print( transferOutCount );
		inWriter.print( DELIMITER );

		// The zero check also covers a timeline with no chains, where chains.size() is 0. Example:
		// chains of 3 and 5 moves give 8 / 2 = 4.0.
		float avgChainLength = totalChainMoves == 0 ? 0f : ( float )totalChainMoves / chains.size();
		inWriter.print( avgChainLength );
		inWriter.print( DELIMITER );

		// This is a ratio, not a value times 100. Example: 8 chain moves with 10 transfer-ins and
		// 6 transfer-outs give 8 / 16 = 0.5.
		float percentDualCycle = totalChainMoves == 0 ? 0f : ( float )totalChainMoves / ( transferInCount + transferOutCount );
		inWriter.println( percentDualCycle );
	}

	protected void writeTotalLine( PrintWriter inWriter ) {
		inWriter.append( "totals" ).append( DELIMITER );

		inWriter.print( _totals[ 0 ] );
		inWriter.print( DELIMITER );

		int totalChainMoves = _totals[ 1 ];
		inWriter.print( totalChainMoves );
		inWriter.print( DELIMITER );

		inWriter.print( _totals[ 2 ] );
		inWriter.print( DELIMITER );

		inWriter.print( _totals[ 3 ] );
		inWriter.print( DELIMITER );

		inWriter.print( _totals[ 4 ] );
		inWriter.print( DELIMITER );

		// Built from the summed counts rather than by averaging each row's ratio, so timelines
		// with more moves weigh more.
		float avgChainLength = totalChainMoves == 0 ? 0f : ( float )totalChainMoves / _totals[ 0 ];
		inWriter.print( avgChainLength );
		inWriter.print( DELIMITER );

		float percentDualCycle = totalChainMoves == 0 ? 0f : ( float )totalChainMoves / ( _totals[ 3 ] + _totals[ 4 ] );
		inWriter.println( percentDualCycle );
	}

	/**
	 * Single pass with at most one open chain. An interval extends the open chain if isCycle
	 * accepts it after the chain's last interval. Otherwise the open chain is kept when valid, and
	 * the breaking interval may itself open a new chain. Example with purposes in, out, in, in,
	 * out, all within 30 s: the first three form a chain. The fourth breaks the alternation, so it
	 * starts a new chain that ends with only two moves and is dropped.
	 */
	protected Collection<Chain> findChainsInTimeline( ITimeline inTimeline ) {
		List<Chain> chains = new LinkedList<>();
		Chain currentChain = null;
		for( IInterval interval : inTimeline ) {
			// With no open chain, an interval whose start purpose is neither inbound nor outbound
			// is skipped.
			if( currentChain == null ) {
				if( isStartOfChain( interval ) ) {
					currentChain = new Chain( interval );
				}
			} else if( currentChain.isContinuation( interval ) ) {
				currentChain.addInterval( interval );
			} else {
				if( isValidChain( currentChain ) ) {
					chains.add( currentChain );
				}
				// The interval that broke the old chain is tested as the start of the next one, so
				// it is not lost.
				if( isStartOfChain( interval ) ) {
					currentChain = new Chain( interval );
				} else {
					currentChain = null;
				}
			}
		}
		// Saves a chain still open when the timeline ends, since no later interval arrives to
		// close it.
		if( isValidChain( currentChain ) ) {
			chains.add( currentChain );
		}
		return chains;
	}

	/**
	 * @param inChain a possibly null chain
	 * @return true if the given chain is non-null and >= three moves long
	 */
	static boolean isValidChain( Chain inChain ) {
		return inChain != null && inChain.size() >= 3;
	}

	/**
	 * @param inInterval an interval
	 * @return true if the given interval opens a chain
	 */
	static boolean isStartOfChain( IInterval inInterval ) {
		WaMovePurposeEnum movePurpose = inInterval.getStartEvent().getWaMovePurpose();
		return AscMove.isOutbound( movePurpose ) || AscMove.isInbound( movePurpose );
	}

	/**
	 * @param inPrev the earlier interval
	 * @param inNext the following interval
	 * @return true if the two given intervals describe a move cycle
	 */
	static boolean isCycle( IInterval inPrev, IInterval inNext ) {
		IEvent prevEvent = inPrev.getEndEvent();
		IEvent nextEvent = inNext.getStartEvent();
		// the next move must start within 30 seconds of the previous one ending
		if( ( nextEvent.getEventTimestamp().getTime() - prevEvent.getEventTimestamp().getTime() ) > 30000L ) {
			return false;
		} else {
			WaMovePurposeEnum prevMovePurpose = prevEvent.getWaMovePurpose();
			WaMovePurposeEnum nextMovePurpose = nextEvent.getWaMovePurpose();
			// The end purpose of the earlier move and the start purpose of the next must be
			// opposite directions. Inbound followed by inbound fails.
			return ( AscMove.isInbound( prevMovePurpose ) && AscMove.isOutbound( nextMovePurpose ) ||
					( AscMove.isOutbound( prevMovePurpose ) && AscMove.isInbound( nextMovePurpose ) ) );
		}
	}

	// --------------------------------------------------------------------------
	/**
	 * Chain of ASC moves
	 */
	static class Chain {

		/**
		 * Holds intervals in the order they were accepted, so getLast is the most recent move.
		 */
		private final LinkedList<IInterval> _intervals = new LinkedList<IInterval>();

		Chain( IInterval inFirstInterval ) {
			_intervals.add( inFirstInterval );
		}

		void addInterval( IInterval inInterval ) {
			_intervals.add( inInterval );
		}

		String getAscName() {
			return _intervals.getFirst().getStartEvent().getEventChe();
		}

		int size() {
			return _intervals.size();
		}

		/**
		 * Only the last interval matters, so each link of the chain is checked against its
		 * immediate neighbour alone.
		 */
		boolean isContinuation( IInterval inInterval ) {
			return isCycle( _intervals.getLast(), inInterval );
		}
	}
}
