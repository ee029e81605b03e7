/*
 * Holds the attributes that the results builder derives for one candidate placement of a unit on a
 * rail car position, exposed as plain getters and setters that the optimization framework reads
 * through the Results interface. RailAutoStowResultsBuilder.buildResults fills it from the
 * assignment decision variable: the unit, the car position, unit type flags, car capability flags,
 * tier, costs, dwell days, restow count and a cached stack distance. Every field is a mutable slot
 * with no validation, so a value stays as last written until a setter replaces it. Object fields
 * start as null, flags as false and numeric fields as zero until set.
 */
package com.talbero.control.business.ras.autostow.solution;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.rise.soln.Results;
import com.talbero.yard.business.model.RailTrack;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RailAutoStowResults implements Results {

	/**
	 * Marked not-null, but it returns null until setRasUnit runs, for example when buildResults
	 * returns early because the decision variable is unassigned.
	 */
	@NotNull
	public RasUnit getRasUnit() {
		return _rasUnit;
	}

	public void setRasUnit(RasUnit inRasUnit) {
		_rasUnit = inRasUnit;
	}

	/**
	 * Also null until set, despite the annotation; buildResults writes it from the decision
	 * variable's car position.
	 */
	@NotNull
	public RasPosition getRasCarPosition() {
		return _rasCarPosition;
	}

	public void setRasCarPosition(RasPosition inRasCarPosition) {
		_rasCarPosition = inRasCarPosition;
	}

	/**
	 * Returns the list reference that was stored, so changes made through it are seen by every
	 * holder of that list.
	 */
	@NotNull
	public List<RasPosition> getInitialSolutionPositions() {
		return _initialSolutionPositions;
	}

	/**
	 * Stores the caller's list itself rather than a copy.
	 */
	public void setInitialSolutionPositions(@NotNull List<RasPosition> inInitialSolutionPositions) {
		_initialSolutionPositions = inInitialSolutionPositions;
	}


	public boolean isSlotInfeasible() {
		return _isSlotInfeasible;
	}

	public void setSlotInfeasible(boolean inSlotInfeasible) {
		_isSlotInfeasible = inSlotInfeasible;
	}

	public boolean isDoubleStackCar() {
		return _isDoubleStackCar;
	}

	public void setDoubleStackCar(boolean inDoubleStackCar) {
		_isDoubleStackCar = inDoubleStackCar;
	}

	/**
	 * buildResults sets this to true for every assigned unit, whatever its type.
	 */
	public boolean isSkipHiCubeBonus() {
		return _isSkipHiCubeBonus;
	}

	public void setSkipHiCubeBonus(boolean inSkipHiCubeBonus) {
		_isSkipHiCubeBonus = inSkipHiCubeBonus;
	}

	public boolean isHazardous() {
		return _isHazardous;
	}

	public double getPlatformWeightCapacity() {
		return _platformWeightCapacity;
	}

	public double getUnitWeight() {
		return _unitWeight;
	}

	/**
	 * True when the unit's basic length equals BASIC20; buildResults only checks the car for a
	 * 20-only capability when this is true.
	 */
	public boolean is20FtUnit() {
		return _is20FtUnit;
	}

	public void setIs20FtUnit(boolean inIs20FtUnit) {
		_is20FtUnit = inIs20FtUnit;
	}

	/**
	 * Boxes the primitive field, so the result is never null and reads 0 until setPostTier runs.
	 */
	public Long getPostTier() {
		return _postTier;
	}

	public boolean isHiCubeUnit() {
		return _isHiCubeUnit;
	}

	public void setHiCubeUnit(boolean inHiCubeUnit) {
		_isHiCubeUnit = inHiCubeUnit;
	}

	public void setHazardous(boolean inHazardous) {
		_isHazardous = inHazardous;
	}

	public boolean isTank() {
		return _isTank;
	}

	public void setTank(boolean inTank) {
		_isTank = inTank;
	}

	/**
	 * buildResults stores the negation of the hub check for the car visit's discharge point.
	 */
	public boolean isNo40SpaceOnThisHub() {
		return _isNo40SpaceOnThisHub;
	}

	public void setNo40SpaceOnThisHub(boolean inNo40SpaceOnThisHub) {
		_isNo40SpaceOnThisHub = inNo40SpaceOnThisHub;
	}

	/**
	 * Only computed for 20 ft units; for any other unit buildResults stores false here.
	 */
	public boolean isRailCarAcceptOnly20s() {
		return _isRailCarAcceptOnly20s;
	}

	public void setRailCarAcceptOnly20s(boolean inRailCarAcceptOnly20s) {
		_isRailCarAcceptOnly20s = inRailCarAcceptOnly20s;
	}

	/**
	 * Takes a primitive long; buildResults passes the tier of the car position's location.
	 */
	public void setPostTier(long inPostTier) {
		_postTier = inPostTier;
	}

	public void setPlatformWeightCapacity(double inPlatformWeightCapacity) {
		_platformWeightCapacity = inPlatformWeightCapacity;
	}

	public void setUnitWeight(double inUnitWeight) {
		_unitWeight = inUnitWeight;
	}

	public boolean isSkipPenaltiesForNSPatterns() {
		return _isSkipPenaltiesForNSPatterns;
	}

	public void setSkipPenaltiesForNSPatterns(boolean inSkipPenaltiesForNSPatterns) {
		_isSkipPenaltiesForNSPatterns = inSkipPenaltiesForNSPatterns;
	}

	/**
	 * buildResults writes this only for car load patterns outside the four north/south patterns;
	 * otherwise it keeps its prior value.
	 */
	public long getTrackFlowCost() {
		return _trackFlowCost;
	}

	public void setTrackFlowCost(long inTrackFlowCost) {
		_trackFlowCost = inTrackFlowCost;
	}

	/**
	 * buildResults sets this to 1 for each assigned unit.
	 */
	public long getPutCheCost() {
		return _putCheCost;
	}

	public void setPutCheCost(long inPutCheCost) {
		_putCheCost = inPutCheCost;
	}

	public boolean isStowPatternViolated() {
		return _isStowPatternViolated;
	}

	public void setStowPatternViolated(boolean inStowPatternViolated) {
		_isStowPatternViolated = inStowPatternViolated;
	}

	public boolean isTrackWisePlanning() {
		return _isTrackWisePlanning;
	}

	public void setTrackWisePlanning(boolean inTrackWisePlanning) {
		_isTrackWisePlanning = inTrackWisePlanning;
	}

	public RasPosition getLastChosenPos() {
		return _lastChosenPos;
	}

	public void setLastChosenPos(RasPosition inLastChosenPos) {
		_lastChosenPos = inLastChosenPos;
	}

	public Che getLastPutChe() {
		return _lastPutChe;
	}

	public void setLastPutChe(Che inLastPutChe) {
		_lastPutChe = inLastPutChe;
	}

	public Che getCurrentPutChe() {
		return _currentPutChe;
	}

	public void setCurrentPutChe(Che inCurrentPutChe) {
		_currentPutChe = inCurrentPutChe;
	}

	public boolean isPutCheBlocked() {
		return _isPutCheBlocked;
	}

	public void setPutCheBlocked(boolean inPutCheBlocked) {
		_isPutCheBlocked = inPutCheBlocked;
	}

	/**
	 * Holds a whole number when set by buildResults, because the unit's dwell days are passed
	 * through longValue first, so 2.7 days is stored as 2.0.
	 */
	public double getUnitDwelldays() {
		return _unitDwelldays;
	}

	public void setUnitDwelldays(double inUnitDwelldays) {
		_unitDwelldays = inUnitDwelldays;
	}

	public double getUnitSlotXcoord() {
		return _unitSlotXcoord;
	}

	public void setUnitSlotXcoord(double inValue) {
		_unitSlotXcoord = inValue;
	}

	public double getCarSlotXcoord() {
		return _carSlotXcoord;
	}

	public void setCarSlotXcoord(double inValue) {
		_carSlotXcoord = inValue;
	}

	public boolean isPutCheTooClose() {
		return _isPutCheTooClose;
	}

	public void setPutCheTooClose(boolean inPutCheTooClose) {
		_isPutCheTooClose = inPutCheTooClose;
	}

	public long getCheTravelFactor() {
		return _cheTravelFactor;
	}

	public void setCheTravelFactor(long inCheTravelFactor) {
		_cheTravelFactor = inCheTravelFactor;
	}

	public long getTrackSideDelay() {
		return _trackSideDelay;
	}

	public void setTrackSideDelay(long inTrackSideDelay) {
		_trackSideDelay = inTrackSideDelay;
	}

	/**
	 * buildResults copies the unit's rehandle count here, but only outside the north/south
	 * patterns.
	 */
	public int getReStowCount() {
		return _reStowCount;
	}

	public void setReStowCount(int inReStowCount) {
		_reStowCount = inReStowCount;
	}

	public RailTrack getCurrentTrack() {
		return _currentTrack;
	}

	public void setCurrentTrack(RailTrack inCurrentTrack) {
		_currentTrack = inCurrentTrack;
	}

	public RailTrack getLastTrack() {
		return _lastTrack;
	}

	public void setLastTrack(RailTrack inLastTrack) {
		_lastTrack = inLastTrack;
	}

	public int getCurrentMoveRow() {
		return _currentMoveRow;
	}

	public void setCurrentMoveRow(int inCurrentMoveRow) {
		_currentMoveRow = inCurrentMoveRow;
	}

	public int getLastMoveRow() {
		return _lastMoveRow;
	}

	public void setLastMoveRow(int inLastMoveRow) {
		_lastMoveRow = inLastMoveRow;
	}

	public int getBlockImpactScore() {
		return _blockImpactScore;
	}

	public void setBlockImpactScore(int inBlockImpactScore) {
		_blockImpactScore = inBlockImpactScore;
	}

	public int getBlockImpactLowLoadScore() {
		return _blockImpactLowLoadScore;
	}

	public void setBlockImpactLowLoadScore(int inBlockImpactLowLoadScore) {
		_blockImpactLowLoadScore = inBlockImpactLowLoadScore;
	}

	public PointOfWork getCurrentMovePow() {
		return _currentMovePow;
	}

	public void setCurrentMovePow(PointOfWork inCurrentMovePow) {
		_currentMovePow = inCurrentMovePow;
	}

	public PointOfWork getLastMovePow() {
		return _lastMovePow;
	}

	public void setLastMovePow(PointOfWork inLastMovePow) {
		_lastMovePow = inLastMovePow;
	}

	/**
	 * Unlike the primitive fields, the two move time fields are boxed and can be null.
	 */
	public Long getLastMoveTime() {
		return _lastMoveTime;
	}

	public void setLastMoveTime(Long inLastMoveTime) {
		_lastMoveTime = inLastMoveTime;
	}

	public Long getCurrentMoveTime() {
		return _currentMoveTime;
	}

	public void setCurrentMoveTime(Long inCurrentMoveTime) {
		_currentMoveTime = inCurrentMoveTime;
	}

	public WorkQueue getWorkQueue() {
		return _workQueue;
	}

	public void setWorkQueue(WorkQueue inWorkQueue) {
		_workQueue = inWorkQueue;
	}

	public boolean isUnitInYard() {
		return _isUnitInYard;
	}

	public void setUnitInYard(boolean inUnitInYard) {
		_isUnitInYard = inUnitInYard;
	}

	/**
	 * Car distance in centimetres plus a small offset that depends on the car visit's direction
	 * flag; set only outside the north/south patterns.
	 */
	public long getCachedStackDistance() {
		return _cachedStackDistance;
	}

	public void setCachedStackDistance(long inCachedStackDistance) {
		_cachedStackDistance = inCachedStackDistance;
	}

	@Override
	public void copyValueOf(Results inOther) {
		RailAutoStowResults o = (RailAutoStowResults) inOther;
	}


	@Override
	public Results safeClone() {
		RailAutoStowResults safeCopy = new RailAutoStowResults();
		return safeCopy;
	}

	@Override
	public boolean deepEquals(Results inOther) {
		RailAutoStowResults o = (RailAutoStowResults) inOther;
		return true;
	}

	/**
	 * Identify the assignment these results describe; both come from the decision variable.
	 */
	private RasUnit _rasUnit;
	private RasPosition _rasCarPosition;

	private RasPosition _lastChosenPos;

	/**
	 * Shared with the decision variable, not copied.
	 */
	private List<RasPosition> _initialSolutionPositions;

	private Che _lastPutChe;
	private Che _currentPutChe;

	private RailTrack _currentTrack;
	private RailTrack _lastTrack;

	private PointOfWork _currentMovePow;
	private PointOfWork _lastMovePow;

	private Long _lastMoveTime;
	private Long _currentMoveTime;

	private WorkQueue _workQueue;

	/**
	 * Unit and car attribute flags, all false until a setter runs.
	 */
	private boolean _isSlotInfeasible;
	private boolean _isDoubleStackCar;
	private boolean _isSkipHiCubeBonus;
	private boolean _isHazardous;
	private boolean _is20FtUnit;
	private boolean _isHiCubeUnit;
	private boolean _isTank;
	private boolean _isNo40SpaceOnThisHub;
	private boolean _isRailCarAcceptOnly20s;

	/**
	 * Planning and equipment state flags, also false by default.
	 */
	private boolean _isSkipPenaltiesForNSPatterns;
	private boolean _isStowPatternViolated;
	private boolean _isTrackWisePlanning;
	private boolean _isPutCheBlocked;
	private boolean _isPutCheTooClose;
	private boolean _isUnitInYard;


	/**
	 * Capacity, dwell, coordinate and tier values default to zero.
	 */
	private double _platformWeightCapacity;
	private double _unitDwelldays;
	private double _unitSlotXcoord;
	private double _carSlotXcoord;
	private long _postTier;

	/**
	 * Cost and timing figures, zero until set.
	 */
	private long _trackFlowCost;
	private long _putCheCost;
	private long _cheTravelFactor;
	private long _trackSideDelay;

	private long _cachedStackDistance;

	/**
	 * Counters and row indexes, zero until set.
	 */
	private int _reStowCount;
	private int _currentMoveRow;
	private int _lastMoveRow;
	private int _blockImpactScore;
	private int _blockImpactLowLoadScore;

	private double _unitWeight;
}
