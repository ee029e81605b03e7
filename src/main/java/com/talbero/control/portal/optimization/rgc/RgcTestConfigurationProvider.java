/*
 * Wraps another scheduler configuration provider so tests can override selected settings without
 * changing it. Setters store values in a local optional-properties map under private string keys
 * and log each one. Most getters first look for a value of the expected class under their key and
 * otherwise return the wrapped provider's answer. Some answers ignore the wrapped provider: model
 * logging is reported as off, and the hold-validation event lists are built here. A static factory
 * builds a default instance whose reader components and calculators are created fresh on every
 * call.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.business.rgc.reader.IRgcModelReaderComponent;
import com.talbero.control.business.rgc.reader.RgcCheFinderComponent;
import com.talbero.control.business.rgc.reader.RgcHoldComponent;
import com.talbero.control.business.rgc.reader.RgcLayoutComponent;
import com.talbero.control.business.rgc.reader.RgcMovePairingComponent;
import com.talbero.control.business.rgc.reader.RgcMoveValidationComponent;
import com.talbero.control.business.rgc.reader.RgcOngoingMoveComponent;
import com.talbero.control.business.rgc.reader.RgcWorkInstructionQueryComponent;
import com.talbero.control.portal.optimization.rgc.calculators.DistanceBasedMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCalculators;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCheZoneCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcPositionCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcResultsModelCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCalculators;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCheZoneCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcPositionCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcResultsModelCalculator;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcKinematicConstants;
import com.talbero.framework.configuration.Config;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.services.business.rules.EventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Decorator over a backing provider: once a setter has stored a value, the matching getter returns
 * it instead of the backing value for the rest of this object's life, since nothing shown removes
 * an override.
 */
public class RgcTestConfigurationProvider implements IRgcSchedulerConfigurationProvider {

	/**
	 * Receives pass-through calls and supplies any setting that has no override; it is not
	 * null-checked, so a null backing makes the first delegated call throw NullPointerException.
	 */
	private final IRgcSchedulerConfigurationProvider _backing;
	
	/**
	 * Only stores the backing provider; the override map is already built by its field initializer
	 * before this body runs, so every getter can use it immediately.
	 */
	public RgcTestConfigurationProvider(IRgcSchedulerConfigurationProvider inBacking) {
		_backing = inBacking;
	}

	@Override
	public String getConfigValue(final String inKey) {
		return _backing.getConfigValue(inKey);
	}

	@Override
	public String getConfigValue(final Config inConfig) {
		return _backing.getConfigValue(inConfig);
	}

	@Override
	public void setProblemSolver(IProblemSolver inProblemSolver) {
		_backing.setProblemSolver(inProblemSolver);
	}
	
	@Override
	public IProblemSolver getProblemSolver() {
		return _backing.getProblemSolver();
	}

	@Nullable
	@Override
	public String getComponentName() {
		return _backing.getComponentName();
	}

	@Override
	public double getDifferenceInWorkTolerance() {
		// The Double.class check pairs with the cast below: setDifferentInWorkTolerance stores an
		// autoboxed Double, and the (double) cast on an Object unboxes it through Double.
		if (_overrideProperties.containsOptionalProperty(DIFFERENCE_IN_WORK_TOLERANCE, Double.class)) {
			return (double) _overrideProperties.getOptionalProperty(DIFFERENCE_IN_WORK_TOLERANCE);
		}
		return _backing.getDifferenceInWorkTolerance();
	}
	
	@Override
	public String getOutputPath() {
		if (_overrideProperties.containsOptionalProperty(OUTPUT_PATH, String.class)) {
			return (String) _overrideProperties.getOptionalProperty(OUTPUT_PATH);
		}
		return _backing.getOutputPath();
	}

	@Override
	public boolean isTransactionRequired() {
		return _backing.isTransactionRequired();
	}
	
	@Override
	public List<IRgcModelReaderComponent> getModelReaderComponents() {
		return _backing.getModelReaderComponents();
	}

	@Override
	public IRgcCalculators getCalculators() {
		return _backing.getCalculators();
	}

	/**
	 * Fixed at false whatever the backing provider says, so a wrapped instance never turns model
	 * logging on.
	 */
	@Override
	public boolean isModelLoggingEnabled() {
		return false;
	}

	/**
	 * Stores the tolerance that getDifferenceInWorkTolerance returns in place of the backing
	 * value.
	 */
	public void setDifferentInWorkTolerance(final double inTolerance) {
		setOverrideProperty(DIFFERENCE_IN_WORK_TOLERANCE, inTolerance);
	}

	public void setOutputPath(final String inOutputPath) {
		setOverrideProperty(OUTPUT_PATH, inOutputPath);
	}

	/**
	 * Only one name can be stored; getHighPriorityTrackNames then returns a one-element list that
	 * replaces the backing provider's whole list rather than adding to it.
	 */
	public void setHighPriorityTrackName(final String inTrackName){
		setOverrideProperty(HIGH_PRIORITY_TRACK_NAME, inTrackName);
	}

	/**
	 * The primitive is autoboxed to Double, which is the class getWaitTimeInSeconds checks for.
	 */
	public void setWaitTimeInSeconds(double inWaitTimeInSeconds) {
		setOverrideProperty(WAIT_TIME, inWaitTimeInSeconds);
	}
	
	
	

	/**
	 * A stored kinematic-constants object is returned as the same reference that was set, so later
	 * changes to that object show up here.
	 */
	@Override
	public IRgcKinematicConstants getKinematicsForRgc() {
		if (_overrideProperties.containsOptionalProperty(KINEMATIC_CONSTANTS, IRgcKinematicConstants.class)) {
			return (IRgcKinematicConstants) _overrideProperties.getOptionalProperty(KINEMATIC_CONSTANTS);
		}
		
		return _backing.getKinematicsForRgc();
	}
	
	@Override
	public double getWaitTimeInSeconds() {
		if (_overrideProperties.containsOptionalProperty(WAIT_TIME, Double.class)) {
			return (double) _overrideProperties.getOptionalProperty(WAIT_TIME);
		}
		
		return _backing.getWaitTimeInSeconds();
	}

	/**
	 * Same override-then-backing pattern as the other numeric getters; the value is stored by
	 * setMaxTimeDifferenceBetweenEMTsToLockInSeconds.
	 */
	@Override
	public double getMaxTimeDifferenceBetweenEMTsToLockInSeconds() {
		if (_overrideProperties.containsOptionalProperty(MAX_TIME_DIFFERENCE_FOR_LOCKING, Double.class)) {
			return (double) _overrideProperties.getOptionalProperty(MAX_TIME_DIFFERENCE_FOR_LOCKING);
		}
		
		return _backing.getMaxTimeDifferenceBetweenEMTsToLockInSeconds();
	}
	
	@Override
	public double getMinSeparationDistanceInCentimeters() {
		if (_overrideProperties.containsOptionalProperty(MIN_SEPARATION_DISTANCE_IN_CM, Double.class)) {
			return (double) _overrideProperties.getOptionalProperty(MIN_SEPARATION_DISTANCE_IN_CM);
		}
		
		return _backing.getMinSeparationDistanceInCentimeters();
	}

	/**
	 * Any overridden width is at least 1 because setBoundingBoxWidthInCm clamps it before storing.
	 */
	@Override
	public double getBoundingBoxWidthInCentimeters() {
		if (_overrideProperties.containsOptionalProperty(BOUNDING_BOX_WIDTH_IN_CM, Double.class)) {
			return (double) _overrideProperties.getOptionalProperty(BOUNDING_BOX_WIDTH_IN_CM);
		}
		
		return _backing.getBoundingBoxWidthInCentimeters();
	}


	/**
	 * Builds a new one-element list on each call from the event type found for the UNIT_RAMP key;
	 * the backing provider is not consulted and no override key exists for it.
	 */
	@Override
	public List<EventType> getLoadEventTypesForHoldValidation() {

		List<EventType> eventList = new ArrayList<>();
		EventType unitRamp = EventType.findEventType(EventEnum.UNIT_RAMP.getKey());
		eventList.add(unitRamp);

		return eventList;

	}

	/**
	 * Mirrors the load list but looks up the UNIT_DERAMP key, again in a new list on each call.
	 */
	@Override
	public List<EventType> getDischargeEventTypesForHoldValidation() {

		List<EventType> eventList = new ArrayList<>();
		EventType unitRamp = EventType.findEventType(EventEnum.UNIT_DERAMP.getKey());
		eventList.add(unitRamp);

		return eventList;

	}

	@Override
	public boolean isDualCyclingForHighPriorityMovesEnabled() {
		if (_overrideProperties.containsOptionalProperty(USE_DUAL_CYCLING_FOR_HIGH_PRIORITY, Boolean.class)) {
			return (boolean) _overrideProperties.getOptionalProperty(USE_DUAL_CYCLING_FOR_HIGH_PRIORITY);
		}
		return _backing.isDualCyclingForHighPriorityMovesEnabled();
	}

   @Override
   public List<String> getHighPriorityTrackNames() {
      List<String> nameList;
      // With an override a new single-entry list is built; otherwise the backing provider's list
      // is returned as this method receives it, without copying.
      if ( _overrideProperties.containsOptionalProperty( HIGH_PRIORITY_TRACK_NAME, String.class ) ) {
         nameList = new ArrayList<>();
         nameList.add( (String) _overrideProperties.getOptionalProperty( HIGH_PRIORITY_TRACK_NAME ) );
      } else {
         nameList = _backing.getHighPriorityTrackNames();
      }
      return nameList;
   }

	@Override
	public Map<String, String> getTrackCompletionTimes() {
		return _backing.getTrackCompletionTimes();
	}

	@Override
	public double getMinTctSlackTime() {
		if (_overrideProperties.containsOptionalProperty(MIN_TCT_SLACK_TIME, Double.class)) {
			return (double) _overrideProperties.getOptionalProperty(MIN_TCT_SLACK_TIME);
		}

		return _backing.getMinTctSlackTime();
	}

	@Override
	public boolean isWiSequencingEnabled() {
		if (_overrideProperties.containsOptionalProperty(WI_SEQUENCING_ENABLED, Boolean.class)) {
			return (boolean) _overrideProperties.getOptionalProperty(WI_SEQUENCING_ENABLED);
		}
		return _backing.isWiSequencingEnabled();
	}

	@Override
	public boolean isThresholdRebalancingEnabled() {
		if (_overrideProperties.containsOptionalProperty(THRESHOLD_REBALANCING_ENABLED, Boolean.class)) {
			return (boolean) _overrideProperties.getOptionalProperty(THRESHOLD_REBALANCING_ENABLED);
		}
		return _backing.isThresholdRebalancingEnabled();
	}

	@Override
	public double getRebalancePercentage() {
		if (_overrideProperties.containsOptionalProperty(REBALANCING_PERCENTAGE, Double.class)) {
			return (double) _overrideProperties.getOptionalProperty(REBALANCING_PERCENTAGE);
		}
		return _backing.getRebalancePercentage();
	}

	/**
	 * Uses Long.class because setNumberofExistingMovesToLock takes a boxed Long; the (long) cast
	 * then unboxes it.
	 */
	@Override
	public long getNumberofExistingMovesToLock() {
		if ( _overrideProperties.containsOptionalProperty( NUM_MOVES_TO_LOCK, Long.class ) ) {
			return (long) _overrideProperties.getOptionalProperty( NUM_MOVES_TO_LOCK );
		}
		return _backing.getNumberofExistingMovesToLock();
	}

	@Override
	public boolean isZoneExtendingEnabled() {
		if ( _overrideProperties.containsOptionalProperty( ZONE_EXTENDING_ENABLED, Boolean.class ) ) {
			return (boolean) _overrideProperties.getOptionalProperty( ZONE_EXTENDING_ENABLED );
		}
		return _backing.isZoneExtendingEnabled();
	}

	@Override
	public boolean isRgcRequiredToBeOnlineForScheduling() {
		if ( _overrideProperties.containsOptionalProperty( RGC_IS_REQUIRED_TO_BE_ONLINE, Boolean.class ) ) {
			return (boolean) _overrideProperties.getOptionalProperty( RGC_IS_REQUIRED_TO_BE_ONLINE );
		}
		return _backing.isRgcRequiredToBeOnlineForScheduling();
	}

	/**
	 * Overridden only through setUseVariableDeltaInCrudeAssignment, whose primitive boolean is
	 * autoboxed to the Boolean this check expects.
	 */
	@Override
	public boolean useVariableDeltaInCrudeAssignment(){
		if ( _overrideProperties.containsOptionalProperty( USE_VARIABLE_DELTA_IN_CRUDE_ASSIGNMENT, Boolean.class ) ) {
			return (boolean) _overrideProperties.getOptionalProperty( USE_VARIABLE_DELTA_IN_CRUDE_ASSIGNMENT );
		}
		return _backing.useVariableDeltaInCrudeAssignment();
	}

	/**
	 * The boxed parameter types of this and the following setters match the classes their getters
	 * check, so each stored value is found and cast without a mismatch.
	 */
	public void setWiSequenceEnabled( final Boolean inWiSequenceEnabled ) {
		setOverrideProperty( WI_SEQUENCING_ENABLED, inWiSequenceEnabled);
	}

	public void setThresholdRebalancingEnabled( final Boolean inThresholdRebalancingEnabled ) {
		setOverrideProperty( THRESHOLD_REBALANCING_ENABLED, inThresholdRebalancingEnabled);
	}

	public void setRebalancePercentage ( final Double inRebalancePercentage ) {
		setOverrideProperty( REBALANCING_PERCENTAGE, inRebalancePercentage);
	}

	public void setNumberofExistingMovesToLock( final Long inNumberMovesToLock ) {
		setOverrideProperty( NUM_MOVES_TO_LOCK, inNumberMovesToLock);
	}

	/**
	 * Holds the given object itself, not a copy, as the override for getKinematicsForRgc.
	 */
	public void setKinematicConstants(final IRgcKinematicConstants inKinematicConstants) {
		setOverrideProperty(KINEMATIC_CONSTANTS, inKinematicConstants);
	}	
	
	public void setMinSeparationDistanceInCm(double inMinSeparationDistanceInCm) {
		setOverrideProperty(MIN_SEPARATION_DISTANCE_IN_CM, inMinSeparationDistanceInCm);
	}
	
	/**
	 * Clamps the width to a minimum of 1 cm before storing: 0.5 is stored as 1.0, while 40 stays
	 * 40.
	 */
	public void setBoundingBoxWidthInCm(double inBoundingBoxWidthInCm) {
		setOverrideProperty(BOUNDING_BOX_WIDTH_IN_CM, Math.max(1d, inBoundingBoxWidthInCm));
	}
	
	/**
	 * Overrides isDualCyclingForHighPriorityMovesEnabled for this instance only.
	 */
	public void setUseDualCyclesForHighPriorityMoves(final Boolean inUseDualCyclesForHighPriorityMoves) {
		setOverrideProperty(USE_DUAL_CYCLING_FOR_HIGH_PRIORITY, inUseDualCyclesForHighPriorityMoves);
	}

	public void setMinTctSlackTime(final Double inMinTctSlackTime) {
		setOverrideProperty(MIN_TCT_SLACK_TIME, inMinTctSlackTime);
	}
	
	/**
	 * Boxed Double parameter so the stored value matches the Double.class check in
	 * getMaxTimeDifferenceBetweenEMTsToLockInSeconds.
	 */
	public void setMaxTimeDifferenceBetweenEMTsToLockInSeconds(Double inMaxTime) {
		setOverrideProperty(MAX_TIME_DIFFERENCE_FOR_LOCKING, inMaxTime);
	}

	public void setZoneExtendingEnabled(final Boolean inIsZoneExtendingEnabled) {
		setOverrideProperty(ZONE_EXTENDING_ENABLED, inIsZoneExtendingEnabled);
	}

	public void setRgcIsRequiredToBeOnline(final Boolean inIsRgcRequiredToBeOnline) {
		setOverrideProperty(RGC_IS_REQUIRED_TO_BE_ONLINE, inIsRgcRequiredToBeOnline);
	}

	/**
	 * Takes a primitive, so every call stores a real Boolean value.
	 */
	public void setUseVariableDeltaInCrudeAssignment(boolean inValue){
		setOverrideProperty(USE_VARIABLE_DELTA_IN_CRUDE_ASSIGNMENT, inValue);
	}

	/**
	 * Single entry point for every setter, so each override is written to the map and logged at
	 * info level with its key and value.
	 */
	private void setOverrideProperty(final String inKey, final Object inValue) {
		_overrideProperties.setOptionalProperty(inKey, inValue);
		LOGGER.info("override property " + inKey +": "+ inValue);
	}
	
	/**
	 * Shared store read by the getters and written only through setOverrideProperty; each wrapper
	 * instance has its own map, so overrides on one never affect another.
	 */
	private final IOptionalProperties _overrideProperties = new BasicOptionalProperties();
	/**
	 * Private keys, each used by exactly one setter and its getter; both sides reference the same
	 * constant, so the lookup matches whatever the string's text is.
	 */
	private static final String OUTPUT_PATH = "OUTPUT_PATH";
	private static final String DIFFERENCE_IN_WORK_TOLERANCE = "DIFFERENCE_IN_WORK_TOLERANCE";
	private static final String WAIT_TIME = "WAIT_TIME";
	private static final String MAX_TIME_DIFFERENCE_FOR_LOCKING = "MAXIMUM_TIME_DIFFERENCE_FOR_LOCKING";
	private static final String MIN_SEPARATION_DISTANCE_IN_CM = "MINIMUM_SEPARATION_DISTANCE_IN_CM";
	private static final String BOUNDING_BOX_WIDTH_IN_CM = "BOUNDING_BOX_WIDTH_IN_CM";
	private static final String KINEMATIC_CONSTANTS = "KINEMATIC_CONSTANTS";
	private static final String HIGH_PRIORITY_TRACK_NAME = "HIGH_PRIORITY_TRACK_NAME ";
	private static final String USE_DUAL_CYCLING_FOR_HIGH_PRIORITY = "USE_DUAL_CYCLING_FOR_HIGH_PRIORITY";
	private static final String MIN_TCT_SLACK_TIME = "MINIMUM_TCT_SLACK_TIME";

	private static final String WI_SEQUENCING_ENABLED = "WI_SEQUENCING_ENABLED";

	private static final String THRESHOLD_REBALANCING_ENABLED = "THRESHOLD_REBALANCING_ENABLED";

	private static final String REBALANCING_PERCENTAGE = "REBALANCING_PERCENTAGE";

	private static final String NUM_MOVES_TO_LOCK = "NUM_MOVES_TO_LOCK";

	private static final String ZONE_EXTENDING_ENABLED = "ZONE_EXTENDING_ENABLED";

	private static final String RGC_IS_REQUIRED_TO_BE_ONLINE = "RGC_IS_REQUIRED_TO_BE_ONLINE";

	private static final String USE_VARIABLE_DELTA_IN_CRUDE_ASSIGNMENT = "USE_VARIABLE_DELTA_IN_CRUDE_ASSIGNMENT";

	/**
	 * Logs each override as it is set.
	 */
	private static final Logger LOGGER = Logger.getLogger(RgcTestConfigurationProvider.class);
	
	/**
	 * Backs the new instance with the default provider from RgcTestUtils and overrides two methods
	 * so reader components and calculators are created here instead of coming from that provider;
	 * every call returns a separate instance with an empty override map.
	 */
	public static RgcTestConfigurationProvider getDefaultTestConfigProvider() {
		return new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider()) {
			@Override
			public List<IRgcModelReaderComponent> getModelReaderComponents() {
				List<IRgcModelReaderComponent> list = new ArrayList<>();
				list.add(new RgcLayoutComponent());
				list.add(new RgcCheFinderComponent());
				list.add(new RgcWorkInstructionQueryComponent());
				list.add(new RgcOngoingMoveComponent());
				list.add(new RgcHoldComponent());
				list.add(new RgcMoveValidationComponent());
				list.add(new RgcMovePairingComponent());
				return list;
			}
			
			@Override
			public IRgcCalculators getCalculators() {
				// Creates a new calculator set on each call and registers five calculators, each
				// under the NAME_KEY of its interface.
				IRgcCalculators calculators = new RgcCalculators();
				
				// Move times in this default setup come from the distance-based calculator,
				// registered under IRgcMoveTimeCalculator.NAME_KEY below.
				DistanceBasedMoveTimeCalculator distanceBasedMoveTimeCalculator = new DistanceBasedMoveTimeCalculator();
				RailAlignmentCalculator railAlignmentCalculator = new RailAlignmentCalculator();
				RgcResultsModelCalculator resultsModelCalculator = new RgcResultsModelCalculator();
				RgcCheZoneCalculator cheZoneCalculator = new RgcCheZoneCalculator();
				RgcPositionCalculator positionCalculator = new RgcPositionCalculator();
				
				// Each calculator is registered under its own interface's key, so a lookup by that
				// key finds the matching implementation.
				calculators.addCalculator(IRailAlignmentCalculator.NAME_KEY, railAlignmentCalculator);
				calculators.addCalculator(IRgcMoveTimeCalculator.NAME_KEY, distanceBasedMoveTimeCalculator);
				calculators.addCalculator(IRgcResultsModelCalculator.NAME_KEY, resultsModelCalculator);
				calculators.addCalculator(IRgcCheZoneCalculator.NAME_KEY, cheZoneCalculator);
				calculators.addCalculator(IRgcPositionCalculator.NAME_KEY, positionCalculator);
				return calculators;
			}
		};
	}
}
