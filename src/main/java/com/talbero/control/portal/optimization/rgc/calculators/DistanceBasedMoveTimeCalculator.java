package com.talbero.control.portal.optimization.rgc.calculators;

import com.talbero.control.portal.optimization.rgc.RgcStatus;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.spatial.util.JTSUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineSegment;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DistanceBasedMoveTimeCalculator extends AbstractRgcCalculator implements IRgcMoveTimeCalculator<IRgcWorker, IRgcMove> {

    private LineString _anchorLineString;

    protected IRgcModel _rgcModel;

    protected final static double CONTAINERHEIGHT = 0;
    protected final static double CONVERSION_FACTOR_CM_TO_M = 0.01;

    //Init

    /**
     * {@inheritDoc}
     */
    public void init(IRgcModel inModel, IRgcSchedulerConfigurationProvider inConfigProvider) {
        super.init(inModel, inConfigProvider);
    }

    /**
     * {@inheritDoc}
     */
    public void initialize() {
        setAnchorLineString(_rgcModel.getAnchorLineString());
    }

    void setAnchorLineString(@NotNull LineString inAnchorLineString) {
        _anchorLineString = inAnchorLineString;
    }


    /**
     * {@inheritDoc}
     */
    public boolean isAssignable(@NotNull IRgcWorker inWorker, @NotNull IRgcMove inMove) {
        // A worker can take a move only if it can reach both the pickup and the drop waypoint.
        return inWorker.isAccessible(inMove.getStartWaypoint()) && inWorker.isAccessible(inMove.getEndWaypoint());
    }

    /**
     * {@inheritDoc}
     */
    public double getUnladenTravelTime(@NotNull IRgcWorker inWorker, @NotNull IRgcMove inMove1, @NotNull IRgcMove inMove2) {
        // Empty travel runs from where the first move drops to where the second move picks up.
        return getUnladenTravelTime(inWorker, inMove1.getEndWaypoint(), inMove2.getStartWaypoint());
    }

    /**
     * {@inheritDoc}
     */
    public void setRgcModel(IRgcModel inModel) {
        _rgcModel = inModel;
    }

    /**
     * {@inheritDoc}
     */
    public double getUnladenTravelTime(@NotNull IRgcWorker inWorker, @NotNull IRgcWaypoint inFromWaypoint, @NotNull IRgcWaypoint inToWaypoint) {
    	double unladenGantryVelocity = inWorker.getKinematicConstants().getAverageUnladenGantryVelocity();
		double unladenTrolleyVelocity = inWorker.getKinematicConstants().getAverageUnladenTrolleyVelocity();
		
		double metersInTrack = computeInTrackDistanceInMeters(inFromWaypoint, inToWaypoint);
		double metersCrossTrack = computeCrossTrackDistanceInMeters(inFromWaypoint, inToWaypoint);
        
		// The result is the longer of the two axis times, so gantry and trolley are treated as
		// moving at the same time and the slower axis decides.
		return Math.max(calculateTime(metersInTrack, unladenGantryVelocity), calculateTime(metersCrossTrack, unladenTrolleyVelocity));   
    }

    public double getUnladenTravelTimeFromArbitraryLoc(@NotNull RgcStatus inRgc, double inAlongTrackDistanceTarget, @NotNull IRgcWaypoint inToWaypoint){
    	double unladenGantryVelocity = inRgc.getWorker().getKinematicConstants().getAverageUnladenGantryVelocity();
		double unladenTrolleyVelocity = inRgc.getWorker().getKinematicConstants().getAverageUnladenTrolleyVelocity();
		
		Point waypointProjection = JTSUtils.getProjectionPoint(_anchorLineString, inToWaypoint.getCentroid());
		Point rgcProjection = JTSUtils.getProjectionPoint(_anchorLineString, inRgc.getCurrentPosition().getCentroid());
		
		// The current along-track distance and the target are taken in the same centimetre units
		// as the coordinates.
		double metersInTrack = convertToMeters(Math.abs(inRgc.getCurrentDistAlongTrack() - inAlongTrackDistanceTarget));
		// The first argument already lies on the anchor line, so its own offset is 0 and the
		// result is the unsigned perpendicular distance of the second point.
		double metersCrossTrackWaypoint = computeCrossTrackDistanceInMeters(waypointProjection, inToWaypoint.getCentroid());
		double metersCrossTrackRgc = computeCrossTrackDistanceInMeters(rgcProjection, inRgc.getCurrentPosition().getCentroid());
		
		double metersCrossTrack;
		
		// The raw offset vectors are only used for the sign of their dot product, so their units
		// do not matter here.
		double x1 = inRgc.getCurrentPosition().getCentroid().getX() - rgcProjection.getX();
		double y1 = inRgc.getCurrentPosition().getCentroid().getY() - rgcProjection.getY();
		
		double x2 = inToWaypoint.getCentroid().getX() - waypointProjection.getX();
		double y2 = inToWaypoint.getCentroid().getY() - waypointProjection.getY();
		
		//if rgc and waypoint seperated by crosstrack go in opposite directions then
		//if (x1,y1) dot products (x2,y2)) is negative else positive 
		
		if (x1*x2 + y1*y2 >= 0) {
			//if both cross tracks go in same direction
			metersCrossTrack = Math.abs(metersCrossTrackRgc - metersCrossTrackWaypoint);
		} else {
			metersCrossTrack = Math.abs(metersCrossTrackRgc) + Math.abs(metersCrossTrackWaypoint); 
		}
		
		
		return Math.max(calculateTime(metersInTrack, unladenGantryVelocity), calculateTime(metersCrossTrack, unladenTrolleyVelocity));
    }
    public double getLadenCarryTime(@NotNull IRgcWorker inWorker, @NotNull IRgcMove inMove) {
    	double ladenGantryVelocity = inWorker.getKinematicConstants().getAverageLadenGantryVelocity();
		double ladenTrolleyVelocity = inWorker.getKinematicConstants().getAverageLadenTrolleyVelocity();
		
		double metersInTrack = computeInTrackDistanceInMeters(inMove.getStartWaypoint(), inMove.getEndWaypoint());
		double metersCrossTrack = computeCrossTrackDistanceInMeters(inMove.getStartWaypoint(), inMove.getEndWaypoint());
        
		return Math.max(calculateTime(metersInTrack, ladenGantryVelocity), calculateTime(metersCrossTrack, ladenTrolleyVelocity));   
    }

    

    /**
     * The lift distance is the gap between the spreader's maximum height and the container height,
     * both in centimetres. With CONTAINERHEIGHT at 0, heightCm is 0 for any non-zero tier, so a
     * 1800 cm spreader height gives 18 m.
     */
    public double getLiftTime(@NotNull IRgcWorker inWorker, @NotNull IRgcMove inMove){
        double heightCm = ((1.0/inMove.getStartWaypoint().getTier())*CONTAINERHEIGHT);
		double ascSpreaderHeightCm = (inWorker.getKinematicConstants().getMaximumGantrySpreaderHeight());
		double absDistance = convertToMeters(Math.abs(ascSpreaderHeightCm - heightCm));
		double liftVelocity = inWorker.getKinematicConstants().getAverageLadenLiftVelocity();
		return calculateTime(absDistance, liftVelocity);
    }
   
    /**
     * Uses the same distance as getLiftTime and differs only in taking the laden set velocity.
     */
    public double getSetTime(@NotNull IRgcWorker inWorker, @NotNull IRgcMove inMove){
    	double heightCm = ((1.0/inMove.getStartWaypoint().getTier())*CONTAINERHEIGHT);
		double ascSpreaderHeightCm = (inWorker.getKinematicConstants().getMaximumGantrySpreaderHeight());
		
		double absDistance = convertToMeters(Math.abs(ascSpreaderHeightCm - heightCm));
		double setVelocity = inWorker.getKinematicConstants().getAverageLadenSetVelocity();
		return calculateTime(absDistance, setVelocity);
    }

    /**
     * Double division never throws: a zero velocity yields Infinity, and a zero distance over a
     * zero velocity yields NaN.
     */
    private double calculateTime(double inDistance, double inVelocity)  {
    	return inDistance/inVelocity;
    }

    public double computeCrossTrackDistanceInMeters(IRgcWaypoint inWaypoint1, IRgcWaypoint inWaypoint2) {
    	//Get projection point on to the line
    	Point projPoint1 = JTSUtils.getProjectionPoint(_anchorLineString, inWaypoint1.getCentroid());
    	//Compute unit normal at this projection point
    	LineSegment normal1 = computeUnitNormal(projPoint1, _anchorLineString);
    	
    	//Do similar thing for inWaypoint2
    	Point projPoint2 = JTSUtils.getProjectionPoint(_anchorLineString, inWaypoint2.getCentroid());
    	LineSegment normal2 = computeUnitNormal(projPoint2, _anchorLineString);
    	
    	//take dotproduct of the vector formed by projectPoint to inWaypoint with the unit normal 
    	//to determine if the 2 cross track distances are in opposite directions
    	double x1 = inWaypoint1.getCentroid().getCoordinate().x - projPoint1.getCoordinate().x;
    	double y1 = inWaypoint1.getCentroid().getCoordinate().y - projPoint1.getCoordinate().y;
    	
    	double x2 = inWaypoint2.getCentroid().getCoordinate().x - projPoint2.getCoordinate().x;
    	double y2 = inWaypoint2.getCentroid().getCoordinate().y - projPoint2.getCoordinate().y;
    	
    	// Only the sign of each dot product matters, so the length of the normal does not affect
    	// the result.
    	double dotProd1 = x1 * (normal1.getCoordinate(1).x - normal1.getCoordinate(0).x) + y1 * (normal1.getCoordinate(1).y - normal1.getCoordinate(0).y);
    	double dotProd2 = x2 * (normal2.getCoordinate(1).x - normal2.getCoordinate(0).x) + y2 * (normal2.getCoordinate(1).y - normal2.getCoordinate(0).y);
  
    	//the actual worker trajectory path on the aisle is the absolute difference of the two cross distances
    	//if both cross track distances are in the same direction
    	if (dotProd1 * dotProd2 >= 0) {
    		// Offsets are measured in coordinate units, treated as centimetres. Offsets of 300 cm
    		// and 500 cm on the same side give 2 m.
    		return convertToMeters(Math.abs(Math.abs(projPoint1.distance(inWaypoint1.getCentroid()))
                    - Math.abs(projPoint2.distance(inWaypoint2.getCentroid()))));	
    	} else {
    		//different directions
    		return convertToMeters(Math.abs(Math.abs(projPoint1.distance(inWaypoint1.getCentroid()))
    				+ Math.abs(projPoint2.distance(inWaypoint2.getCentroid()))));
    	}

        
    }
    
    public double computeCrossTrackDistanceInMeters(Point inCentroid1, Point inCentroid2) {
    	//Get projection point on to the line
    	Point projPoint1 = JTSUtils.getProjectionPoint(_anchorLineString, inCentroid1);
    	//Compute unit normal at this projection point
    	LineSegment normal1 = computeUnitNormal(projPoint1, _anchorLineString);

    	//Do similar thing for inCentroid2
    	Point projPoint2 = JTSUtils.getProjectionPoint(_anchorLineString, inCentroid2);
    	LineSegment normal2 = computeUnitNormal(projPoint2, _anchorLineString);

    	//take dotproduct of the vector formed by projectPoint to inCentroid with the unit normal 
    	//to determine if the 2 cross track distances are in opposite directions
    	double x1 = inCentroid1.getCoordinate().x - projPoint1.getCoordinate().x;
    	double y1 = inCentroid1.getCoordinate().y - projPoint1.getCoordinate().y;

    	double x2 = inCentroid2.getCoordinate().x - projPoint2.getCoordinate().x;
    	double y2 = inCentroid2.getCoordinate().y - projPoint2.getCoordinate().y;

    	double dotProd1 = x1 * normal1.getCoordinate(0).x + y1 * normal1.getCoordinate(0).y;
    	double dotProd2 = x2 * normal2.getCoordinate(0).x + y2 * normal2.getCoordinate(0).y;

    	//the actual worker trajectory path on the aisle is the absolute difference of the two cross distances
    	//if both cross track distances are in the same direction
    	if (dotProd1 * dotProd2 >= 0) {
    		return convertToMeters(Math.abs(Math.abs(projPoint1.distance(inCentroid1))
    				- Math.abs(projPoint2.distance(inCentroid2))));	
    	} else {
    		//different directions
    		return convertToMeters(Math.abs(Math.abs(projPoint1.distance(inCentroid1))
    				+ Math.abs(projPoint2.distance(inCentroid2))));
    	}


    }
    
    
    /**
     * The difference of the two positions measured along the anchor line, for example 1200 cm and
     * 4200 cm give 30 m.
     */
    public double computeInTrackDistanceInMeters(IRgcWaypoint inWaypoint1, IRgcWaypoint inWaypoint2) {
    	return convertToMeters(Math.abs(JTSUtils.getDistanceAlongLineString(_anchorLineString, inWaypoint1.getCentroid()) -
    			JTSUtils.getDistanceAlongLineString(_anchorLineString, inWaypoint2.getCentroid())));
    }
    
    /**
     * Requires a line string with at least two points, because the fallback reads points
     * numPointsInLine-2 and numPointsInLine-1. Returns a segment that starts at the projected
     * point and points off the track.
     */
    public LineSegment computeUnitNormal(Point inProjectedPoint, LineString inLineString) {
    	//Find the segment of the line string on which the projected point lies;
    	//falls back to the last segment if none matches
    	int numPointsInLine = inLineString.getNumPoints();
    	
    	
    	// The first segment that passes the test wins, so on a bent line an earlier segment can be
    	// chosen over the one that actually contains the point.
    	for (int i = 1; i< numPointsInLine; i++) {
    		//The projected point is closer to the segment start than the segment is long
    		if (inProjectedPoint.distance(inLineString.getPointN(i-1)) < inLineString.getPointN(i).distance(inLineString.getPointN(i-1))) {
    	    	//Compute the normal to the in-track vector in the plane of the aisle
    			    		    		
    	    	double inTrackVectorX = inLineString.getPointN(i-1).getX() - inLineString.getPointN(i).getX();
    	    	double inTrackVectorY = inLineString.getPointN(i-1).getY() - inLineString.getPointN(i).getY();
    	    	double inTrackVectorZ = 0.0;
    	    	
    	    	double outOfPlaneVectorX = 0.0;
    	    	double outOfPlaneVectorY = 0.0;
    	    	double outOfPlaneVectorZ = 1; //Since we have a X-Y plane, any vector in this plane that needs a perpendicular vector 
    	    	// will always have an out of plane vector as z axis
    	    	
    	    	double normalX = inTrackVectorY * outOfPlaneVectorZ - inTrackVectorZ * outOfPlaneVectorY;
    	    	double normalY = - (inTrackVectorX * outOfPlaneVectorZ - outOfPlaneVectorX * inTrackVectorZ);
    	    	
    	    	// The normal keeps the segment's length and is not scaled to length 1. Only its
    	    	// direction is used by callers.
    	    	Coordinate offTrackCoordinate = new Coordinate(normalX + inProjectedPoint.getX(), normalY + inProjectedPoint.getY(), 0);

    	    	return new LineSegment(inProjectedPoint.getCoordinate(), offTrackCoordinate);
    		}
    	}
    	
    	
    	
    	
    	// The fallback uses the last segment's direction, so a projection beyond every test still
    	// gets a consistent normal.
    	double inTrackVectorX = inLineString.getPointN(numPointsInLine-2).getX() - inLineString.getPointN(numPointsInLine-1).getX();
    	double inTrackVectorY = inLineString.getPointN(numPointsInLine-2).getY() - inLineString.getPointN(numPointsInLine-1).getY();
    	double inTrackVectorZ = 0.0;
    	
    	double outOfPlaneVectorX = 0.0;
    	double outOfPlaneVectorY = 0.0;
    	double outOfPlaneVectorZ = 1; //Since we have a X-Y plane, any vector in this plane that needs a perpendicular vector 
    	// will always have an out of plane vector as z axis
    	
    	double normalX = inTrackVectorY * outOfPlaneVectorZ - inTrackVectorZ * outOfPlaneVectorY;
    	double normalY = - (inTrackVectorX * outOfPlaneVectorZ - outOfPlaneVectorX * inTrackVectorZ);
    	
    	Coordinate offTrackCoordinate = new Coordinate(normalX + inProjectedPoint.getX(), normalY + inProjectedPoint.getY(), 0);

    	return new LineSegment(inProjectedPoint.getCoordinate(), offTrackCoordinate);
    }

    /**
     * Distances stored in the model and geometry are assumed to be in centimetres, and all times
     * are computed from metres.
     */
    protected double convertToMeters(double inCentimeters) {
        return inCentimeters * CONVERSION_FACTOR_CM_TO_M;
    }

    private static final Logger LOGGER = Logger.getLogger(DistanceBasedMoveTimeCalculator.class);
}
