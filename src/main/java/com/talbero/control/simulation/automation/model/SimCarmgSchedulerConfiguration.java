/*
 * Presents the simulation's scheduler settings as an IAscModelConfiguration by forwarding most
 * getters to a delegate configuration, which AscTestUtils supplies when the object is constructed.
 * The forwarding getters read the delegate on every call and cache nothing, so
 * setDefaultModelConfig changes every forwarded value at once. A few members ignore the delegate
 * and return fixed values: the move-revision decking range (2), the move-revision decking inset
 * (0) and the reefer-or-hazard bypass (true). Three scheduler-run settings are held locally and
 * have plain setters: the disabled flag, the run limit and the run interval. Because the delegate
 * field is transient, a deserialized instance needs setDefaultModelConfig before any forwarding
 * getter is used.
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
 * As a SimObject it also carries an id and a free-form attribute map alongside the configuration
 * values, and it can be serialized with the rest of the simulation model.
 */
public class SimCarmgSchedulerConfiguration extends SimObject implements IAscModelConfiguration {
	public SimCarmgSchedulerConfiguration(String inId) {
		super(inId);
	}


    /**
     * The operation types, transfer types, workflows and move categories all come from the
     * delegate that is current at the time of the call, not from the one present at construction.
     */
    @Override
    public IndexSet<IAscOperationType> getOperationTypes() {
        return _defaultModelConfig.getOperationTypes();
    }

    @Override
    public IndexSet<ITransferType> getTransferTypes() {
        return _defaultModelConfig.getTransferTypes();
    }

    @Override
    public IndexSet<IMoveWorkflow> getWorkflows() {
        return _defaultModelConfig.getWorkflows();
    }

    @Override
    public IndexSet<IAscMoveCategory> getMoveCategories() {
        return _defaultModelConfig.getMoveCategories();
    }

    /**
     * This is not part of the interface; it passes the move and the current delegate to
     * AscTestUtils, so the workflow chosen depends on whichever delegate is set when this is
     * called.
     */
    public void assignWorkflow(IAscMove inAscMove) {
       	AscTestUtils.assignWorkflow(inAscMove, _defaultModelConfig);
    }

    /**
     * The worker and layout are passed through unchanged, so any per-worker or per-layout choice
     * of constants belongs to the delegate.
     */
    @Override
	public IAscKinematicConstants getKinematicConstants(IAscWorker inWorker, IAscLayout inLayout) {
		return _defaultModelConfig.getKinematicConstants(inWorker, inLayout);
	}

	@Override
	public double getMinimumOperationalDistance() {
        return _defaultModelConfig.getMinimumOperationalDistance();
	}

    /**
     * The predicate map is whatever the delegate returns, so its ordering and contents are set
     * there rather than in this class.
     */
    @Override
    public LinkedHashMap<IMoveWorkflow, Predicate> getWorkflowPredicates() {
        return _defaultModelConfig.getWorkflowPredicates();
    }


    /**
     * The move counts, time frames and housekeeping and preposition switches below all forward to
     * the delegate without adjustment.
     */
    @Override
	public int getMaximumOpportunisticMoveCount() {
		return _defaultModelConfig.getMaximumOpportunisticMoveCount();
	}

	@Override
	public int getAscInitiatedMoveTimeFrame() {
		return _defaultModelConfig.getAscInitiatedMoveTimeFrame();
	}

	@Override
	public int getPrepositionTimeFrameStart() {
		return _defaultModelConfig.getPrepositionTimeFrameStart();
	}

	@Override
	public int getPrepositionTimeFrameEnd() {
		return _defaultModelConfig.getPrepositionTimeFrameEnd();
	}

	@Override
	public boolean isHousekeepingEnabled() {
		return _defaultModelConfig.isHousekeepingEnabled();
	}

	@Override
	public boolean isPrepositionEnabled() {
		return _defaultModelConfig.isPrepositionEnabled();
	}

	@Override
	public int getPrepositionEndBaysForDecking() {
		return _defaultModelConfig.getPrepositionEndBaysForDecking();
	}

	@Override
	public int getPrepositionMinBaysForMove() {
		return _defaultModelConfig.getPrepositionMinBaysForMove();
	}

	@Override
	public int getHousekeepingStalenessTimeFrame() {
		return _defaultModelConfig.getHousekeepingStalenessTimeFrame();
	}

	/**
	 * This is read from a local field that starts as true, so scheduler runs stay disabled until
	 * setSchedulerRunDisabled(false) is called; the delegate is never consulted for it.
	 */
	public boolean isSchedulerRunDisabled() {
		return _schedulerRunDisabled;
	}

	public void setSchedulerRunDisabled(final boolean inSchedulerRunDisabled) {
		_schedulerRunDisabled = inSchedulerRunDisabled;
	}

	@Override
	public int getRevisionMinBaysForMove() {
		return _defaultModelConfig.getRevisionMinBaysForMove();
	}

    @Override
    public int getRevisionMinWorkload() {
        return _defaultModelConfig.getRevisionMinWorkload();
    }

    /**
     * This fixed 2 is returned whatever the delegate holds, so changing the delegate's value does
     * not affect it; change this line instead.
     */
    @Override
	public int getPreferredDeckingRangeForMoveRevision() {
		return 2;
	}

    /**
     * The inset is fixed at 0, independent of the delegate.
     */
    @Override
	public int getMoveRevisionDeckingInset() {
		return 0;
	}

    /**
     * The enabled flag comes from the delegate, while the decking range and inset above it are
     * fixed here, so the two can drift apart if the delegate is changed.
     */
    @Override
    public boolean isMoveRevisionEnabled() {
        return _defaultModelConfig.isMoveRevisionEnabled();
    }

	/**
	 * The run limit starts at 15 and is never derived from the delegate; only setSchedulerRunLimit
	 * changes it.
	 */
	public long getSchedulerRunLimit() {
		return _schedulerRunLimit;
	}

	public void setSchedulerRunLimit(final long inSchedulerRunLimit) {
		_schedulerRunLimit = inSchedulerRunLimit;
	}

	/**
	 * The run interval starts at 60 and, like the limit, is held only on this object.
	 */
	public long getSchedulerRunInterval() {
		return _schedulerRunInterval;
	}

	public void setSchedulerRunInterval(final long inSchedulerRunInterval) {
		_schedulerRunInterval = inSchedulerRunInterval;
	}

	@Override
	public List<IAscModelReaderComponent> getModelReaderComponents() {
		return null;
	}

	@Override
	public IAscCalculators getCalculators() {
		return null;
	}

	/**
	 * The time limit and worker count for the search engine are both the delegate's values,
	 * unaltered.
	 */
	@Override
	public int getSearchEngineTimeLimitSeconds() {
		return _defaultModelConfig.getSearchEngineTimeLimitSeconds();
	}

    @Override
    public int getSearchEngineNumWorkers() {
        return _defaultModelConfig.getSearchEngineNumWorkers();
    }

	@Override
	public String getConfigValue(final String inKey) {
		return null;
	}

	@Override
	public String getConfigValue(final Config inConfig) {
		return null;
	}

	@Override
	public void setProblemSolver(final IProblemSolver inProblemSolver) {
	}

	@Override
	public IProblemSolver getProblemSolver() {
		return null;
	}

	@Nullable
	@Override
	public String getProviderName() {
		return null;
	}

    /**
     * The bucket sizes and counts, the time-frame ends and the maximum counts from here down to
     * the work-queue settings are all forwarded unchanged.
     */
    @Override
    public int getGrandModelTimeFrameEnd() {
        return _defaultModelConfig.getGrandModelTimeFrameEnd();
    }

    @Override
    public int getMaximumPrepositionCount() {
        return _defaultModelConfig.getMaximumPrepositionCount();
    }

    @Override
    public int getMaximumHousekeepingCount() {
        return _defaultModelConfig.getMaximumHousekeepingCount();
    }

    @Override
    public int getCandidateBucketDurationSeconds() {
        return _defaultModelConfig.getCandidateBucketDurationSeconds();
    }

    @Override
    public int getCandidateBucketCount() {
        return _defaultModelConfig.getCandidateBucketCount();
    }

    @Override
    public int getImminentBucketDurationSeconds() {
        return _defaultModelConfig.getImminentBucketDurationSeconds();
    }

    @Override
    public int getUtrAutoAcceptMoveTimeFrame() {
        return _defaultModelConfig.getUtrAutoAcceptMoveTimeFrame();
    }

	/**
	 * Returns the delegate itself, so calling its setters changes what every forwarding getter of
	 * this object reports.
	 */
	public IAscModelConfiguration getDefaultModelConfig() {
		return _defaultModelConfig;
	}

	/**
	 * The given configuration replaces the delegate for all forwarding getters at once; if it is
	 * null, every forwarding getter throws NullPointerException when it dereferences the field.
	 */
	public void setDefaultModelConfig(IAscModelConfiguration inDefaultModelConfig) {
		_defaultModelConfig = inDefaultModelConfig;
	}

	@Override
	public String getOutputPath() {
		return _defaultModelConfig.getOutputPath();
	}

	@Override
	public boolean isModelLoggingEnabled() {
		return _defaultModelConfig.isModelLoggingEnabled();
	}

    @Override
    public boolean isWorkQueueSequenceEnforced() {
        return _defaultModelConfig.isWorkQueueSequenceEnforced();
    }

    @Override
    public int getWorkQueueSequenceTolerance() {
        return _defaultModelConfig.getWorkQueueSequenceTolerance();
    }

    @Override
    public List<MoveCategoryPredicate> getMoveCategoryDefinitions() {
        return _defaultModelConfig.getMoveCategoryDefinitions();
    }

    /**
     * The penalty tables, offsets and penalty profile are handed over exactly as the delegate
     * returns them.
     */
    @Override
    public Table<String, ControlHorizTransferTypeEnum, Number> getLatenessPenalties() {
        return _defaultModelConfig.getLatenessPenalties();
    }

    @Override
    public Table<String, String, Number> getTimingPenalties() {
        return _defaultModelConfig.getTimingPenalties();
    }

    @Override
    public Map<String, Number> getLatenessOffsets() {
        return _defaultModelConfig.getLatenessOffsets();
    }

    @Override
    public String getPenaltyProfile() {
       return _defaultModelConfig.getPenaltyProfile();
    }

    /**
     * Unlike getKinematicConstants, the crane-specific kinematics take no worker or layout and
     * come straight from the delegate.
     */
    @Override
    public IAscKinematicConstants getKinematicsForEndLoadingCrane() {
        return _defaultModelConfig.getKinematicsForEndLoadingCrane();
    }

    @Override
    public IAscKinematicConstants getKinematicsForSideLoadingCrane() {
        return _defaultModelConfig.getKinematicsForSideLoadingCrane();
    }

    @Override
    public Table<String, String, Number> getPromotionPenalties() {
        return _defaultModelConfig.getPromotionPenalties();
    }

    @Override
    public Table<String, String, Number> getRatePenalties() {
        return _defaultModelConfig.getRatePenalties();
    }

    /**
     * Always returns true, whatever the delegate is set to.
     */
    @Override
    public boolean shouldBypassMoveBlockedByReeferOrHazard() {
        return true;
    }

    @Override
    public boolean disableAscInitiatedTwinMovesFromDifferentBlocks() {
        return _defaultModelConfig.disableAscInitiatedTwinMovesFromDifferentBlocks();
    }

    @Override
    public int getAhtArrivalTimeOffsetFromMoveTime() {
        return _defaultModelConfig.getAhtArrivalTimeOffsetFromMoveTime();
    }

    /**
     * The class path, library path and temporary directory strings are the delegate's values, with
     * nothing resolved or adjusted here.
     */
    @Override
    public String getIlogClassPath() {
        return _defaultModelConfig.getIlogClassPath();
    }

    @Override
    public String getJavaLibraryPath() {
        return _defaultModelConfig.getJavaLibraryPath();
    }

    @Override
    public String getTemporaryFileDirectory() {
        return _defaultModelConfig.getTemporaryFileDirectory();
    }

    @Override
    public boolean useJMS() {
        return _defaultModelConfig.useJMS();
    }

    @Override
    public boolean isAgvLoadSwapAtAscAllowed() {
        return _defaultModelConfig.isAgvLoadSwapAtAscAllowed();
    }

    @Override
    public long getSearchRuntimeMillis() {
        return _defaultModelConfig.getSearchRuntimeMillis();
    }

    @Override
    public boolean isStrictSequencingForRoadMovesEnabled() {
        return _defaultModelConfig.isStrictSequencingForRoadMovesEnabled();
    }

    @Override
    public boolean isSchedulingOverweightTwinsInSequenceEnabled() {
        return _defaultModelConfig.isSchedulingOverweightTwinsInSequenceEnabled();
    }

    /**
     * The four travel, lift and set time constants are forwarded unchanged from the delegate.
     */
    @Override
    public double getLadenTravelTimeConstantInSecs() {
        return _defaultModelConfig.getLadenTravelTimeConstantInSecs();
    }

    @Override
    public double getUnladenTravelTimeConstantInSecs() {
        return _defaultModelConfig.getUnladenTravelTimeConstantInSecs();
    }

    @Override
    public double getLiftTimeConstantInSecs() {
        return _defaultModelConfig.getLiftTimeConstantInSecs();
    }

    @Override
    public double getSetTimeConstantInSecs() {
        return _defaultModelConfig.getSetTimeConstantInSecs();
    }

    /**
     * The field initializer runs when the object is constructed. Since the class is Serializable
     * through SimObject and the field is transient, deserialization leaves it null, and every
     * forwarding getter fails until setDefaultModelConfig is called.
     */
    private transient IAscModelConfiguration _defaultModelConfig = AscTestUtils.getDefaultAscModelConfiguration();


	/**
	 * The local scheduler-run settings default to disabled, a limit of 15 and an interval of 60.
	 */
	private boolean _schedulerRunDisabled = true;

	private long _schedulerRunLimit = 15;
	private long _schedulerRunInterval = 60;

}
