/*
 * Supplies the default QC scheduler settings as fixed numbers and flags, together with an empty
 * model reader component list, a new calculators container on each call and a new basic candidate
 * move on each call. Most getters return a constant. The stuck-move methods are the exception:
 * they derive their values from the move state, and the synthetic duration builds on the threshold
 * from getThresholdTimeForStuckMoves. getComponent searches whatever getModelReaderComponents
 * returns, so with this class's empty list it finds nothing unless a subclass supplies components.
 */
package com.talbero.control.portal.optimization.qc.config;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.talbero.control.business.qc.candidate.BasicQcCandidateMove;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.business.qc.reader.IQcModelReaderComponent;
import com.talbero.control.portal.optimization.BasicCalculators;
import com.talbero.control.portal.optimization.ICalculators;
import com.talbero.control.portal.optimization.qc.calculator.IQcCalculator;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.external.optimization.AbstractConfigurationProvider;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BaseQcSchedulerConfigurationProvider extends AbstractConfigurationProvider implements IQcSchedulerConfigurationProvider {

    @Override
    public IQcCandidateMove createCandidateMove() {
        return new BasicQcCandidateMove();
    }

    @Override
    public List<IQcModelReaderComponent> getModelReaderComponents() {
        return Collections.emptyList();
    }

    @Override
    public <T> T getComponent(Class<T> inClass) {
        // Filters the reader components to those that are instances of inClass and returns the
        // first one, or null when none match. The instanceOf filter is what keeps the unchecked
        // cast sound.
        return (T) Iterables.getFirst(Iterables.filter(getModelReaderComponents(), Predicates.instanceOf(inClass)), null);
    }

    @Override
    public ICalculators<IQcCalculator> getCalculators() {
        // Each call builds a fresh container, so a calculator replaced on one returned instance is
        // not seen by the next call.
        return new BasicCalculators<>();
    }

    @Override
    public String getOutputPath() {
        // Null means no output path is set by default, so callers must handle a missing path.
        return null;
    }

    @Override
    public int getSearchEngineTimeLimitSeconds() {
        return 15;
    }

    @Override
    public int getSearchEngineNumWorkers() {
        return 2;
    }

    @Override
    public int getMaxNumberOfVisibleMoves() {
        return 15;
    }

    @Override
    public int getMinPlatformTransitionTime() {
        return _MIN_PLATFORM_TRANSITION_TIME;
    }

    @Override
    public int getSyntheticCraneActivityDurationForBypassedMoves() {
        return _SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_BYPASSED_MOVES;
    }

    @Override
    public int getThresholdTimeForStuckMoves(@NotNull QcMoveState inMoveState) {
        // Trolley states give 240 for MAIN and 300 for any other trolley state. Among non-trolley
        // states TZ gives 600 and every other state gives 420.
        if (inMoveState.isTrolley()) {
            return QcMoveState.MAIN.equals(inMoveState) ? 240 : 300;
        } else if (QcMoveState.TZ.equals(inMoveState))
            return 600;
        return 420;
    }

    @Override
    public int getSyntheticCraneActivityDurationForStuckMoves(@NotNull QcMoveState inMoveState, int inTimeSpentStuck) {
        // The threshold is taken from the overridable method, so a subclass that changes the
        // thresholds also shifts the first tier here.
        int threshold = getThresholdTimeForStuckMoves(inMoveState);
        // The first tier ends 420 after the threshold for trolley states and 600 after it
        // otherwise; for MAIN that is 240 + 420 = 660.
        int firstTierDuration = threshold + (inMoveState.isTrolley() ? 420 : 600);
        // While still inside the first tier, the remaining time is returned: MAIN stuck 500 gives
        // 660 - 500 = 160, and stuck exactly 660 gives 0.
        if (inTimeSpentStuck <= firstTierDuration) {
            return firstTierDuration - inTimeSpentStuck;
        }
        // Past the first tier a flat value is used: MAIN stuck 700 gives 1200, and a non-trolley
        // state such as TZ (600 + 600 = 1200) stuck 1300 gives 1800.
        return inMoveState.isTrolley() ? 1200 : 1800;
    }

    @Override
    public int getThresholdTimeForInactiveTrolley(boolean inIsPortalTrolley) {
        // Both constants are 1200, so the portal flag does not currently change the result.
        return inIsPortalTrolley ? _THRESHOLD_TIME_FOR_INACTIVE_PORTAL_TROLLEY : _THRESHOLD_TIME_FOR_INACTIVE_MAIN_TROLLEY;
    }

    @Override
    public int getSyntheticCraneActivityDurationForInactiveCrane() {
        return _SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_INACTIVE_CRANE;
    }

    @Override
    public int getSyntheticCraneActivityDurationForWqTransition() {
        return _SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_WQ_TRANSITION;
    }

    @Override
    public boolean isFlexSequencingEnabled() {
        return false;
    }

    @Override
    public int getModelHorizon() {
        return _MODEL_HORIZON;
    }

    @Override
    public boolean ignoreEstimatedMoveTimes(boolean inIsDoubleBankingMode) {
        // Estimated move times are ignored exactly when double-banking mode is on.
        return inIsDoubleBankingMode;
    }

    @Override
    public int getDefaultIdleQueueStartTime(boolean inIsDoubleBankingMode) {
        // The flag is not read; the result is always the same constant, 0.
        return _DEFAULT_IDLE_QUEUE_TIME;
    }

    @Override
    public int getDefaultDispatchedTransportArrivalTime(ITransportArrival.ArrivalState inArrivalState, boolean inIsDischarge) {
        // Switching on a null arrival state throws NullPointerException. Every state not listed
        // falls to the default and gets the in-yard time of 0.
        switch (inArrivalState) {
            case HAS_NOT_ARRIVED_YET:
                // Before arrival, discharge transports default to 120 and load transports to 240.
                return inIsDischarge ? _DEFAULT_DISPATCHED_DISCHARGE_TRANSPORT_TIME_HAS_NOT_ARRIVED
                                     : _DEFAULT_DISPATCHED_LOAD_TRANSPORT_TIME_HAS_NOT_ARRIVED;
            case IN_TRANSFER_ZONE:
                return _DEFAULT_DISPATCHED_TRANSPORT_TIME_IN_TRANSFER_ZONE;
            case DEPARTED_TRANSFER_ZONE:
                return _DEFAULT_DISPATCHED_TRANSPORT_TIME_DEPARTED_TRANSFER_ZONE;
            default:
                return _DEFAULT_DISPATCHED_TRANSPORT_TIME_IN_YARD;
        }
    }

    @Override
    public int getDefaultUndispatchedTransportArrivalTime(boolean inIsDischarge) {
        return inIsDischarge ? _DEFAULT_UNDISPATCHED_DISCHARGE_TRANSPORT_TIME
                             : _DEFAULT_UNDISPATCHED_TRANSPORT_TIME;
    }

    @Override
    public int getDefaultTransportArrivalTimeForStuckMoves(boolean inIsDischarge) {
        return inIsDischarge ? _DEFAULT_TRANSPORT_TIME_FOR_STUCK_DISCHARGE_MOVES
                             : _DEFAULT_TRANSPORT_TIME_FOR_STUCK_LOAD_MOVES;
    }

    private static final int _MIN_PLATFORM_TRANSITION_TIME = 10;
    /**
     * Protected, unlike its neighbours, so subclasses can reuse the bypassed-move duration.
     */
    protected static final int _SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_BYPASSED_MOVES = 1800;
    private static final int _SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_INACTIVE_CRANE = 3600;

    private static final int _THRESHOLD_TIME_FOR_INACTIVE_MAIN_TROLLEY = 1200;
    private static final int _THRESHOLD_TIME_FOR_INACTIVE_PORTAL_TROLLEY = 1200;

    private static final int _SYNTHETIC_CRANE_ACTIVITY_DURATION_FOR_WQ_TRANSITION = 30;

    private static final int _MODEL_HORIZON = 10000;

    @SuppressWarnings("FieldCanBeLocal")
    private static final int _DEFAULT_IDLE_QUEUE_TIME = 0;
    private static final int _DEFAULT_DISPATCHED_DISCHARGE_TRANSPORT_TIME_HAS_NOT_ARRIVED = 120;
    private static final int _DEFAULT_DISPATCHED_LOAD_TRANSPORT_TIME_HAS_NOT_ARRIVED = 240;
    private static final int _DEFAULT_DISPATCHED_TRANSPORT_TIME_IN_YARD = 0;
    /**
     * Transports in the transfer zone (-10) or already departed from it (-60) get negative
     * defaults, which callers receive unchanged.
     */
    private static final int _DEFAULT_DISPATCHED_TRANSPORT_TIME_IN_TRANSFER_ZONE = -10;
    private static final int _DEFAULT_DISPATCHED_TRANSPORT_TIME_DEPARTED_TRANSFER_ZONE = -60;
    private static final int _DEFAULT_UNDISPATCHED_TRANSPORT_TIME = 420;
    private static final int _DEFAULT_UNDISPATCHED_DISCHARGE_TRANSPORT_TIME = 240;
    private static final int _DEFAULT_TRANSPORT_TIME_FOR_STUCK_LOAD_MOVES = 540;
    private static final int _DEFAULT_TRANSPORT_TIME_FOR_STUCK_DISCHARGE_MOVES = 360;

}
