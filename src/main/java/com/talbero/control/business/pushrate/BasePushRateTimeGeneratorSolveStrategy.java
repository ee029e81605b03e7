/*
 * Runs the push rate solve. For each point of work in the model it picks an offset calculator,
 * asks it for per work instruction offsets and a base offset, and gathers the results into one
 * completion event. The model comes from the data provider, so that provider must have built it
 * before this runs. Calculator choice is a protected method that a subclass can override.
 */
package com.talbero.control.business.pushrate;

import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BasePushRateTimeGeneratorSolveStrategy extends AbstractSolveStrategy implements IPushRateTimeGeneratorSolveStrategy {


    @Override
    public ISolveCompletionEvent executeStrategy() {
        IPushRateTimeGeneratorDataProvider dataProvider = getDataProvider();
        IPushRateTimeGeneratorConfigProvider configProvider = getConfigProvider();
        IPushRateTimeGeneratorModel model = dataProvider.getPushRateTimeGeneratorModel();
        List<PointOfWork> pows = model.getPows();

        // Insertion-ordered maps keep results in the model's point of work order; if two
        // calculators return the same work instruction, putAll keeps the value from the later
        // point of work.
        Map<WorkInstruction, Long> wiPushrateOffsetMap = new LinkedHashMap<>();
        Map<PointOfWork, Long> powBaseOffsetMap = new LinkedHashMap<>();

        for (PointOfWork pow : pows) {
            IPushRateOffsetCalculator calculator = getPowPushRateOffsetCalculator(pow);

            Map<WorkInstruction, Long> wiPushRateOffset = calculator.calculateWiPushRateOffset();
            // Stored as returned; a null here reaches the completion event, whose immutable copy
            // throws on null values.
            Long powBaseOffset = calculator.calculateBaseOffset();

            wiPushrateOffsetMap.putAll(wiPushRateOffset);
            powBaseOffsetMap.put(pow, powBaseOffset);
        }

        return new BasePushRateTimeGeneratorSolveCompletionEvent(wiPushrateOffsetMap, powBaseOffsetMap);
    }

    protected IPushRateOffsetCalculator getPowPushRateOffsetCalculator(@NotNull PointOfWork inPow) {
        PushRateOffsetCalculator pushRateOffsetCalculator;
        // The intra-block check comes first, so such a point of work gets the intra-yard
        // calculator even when the model asks for interleaving. Otherwise interleaving selects the
        // Ash calculator, and anything else gets the plain one. Both specialised calculators are
        // assigned to a PushRateOffsetCalculator variable, so they are its subtypes.
        if (inPow.isIntraBlockPushRateStrategyType()) {
            pushRateOffsetCalculator =  new IntraYardMovePushRateOffsetCalculator(inPow, getPushRateTimeGeneratorModel());
        } else if (getPushRateTimeGeneratorModel().shouldUseInterleavingStrategy()) {
            pushRateOffsetCalculator = new AshPushRateOffsetCalculator(inPow, getPushRateTimeGeneratorModel());
        }else {
            pushRateOffsetCalculator = new PushRateOffsetCalculator(inPow, getPushRateTimeGeneratorModel());
        }

        // Every branch gets the config provider here, so a branch added above gets it too.
        pushRateOffsetCalculator.setConfigProvider(getConfigProvider());

        return pushRateOffsetCalculator;
    }

    protected IPushRateTimeGeneratorDataProvider getDataProvider() {
        return (IPushRateTimeGeneratorDataProvider) getProblemSolver().getDataProvider();
    }

    protected IPushRateTimeGeneratorConfigProvider getConfigProvider() {
        return (IPushRateTimeGeneratorConfigProvider) getProblemSolver().getConfigurationProvider();
    }

    protected IPushRateTimeGeneratorModel getPushRateTimeGeneratorModel() {
        // Reads the model from the data provider on each call instead of caching it.
        return getDataProvider().getPushRateTimeGeneratorModel();
    }


    private static final Logger LOGGER = Logger.getLogger(BasePushRateTimeGeneratorSolveStrategy.class);
}
