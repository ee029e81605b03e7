/*
 * Moves an rgc's virtual position over time so it keeps a separation buffer from the other active
 * rgcs. The work happens in a time–distance plane where each coordinate's x is time and y is
 * distance along track. checkMoveLegsForCollisions takes the distance span that the rgc and its
 * move cover and draws flat reference lines at the span's low and high ends. checkForCollisions
 * intersects those lines with buffered copies of each neighbour's recorded segments and returns
 * lower or upper limit trajectories, which one of the two navigate methods replays into the rgc
 * through updateCurrentPosition. The list set by updateActiveRgcList is shared state, and its
 * order decides which neighbours bound the low side and which bound the high side.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineSegment;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 *  A logic class which automates the staggering of virtual rgc distances in order to maintain spacing between rgcs
 *  so they will not conflict with one another.   It does this by modifying trajectory lines for each of the rgcs,
 *  modifying the min and max line trajectories to account for other rgcs the may trying to move into the same space.
 *
 */
public class RgcCollisionFreePathGenerator  {

    /**
     * Entries before the rgc's index feed its min bound and entries after it feed its max bound,
     * so the order of this list matters. It must be set through updateActiveRgcList before
     * checkMoveLegsForCollisions runs, because that method reads it directly.
     */
    private List<RgcStatus> _activeRgcList;

    /**
     * Supplies the least and furthest distance along track of a move, which widen the rgc's
     * reference span.
     */
    final IRgcSchedulerMoveMatrix _moveMatrix;

    /**
     * Creates a generator that looks up composite move data in the given move matrix.
     */
    public RgcCollisionFreePathGenerator(IRgcSchedulerMoveMatrix inMoveMatrix){
        _moveMatrix = inMoveMatrix;
    }

    /**
     * Stores the given list reference itself, so later changes the caller makes to that list are
     * seen by the next check.
     */
    public void updateActiveRgcList(List<RgcStatus> inActiveRgcList){
       _activeRgcList = inActiveRgcList;
    }

    /**
     *
     * @param inLineSegment represents a line segment used to compute collisions with rgcs.  It can be the min or max max line segment for the rgc
     *                      and depending on the min or max being computed.
     * @param inRgc rgc for whom the collision avoidance maneuver is being performed
     * @param inOtherRgc other rgc for which collisions are being computed against
     * @param inCheckingForMinBound is a boolean value indicating if we are computing mins or maxes for the rgc
     * @return a list of Linesegments representing the future path constrained by their pathing
     */
    @Nullable
    private List<LineSegment> checkForCollisions(@NotNull LineSegment inLineSegment, @NotNull RgcStatus inRgc, @NotNull RgcStatus inOtherRgc, boolean inCheckingForMinBound){
        // The min bound only looks at neighbours whose id is not above this rgc's id, and the max
        // bound only at those whose id is not below it. Null tells the caller to skip the
        // neighbour. Equal ids pass both tests and give a separation factor of 0.
        if(inCheckingForMinBound && inRgc.getId() < inOtherRgc.getId()){
            return null;
        }
        if(!inCheckingForMinBound && inRgc.getId() > inOtherRgc.getId()){
            return null;
        }
        // Each segment runs from (start time, start distance) to (end time, end distance).
        List<LineSegment> lineSegments = inOtherRgc.getLineList();
        if(lineSegments.isEmpty()){
            return null;
        }
        //for each line segment in line list while line segment before tau then continue; else if line segment intersections with reference line segment
        List<LineSegment> theNewTrajectory = new ArrayList<LineSegment>();
        // The reference line starts at the rgc's current time, so neighbour segments that end
        // before this time are ignored.
        double startTime = inLineSegment.getCoordinate(0).x;
        // Starts below any real time and ends as the latest time at which the neighbour's buffered
        // path crosses the reference line or lies beyond it.
        double collisionTime = -1;
        //the separation buffer grows with the number of rgcs between the two rgcs
        double minSeparationDistance  = inRgc.getMinSeparationDistance();
        // Once set, the loop stops looking for the start of the conflict and copies every later
        // buffered segment into the trajectory.
        boolean firstIntersectionFound = false;
        // Decides whether the trajectory gets trimmed back to the reference line after the loop.
        boolean validCrossing = false;

        // The buffer scales with the id gap. For example, ids 3 and 5 with a minimum separation of
        // 10 give a buffer of 20.
        double separationFactor  = Math.abs(inRgc.getId() - inOtherRgc.getId());
        for(LineSegment otherLineSegment : lineSegments){
            double otherStartTime = otherLineSegment.getCoordinate(0).x;
            double otherEndTime = otherLineSegment.getCoordinate(1).x;
            double otherStartDistance = otherLineSegment.getCoordinate(0).y;
            double otherEndDistance = otherLineSegment.getCoordinate(1).y;
            LineSegment bufferedLineSegment;
            // For the min bound, the neighbour's path is shifted up by the buffer, so the rgc's
            // low end must stay at or above it. For the max bound, the path is shifted down, so
            // the rgc's high end must stay at or below it.
            if(inCheckingForMinBound){
                bufferedLineSegment = new LineSegment(otherStartTime, otherStartDistance + separationFactor*minSeparationDistance , otherEndTime, otherEndDistance+ separationFactor*minSeparationDistance);
            } else{
                bufferedLineSegment = new LineSegment(otherStartTime, otherStartDistance - separationFactor*minSeparationDistance, otherEndTime, otherEndDistance - separationFactor*minSeparationDistance);
            }
            // A segment that straddles startTime is kept; only segments that end entirely before
            // it are skipped.
            if(otherStartTime < startTime && otherEndTime < startTime){
                //the proposed virtual move already covers this, time is in the past and no need to account for it.
                continue;
            }
            // JTS returns null when the buffered segment and the reference line do not meet.
            Coordinate intersectionCoord = bufferedLineSegment.intersection(inLineSegment);
            if(intersectionCoord == null){
                //Two cases occur
                //1.)  The line segments here are collinear and overlap
                //2.)  If for instance the CHE is pretty much stationary time over time
                if(inCheckingForMinBound){
                    // The reference lies below both buffered endpoints, so the neighbour's buffer
                    // sits over the rgc's low end for the whole segment. This counts as a conflict
                    // that lasts until the segment's end time.
                    if(inLineSegment.getCoordinate(0).y < bufferedLineSegment.getCoordinate(0).y && inLineSegment.getCoordinate(0).y < bufferedLineSegment.getCoordinate(1).y){
                        // The message is logged only when the rgc is already below the buffered
                        // start distance, that is, already inside the buffer.
                        if(inRgc.getCurrentDistAlongTrack() < bufferedLineSegment.getCoordinate(0).y){
                            LOGGER.debug("Rgc: " + inRgc.getId() + " worker (" + inRgc.getWorker().getNameKey() + ")  at position: " + inRgc.getCurrentDistAlongTrack() + " at time: " + otherStartTime + " is inside of the collision zone of  Rgc: " + inOtherRgc.getId() + " worker (" + inOtherRgc.getWorker().getNameKey() + ") ");
                        }
                        //collision time ignores all else proposed and will take last collision time;
                        if(otherEndTime > collisionTime){
                            collisionTime = otherEndTime;
                        }
                        // The first conflict segment starts at startTime rather than at the
                        // neighbour's start time. For example, a reference starting at 50 and a
                        // buffered segment (40,110)-(60,110) give (50,110)-(60,110).
                        if(!firstIntersectionFound){
                            LineSegment ls = new LineSegment(startTime, bufferedLineSegment.getCoordinate(0).y, bufferedLineSegment.getCoordinate(1).x , bufferedLineSegment.getCoordinate(1).y);
                            theNewTrajectory.add(ls);
                            firstIntersectionFound = true;
                            continue;
                        }
                    }
                }else{
                    // This mirrors the min case: the reference lies above both buffered endpoints,
                    // so the buffer covers the rgc's high end for the whole segment.
                    if(inLineSegment.getCoordinate(0).y > bufferedLineSegment.getCoordinate(0).y && inLineSegment.getCoordinate(0).y > bufferedLineSegment.getCoordinate(1).y){
                        if(inRgc.getCurrentDistAlongTrack() < bufferedLineSegment.getCoordinate(0).y){
                            LOGGER.debug("Rgc: " + inRgc.getId() + " worker (" + inRgc.getWorker().getNameKey() + ")  at position: " + inRgc.getCurrentDistAlongTrack() + " at time: " + otherStartTime + " is inside of the collision zone of  Rgc: " + inOtherRgc.getId() + " worker (" + inOtherRgc.getWorker().getNameKey() + ") ");
                        }
                        if(otherEndTime > collisionTime){
                            collisionTime = otherEndTime;
                        }
                        if(!firstIntersectionFound){
                            LineSegment ls = new LineSegment(startTime, bufferedLineSegment.getCoordinate(0).y, bufferedLineSegment.getCoordinate(1).x , bufferedLineSegment.getCoordinate(1).y);
                            theNewTrajectory.add(ls);
                            firstIntersectionFound = true;
                            continue;
                        }
                    }
                }
            }
            if(intersectionCoord != null){
                    // Only a crossing at or after the latest collision time moves it, and that
                    // crossing's direction then sets validCrossing. For min, the crossing is valid
                    // when the buffered segment ends below the reference, meaning the buffer
                    // leaves the rgc's span. For max, it is valid when the segment ends above the
                    // reference.
                    if(intersectionCoord.x >= collisionTime){
                        collisionTime = intersectionCoord.x;
                        //check the ending y coordinate of the buffered line segment
                        if(inCheckingForMinBound){
                            if(bufferedLineSegment.getCoordinate(1).y < inLineSegment.getCoordinate(0).y){
                                validCrossing = true;
                            } else{
                                validCrossing = false;
                            }
                        }else{
                            if(bufferedLineSegment.getCoordinate(1).y > inLineSegment.getCoordinate(0).y){
                                validCrossing = true;
                            } else{
                                validCrossing = false;
                            }
                        }

                    }
                     // The first crossing starts the trajectory at the crossing point and follows
                     // the buffered segment to its end.
                     if(!firstIntersectionFound){
                         LineSegment ls = new LineSegment(intersectionCoord.x, intersectionCoord.y, bufferedLineSegment.getCoordinate(1).x , bufferedLineSegment.getCoordinate(1).y);
                         theNewTrajectory.add(ls);
                         firstIntersectionFound = true;
                         continue;
                    }
            }
            // After the first conflict, each remaining in-time buffered segment is copied whole,
            // even one that neither crosses the reference nor lies beyond it, until the trim
            // below.
            if(firstIntersectionFound){
               theNewTrajectory.add(bufferedLineSegment);
            }
        }
        LineSegment newLastSegment = null;
        // validCrossing is set only by a crossing that moves collisionTime, so the latest crossing
        // decides whether trimming happens.
        if(firstIntersectionFound && validCrossing){
            // Removal is collected and done after the loop, because removing from a list while
            // iterating it with for-each throws ConcurrentModificationException.
            List<LineSegment> deleteList = new ArrayList<>();
            for(LineSegment ls: theNewTrajectory){
                // A segment spanning collisionTime is cut to end there at the reference distance,
                // and segments starting at or after collisionTime are dropped. For example, with
                // the reference at 100, segments (0,110)-(10,110) and (10,110)-(20,90) cross at
                // time 15, so the first is kept and the second becomes (10,110)-(15,100).
                if(ls.getCoordinate(0).x <= collisionTime && ls.getCoordinate(1).x >= collisionTime){
                    // If the crossing sits at the start of the first segment, for example
                    // (5,100)-(10,95) crossing at time 5, the result is the zero-length
                    // (5,100)-(5,100), which the caller discards.
                    newLastSegment = new LineSegment(ls.getCoordinate(0).x, ls.getCoordinate(0).y, collisionTime, inLineSegment.getCoordinate(0).y);
                    deleteList.add(ls);
                } else if(ls.getCoordinate(0).x >= collisionTime){
                   deleteList.add(ls);
                }
            }
            for(LineSegment ls: deleteList){
                theNewTrajectory.remove(ls);
            }
            if(newLastSegment != null){
                LOGGER.debug("Rgc" + inRgc.getId() + " peeling off boundary trajectory at time: " + newLastSegment.getCoordinate(0).x + " at distance: " + newLastSegment.getCoordinate(0).y);
                theNewTrajectory.add(newLastSegment);
            }
        }

        // The result is empty when no conflict was found; this method returns null only from the
        // early exits above.
        return theNewTrajectory;
    }

    /**
     * @param inMove
     * @return the furthest distance along track for current move matrix move data
     */
    protected double computeMostDistanceAlongTrackForCurrentMove(IRgcMove inMove){
        // The looked-up composite move is used without a null check, so the matrix must know the
        // move.
        RgcCompositeMoveData compositeMoveData = _moveMatrix.lookupCompositeMove(inMove);
        return compositeMoveData.getFurthestDistanceAlongTrack();
    }

    /**
     * @param inMove
     * @return the least distance along track for current move matrix move data
     */
    protected double computeLeastDistanceAlongTrackForCurrentMove(IRgcMove inMove){
        RgcCompositeMoveData compositeMoveData = _moveMatrix.lookupCompositeMove(inMove);
        return compositeMoveData.getLeastDistanceAlongTrack();
    }

    /**
     * Replays collision-free trajectories into inRgc until neither bound applies. It returns the
     * rgc's current time as read on entry, before any navigation, or 0 when either input is null.
     */
    public double checkMoveLegsForCollisions(@NotNull RgcStatus inRgc, @NotNull IRgcMove inMove){
        if(inRgc == null || inMove == null){
            LOGGER.debug("Input Rgc or input move was null, not checking legs for collisions");
            return 0;
        }
        List<RgcStatus> activeRgcList = _activeRgcList;
        int numberOfActiveRgcs = activeRgcList.size();
        double earliestStartTime = inRgc.getCurrentTime();

        // With exactly one active rgc there is no neighbour to check. An empty list does not
        // return here and falls through.
        if(numberOfActiveRgcs == 1){
            return earliestStartTime;
        }
        // The span covers both where the rgc is now and where the move reaches. For example, a
        // current distance of 120 with a move spanning 80..150 gives 80..150, while a current
        // distance of 200 gives 80..200.
        double rgcMinDistanceAlongTrack = Math.min(inRgc.getCurrentDistAlongTrack(),computeLeastDistanceAlongTrackForCurrentMove(inMove));
        double rgcMaxDistanceAlongTrack = Math.max(inRgc.getCurrentDistAlongTrack(),computeMostDistanceAlongTrackForCurrentMove(inMove));
        boolean rgcMovementIsBounded = true;
        // The span stays fixed, but each pass rebuilds the reference lines from the rgc's current
        // time as it stands after the previous navigation.
        while(rgcMovementIsBounded){
            double currentRgcTime = inRgc.getCurrentTime();
            //reference lines span one day from the current rgc time
            LineSegment minDistanceLineSegment = new LineSegment(currentRgcTime,rgcMinDistanceAlongTrack, currentRgcTime+86400.0, rgcMinDistanceAlongTrack);
            LineSegment maxDistanceLineSegment = new LineSegment(currentRgcTime, rgcMaxDistanceAlongTrack, currentRgcTime+86400.0, rgcMaxDistanceAlongTrack);
            List<LineSegment> minLineTrajectoryLimit = null;
            List<LineSegment> maxLineTrajectoryLimit = null;
            // indexOf uses equals and returns -1 when the rgc is absent. In that case the min loop
            // never runs and the max loop scans the whole list.
            int indexOfRgc = activeRgcList.indexOf(inRgc);


            //compute min bound by iterating over the list of rgc's less than rgc's index

            for(int i = indexOfRgc-1; i >= 0; i--){
                RgcStatus otherRgc = activeRgcList.get(i);
                List<LineSegment> tmpMinLineTrajectory = checkForCollisions(minDistanceLineSegment, inRgc, otherRgc, true);
                if(tmpMinLineTrajectory == null || tmpMinLineTrajectory.isEmpty()){
                    continue;
                }
                // A single zero-duration segment is what a buffer crossing out at the very first
                // instant leaves behind, so it is not treated as a bound.
                if(tmpMinLineTrajectory.size()==1){
                    if(Double.compare(tmpMinLineTrajectory.get(0).getCoordinate(0).x, tmpMinLineTrajectory.get(0).getCoordinate(1).x)==0){
                        continue;
                    }
                }
                // The first usable result becomes the limit. A later result only extends it when
                // it ends later, and then only with segments starting after the current limit's
                // end. For example, with a limit ending at 30 and proposed segments 20..40 and
                // 40..60, only 40..60 is appended.
                if(minLineTrajectoryLimit == null){
                    minLineTrajectoryLimit = tmpMinLineTrajectory;
                } else if(doesProposedTrajectoryExtendCurrent(tmpMinLineTrajectory,minLineTrajectoryLimit)){
                    //use the next set of minimum line trajectory segments, that are past the current set of minimum line
                    //trajectory limits.   Insure that the min line trajectory limit terminates with the longest limit.
                    LineSegment lastLineSegment = minLineTrajectoryLimit.get(minLineTrajectoryLimit.size() -1);
                    // Appending changes the list first returned by checkForCollisions, which is a
                    // new list on each call.
                    for(LineSegment ls : tmpMinLineTrajectory){
                       if(ls.getCoordinate(0).x > lastLineSegment.getCoordinate(1).x){
                           minLineTrajectoryLimit.add(ls);
                       }
                    }
                }
            }

            //compute max bound by iterating over the list of rgc's greater than rgc's index

            for(int i = indexOfRgc+1; i < activeRgcList.size(); i++){
                RgcStatus otherRgc = activeRgcList.get(i);
                List<LineSegment> tmpMaxLineTrajectory = checkForCollisions(maxDistanceLineSegment, inRgc, otherRgc, false);
                if(tmpMaxLineTrajectory == null || tmpMaxLineTrajectory.isEmpty()){
                    continue;
                }
                if(tmpMaxLineTrajectory.size()==1){
                    if(Double.compare(tmpMaxLineTrajectory.get(0).getCoordinate(0).x, tmpMaxLineTrajectory.get(0).getCoordinate(1).x)==0){
                        continue;
                    }
                }
                if(maxLineTrajectoryLimit == null){
                    maxLineTrajectoryLimit = tmpMaxLineTrajectory;
                } else if(doesProposedTrajectoryExtendCurrent(tmpMaxLineTrajectory,maxLineTrajectoryLimit)){
                    //use the next set of maximum line trajectory segments, that are past the current set of maximum line
                    //trajectory limits.   Insure that the max line trajectory limit terminates with the longest limit.
                    LineSegment lastLineSegment = maxLineTrajectoryLimit.get(maxLineTrajectoryLimit.size() -1 );
                    for(LineSegment ls : tmpMaxLineTrajectory){
                        if(ls.getCoordinate(0).x > lastLineSegment.getCoordinate(1).x){
                            maxLineTrajectoryLimit.add(ls);
                        }
                    }
                }
            }
            // This is the loop's only exit: a pass in which no neighbour bounds either end.
            if(maxLineTrajectoryLimit == null && minLineTrajectoryLimit == null){
                //rgc is not bounded at all, no need to continue navigating rgc
                rgcMovementIsBounded = false;
            } else if(maxLineTrajectoryLimit!= null && minLineTrajectoryLimit!=null){
                navigateRgcToDualBoundedCollisionFreeZone(inRgc, minLineTrajectoryLimit, maxLineTrajectoryLimit, rgcMinDistanceAlongTrack, rgcMaxDistanceAlongTrack);
            }  else if(minLineTrajectoryLimit != null){
                navigateRgcToSingleBoundedCollisionFreeZone(inRgc,rgcMinDistanceAlongTrack,minLineTrajectoryLimit, true);
            }  else if(maxLineTrajectoryLimit != null){
                navigateRgcToSingleBoundedCollisionFreeZone(inRgc,rgcMaxDistanceAlongTrack,maxLineTrajectoryLimit, false);
            }
        }
        return earliestStartTime;
    }

    private void navigateRgcToDualBoundedCollisionFreeZone(@NotNull RgcStatus inRgc, @NotNull List<LineSegment> inMinLineTrajectoryLimit, @NotNull List<LineSegment> inMaxLineTrajectoryLimit, double inMinDistanceThreshold , double inMaxDistanceThreshold){
        if (inRgc == null) {
            LOGGER.debug("Input Rgc was null, not necessary to navigate");
            return;
        }
        if(inMinLineTrajectoryLimit == null || inMaxLineTrajectoryLimit == null){
            LOGGER.debug("Expected both trajectory limits to perform dual collision bounded collision avoidance.");
            return;
        } else{
            // The two limit trajectories are merged in time order into averaged points, much like
            // the merge step of a merge sort, and each point is then applied to the rgc in turn.
            int minCoordListCounter = 0;
            int maxCoordListCounter = 0;
            List<Coordinate> minTrajectoryCoordList = new ArrayList<>();
            // n segments give n+1 points: each segment's start plus the end of the last one, which
            // is found by identity. The ends of intermediate segments are not added.
            for(LineSegment ls: inMinLineTrajectoryLimit){
                minTrajectoryCoordList.add(ls.getCoordinate(0));
                if(ls == inMinLineTrajectoryLimit.get(inMinLineTrajectoryLimit.size()-1)){
                    minTrajectoryCoordList.add(ls.getCoordinate(1));
                }
            }
            List<Coordinate> maxTrajectoryCoordList = new ArrayList<>();
            for(LineSegment ls: inMaxLineTrajectoryLimit){
                maxTrajectoryCoordList.add(ls.getCoordinate(0));
                if(ls == inMaxLineTrajectoryLimit.get(inMaxLineTrajectoryLimit.size()-1)){
                    maxTrajectoryCoordList.add(ls.getCoordinate(1));
                }
            }
            //time, distance coordinate list

            List<Coordinate> proposedCoordList = new ArrayList<>();
            while(minCoordListCounter < minTrajectoryCoordList.size() || maxCoordListCounter < maxTrajectoryCoordList.size()){
                Coordinate minTrajectoryLineCoord = minCoordListCounter <minTrajectoryCoordList.size() ? minTrajectoryCoordList.get(minCoordListCounter) : null;
                Coordinate maxTrajectoryLineCoord = maxCoordListCounter < maxTrajectoryCoordList.size() ? maxTrajectoryCoordList.get(maxCoordListCounter) : null;
                // Once the max points run out, each remaining min point only has to satisfy the
                // min threshold.
                if(minTrajectoryLineCoord != null && maxTrajectoryLineCoord == null){
                    //only the min trajectory has coordinates left, so only the min threshold applies
                    double averageDistance =  minTrajectoryLineCoord.y;
                    if(averageDistance < inMinDistanceThreshold){
                        averageDistance = inMinDistanceThreshold;
                    }
                    Coordinate averageCoord = new Coordinate(minTrajectoryLineCoord.x, averageDistance);
                    proposedCoordList.add(averageCoord);
                    minCoordListCounter++;

                }
                else if(maxTrajectoryLineCoord != null && minTrajectoryLineCoord == null){
                    //only the max trajectory has coordinates left, so only the max threshold applies
                    double averageDistance =   maxTrajectoryLineCoord.y;
                    if(averageDistance > inMaxDistanceThreshold){
                        averageDistance = inMaxDistanceThreshold;
                    }
                    Coordinate averageCoord = new Coordinate(maxTrajectoryLineCoord.x, averageDistance);
                    proposedCoordList.add(averageCoord);
                    maxCoordListCounter++;
                } else if(minTrajectoryLineCoord != null && maxTrajectoryLineCoord!=null){
                    // Points at the same time within EPSILON are averaged. The average is clamped
                    // into the threshold range only when the corridor is wider than that range on
                    // both sides. For example, with thresholds 100..150, min 90 and max 250
                    // average to 170, which is clamped to 150. A min point of 105 leaves the plain
                    // midpoint unclamped.
                    if(Math.abs(minTrajectoryLineCoord.x- maxTrajectoryLineCoord.x) < EPSILON){
                        double averageDistance = (minTrajectoryLineCoord.y + maxTrajectoryLineCoord.y) /2.0;
                        LOGGER.debug("Average Distance " + averageDistance + " minThreshold " + inMinDistanceThreshold + " maxThreshold " + inMaxDistanceThreshold + " time: " + minTrajectoryLineCoord.x);
                        if(minTrajectoryLineCoord.y < inMinDistanceThreshold && maxTrajectoryLineCoord.y > inMaxDistanceThreshold){
                            if(averageDistance < inMinDistanceThreshold){
                                averageDistance = inMinDistanceThreshold;
                            } else if(averageDistance > inMaxDistanceThreshold){
                                averageDistance = inMaxDistanceThreshold;
                            }
                        }
                        Coordinate averageCoord = new Coordinate(minTrajectoryLineCoord.x, averageDistance);
                        proposedCoordList.add(averageCoord);
                        minCoordListCounter++;
                        maxCoordListCounter++;
                    } else{
                        // The earlier point is taken, and the other trajectory's distance at that
                        // time is estimated from its previous point and its pending point.
                        if(minTrajectoryLineCoord.x < maxTrajectoryLineCoord.x){
                            //the min coordinate comes first in time
                            if(maxCoordListCounter>0){

                                Coordinate prevLowerCoord = maxTrajectoryCoordList.get(maxCoordListCounter-1);
                                double distance;
                                // On a flat stretch the previous distance is used directly.
                                if(Math.abs(prevLowerCoord.y - maxTrajectoryLineCoord.y)< EPSILON){
                                    distance = prevLowerCoord.y;
                                } else{
                                    //interpolate the max trajectory distance at the min coordinate's time
                                    distance = ( (minTrajectoryLineCoord.x-prevLowerCoord.x) /(maxTrajectoryLineCoord.x-prevLowerCoord.x) ) * (maxTrajectoryLineCoord.y - prevLowerCoord.y) + prevLowerCoord.y;
                                }
                                // For example, a previous max point (0,200), a pending max point
                                // (10,180) and a min point at time 5 with distance 100 interpolate
                                // to 190 and average to 145.
                                double averageDistance = (distance + minTrajectoryLineCoord.y)/2.0;
                                if(minTrajectoryLineCoord.y < inMinDistanceThreshold && distance > inMaxDistanceThreshold){
                                    if(averageDistance < inMinDistanceThreshold){
                                        averageDistance = inMinDistanceThreshold;
                                    } else if(averageDistance > inMaxDistanceThreshold){
                                        averageDistance = inMaxDistanceThreshold;
                                    }
                                }
                                Coordinate averageCoord = new Coordinate(minTrajectoryLineCoord.x, averageDistance);
                                proposedCoordList.add(averageCoord);
                                minCoordListCounter++;
                            }else{
                               // The max trajectory has not started yet, so only the min threshold
                               // limits this point.
                               double averageDistance =  minTrajectoryLineCoord.y;
                               if(averageDistance < inMinDistanceThreshold){
                                  averageDistance = inMinDistanceThreshold;
                               }
                               Coordinate averageCoord = new Coordinate(minTrajectoryLineCoord.x, averageDistance);
                               proposedCoordList.add(averageCoord);
                               minCoordListCounter++;
                            }
                        } else if(maxTrajectoryLineCoord.x < minTrajectoryLineCoord.x){
                            //the max coordinate comes first in time
                            if(minCoordListCounter>0){
                                // The pending min point lies later, so the min distance at this
                                // max point's time is interpolated from the previous min point.
                                Coordinate prevUpperCoord = minTrajectoryCoordList.get(minCoordListCounter-1);
                                double distance;
                                if(Math.abs(prevUpperCoord.y - minTrajectoryLineCoord.y) < EPSILON){
                                    distance = prevUpperCoord.y;
                                } else{
                                    //interpolate the min trajectory distance at the max coordinate's time
                                    distance = (maxTrajectoryLineCoord.x-prevUpperCoord.x) /(minTrajectoryLineCoord.x-prevUpperCoord.x)  * (minTrajectoryLineCoord.y - prevUpperCoord.y) + prevUpperCoord.y;
                                }
                                double averageDistance = (distance + maxTrajectoryLineCoord.y)/2.0;
                                if(distance < inMinDistanceThreshold && maxTrajectoryLineCoord.y > inMaxDistanceThreshold){
                                    if(averageDistance < inMinDistanceThreshold){
                                        averageDistance = inMinDistanceThreshold;
                                    } else if(averageDistance > inMaxDistanceThreshold){
                                        averageDistance = inMaxDistanceThreshold;
                                    }
                                }
                                Coordinate averageCoord = new Coordinate(maxTrajectoryLineCoord.x, averageDistance);
                                proposedCoordList.add(averageCoord);
                                maxCoordListCounter++;
                            } else{
                               // The min trajectory has not started yet, so only the max threshold
                               // limits this point.
                               double averageDistance =   maxTrajectoryLineCoord.y;
                               if(averageDistance > inMaxDistanceThreshold){
                                  averageDistance = inMaxDistanceThreshold;
                               }
                               Coordinate averageCoord = new Coordinate(maxTrajectoryLineCoord.x, averageDistance);
                               proposedCoordList.add(averageCoord);
                               maxCoordListCounter++;
                            }

                        }
                    }
                }
            }

            // Each point is applied in merge order, with null and -1, -1 for the first three
            // arguments of updateCurrentPosition.
            for(Coordinate coord : proposedCoordList){
                double time = coord.x;
                double distance  = coord.y;
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Rgc" + inRgc.getId() + " moving to distance: " + distance + " at time :" + time);
                }
                inRgc.updateCurrentPosition(null,-1,-1, distance, time);
            }

            // The time spent is the span from the first merged point to the last. The list is
            // non-empty because both limit lists hold at least one segment.
            inRgc.incrementTimeSpentInCollisionAvoidance(proposedCoordList.get(proposedCoordList.size()-1).x - proposedCoordList.get(0).x);

        }
    }
    /**
     * Returns true when the proposed distance lies on the far side of the threshold: below it for
     * a min bound, above it for a max bound. The caller then snaps the distance to the threshold.
     */
    private boolean isNotNecessaryToMoveBeyondBoundary(boolean inIsMinThreshold,double inThresholdDistance, double inProposedMoveDistance){
       return inIsMinThreshold ? Double.compare(inProposedMoveDistance,inThresholdDistance)<0 : Double.compare(inProposedMoveDistance,inThresholdDistance) > 0;
    }


    /**
     * Follows one bounding trajectory point by point, snapping each distance so that it never
     * crosses the rgc's own threshold.
     */
    private void navigateRgcToSingleBoundedCollisionFreeZone(@NotNull RgcStatus inRgc, double inThresholdDistance, @NotNull List<LineSegment> inBoundingTrajectory, boolean inIsMinThreshold){
        if (inRgc == null) {
            LOGGER.debug("Input rgc was null, no need to perform collision avoidance.");
            return;
        }
        List<Coordinate> boundingCoordList = new ArrayList<>();
        // Both ends of every segment are added, so segments that chain end to start produce a
        // repeated shared point.
        for(LineSegment ls: inBoundingTrajectory){
            //time,distance at start and end of line segment
            boundingCoordList.add(ls.getCoordinate(0));
            boundingCoordList.add(ls.getCoordinate(1));
        }

        for(Coordinate coord : boundingCoordList){
            double time = coord.x;
            double distance  = coord.y;
            // The che-zone warning uses the bound's distance before it is snapped to the
            // threshold.
            if(!inRgc.isWithinCheZone(distance)){
                LOGGER.warn("Computed virtual distance: " + distance + " at time: " + time + " for rgc" + inRgc.getId() +" worker [" + inRgc.getWorker().getNameKey() + "] to perform collision avoidance maneuver is outside of the che zone");
            }
            // A point exactly matching the rgc's current distance and time is skipped, for example
            // a repeated shared endpoint where the rgc already sits.
            if(Double.compare(distance, inRgc.getCurrentDistAlongTrack())==0 && Double.compare(time,inRgc.getCurrentTime())==0){
                continue;
            }
            // For example, with a min threshold of 100, a bound point at 95 becomes 100, while a
            // point at 130 is kept.
            if(isNotNecessaryToMoveBeyondBoundary(inIsMinThreshold,inThresholdDistance,distance)){
                distance = inThresholdDistance;
            }
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Rgc" + inRgc.getId() + " moving to distance: " + distance + " at time :" + time);
            }
            inRgc.updateCurrentPosition(null,-1,-1, distance, time);
        }
        // Time spent runs from the first segment's start time to the last segment's end time.
        inRgc.incrementTimeSpentInCollisionAvoidance(inBoundingTrajectory.get(inBoundingTrajectory.size()-1).getCoordinate(1).x - inBoundingTrajectory.get(0).getCoordinate(0).x);
    }

    /**
     * Compares the end times of the two lists' last segments. Both lists must be non-empty, which
     * the callers ensure by skipping empty results.
     */
    private boolean doesProposedTrajectoryExtendCurrent(List<LineSegment> inProposedTrajectory, List<LineSegment> inCurrentTrajectory ){
        if(inCurrentTrajectory == null){
            return false;
        }
        if(inProposedTrajectory == null){
            return false;
        }
        return inProposedTrajectory.get(inProposedTrajectory.size()-1).getCoordinate(1).x > inCurrentTrajectory.get(inCurrentTrajectory.size()-1).getCoordinate(1).x;
    }

     private static final Logger LOGGER = Logger.getLogger(RgcCollisionFreePathGenerator.class);

    /**
     * Tolerance used in the dual merge for treating two times as equal and a segment as flat.
     */
    private static double EPSILON = 1e-06;

}
