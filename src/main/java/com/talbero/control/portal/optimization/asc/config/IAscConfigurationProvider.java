package com.talbero.control.portal.optimization.asc.config;

import com.google.common.collect.Table;
import com.talbero.control.business.asc.reader.IAscModelReaderComponent;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.snapshot.move.MoveCategoryPredicate;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscKinematicConstants;
import com.talbero.optimization.portal.api.IConfigurationProvider;

import java.util.List;
import java.util.Map;

/**
 * The settings of the ASC scheduler: reader components, calculators, search limits, penalties and crane kinematics.
 */
public interface IAscConfigurationProvider extends IConfigurationProvider {

    /**
     * Returns the model reader components.
     */
    List<IAscModelReaderComponent> getModelReaderComponents();

    /**
     * Returns the calculators.
     */
    IAscCalculators getCalculators();

    /**
     * Returns the search engine time limit seconds.
     */
    int getSearchEngineTimeLimitSeconds();

    /**
     * Returns the search engine num workers.
     */
    int getSearchEngineNumWorkers();

    /**
     * Returns the maximum opportunistic move count.
     */
    int getMaximumOpportunisticMoveCount();

    /**
     * Returns the asc initiated move time frame.
     */
    int getAscInitiatedMoveTimeFrame();

    /**
     * Returns the ilog class path.
     */
    String getIlogClassPath();

    /**
     * Returns the java library path.
     */
    String getJavaLibraryPath();

    /**
     * Returns the temporary file directory.
     */
    String getTemporaryFileDirectory();

    /**
     * Returns true if results are sent through JMS.
     */
    boolean useJMS();

    /**
     * Returns true if an AGV load swap at the ASC is allowed.
     */
    boolean isAgvLoadSwapAtAscAllowed();

    /**
     * Returns the preposition time frame start.
     */
    int getPrepositionTimeFrameStart();

    /**
     * Returns the preposition time frame end.
     */
    int getPrepositionTimeFrameEnd();

    /**
     * Returns the grand model time frame end, in seconds after the snapshot time.
     */
    int getGrandModelTimeFrameEnd();

    /**
     * Returns true if housekeeping is enabled.
     */
    boolean isHousekeepingEnabled();

    /**
     * Returns true if preposition is enabled.
     */
    boolean isPrepositionEnabled();

    /**
     * Returns the preposition end bays for decking.
     */
    int getPrepositionEndBaysForDecking();

    /**
     * Returns the preposition min bays for move.
     */
    int getPrepositionMinBaysForMove();

    /**
     * Returns the housekeeping staleness time frame.
     */
    int getHousekeepingStalenessTimeFrame();

    /**
     * Returns the revision min bays for move.
     */
    int getRevisionMinBaysForMove();

    /**
     * Returns the revision min workload.
     */
    int getRevisionMinWorkload();

    /**
     * Returns the preferred decking range for move revision.
     */
    int getPreferredDeckingRangeForMoveRevision();

    /**
     * Returns the move revision decking inset.
     */
    int getMoveRevisionDeckingInset();

    /**
     * Returns true if move revision is enabled.
     */
    boolean isMoveRevisionEnabled();

    /**
     * Returns the maximum preposition count.
     */
    int getMaximumPrepositionCount();

    /**
     * Returns the maximum housekeeping count.
     */
    int getMaximumHousekeepingCount();

    /**
     * Returns the candidate bucket duration seconds.
     */
    int getCandidateBucketDurationSeconds();

    /**
     * Returns the candidate bucket count.
     */
    int getCandidateBucketCount();

    /**
     * Returns the imminent bucket duration seconds.
     */
    int getImminentBucketDurationSeconds();

    /**
     * Returns the utr auto accept move time frame.
     */
    int getUtrAutoAcceptMoveTimeFrame();

    /**
     * Returns the output path.
     */
    String getOutputPath();

    /**
     * Returns true if model logging is enabled.
     */
    boolean isModelLoggingEnabled();

    /**
     * Returns true if work queue sequence is enforced.
     */
    boolean isWorkQueueSequenceEnforced();

    /**
     * Returns the move category definitions.
     */
    List<MoveCategoryPredicate> getMoveCategoryDefinitions();

    /**
     * Returns the lateness penalties.
     */
    Table<String, ControlHorizTransferTypeEnum, Number> getLatenessPenalties();

    /**
     * Returns the timing penalties.
     */
    Table<String, String, Number> getTimingPenalties();

    /**
     * Returns the lateness offsets.
     */
    Map<String, Number> getLatenessOffsets();

    /**
     * Returns the penalty profile.
     */
    String getPenaltyProfile();

    /**
     * Returns the aht arrival time offset from move time.
     */
    int getAhtArrivalTimeOffsetFromMoveTime();

    /**
     * Returns the kinematics for end loading crane.
     */
    IAscKinematicConstants getKinematicsForEndLoadingCrane();

    /**
     * Returns the kinematics for side loading crane.
     */
    IAscKinematicConstants getKinematicsForSideLoadingCrane();

    /**
     * Returns the minimum operational distance.
     */
    double getMinimumOperationalDistance();

    /**
     * Returns the promotion penalties.
     */
    Table<String, String, Number> getPromotionPenalties();

    /**
     * Returns the rate penalties.
     */
    Table<String, String, Number> getRatePenalties();

    /**
     * Returns the work queue sequence tolerance.
     */
    int getWorkQueueSequenceTolerance();

    /**
     * Returns the search runtime millis.
     */
    long getSearchRuntimeMillis();

    /**
     * Returns true if a move blocked by a reefer or hazard is to be bypassed.
     */
    boolean shouldBypassMoveBlockedByReeferOrHazard();

    /**
     * Returns true if ASC-initiated twin moves from different blocks are not allowed.
     */
    boolean disableAscInitiatedTwinMovesFromDifferentBlocks();

    /**
     * Returns true if strict sequencing for road moves is enabled.
     */
    boolean isStrictSequencingForRoadMovesEnabled();

    /**
     * Returns true if scheduling overweight twins in sequence is enabled.
     */
    boolean isSchedulingOverweightTwinsInSequenceEnabled();

    /**
     * Returns the laden travel time constant in secs.
     */
    double getLadenTravelTimeConstantInSecs();

    /**
     * Returns the unladen travel time constant in secs.
     */
    double getUnladenTravelTimeConstantInSecs();

    /**
     * Returns the lift time constant in secs.
     */
    double getLiftTimeConstantInSecs();

    /**
     * Returns the set time constant in secs.
     */
    double getSetTimeConstantInSecs();

}
