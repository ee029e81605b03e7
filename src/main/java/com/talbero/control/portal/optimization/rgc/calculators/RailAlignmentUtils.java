package com.talbero.control.portal.optimization.rgc.calculators;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.RgcMoveType;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMoveKind;
import com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcRailTrack;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.util.JTSUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineSegment;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Static helpers that build the anchor line string along the rail tracks, order moves along it,
 * and classify moves by kind and tier.
 */
public class RailAlignmentUtils {

    private RailAlignmentUtils() {
        // Utility class, not to be instantiated
    }


    /**
     * Create an anchor line string from the first valid rail track, extended at its start and/or end so that it covers
     * the start and end points of all provided rail tracks.
     * @param inRgcRailTracks the rail tracks from which to create an extended line string
     * @return the extended rail track line string
     */
    @NotNull
    public static LineString createAnchorLineString(@NotNull IndexSet<IRgcRailTrack> inRgcRailTracks) throws BizViolation {

        final GeometryFactory theGeometryFactory = new GeometryFactory();


        // 1. Ensure and validate tracks
        if (inRgcRailTracks == null) {
            throw BizViolation.create(ControlPropertyKeys.RGC_SCHEDULER_ANCHOR_LINESTRING_RAILTRACKS_NULL_OR_EMPTY, (Throwable) null, null, null, null);
        }

        if (inRgcRailTracks.isEmpty()) {
            LOGGER.error("Rail tracks index set is empty.");
            throw BizViolation.create(ControlPropertyKeys.RGC_SCHEDULER_ANCHOR_LINESTRING_RAILTRACKS_NULL_OR_EMPTY, (Throwable) null, null, null, new Object[]{inRgcRailTracks});
        }
        // The basis is the first track, in the set's iteration order, whose line string is present
        // and has at least two points. Tracks before it are only logged and skipped.
        IRgcRailTrack theRgcRailTrackBasis = null;
        for (IRgcRailTrack theRgcRailTrack : inRgcRailTracks) {
            LineString theLineString = theRgcRailTrack.getLineString();
            if (theLineString == null) {
                LOGGER.error("Track" + theRgcRailTrack + " has a null linestring");
                continue;
            }

            if (theLineString.getNumPoints() < 2) {
                LOGGER.error("Track" + theRgcRailTrack + " has fewer than 2 points.");
                continue;
            }

            // Ensure that all coordinates of the linestring are not null
            for (Coordinate theCoordinate : theLineString.getCoordinates()) {
                if (theCoordinate == null) {
                    // A null coordinate in the chosen basis fails the whole call instead of moving
                    // on to the next track.
                    throw BizViolation.create(ControlPropertyKeys.RGC_SCHEDULER_ANCHOR_LINESTRING_FOUND_EMPTY_COORDINATES, (Throwable) null, null, null, new Object[]{inRgcRailTracks});
                }
            }

            theRgcRailTrackBasis = theRgcRailTrack;
            break;
        }
        // Reached when every track was null or had fewer than two points.
        if (theRgcRailTrackBasis == null) {
            throw BizViolation.create(ControlPropertyKeys.RGC_SCHEDULER_ANCHOR_LINESTRING_NO_VALID_RAILTRACK_FOR_BASIS, (Throwable) null, null, null, new Object[]{inRgcRailTracks});
        }

        // At least two points are guaranteed here, so indices 1 and size - 2 exist. With exactly
        // two points the start and end segments are the same segment.
        CoordinateSequence theCoordSeq = theRgcRailTrackBasis.getLineString().getCoordinateSequence();

        Coordinate theFirstPoint = theCoordSeq.getCoordinate(0);
        final Coordinate theLastPoint = theCoordSeq.getCoordinate(theCoordSeq.size() - 1);
        final Coordinate theSecondPoint = theCoordSeq.getCoordinate(1);
        final Coordinate theSecondLastPoint = theCoordSeq.getCoordinate(theCoordSeq.size() - 2);

        // These direction vectors are the full length of the first and last segments, not unit
        // vectors. A projection factor f therefore maps straight back to a coordinate: point + f *
        // direction.
        final Coordinate theDirectionFromStart = new Coordinate(theSecondPoint.x - theFirstPoint.x, theSecondPoint.y - theFirstPoint.y);
        final Coordinate theDirectionFromEnd = new Coordinate(theLastPoint.x - theSecondLastPoint.x, theLastPoint.y - theSecondLastPoint.y);


        // Both extremes start at 0, so only tracks reaching beyond the basis move them. The basis
        // track itself gives 0 at its start and 1 at its end.
        double theSmallestProjectionFactor = 0;
        double theLargestProjectionFactor = 0;
        
        final LineSegment theKeySegmentStart = new LineSegment(theFirstPoint, theSecondPoint);
        final LineSegment theKeySegmentEnd = new LineSegment(theSecondLastPoint, theLastPoint);
        
        // Unlike the basis search, this loop never throws. Tracks it skips are just left out of
        // the extension.
        for (IRgcRailTrack theRgcRailTrack : inRgcRailTracks) {
            LineString theLineString = theRgcRailTrack.getLineString();

            // Ignore null or otherwise invalid lineStrings
            if (theLineString == null || theLineString.getNumPoints() < 2) {
                continue;
            }

            final Point theCurrentStartPoint = theLineString.getStartPoint();
            final Point theCurrentEndPoint = theLineString.getEndPoint();

            // Ensure the start point and the end point are valid
            if(!JTSUtils.isValidPoint(theCurrentStartPoint) || !JTSUtils.isValidPoint(theCurrentEndPoint)) {
                continue;
            }

            // If the projection factor is negative for the start point
            // the line segment needs to be extended at its start.
            double theProjectionFactor = theKeySegmentStart.projectionFactor(theCurrentStartPoint.getCoordinate());
            if(theProjectionFactor < theSmallestProjectionFactor) {
                theSmallestProjectionFactor = theProjectionFactor;
            }

            // If the projection factor is bigger than 1 for the end point
            // the line segment needs to be extended at its end.
            theProjectionFactor = theKeySegmentEnd.projectionFactor(theCurrentEndPoint.getCoordinate());
            if(theProjectionFactor > theLargestProjectionFactor) {
                theLargestProjectionFactor = theProjectionFactor;
            }
        }

        Coordinate[] theNewCoordinates;
        int theOffset = 0;
        // Worked example: start segment (0,0)-(10,0) and a track starting at (-5,0) give factor
        // -0.5 and new first point -0.5 * (10,0) + (0,0) = (-5,0). End segment (90,0)-(100,0) and
        // a track ending at (120,0) give factor 3 and new last point 3 * (10,0) + (90,0) =
        // (120,0).
        if(theSmallestProjectionFactor < 0 && theLargestProjectionFactor > 0) {
            theNewCoordinates = new Coordinate[theCoordSeq.size() + 2];
            // Offset 1 leaves slot 0 free for the prepended point and shifts every original
            // coordinate up by one.
            theOffset = 1;
            Coordinate theCoordinateToExtendFrom = new Coordinate(theSmallestProjectionFactor * theDirectionFromStart.x + theFirstPoint.x,
                    theSmallestProjectionFactor * theDirectionFromStart.y + theFirstPoint.y);

            theNewCoordinates[0] = theCoordinateToExtendFrom;
            Coordinate theCoordinateToAdd = new Coordinate(theLargestProjectionFactor * theDirectionFromEnd.x + theSecondLastPoint.x,
                    theLargestProjectionFactor * theDirectionFromEnd.y + theSecondLastPoint.y);
            // With a point added at each end the array holds size + 2 entries, so the appended
            // point takes the last index, size + 1.
            theNewCoordinates[theCoordSeq.size() + 1] = theCoordinateToAdd;
        } else if(theSmallestProjectionFactor < 0) {
            theNewCoordinates = new Coordinate[theCoordSeq.size() + 1];
            theOffset = 1;
            Coordinate theCoordinateToExtendFrom = new Coordinate(theSmallestProjectionFactor * theDirectionFromStart.x + theFirstPoint.x,
                    theSmallestProjectionFactor * theDirectionFromStart.y + theFirstPoint.y);
            theNewCoordinates[0] = theCoordinateToExtendFrom;
        } else if(theLargestProjectionFactor > 1) {
            theNewCoordinates = new Coordinate[theCoordSeq.size() + 1];
            Coordinate theCoordinateToAdd = new Coordinate(theLargestProjectionFactor * theDirectionFromEnd.x + theSecondLastPoint.x,
                    theLargestProjectionFactor * theDirectionFromEnd.y + theSecondLastPoint.y);
            // No point is prepended, so offset stays 0 and the appended point takes index size.
            theNewCoordinates[theCoordSeq.size()] = theCoordinateToAdd;
        } else {
            // No track reaches past the basis, so the result has the basis coordinates only.
            theNewCoordinates = new Coordinate[theCoordSeq.size()];
        }

        // We add each of the previous coordinates, the first new coordinate is added above
        // by incrementing the offset
        for (int j = 0; j < theCoordSeq.size(); j++)
        {
            // Each coordinate is copied, so the returned line string shares no Coordinate objects
            // with the basis track's sequence.
            theNewCoordinates[j + theOffset] = new Coordinate(theCoordSeq.getCoordinate(j));
        }

        return theGeometryFactory.createLineString(theNewCoordinates);
    }

    /**
     * Compute for each rail track the list of moves that occur on it, sorted by their position relative to the provided line string.
     * This method calculates the distance of every included, not ongoing move in <code>inRgcMoves</code> along the provided
     * <code>inAnchorLineString</code> and sorts the moves of each rail track according to this distance (then by move index).
     *
     * @param inRgcMoves        the moves set
     * @param inAnchorLineString the line string
     * @param inRailTracks      the rail tracks
     * @return a map of each rail track to its moves and their distances, sorted by distance
     */
    public static Map<IRgcRailTrack, List<Map.Entry<IRgcMove, Double>>> computeSortedMovesPerTrack(@NotNull IndexSet<IRgcMove> inRgcMoves,
                                                                                                            @NotNull LineString inAnchorLineString,
                                                                                                            @NotNull IndexSet<IRgcRailTrack> inRailTracks) {

        // 1. Initialize map which will store the moves per rail track, along with their distance to the anchor line string
        final HashMap<IRgcRailTrack, HashMap<IRgcMove, Double>> theTempDistancesMap = new HashMap<IRgcRailTrack, HashMap<IRgcMove, Double>>();
        // Every track gets an entry up front, so tracks without eligible moves still appear in the
        // result with an empty list.
        for (IRgcRailTrack theRgcRailTrack: inRailTracks)
        {
            theTempDistancesMap.put(theRgcRailTrack,new HashMap<IRgcMove, Double>());
        }

        // 2. Initialize desired output: moves sorted by distance to the anchor line string, per rail track
        final HashMap<IRgcRailTrack, List<Map.Entry<IRgcMove, Double>>> theSortedMovesPerTrack = new HashMap<IRgcRailTrack, List<Map.Entry<IRgcMove, Double>>>();

        // 3. Iterate over all Move objects to store them per rail track and with their distance to the anchor line string.
        // For this: iterate over all elements of the moves' index set and add them to the relevant map for their rail track,
        // and add the distance to the map that contains the distance
        for (final Iterator<IRgcMove> theRgcMovesIterator = inRgcMoves.iterator(); theRgcMovesIterator.hasNext(); )
        {
            // Moves must be RgcMove instances and their railcar tracks RgcRailTrack instances, or
            // these casts fail.
            final RgcMove theRgcMove = (RgcMove) theRgcMovesIterator.next();
            
            if(!theRgcMove.isIncluded()) {
                LOGGER.debug("Excluding move: " + theRgcMove.getNameKey() + " because it was not set to INCLUDED");
                continue;
            }

            if(theRgcMove.isMoveInProgress()) {
                LOGGER.debug("Excluding move: " + theRgcMove.getNameKey() + " because it is ONGOING");
                continue;
            }

            // The move's track must be one of inRailTracks. Only those tracks have a map, and a
            // missing entry would make the put below fail.
            final RgcRailTrack theRgcRailTrack = (RgcRailTrack) theRgcMove.getRailcar().getRailTrack();
            final HashMap<IRgcMove, Double> theDistanceAlongTrack = theTempDistancesMap.get(theRgcRailTrack);

            // Calculate the association of the move with its respective track
            // For this take into consideration both the rail discharge and rail load move cases
            if("RDSC".equals(theRgcMove.getMoveKind().getNameKey())) {
                theDistanceAlongTrack.put(theRgcMove,JTSUtils.getDistanceAlongLineString(inAnchorLineString,theRgcMove.getStartWaypoint().getCentroid()));
                LOGGER.debug("Move: " + theRgcMove + " distance along lineString: " + JTSUtils.getDistanceAlongLineString(inAnchorLineString,theRgcMove.getStartWaypoint().getCentroid()));
            } else {
                theDistanceAlongTrack.put(theRgcMove,JTSUtils.getDistanceAlongLineString(inAnchorLineString,theRgcMove.getEndWaypoint().getCentroid()));
                LOGGER.debug("Move: " + theRgcMove + " distance along lineString: " + JTSUtils.getDistanceAlongLineString(inAnchorLineString,theRgcMove.getEndWaypoint().getCentroid()));
            }

            theTempDistancesMap.put(theRgcRailTrack, theDistanceAlongTrack);
        }

        // 4. Sort the moves per track map by distance along the line string and add them to the output
        for (final Iterator<IRgcRailTrack> theRailTrackMapIterator = theTempDistancesMap.keySet().iterator(); theRailTrackMapIterator.hasNext(); )
        {
            final RgcRailTrack theRgcRailTrackKey = (RgcRailTrack) theRailTrackMapIterator.next();
            final Set<Map.Entry<IRgcMove, Double>> theRgcMoveDoubleEntrySet = theTempDistancesMap.get(theRgcRailTrackKey).entrySet();
            List<Map.Entry<IRgcMove, Double>> theRgcMoveDoubleEntryList = new ArrayList<Map.Entry<IRgcMove, Double>>(theRgcMoveDoubleEntrySet);
            // Ties in distance are broken by move index, so moves at the same position always come
            // out in the same order.
            Collections.sort(theRgcMoveDoubleEntryList, new Comparator<Map.Entry<IRgcMove, Double>>() {
                @Override
                public int compare(Map.Entry<IRgcMove,Double> inRgcMoveDoubleEntry1, Map.Entry<IRgcMove,Double> inRgcMoveDoubleEntry2) {
                    if(Double.compare(inRgcMoveDoubleEntry1.getValue(), inRgcMoveDoubleEntry2.getValue()) == 0) {
                        return Double.compare(inRgcMoveDoubleEntry1.getKey().getIndex(),inRgcMoveDoubleEntry2.getKey().getIndex());
                   } else {
                        return Double.compare(inRgcMoveDoubleEntry1.getValue(), inRgcMoveDoubleEntry2.getValue());
                    }
                }
            });
            // The result is a HashMap, so the order of tracks is unspecified; only each track's
            // list is ordered.
            theSortedMovesPerTrack.put(theRgcRailTrackKey, theRgcMoveDoubleEntryList);
        }

        return theSortedMovesPerTrack;
    }


    /**
     * Calculate whether an RGC move is a rail discharge or a rail load move and whether it targets the bottom or a top tier
     *
     * @param inMove the move
     * @return the move type
     */
    public static RgcMoveType determineMoveType(@NotNull IRgcMove inMove) {
        RgcMoveType moveType;
        IRgcMoveKind theMoveKind = inMove.getMoveKind();

        // Along with the move operation include the tier of the operation
        if (theMoveKind.getNameKey().equals("RDSC")) {
            // DISCHARGE
            int theHostTier = inMove.getStartWaypoint().getTier();
            // Tier 1 is the bottom slot. Any other tier value, including 0 or negatives, maps to
            // the top variant.
            if (theHostTier == 1) {
                // DISCHARGE FROM BOTTOM SLOT
                moveType = RgcMoveType.DISCHARGEBOTTOM;
            } else {
                // DISCHARGE FROM TOP SLOT
                moveType = RgcMoveType.DISCHARGETOP;
            }

        } else {
            // LOAD
            int theHostTier = inMove.getEndWaypoint().getTier();
            if (theHostTier == 1) {
                // LOAD TO BOTTOM SLOT
                moveType = RgcMoveType.LOADBOTTOM;
            } else {
                // LOAD TO TOP SLOT
                moveType = RgcMoveType.LOADTOP;
            }

        }
        return moveType;
    }

    private static final Logger LOGGER = Logger.getLogger(RailAlignmentUtils.class);
}
