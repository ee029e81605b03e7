/*
 * Supplies the ASC scheduling model configuration for simulation by forwarding most getters to a
 * held model configuration, which starts as the default one from AscTestUtils and can be swapped
 * with setDefaultModelConfig. Nothing is cached, so every forwarded call reads the current
 * delegate. Three scheduler-run settings are kept locally instead: a disabled flag, a run limit
 * and a run interval. Some interface members answer null or ignore their input rather than
 * forwarding: reader components, calculators, config values, problem solver and provider name. The
 * reefer or hazard bypass answer is fixed at true.
 */
package com.talbero.control.simulation.automation.model;

import com.google.common.base.Predicate;
import com.google.common.collect.Table;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.IAscModelReaderComponent;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelConfiguration;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IMoveWorkflow;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.move.MoveCategoryPredicate;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscKinematicConstants;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.configuration.Config;
import com.talbero.optimization.portal.solver.IProblemSolver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Defines the configuration properties used by the simulated ASC scheduler;
 * model settings are delegated to a default ASC model configuration.
 */
public class SimAscSchedulerConfiguration extends SimObject implements IAscModelConfiguration
{

	/**
	 * Only the id reaches SimObject. The delegate and run settings come from field initializers,
	 * which run after super returns, so superclass constructor code calling these getters would
	 * find them unset.
	 */
	public SimAscSchedulerConfiguration( String inId )
	{
		super( inId );
	}


	/**
	 * Returns the delegate's set as is, so a later setDefaultModelConfig changes what the next
	 * call returns.
	 */
	public IndexSet<IAscOperationType> getOperationTypes()
	{
		return _defaultModelConfig.getOperationTypes();
	}

	public IndexSet<ITransferType> getTransferTypes()
	{
		return _defaultModelConfig.getTransferTypes();
	}

	public IndexSet<IMoveWorkflow> getWorkflows()
	{
		return _defaultModelConfig.getWorkflows();
	}

	public IndexSet<IAscMoveCategory> getMoveCategories()
	{
		return _defaultModelConfig.getMoveCategories();
	}

	/**
	 * The workflow is chosen by AscTestUtils against the current delegate, so replacing the
	 * delegate changes which workflow a move receives.
	 */
	public void assignWorkflow( IAscMove inAscMove )
	{
		AscTestUtils.assignWorkflow( inAscMove, _defaultModelConfig );
	}

	/**
	 * The constants depend on both the worker and the layout. The delegate computes them and no
	 * per-worker value is stored here.
	 */
	public IAscKinematicConstants getKinematicConstants( IAscWorker inWorker, IAscLayout inLayout )
	{
		return _defaultModelConfig.getKinematicConstants( inWorker, inLayout );
	}


	public double getMinimumOperationalDistance()
	{
		return _defaultModelConfig.getMinimumOperationalDistance();
	}

	public LinkedHashMap<IMoveWorkflow, Predicate> getWorkflowPredicates()
	{
		return _defaultModelConfig.getWorkflowPredicates();
	}

	public int getMaximumOpportunisticMoveCount()
	{
		return _defaultModelConfig.getMaximumOpportunisticMoveCount();
	}

	public int getAscInitiatedMoveTimeFrame()
	{
		return _defaultModelConfig.getAscInitiatedMoveTimeFrame();
	}

	public int getPrepositionTimeFrameStart()
	{
		return _defaultModelConfig.getPrepositionTimeFrameStart();
	}

	public int getPrepositionTimeFrameEnd()
	{
		return _defaultModelConfig.getPrepositionTimeFrameEnd();
	}

	public boolean isHousekeepingEnabled()
	{
		return _defaultModelConfig.isHousekeepingEnabled();
	}

	public boolean isPrepositionEnabled()
	{
		return _defaultModelConfig.isPrepositionEnabled();
	}

	public int getPrepositionEndBaysForDecking()
	{
		return _defaultModelConfig.getPrepositionEndBaysForDecking();
	}

	public int getPrepositionMinBaysForMove()
	{
		return _defaultModelConfig.getPrepositionMinBaysForMove();
	}

	public int getHousekeepingStalenessTimeFrame()
	{
		return _defaultModelConfig.getHousekeepingStalenessTimeFrame();
	}

	/**
	 * Backs every forwarding method. Being transient, it is left out when the object is serialized
	 * with Java serialization.
	 */
	private transient IAscModelConfiguration _defaultModelConfig = AscTestUtils.getDefaultAscModelConfiguration();


	/**
	 * Read from the local flag, not from the delegate. Scheduler runs count as disabled until the
	 * setter is called with false.
	 */
	public boolean isSchedulerRunDisabled()
	{
		return _schedulerRunDisabled;
	}

	public void setSchedulerRunDisabled( boolean inSchedulerRunDisabled )
	{
		_schedulerRunDisabled = inSchedulerRunDisabled;
	}

	/**
	 * Defaults to true, so a fresh configuration starts with scheduler runs disabled.
	 */
	private boolean _schedulerRunDisabled = true;

	public int getRevisionMinBaysForMove()
	{
		return _defaultModelConfig.getRevisionMinBaysForMove();
	}

	public int getRevisionMinWorkload()
	{
		return _defaultModelConfig.getRevisionMinWorkload();
	}

	public int getPreferredDeckingRangeForMoveRevision()
	{
		return _defaultModelConfig.getPreferredDeckingRangeForMoveRevision();
	}

	public int getMoveRevisionDeckingInset()
	{
		return _defaultModelConfig.getMoveRevisionDeckingInset();
	}

	public boolean isMoveRevisionEnabled()
	{
		return _defaultModelConfig.isMoveRevisionEnabled();
	}

	/**
	 * Local value with no range check; the setter accepts any long, including zero or negative
	 * values.
	 */
	public long getSchedulerRunLimit()
	{
		return _schedulerRunLimit;
	}

	public void setSchedulerRunLimit( long inSchedulerRunLimit )
	{
		_schedulerRunLimit = inSchedulerRunLimit;
	}

	/**
	 * Default run limit when the setter is never called.
	 */
	private long _schedulerRunLimit = 15;

	/**
	 * Local value, independent of the delegate, with no validation in the setter.
	 */
	public long getSchedulerRunInterval()
	{
		return _schedulerRunInterval;
	}

	public void setSchedulerRunInterval( long inSchedulerRunInterval )
	{
		_schedulerRunInterval = inSchedulerRunInterval;
	}

	/**
	 * Default run interval when the setter is never called.
	 */
	private long _schedulerRunInterval = 60;

	/**
	 * Returns null rather than an empty list, so callers must check for null before iterating.
	 */
	@Override
	public List<IAscModelReaderComponent> getModelReaderComponents()
	{
		return null;
	}

	/**
	 * No calculators are supplied; callers receive null.
	 */
	@Override
	public IAscCalculators getCalculators()
	{
		return null;
	}

	@Override
	public int getSearchEngineTimeLimitSeconds()
	{
		return _defaultModelConfig.getSearchEngineTimeLimitSeconds();
	}

	@Override
	public int getSearchEngineNumWorkers()
	{
		return _defaultModelConfig.getSearchEngineNumWorkers();
	}

	/**
	 * Both overloads return null for every key or Config, and neither consults the delegate.
	 */
	@Override
	public String getConfigValue( String inKey )
	{
		return null;
	}

	@Override
	public String getConfigValue( Config inConfig )
	{
		return null;
	}

	/**
	 * The argument is discarded, so getProblemSolver cannot return what was passed here.
	 */
	@Override
	public void setProblemSolver( IProblemSolver inProblemSolver )
	{
	}

	/**
	 * Always null, whatever was given to setProblemSolver.
	 */
	@Override
	public IProblemSolver getProblemSolver()
	{
		return null;
	}

	@Override
	@Nullable
	public String getProviderName()
	{
		return null;
	}

	@Override
	public int getGrandModelTimeFrameEnd()
	{
		return _defaultModelConfig.getGrandModelTimeFrameEnd();
	}

	@Override
	public int getMaximumPrepositionCount()
	{
		return _defaultModelConfig.getMaximumPrepositionCount();
	}

	@Override
	public int getMaximumHousekeepingCount()
	{
		return _defaultModelConfig.getMaximumHousekeepingCount();
	}

	@Override
	public int getCandidateBucketDurationSeconds()
	{
		return _defaultModelConfig.getCandidateBucketDurationSeconds();
	}

	@Override
	public int getCandidateBucketCount()
	{
		return _defaultModelConfig.getCandidateBucketCount();
	}

	@Override
	public int getImminentBucketDurationSeconds()
	{
		return _defaultModelConfig.getImminentBucketDurationSeconds();
	}

	@Override
	public int getUtrAutoAcceptMoveTimeFrame()
	{
		return _defaultModelConfig.getUtrAutoAcceptMoveTimeFrame();
	}

	/**
	 * Returns the live delegate, not a copy, so changes made through it show up in every forwarded
	 * getter.
	 */
	public IAscModelConfiguration getDefaultModelConfig()
	{
		return _defaultModelConfig;
	}

	/**
	 * Replaces the source for all forwarded getters at once. A null argument makes each forwarding
	 * method throw NullPointerException on its next call, while the locally held settings keep
	 * working.
	 */
	public void setDefaultModelConfig( final IAscModelConfiguration inDefaultModelConfig )
	{
		_defaultModelConfig = inDefaultModelConfig;
	}

	public String getOutputPath()
	{
		return _defaultModelConfig.getOutputPath();
	}

	@Override
	public boolean isModelLoggingEnabled()
	{
		return _defaultModelConfig.isModelLoggingEnabled();
	}

	public boolean isWorkQueueSequenceEnforced()
	{
		return _defaultModelConfig.isWorkQueueSequenceEnforced();
	}

	public int getWorkQueueSequenceTolerance()
	{
		return _defaultModelConfig.getWorkQueueSequenceTolerance();
	}

	public List<MoveCategoryPredicate> getMoveCategoryDefinitions()
	{
		return _defaultModelConfig.getMoveCategoryDefinitions();
	}

	/**
	 * Hands back the delegate's Guava Table directly. Rows are keyed by string and columns by
	 * horizontal transfer type.
	 */
	public Table<String, ControlHorizTransferTypeEnum, Number> getLatenessPenalties()
	{
		return _defaultModelConfig.getLatenessPenalties();
	}

	public Table<String, String, Number> getTimingPenalties()
	{
		return _defaultModelConfig.getTimingPenalties();
	}

	public Map<String, Number> getLatenessOffsets()
	{
		return _defaultModelConfig.getLatenessOffsets();
	}

	@Override
	public String getPenaltyProfile()
	{
		return _defaultModelConfig.getPenaltyProfile();
	}

	public IAscKinematicConstants getKinematicsForEndLoadingCrane()
	{
		return _defaultModelConfig.getKinematicsForEndLoadingCrane();
	}

	public IAscKinematicConstants getKinematicsForSideLoadingCrane()
	{
		return _defaultModelConfig.getKinematicsForSideLoadingCrane();
	}

	public Table<String, String, Number> getPromotionPenalties()
	{
		return _defaultModelConfig.getPromotionPenalties();
	}

	public Table<String, String, Number> getRatePenalties()
	{
		return _defaultModelConfig.getRatePenalties();
	}

	/**
	 * Fixed at true, whatever the delegate is set to; swapping the delegate does not change this
	 * answer.
	 */
	public boolean shouldBypassMoveBlockedByReeferOrHazard()
	{
		return true;
	}

	/**
	 * Unlike the bypass flag above, this flag follows the delegate.
	 */
	public boolean disableAscInitiatedTwinMovesFromDifferentBlocks()
	{
		return _defaultModelConfig.disableAscInitiatedTwinMovesFromDifferentBlocks();
	}

	@Override
	public int getAhtArrivalTimeOffsetFromMoveTime()
	{
		return _defaultModelConfig.getAhtArrivalTimeOffsetFromMoveTime();
	}

	@Override
	public String getIlogClassPath()
	{
		return _defaultModelConfig.getIlogClassPath();
	}

	@Override
	public String getJavaLibraryPath()
	{
		return _defaultModelConfig.getJavaLibraryPath();
	}

	@Override
	public String getTemporaryFileDirectory()
	{
		return _defaultModelConfig.getTemporaryFileDirectory();
	}

	@Override
	public boolean useJMS()
	{
		return _defaultModelConfig.useJMS();
	}

	@Override
	public boolean isAgvLoadSwapAtAscAllowed()
	{
		return _defaultModelConfig.isAgvLoadSwapAtAscAllowed();
	}

	/**
	 * Forwarded like the other search settings, so any change to the search runtime has to be made
	 * on the delegate.
	 */
	@Override
	public long getSearchRuntimeMillis()
	{
		return _defaultModelConfig.getSearchRuntimeMillis();
	}

	@Override
	public boolean isStrictSequencingForRoadMovesEnabled()
	{
		return _defaultModelConfig.isStrictSequencingForRoadMovesEnabled();
	}

	@Override
	public boolean isSchedulingOverweightTwinsInSequenceEnabled()
	{
		return _defaultModelConfig.isSchedulingOverweightTwinsInSequenceEnabled();
	}

	/**
	 * The four time constants that follow, laden travel, unladen travel, lift and set, all come
	 * from the delegate, so they change together when it is replaced.
	 */
	@Override
	public double getLadenTravelTimeConstantInSecs()
	{
		return _defaultModelConfig.getLadenTravelTimeConstantInSecs();
	}

	@Override
	public double getUnladenTravelTimeConstantInSecs()
	{
		return _defaultModelConfig.getUnladenTravelTimeConstantInSecs();
	}

	@Override
	public double getLiftTimeConstantInSecs()
	{
		return _defaultModelConfig.getLiftTimeConstantInSecs();
	}

	@Override
	public double getSetTimeConstantInSecs()
	{
		return _defaultModelConfig.getSetTimeConstantInSecs();
	}

}
