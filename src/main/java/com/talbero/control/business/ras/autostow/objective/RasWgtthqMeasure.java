/*
 * Scores where a RAS unit lands on a railcar slot by handing the work to a calculator chosen by
 * how many 20' units the slot's platform holds. The constructor fills a map with calculators for
 * platforms of 2, 3 and 4; evaluate reads the WGTTHQ penalty, looks up the calculator for the
 * position's platform size and passes it the initial solution positions, the position, the unit,
 * the penalty and the problem mode. A calculator error or a null result gives Double.MAX_VALUE.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

/**
 * Penalizes the RAS unit placement on a railcar slot in the form of weight threshold percentage,
 * using a calculator chosen by the platform's maximum count of 20s.
 */
@SuppressWarnings("unused")
public class RasWgtthqMeasure extends AbstractRailAutoStowMeasure {

    /**
     * Each instance builds its own calculator map, because the map is an instance field and not
     * static.
     */
    public RasWgtthqMeasure() {
        super(KEY, MeasureType.DOUBLE);
        // Create calculators respectively:
        _max20sPerPlatformToWgtthqCalculator.put(2L, new Wgtthq2X20PlatformCalculator());
        // Keys must be long literals such as 3L, since the map is keyed by Long and evaluate looks
        // up a boxed long; an Integer key like 3 would never match.
        _max20sPerPlatformToWgtthqCalculator.put(3L, new Wgtthq3X20PlatformCalculator());
        _max20sPerPlatformToWgtthqCalculator.put(4L, new Wgtthq4X20PlatformCalculator());

    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {

        double penalty = getPenalty(inSolution, "WGTTHQ", inOutError);
        LOGGER.info("weight threshold penalty is " + penalty);

        // Double.compare treats only exactly 0.0 as equal here; -0.0 or any negative penalty still
        // goes on to the calculator.
        if (Double.compare(penalty, 0.0) == 0) {
            return 0.0;
        }

        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();
        RasPosition thisPos = results.getRasCarPosition();
        long max20sPerPlatform = thisPos.getMax20sPerPlatform();
        RasUnit rasUnit = results.getRasUnit();

        // A platform size with no entry, for example 5, gets null from the map, so the slot is
        // scored 0.0 rather than rejected.
        IWgtthqCalculator wgtthqCalculator = _max20sPerPlatformToWgtthqCalculator.get(max20sPerPlatform);
        if (wgtthqCalculator == null) {
            LOGGER.error("platform with " + max20sPerPlatform + " 20s is not yet supported, returning 0.0");
            return 0.0;
        }
        // The problem mode is forwarded unchanged so the calculator can vary its result by mode.
        int problemMode = getProblemData().getProblemMode();
        if (problemMode == 2) {
            int i = 1;
        }

        Double penaltyForSlot = null;
        try {
            // A BizViolation from the calculator is logged and turned into Double.MAX_VALUE, which
            // rules the slot out.
            penaltyForSlot = wgtthqCalculator.getPenaltyForUnit(results.getInitialSolutionPositions(), thisPos,
                    rasUnit, penalty, problemMode);
        } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
            return Double.MAX_VALUE;
        }
        // A null result is handled like a failure and also yields Double.MAX_VALUE.
        if (penaltyForSlot == null) {
            String logMsg = String.format("Unit %s, car slot %s - penalty is null, returning max value",
                    rasUnit.getRasUnitId(),
                    thisPos.getRailcar().getRcarId() + "." + thisPos.getLocPosition().getPosSlot()
            );

            LOGGER.error("penalty returned is null for position " + rasUnit.getRasUnitId());
            return Double.MAX_VALUE;
        }
        String penaltyStr = getPenaltyStr(penaltyForSlot);
        String logMsg = String.format("Unit %s, car slot %s - penalty for slot %s",
                rasUnit.getRasUnitId(),
                thisPos.getRailcar().getRcarId() + "." + thisPos.getLocPosition().getPosSlot(),
                penaltyStr
        );

        LOGGER.info(logMsg);

        // The calculator's value is returned without computeCost, so any scaling by the penalty is
        // done inside the calculator, which receives it.
        return penaltyForSlot;

    }

    @Override
    public String getDisplayName() {
        return "RasWgtthqMeasure";
    }

    private static final TypedKey<Double>           KEY    = TypedKey.doubleKey("WGTTHQ");
    private static final Logger                     LOGGER = Logger.getLogger(RasWgtthqMeasure.class);

    /**
     * Maps a platform's maximum 20' count to the calculator used for slots on such platforms.
     */
    private final Map<Long, IWgtthqCalculator> _max20sPerPlatformToWgtthqCalculator = new HashMap<>();
}
