package com.talbero.control.portal.optimization.rgc.calculators;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.IRgcSchedulerMoveMatrix;
import com.talbero.control.portal.optimization.rgc.RgcMoveType;
import com.talbero.control.portal.optimization.rgc.RgcSchedulerMoveMatrix;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.framework.util.BizFailure;
import com.vividsolutions.jts.geom.LineString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model components for Rail Alignment.
 *
 */
public class RailAlignmentCalculator extends AbstractRgcCalculator implements IRailAlignmentCalculator {

	@Override
	public void setRgcModel(IRgcModel inModel) {
		_rgcModel = inModel;
	}
	
	@Override
	public void setRgcConfigProvider(IRgcSchedulerConfigurationProvider inConfigProvider) {
		_configProvider = inConfigProvider;
		
		// A width of zero or less would break the floor(distance / width) row computation, so 1.0
		// cm is used instead.
		if(inConfigProvider.getBoundingBoxWidthInCentimeters() <= 0){
			_boundingBoxWidthCM = 1.0;
		} else{
			_boundingBoxWidthCM = inConfigProvider.getBoundingBoxWidthInCentimeters(); 
		}
		
	}
	
	@NotNull
	public LineString getAnchorLineString() {
		return _anchorLineString;
	}
	
	@Override
	public void initialize() {
		// Order matters: the sorted lists must exist before the matrix is built, and statuses are
		// initialized only on the built matrix.
		LOGGER.debug("Computing rail alignment matrix");
		
		_anchorLineString = _rgcModel.getAnchorLineString();
		LOGGER.debug("Number of included moves from data provider: " + _rgcModel.getIncludedRgcMoves().size());
		
		_sortedMovesPerTrack = RailAlignmentUtils.computeSortedMovesPerTrack(
				_rgcModel.getRgcMoves(), 
				_rgcModel.getAnchorLineString(),
				_rgcModel.getRailTracks()); 
		if (LOGGER.isDebugEnabled()) {
			int totalMoves = 0;
			for (IRgcRailTrack track : _rgcModel.getRailTracks()) {
				totalMoves += _sortedMovesPerTrack.get(track).size();
			}
			LOGGER.debug("Number of moves after sorting: " + totalMoves);
		}

		calculateRailMatrix();
		LOGGER.debug("Number of moves in the move matrix: " + _moveMatrix.getNumCompositeMoves());		
		initializeMovesStatus();
	}

    @Override
    public void init(IRgcModel inModel, IRgcSchedulerConfigurationProvider inConfigProvider) {
        super.init(inModel, inConfigProvider);
    }

    /**
	 * Add a new row and locate an anchor column for the current row.
	 */
	@Nullable
	protected IRgcRailTrack generateNewRowAndLocateAnchorColumn(
			@NotNull Map<IRgcRailTrack, Integer> inCurrentCounter, 
			int inRowIdx) {

		IRgcRailTrack anchorColumn = null;
		double minDistance = Double.MAX_VALUE;
		
		// Picks the track whose current move has the smallest along-track distance. On a tie the
		// first track in iteration order wins. Twins already placed as a second move in a row
		// above are skipped first, which advances the counter.
		for (IRgcRailTrack railTrack : _rgcModel.getRailTracks()) {
			if (_sortedMovesPerTrack.get(railTrack) == null) {
				LOGGER.debug("Railtrack:" + railTrack.getNameKey() + " not found in _sortedMovesPerTrack");
				continue;
			}
			if (inCurrentCounter.get(railTrack) >= _sortedMovesPerTrack.get(railTrack).size()) {
				continue;
			}

            // Current move on this track.
            Map.Entry<IRgcMove, Double> moveDistancePair = _sortedMovesPerTrack.get(railTrack).get(inCurrentCounter.get(railTrack));
            IRgcMove theMove = moveDistancePair.getKey();

			RgcCompositeMoveData compositeMoveData = new RgcCompositeMoveData(theMove, inRowIdx, railTrack.getZeroBasedIndex(), _anchorLineString);
			// When isAlreadyProcessed returns true it has advanced the counter, so the next move
			// on the track is read again, or the track is skipped if no move is left.
			if (compositeMoveData.isTwin()
					&& inCurrentCounter.get(railTrack) > 0
					&& isAlreadyProcessed(theMove, inRowIdx, railTrack, inCurrentCounter)) {
				
				if (inCurrentCounter.get(railTrack) >= _sortedMovesPerTrack.get(railTrack).size()) {
					continue;
				}

                // Take the next move in the same rail track.
                moveDistancePair = _sortedMovesPerTrack.get(railTrack).get(inCurrentCounter.get(railTrack));
                theMove = moveDistancePair.getKey();
				compositeMoveData = new RgcCompositeMoveData(theMove, inRowIdx, railTrack.getZeroBasedIndex(), _anchorLineString);
			}
			
			if (moveDistancePair.getValue() < minDistance) {				
				minDistance = moveDistancePair.getValue();
				anchorColumn = railTrack;				
			}
		}
		
		return anchorColumn;
	}
	
	/**
	 * Determine if the move is part of a twin-move pair, and if so determine if the move's twin is adjacent to the move
	 * 
	 * @return (bool) Is the twin adjacent to the source move?
	 */
	boolean determineTwinIsAdjacent(Map<IRgcRailTrack, Integer> inCurrentCounter, IRgcRailTrack inRailTrack, IRgcMove inMove, RgcCompositeMoveData inCompositeMoveData) {

		IRgcMove twinMove = inMove.getTwinMove();
		if (inMove.getRailcar() != inMove.getTwinMove().getRailcar()) {
			LOGGER.debug("Twin moves: " + inMove.getNameKey() + " and " + twinMove.getNameKey() + " are not on the same railcar");
			return false;
		}
		// First find the Waypoint/WP that's on to the rail and the WP that is dropped/picked in the TZ		
		IRgcWaypoint moveWaypoint;
		IRgcWaypoint twinWaypoint;
		if (inMove.getMoveKind().getNameKey().equals("RDSC")) {
			moveWaypoint = inMove.getStartWaypoint();
			twinWaypoint = twinMove.getStartWaypoint();
		} else {
			moveWaypoint = inMove.getEndWaypoint();
			twinWaypoint = twinMove.getEndWaypoint();
		}
		
		// The platformId and tier must match
		Long movePlatformId = moveWaypoint.getPlatformId();
		Long twinPlatformId = twinWaypoint.getPlatformId();
		int moveTier = moveWaypoint.getTier();
		int twinTier = twinWaypoint.getTier();
		if (movePlatformId.equals(twinPlatformId) == false || moveTier != twinTier) {				
			LOGGER.debug("Twin moves: " + inMove.getNameKey() + " and " + twinMove.getNameKey() +  " are not on the same platform/tier");
			return false;
		}
		
		// Now go down the _sortedMovesPerTrack to see if the next move or moves will be twin's sister.
		// Conversely, if the very next move is conflicting in any way (same movetype, tier, or platformId), then the twin is not adjacent.
		int counter = inCurrentCounter.get(inRailTrack);
		int size = (_sortedMovesPerTrack.get(inRailTrack)).size();
		while (++counter < size) {	
			IRgcMove nextMove = _sortedMovesPerTrack.get(inRailTrack).get(counter).getKey();
			
			if (nextMove == inMove.getTwinMove()) {
				// On success the twin joins this composite and is registered in the table and in
				// the move map. The track counter is left unchanged here.
				inCompositeMoveData.addTwinMove(inMove.getTwinMove(), _anchorLineString);
				addToRailPlatformToMovesTable(inMove.getTwinMove());
				_moveMatrix.addMoveToCompositeMoveMap(inMove.getTwinMove(), inCompositeMoveData);
				LOGGER.debug("Adding Twin Move To CompositeMoveMap: " + inMove.getTwinMove().toString());
				return true;
			}
			if (nextMove.getMoveKind() == twinMove.getMoveKind()) {
				IRgcWaypoint nextMoveWaypoint;
				if (twinMove.isOutboundMove()) {
					nextMoveWaypoint =nextMove.getStartWaypoint();
				} else {
					nextMoveWaypoint = nextMove.getEndWaypoint();
				}
				if (nextMoveWaypoint.getTier() == twinTier) {
					return false;
				}
			}
			if (nextMove.getRailcar() != twinMove.getRailcar()) {
				return false;
			}
			if (nextMove.isOutboundMove()) {
				if (!twinPlatformId.equals(nextMove.getStartWaypoint().getPlatformId())) {
					return false;
				}
			} else {
				if (!twinPlatformId.equals(nextMove.getEndWaypoint().getPlatformId())) {
					return false;
				}					
			}
		}				
		return false;
	}
	

	/**
	 * Populates the cur row, and sets currCounter to reflect the move which becomes the anchor
	 */
	protected void populateNewRowsAndSetAnchorMove(@NotNull IRgcRailTrack inAnchorColumn,
			@NotNull Map<IRgcRailTrack, Integer> inCurrentCounter, @NotNull Map<IRgcRailTrack, Boolean> inColumnOccupied, int inCurRow) {

		// add each row and create an "empty move" to that row for first and last move
		for (RgcMoveType moveType : RgcMoveType.values()) {
			// The break relies on NONE following all real move types in declaration order. The
			// lists are indexed by getValue(), so each type's value must match its position among
			// those types.
			if (moveType == RgcMoveType.NONE) {
				break;
			}
			ArrayList<RgcCompositeMoveData> tmpFirstLastMoveRow = new ArrayList<RgcCompositeMoveData>();
			for (int col = 0; col < 2; col++) {
				tmpFirstLastMoveRow.add(null);
			}
			_firstAndLastMoveInRow.get(moveType.getValue()).add(tmpFirstLastMoveRow);
		}			
		
        // populate move slot at current row and set firstMoveInRow and lastMoveInRow accordingly
		Map.Entry<IRgcMove, Double> moveDistancePair = _sortedMovesPerTrack.get(inAnchorColumn).get(inCurrentCounter.get(inAnchorColumn));
		IRgcMove theMove = moveDistancePair.getKey();
		if (LOGGER.isTraceEnabled()) {
			if ("RDSC".equals(theMove.getMoveKind().getNameKey())) {
				LOGGER.trace("Processing move: " + theMove + 
						" track: " + theMove.getRailcar().getRailTrack() +
						" tier: " + theMove.getStartWaypoint().getTier() +
						" distance: " + moveDistancePair.getValue() +
						" inTrack: " + theMove.getStartWaypoint().getCentroid() +
						" inTz: " + theMove.getEndWaypoint().getCentroid());
			} else {
				LOGGER.trace("Processing move: " + theMove + 
						" track: " + theMove.getRailcar().getRailTrack() +
						" tier: " + theMove.getEndWaypoint().getTier() +
						" distance: " + moveDistancePair.getValue() +
						" inTrack: " + theMove.getEndWaypoint().getCentroid() +
						" inTz: " + theMove.getStartWaypoint().getCentroid());
			}					
		}

		RgcCompositeMoveData compositeMoveData = new RgcCompositeMoveData(theMove, inCurRow, inAnchorColumn.getZeroBasedIndex(), _anchorLineString);
		addToRailPlatformToMovesTable(theMove);
		_moveMatrix.addMoveToCompositeMoveMap(theMove, compositeMoveData);
		LOGGER.debug("Adding Move To CompositeMoveMap: " + theMove.toString());

		_firstAndLastMoveInRow.get(compositeMoveData.getMoveType().getValue()).get(inCurRow).set(0, compositeMoveData);			
		
		if (theMove.isTwinMove() 
				&& determineTwinIsAdjacent(inCurrentCounter, inAnchorColumn, theMove, compositeMoveData)) {		

			LOGGER.debug("Twin moves: " + theMove.getNameKey() + " and " + theMove.getTwinMove().getNameKey() +  " will be placed in same virtual bay");
		}
		
		_firstAndLastMoveInRow.get(compositeMoveData.getMoveType().getValue()).get(inCurRow).set(1, compositeMoveData);			
		// The counter moves past the anchor only after determineTwinIsAdjacent, because that scan
		// starts from the anchor's own position.
		inCurrentCounter.put(inAnchorColumn, inCurrentCounter.get(inAnchorColumn) + 1);
		inColumnOccupied.put(inAnchorColumn, true);
		// Stick move into the move matrix
		updateMoveMatrix(compositeMoveData, inAnchorColumn, inCurRow);
	}
		
	/**
	 * Looks in every row above, in the same column and move type, for a composite whose second
	 * move is this one. On a hit it advances the track's counter past the move as a side effect,
	 * so callers must not advance it again.
	 */
	protected boolean isAlreadyProcessed(IRgcMove inMove, int inRowIdx, IRgcRailTrack inRailTrack, Map<IRgcRailTrack, Integer> inCurrentCounter) {
		
		int colIdx = inRailTrack.getZeroBasedIndex();
		RgcMoveType moveType = RailAlignmentUtils.determineMoveType(inMove);
				
		// Check cell above to see if it's the twin; if it is, then this move is already persisted.
		while (--inRowIdx >= 0) {

			RgcCompositeMoveData compositeMoveData = _moveMatrix.getCompositeMove(inRowIdx, colIdx, moveType);
			if (compositeMoveData != null) {
				if (compositeMoveData.isTwin() && inMove == compositeMoveData.getSecondMove()) {
					inCurrentCounter.put(inRailTrack, inCurrentCounter.get(inRailTrack) + 1);
					LOGGER.debug("Twin move " + inMove.getNameKey() + " was previously processed");
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Keys on the railcar-side waypoint: the start for outbound moves, the end otherwise. Adding
	 * the same move twice stores it twice.
	 */
	protected void addToRailPlatformToMovesTable(IRgcMove inMove) {
		IRgcWaypoint theWaypoint;
		if (inMove.isOutboundMove()) {
			theWaypoint = inMove.getStartWaypoint();
		} else {
			theWaypoint = inMove.getEndWaypoint();
		}
		
		String railCarId = theWaypoint.getRailCarId();
		Long platformId = theWaypoint.getPlatformId();
		if (_railCarPlatformIdToMoveList.contains(railCarId, platformId)) {
			_railCarPlatformIdToMoveList.get(railCarId, platformId).add(inMove);
		}
		else {
			ArrayList<IRgcMove> rgcMoves  = new ArrayList<IRgcMove>();
			rgcMoves.add(inMove);
			_railCarPlatformIdToMoveList.put(railCarId, platformId, rgcMoves);
		}
	}
	
	
	// Update First and Last move in Row
	public double updateFirstLastMoveInRow(RgcCompositeMoveData inCompositeMoveData, int inRowIdx, double inAlongTrackDistanceofLastMoveInCentimeters) {

		// The type comes from the composite's first move, so a twin composite is recorded under
		// its first move's type.
		RgcMoveType moveType = RailAlignmentUtils.determineMoveType(inCompositeMoveData .getFirstMove());
		RgcCompositeMoveData lastCompositeMove = _firstAndLastMoveInRow.get(moveType.getValue()).get(inRowIdx).get(1);
		
		double proposedDistance = inCompositeMoveData.getFurthestDistanceAlongTrack();
		
		if (lastCompositeMove != null) {
			double currentDistance = lastCompositeMove.getFurthestDistanceAlongTrack();
			// The last move is replaced only when the new one reaches further by more than 1e-5
			// cm. Near-equal or shorter moves leave first and last unchanged, and the running
			// maximum is returned as given.
			if ((currentDistance < proposedDistance) && (Math.abs(currentDistance - proposedDistance) > 0.00001)) {
				// set first move in row if it has not been set yet
				if (_firstAndLastMoveInRow.get(moveType.getValue()).get(inRowIdx).get(0) == null) {
					_firstAndLastMoveInRow.get(moveType.getValue()).get(inRowIdx).set(0, inCompositeMoveData);
				}
				_firstAndLastMoveInRow.get(moveType.getValue()).get(inRowIdx).set(1, inCompositeMoveData);				
				return Math.max(inAlongTrackDistanceofLastMoveInCentimeters, proposedDistance);				
			}			
		} else {
			_firstAndLastMoveInRow.get(moveType.getValue()).get(inRowIdx).set(0, inCompositeMoveData);
			_firstAndLastMoveInRow.get(moveType.getValue()).get(inRowIdx).set(1, inCompositeMoveData);
			return Math.max(inAlongTrackDistanceofLastMoveInCentimeters, proposedDistance);
		}
		return inAlongTrackDistanceofLastMoveInCentimeters;
	}
	
	
	/**
	 * Builds the move matrix: the sorted moves of every rail track are placed into rows,
	 * each row anchored on the closest remaining move and spanning one bounding box width.
	 */
	@NotNull
	public IRgcSchedulerMoveMatrix calculateRailMatrix() {

		updateBoundingBoxIfNecessary();
		
		// Map from Rail Track to the index of its current move in the sorted move list.
		IndexSet<IRgcRailTrack> tracks = _rgcModel.getRailTracks();

		Map<IRgcRailTrack, Integer> currentCounter = new HashMap<IRgcRailTrack, Integer>();
		Map<IRgcRailTrack, Boolean> columnOccupied = new HashMap<IRgcRailTrack, Boolean>();
		for (IRgcRailTrack railTrack : _rgcModel.getRailTracks()) {
			currentCounter.put(railTrack, 0);
			columnOccupied.put(railTrack, Boolean.FALSE);
		}

		for (RgcMoveType moveType : RgcMoveType.values()) {
			if (moveType == RgcMoveType.NONE) {
				break;
			}
			ArrayList<ArrayList<RgcCompositeMoveData>> tmpFirstLastMovePerRowMatrix = new ArrayList<ArrayList<RgcCompositeMoveData>>();
			_firstAndLastMoveInRow.add(tmpFirstLastMovePerRowMatrix);
		}
		
		if(_moveMatrix == null){
			_moveMatrix = new RgcSchedulerMoveMatrix();
		}
		
		int rowIdx = 0;

		IRgcRailTrack anchorColumn = generateNewRowAndLocateAnchorColumn(currentCounter, rowIdx);
		if (anchorColumn == null) {
			LOGGER.error("Could not initialize anchor column");
			// No track had a move to anchor on. The matrix stays empty, no row mapping is added
			// and the move span stays -1.
			return _moveMatrix;
		}
		        
        // populate move slot at current row and set firstMoveInRow and lastMoveInRow accordingly
        Map.Entry<IRgcMove, Double>  moveDistancePair =	_sortedMovesPerTrack.get(anchorColumn).get(currentCounter.get(anchorColumn));
        Double distance = moveDistancePair.getValue();
        // Real row index of the anchor. Example: a distance of 95 cm with a width of 30 cm gives
        // row 3.
        int anchorRow = (int)Math.floor(distance / _boundingBoxWidthCM);
        
        // Matrix row 0 maps to the first anchor's real row. Later rows are added at rowIdx, which
        // always equals the list size, so they append.
        _matrixRowIndexToRealRowIndexMap.add(0, anchorRow);
        
		populateNewRowsAndSetAnchorMove(anchorColumn, currentCounter, columnOccupied, rowIdx);
		
		// The first anchor is picked while every counter is still 0, so entry 0 of its track is
		// the anchor move itself.
		double alongTrackDistanceofFirstMoveInCentimeters = (_sortedMovesPerTrack.get(anchorColumn).get(0)).getValue();
		double alongTrackDistanceofLastMoveInCentimeters = alongTrackDistanceofFirstMoveInCentimeters;		
		// iterate over all tracks
		while (true) {
			boolean doneIterating = true;
			for (IRgcRailTrack railTrack : tracks) {
				if (currentCounter.get(railTrack) >= _sortedMovesPerTrack.get(railTrack).size()) {
					continue;
				}
				
				
				// If this is not the anchor track then make sure that this track's move is
				// within the bounding box and that the current column is unoccupied
				while(
						isWithinBoundingBox(
									railTrack, 
									anchorColumn, 
									currentCounter) 
						&& (
								columnOccupied.get(railTrack) == false
								|| isSameSlotAsPriorMove(
											railTrack, 
											currentCounter
											)
								)								
						){
					
					columnOccupied.put(railTrack, true);
					
					// just process every move individually
					moveDistancePair =	_sortedMovesPerTrack.get(railTrack).get(currentCounter.get(railTrack));
					IRgcMove theMove = moveDistancePair.getKey();
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("Processing move: " + theMove);
					
					}
					
					// first check move above for twin
					if(
						theMove.isTwinMove()
						&& currentCounter.get(railTrack) > 0
						&& isAlreadyProcessed(theMove, rowIdx, railTrack, currentCounter)
						)
					{
				        
						// If this is the last move of this track, we're really done
						if(currentCounter.get(railTrack) >= _sortedMovesPerTrack.get(railTrack).size()){
							break;
						}
						LOGGER.debug("Twin move: " + theMove + " was previously processed");
					} else {
						// find composite move data for the move and check for twin if needed
						RgcCompositeMoveData compositeMoveData = new RgcCompositeMoveData(theMove, rowIdx, railTrack.getZeroBasedIndex(), _anchorLineString);
						addToRailPlatformToMovesTable(theMove);
						// Stick move into the move matrix
						_moveMatrix.addMoveToCompositeMoveMap(theMove, compositeMoveData);
						LOGGER.debug("Adding Move To CompositeMoveMap: " + theMove.toString());
						// now check twin move
						if (theMove.isTwinMove()
								&& determineTwinIsAdjacent(currentCounter, railTrack, theMove, compositeMoveData)) {
							LOGGER.debug("Twin moves: " + theMove.getNameKey() + " and " + theMove.getTwinMove().getNameKey() +  " will be place in same virtual bay");
						}
						updateMoveMatrix(compositeMoveData, railTrack, rowIdx);
						alongTrackDistanceofLastMoveInCentimeters = updateFirstLastMoveInRow(compositeMoveData, rowIdx, alongTrackDistanceofLastMoveInCentimeters);
						// this move has been processed, now move to next one
						
						currentCounter.put(railTrack, currentCounter.get(railTrack) + 1);
	
						// If this is the last move of this track, we're really done
						if(currentCounter.get(railTrack) >= _sortedMovesPerTrack.get(railTrack).size()){
							break;
						}						
					}
				}				
				// The outer loop ends only when every track's counter has reached its list size in
				// the same pass.
				doneIterating &= (currentCounter.get(railTrack) == _sortedMovesPerTrack.get(railTrack).size());
			}
			if(doneIterating){
				break;
			}
			// A new row starts with all columns free. Only the new anchor's column is occupied
			// again, by populateNewRowsAndSetAnchorMove.
			++rowIdx;
			// reset occupied flags
			for (IRgcRailTrack railTrack : _rgcModel.getRailTracks()) {
				columnOccupied.put(railTrack, false);
			}
			LOGGER.trace("CurrentCounter: " + currentCounter);
			// find new anchor column
			anchorColumn = generateNewRowAndLocateAnchorColumn(currentCounter, rowIdx);
			//No more rows		
			while(anchorColumn == null){
				LOGGER.debug("Attempting to find anchor column");
				doneIterating = true;
				for (IRgcRailTrack railTrack : _rgcModel.getRailTracks()) {
					if (currentCounter.get(railTrack)< _sortedMovesPerTrack.get(railTrack).size()) {
						doneIterating &= false;
					}
				}
				if(doneIterating){
					break;
				}
				anchorColumn = generateNewRowAndLocateAnchorColumn(currentCounter, rowIdx);						
			}			
			if(anchorColumn == null){
				break;
			}
				
		        
	        // populate move slot at current row and set firstMoveInRow and lastMoveInRow accordingly
	        moveDistancePair =	_sortedMovesPerTrack.get(anchorColumn).get(currentCounter.get(anchorColumn));
	        distance = moveDistancePair.getValue();
	        anchorRow = (int)Math.floor(distance / _boundingBoxWidthCM);
	        
	        _matrixRowIndexToRealRowIndexMap.add(rowIdx, anchorRow);
	        
			populateNewRowsAndSetAnchorMove(anchorColumn, currentCounter, columnOccupied, rowIdx);	
			// Counter minus one, because populateNewRowsAndSetAnchorMove already advanced past the
			// anchor.
			alongTrackDistanceofLastMoveInCentimeters = Math.max(
					alongTrackDistanceofLastMoveInCentimeters,
					(_sortedMovesPerTrack.get(anchorColumn).get(currentCounter.get(anchorColumn) - 1)).getValue());
			
		} 		
		// Span from the first anchor to the furthest move placed. With a single move it is 0.
		_moveSpanInCentimeters = Math.abs(
				alongTrackDistanceofFirstMoveInCentimeters - 
				alongTrackDistanceofLastMoveInCentimeters);
		LOGGER.debug("Calculating Rail Matrix Function Finished: MoveToCompositeMoveMap Map Size: " + _moveMatrix.getNumRgcMoves());
		return _moveMatrix;
	}
	
	@Override
	public double determineEndExtentForRow(int inRow) {

		// Stays at -Double.MAX_VALUE when the row holds no move of any type. The row must exist,
		// or the list lookup throws.
		double endExtent = -Double.MAX_VALUE;
		for (RgcMoveType moveType : RgcMoveType.values()) {
			if (moveType == RgcMoveType.NONE) {
				break;
			}
			RgcCompositeMoveData firstMove = _firstAndLastMoveInRow.get(moveType.getValue()).get(inRow).get(0);
			RgcCompositeMoveData lastMove = _firstAndLastMoveInRow.get(moveType.getValue()).get(inRow).get(1);
			if (firstMove != null && lastMove != null) {
				// Takes the larger of the TZ and on-train distances of the row's last composite,
				// over all move types.
				endExtent = Math.max(endExtent, Math.max(lastMove.getDistanceAlongTrackFirstMoveInTzInCentimeters(), lastMove.getDistanceAlongTrackFirstMoveOnTrainInCentimeters()));
			}
		}
		return endExtent;
	}
	
	@Override
	public double determineStartExtentForRow(int inRow) {

		// Stays at Double.MAX_VALUE when the row holds no move of any type.
		double startExtent = Double.MAX_VALUE;
		for (RgcMoveType moveType : RgcMoveType.values()) {
			if (moveType == RgcMoveType.NONE) {
				break;
			}
			RgcCompositeMoveData firstMove = _firstAndLastMoveInRow.get(moveType.getValue()).get(inRow).get(0);
			RgcCompositeMoveData lastMove = _firstAndLastMoveInRow.get(moveType.getValue()).get(inRow).get(1);
			if (firstMove != null && lastMove != null) {
				startExtent = Math.min(startExtent, Math.min(firstMove.getDistanceAlongTrackFirstMoveInTzInCentimeters(), firstMove.getDistanceAlongTrackFirstMoveOnTrainInCentimeters()));
			}
		}
		return startExtent;
	}
	
	
	protected void updateMoveMatrix(@NotNull RgcCompositeMoveData inCompositeMoveData, @NotNull IRgcRailTrack inAnchorColumn, int inRowIndex) {
						
		int colIdx =  inAnchorColumn.getZeroBasedIndex();
		// Tier 1 counts as bottom and any other tier as top. Discharges read the tier at the start
		// waypoint, loads at the end waypoint. Each (row, column, type) slot holds one composite;
		// a second one throws BizFailure and is not stored.
		if ("RDSC".equals(inCompositeMoveData.getFirstMove().getMoveKind().getNameKey())) {
			// 1st move is a Discharge move
			if (inCompositeMoveData.getFirstMove().getStartWaypoint().getTier() == 1) {
				// This will be a bottom tier discharge move
				if ( _moveMatrix.containsMove(inRowIndex, colIdx, RgcMoveType.DISCHARGEBOTTOM)) {
					IRgcMove existingMove = _moveMatrix.getCompositeMove(inRowIndex, colIdx, RgcMoveType.DISCHARGEBOTTOM).getFirstMove();
					throw BizFailure.create("Attempting to add another bottom tier discharge move to exactly the same location. Existing move: " + existingMove.getNameKey() + " New move: " + inCompositeMoveData.getFirstMove().getNameKey());
				} else {
					_moveMatrix.putMove(inCompositeMoveData);
				}
			} else {
				// This will be a top tier discharge move
				if ( _moveMatrix.containsMove(inRowIndex, colIdx, RgcMoveType.DISCHARGETOP)) {
					IRgcMove existingMove = _moveMatrix.getCompositeMove(inRowIndex, colIdx, RgcMoveType.DISCHARGETOP).getFirstMove();
					throw BizFailure.create("Attempting to add another top tier discharge move to exactly the same location. Existing move: " + existingMove.getNameKey() + " New move: " + inCompositeMoveData.getFirstMove().getNameKey());
				} else {
					_moveMatrix.putMove(inCompositeMoveData);
				}
			} // First move is an RDSC		
		} else {
			// 1st move is a Load move
			if (inCompositeMoveData.getFirstMove().getEndWaypoint().getTier() == 1) {
				// This will be a bottom tier load move
				if ( _moveMatrix.containsMove(inRowIndex, colIdx, RgcMoveType.LOADBOTTOM)) {
					IRgcMove existingMove = _moveMatrix.getCompositeMove(inRowIndex, colIdx, RgcMoveType.LOADBOTTOM).getFirstMove();
					throw BizFailure.create("Attempting to add another bottom tier load move to exactly the same location. Existing move: " + existingMove.getNameKey() + " New move: " + inCompositeMoveData.getFirstMove().getNameKey());
				} else {
					_moveMatrix.putMove(inCompositeMoveData);
				}
			} else {
				// This will be a top tier load move
				if ( _moveMatrix.containsMove(inRowIndex, colIdx, RgcMoveType.LOADTOP)) {
					IRgcMove existingMove = _moveMatrix.getCompositeMove(inRowIndex, colIdx, RgcMoveType.LOADTOP).getFirstMove();
					throw BizFailure.create("Attempting to add another top tier load move to exactly the same location. Existing move: " + existingMove.getNameKey() + " New move: " + inCompositeMoveData.getFirstMove().getNameKey());
				} else {
					_moveMatrix.putMove(inCompositeMoveData);
				}
			} // First move is a load move		
		}
	}
	
	
	@NotNull
	public IRgcSchedulerMoveMatrix initializeMovesStatus(){
		
		if(_moveMatrix.isEmpty()){
			return _moveMatrix;
		}
		for (RgcCompositeMoveData compositeMove : _moveMatrix.getAllCompositeMoves()){
			compositeMove.initializeStatus();
		}
		
		return _moveMatrix;
	}
		

	void updateBoundingBoxIfNecessary(){
		
		// Caps the width. The gap check below can only shrink it further.
		if(_boundingBoxWidthCM > 30.48){
			_boundingBoxWidthCM = 30.48;
			LOGGER.debug("Bounding Box Parameter is greated than 30.48; reducing it to 30.48");
		}
		
		//Invariant: The Boundary Box Width cannot be greater than the distance between moves of same move type 
		//That is dropbayToLoadBay, loadbayToLoadbay, etc.
		//This is needed for the case where we create an anchor and then attempt to populate the next bay
		
		Double minDistanceDiff = Double.MAX_VALUE;
		// Finds the smallest positive gap between consecutive moves of the same type on the same
		// track. Zero gaps are ignored. If no track has two moves of a type, the gap stays at
		// Double.MAX_VALUE and the width is left as it is.
		for(IRgcRailTrack railTrack : _rgcModel.getRailTracks()){
			for(RgcMoveType moveType : RgcMoveType.values()){
				boolean firstMovePerMoveTypePerTrail = true;
				if(RgcMoveType.NONE.equals(moveType)){
					continue;
				}
				
				Double prevDistance = 0.0;
				//Goes through the sorted move list of the track
				for (int i = 0; i < _sortedMovesPerTrack.get(railTrack).size(); ++i) {
					IRgcMove move = _sortedMovesPerTrack.get(railTrack).get(i).getKey();		
					RgcMoveType curMoveType = RailAlignmentUtils.determineMoveType(move);
					if(curMoveType.equals(moveType)){
						if(firstMovePerMoveTypePerTrail){
							prevDistance = (_sortedMovesPerTrack.get(railTrack).get(i)).getValue();
							firstMovePerMoveTypePerTrail = false;
						}
						else{
							Double distance = _sortedMovesPerTrack.get(railTrack).get(i).getValue();
							if((distance - prevDistance) < minDistanceDiff && Math.abs(distance - prevDistance) > 0.0 ){
								minDistanceDiff = distance - prevDistance;	
							}
							
							prevDistance = distance;
							
						}
					}
				}
			}
		}
		
				
		if(_boundingBoxWidthCM >= minDistanceDiff){
			LOGGER.debug("BoundingBoxWidthInCm: " + _boundingBoxWidthCM  + " is greater than the min distance of the same move types: " + minDistanceDiff);
			// Scaling by 0.99 keeps the width strictly below the smallest gap, so two moves of one
			// type on one track never floor into the same row. Example: a smallest gap of 12.0 cm
			// gives a width of 11.88 cm.
			_boundingBoxWidthCM = minDistanceDiff * 0.99;
			LOGGER.debug("Setting it to: " + _boundingBoxWidthCM);
		}
	}
	
	boolean isWithinBoundingBox(
			@NotNull IRgcRailTrack inRailTrack, 
			@NotNull IRgcRailTrack inAnchorColumn,
			@NotNull Map<IRgcRailTrack, Integer> 
			inCurrentCounter){
		
		int anchorRow; 
		double rowStart, rowEnd;

		// The anchor track always belongs to its own row, whatever the distance of its current
		// move.
		if(inAnchorColumn == inRailTrack){
			return true;
		}
		
		//Get the anchor distance
        double anchorDistance = _sortedMovesPerTrack.get(inAnchorColumn).get(inCurrentCounter.get(inAnchorColumn) - 1).getValue();
        double trackDistance = _sortedMovesPerTrack.get(inRailTrack).get(inCurrentCounter.get(inRailTrack)).getValue();
		// Rows are half-open slots, one width wide. Example: an anchor at 95 cm with a width of 30
		// cm gives row 3, covering [90, 120), so a move at 120 cm falls outside.
		anchorRow = (int)Math.floor(anchorDistance / _boundingBoxWidthCM);		
		rowStart = anchorRow * _boundingBoxWidthCM;
		rowEnd = (anchorRow + 1)  * _boundingBoxWidthCM;

		if( (rowStart <= trackDistance) &&
			(trackDistance < rowEnd)
		  ){
			LOGGER.debug("Anchor Distance: " + anchorDistance + " ,Track Distance: " + trackDistance + " ,Row Start: " + rowStart + " ,Row End: " + rowEnd + " ,BoundingBoxWidthCM: " + _boundingBoxWidthCM);
			return true;
		}
		
		return false;
	}
		
	boolean isSameSlotAsPriorMove(
			@NotNull IRgcRailTrack inRailTrack, 
			@NotNull Map<IRgcRailTrack, Integer> 
			inCurrentCounter){
		
		// Requires the track's counter to be at least 1. In calculateRailMatrix this holds,
		// because the call is reached only when the column is already occupied, and a column is
		// occupied only after a move of that track was taken.
		double prevTrackDistance = 
				_sortedMovesPerTrack.get(inRailTrack).get(inCurrentCounter.get(inRailTrack) - 1).getValue();
		double trackDistance = _sortedMovesPerTrack.get(inRailTrack).get(inCurrentCounter.get(inRailTrack)).getValue();
		
		//Get Bounding Box for the Previous Move
		int prevAnchorRow  = (int)Math.floor(prevTrackDistance / _boundingBoxWidthCM);		
		double prevRowStart = prevAnchorRow * _boundingBoxWidthCM;
		double prevRowEnd = (prevAnchorRow + 1)  * _boundingBoxWidthCM;

		//Determine if the current move falls within the bounding box of the previous move		
		if( (prevRowStart <= trackDistance) &&
			(trackDistance < prevRowEnd)
		  ){
			LOGGER.debug("Previous Track Distance: " + prevTrackDistance + " ,Track Distance: " + trackDistance + 
					" , Previous Anchor Row: " + prevAnchorRow + " ,Previous Row Start: " + prevRowStart + 
					" ,Previous Row End: " + prevRowEnd + ", BoundingBoxWidthCM" + _boundingBoxWidthCM);
			return true;
		}
		
		
		return false;
		
	}
	

	
	/**
	 * @return the moveMatrix
	 */
	@Override
	@NotNull
	public IRgcSchedulerMoveMatrix getMoveMatrix() {
		return _moveMatrix;
	}

	/**
	 * @return the _firstAndLastMoveInRow
	 */
	@Override
	@NotNull
	public List<ArrayList<ArrayList<RgcCompositeMoveData>>> getFirstAndLastMoveInRow() {
		return _firstAndLastMoveInRow;
	}
	
	/**
	 * @return the _tzToRowMap
	 */
	@Override
	public Map<IRgcWaypoint, Set<Integer>> getTzToRowMap() {
		return _tzToRowMap;
	}

	/**
	 * @return MoveSpanInCentimeters
	 */
	@Override
	public double getMoveSpanInCentimeters() {
		return _moveSpanInCentimeters;	
	}
	
	/**
	 * @return Move associated with railcar and platformID
	 */
	@Override
	public List<IRgcMove> getMovesForRailCarPlatformId(String inRailCarId, Long inPlatformId) {
		// Returns a read-only view, or null when nothing was recorded for this railcar and
		// platform.
		List<IRgcMove> moveList = _railCarPlatformIdToMoveList.get(inRailCarId, inPlatformId);
		if(moveList != null){
			return Collections.unmodifiableList(moveList);
		}
		return null;
	}
	
	
	@Override
	public int getActualRowIndex(int inCompressedRowIndex){
		// Throws IndexOutOfBoundsException for an index at or beyond the number of built rows.
		return _matrixRowIndexToRealRowIndexMap.get(inCompressedRowIndex);		
	}

	@Override
	public double getBoundingBoxWidthCM(){
		return _boundingBoxWidthCM;
	}
	
	protected double _equivalentWidthCM = .1;
	/**
	 * Used until setRgcConfigProvider replaces it. calculateRailMatrix may shrink it further.
	 */
	protected double _boundingBoxWidthCM = .1; // The Bounding Box cannot be greater than the minimum Distance between move pairs of the same move type
	//of different rail tracks	
	IRgcSchedulerMoveMatrix _moveMatrix = new RgcSchedulerMoveMatrix();
	private static final Logger LOGGER = Logger.getLogger(RailAlignmentCalculator.class);	

	protected IRgcModel _rgcModel;
	
	protected LineString _anchorLineString;
    protected Map<IRgcRailTrack, List<Map.Entry<IRgcMove, Double>>> _sortedMovesPerTrack;
	protected ArrayList<ArrayList<ArrayList<RgcCompositeMoveData>>> _firstAndLastMoveInRow = new ArrayList<ArrayList<ArrayList<RgcCompositeMoveData>>>();
	
	protected Map<IRgcWaypoint, Set<Integer>> _tzToRowMap = new HashMap<IRgcWaypoint, Set<Integer>>();
	
	/**
	 * -1 means no span has been computed yet.
	 */
	protected double _moveSpanInCentimeters = -1;
	
	protected Table<String, Long, ArrayList<IRgcMove>> _railCarPlatformIdToMoveList = HashBasedTable.create();
	
	protected IRgcSchedulerConfigurationProvider _configProvider;
	//Used to map the actual row positions to the row positions used in the matrix
	//The rows are compressed in that they only contain rows which are used in the rail alignment process
	//Thus the list starts with row 0 but not necessarily ends with last row since there are no guarantees
	//that a previous row will follow the immediately preceding row
	
	//Compressed Index -> True Row Index
	protected ArrayList<Integer> _matrixRowIndexToRealRowIndexMap = new ArrayList<Integer>();

    protected int _numActiveRows;
}
