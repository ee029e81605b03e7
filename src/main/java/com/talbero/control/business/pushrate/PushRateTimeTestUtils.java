/*
 * Test helpers for the push rate time generator. One builds a problem solver from the system data
 * provider, solve strategy and status handler scripts. Two others return reader overrides that
 * take fixed inputs from the test instead of computing them. The point of work finder override
 * puts a given list into the model and decides interleaving from the first entry. The adjustment
 * provider override resolves point of work names within the thread's yard.
 */
package com.talbero.control.business.pushrate;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.pushrate.reader.PushRateTimeAdjustmentProvider;
import com.talbero.control.business.pushrate.reader.PushRateTimePowFinder;
import com.talbero.inventory.business.moves.movetime.PushrateTimeDbHelper;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushRateTimeTestUtils {

  public static final String PUSH_RATE_TIME_GEN_DATA_PROVIDER_PATH = "extension/system/pushrate/PushRateTimeGeneratorDataProvider.groovy";
  public static final String PUSH_RATE_TIME_GEN_SOLVE_STRATEGY_PATH = "extension/system/pushrate/PushRateTimeGeneratorSolveStrategy.groovy";
  public static final String PUSH_RATE_TIME_GEN_STATUS_HANDLER_PATH = "extension/system/pushrate/PushRateTimeGeneratorStatusHandler.groovy";

  private PushRateTimeTestUtils(){}

  public static IProblemSolverBuilder buildPushRateTimeGenerator() {
    // Returns the builder unbuilt, so callers can set more on it before building.
    return IProblemSolver.newBuilder()
            .setProblemType(ControlProblemTypeEnum.PUSH_RATE_TIME_GENERATOR.getKey())
            .setDataProviderFromPath(PUSH_RATE_TIME_GEN_DATA_PROVIDER_PATH)
            .setSolveStrategyFromPath(PUSH_RATE_TIME_GEN_SOLVE_STRATEGY_PATH)
            .setStatusHandlerFromPath(PUSH_RATE_TIME_GEN_STATUS_HANDLER_PATH);
  }

  @SuppressWarnings("unused")
  public static PushRateTimeAdjustmentProvider getPushRateAdjustmentOverride(Map<String,Integer> inPowAdjustmentCountMap){
    return new PushRateAdjustmentProviderOverride(inPowAdjustmentCountMap);
  }

  @SuppressWarnings("unused")
  public static PushRateTimePowFinder getPushRateTimePowFinderOverride(List<PointOfWork> inPows){
    return new PushRatePowFinderOverride(inPows);
  }

  private static class PushRatePowFinderOverride extends PushRateTimePowFinder {

    PushRatePowFinderOverride(List<PointOfWork> inPows) {
      // Copied so that later changes to the caller's list do not alter the run.
      _pows = ImmutableList.copyOf(inPows);
    }

    @Override
    protected void doRun(){
      IPushRateTimeGeneratorModel model = getPushRateModel();
      model.addPows(_pows);
      // Interleaving is decided from the first point of work alone, so the list must be non-empty
      // or get(0) throws.
      model.putValue(IPushRateTimeGeneratorModel.USE_INTERLEAVING_FOR_POW,
              PushrateTimeDbHelper.shouldUseInterleavingStrategy(_pows.get(0)));
    }

    private final List<PointOfWork> _pows;
  }

  private static class PushRateAdjustmentProviderOverride extends PushRateTimeAdjustmentProvider {

    PushRateAdjustmentProviderOverride(Map<String,Integer> inPowNameAdjustmentCountMap) {
      _powNameAdjustmentCountMap = ImmutableMap.copyOf(inPowNameAdjustmentCountMap);
    }

    @Override
    protected Map<PointOfWork, Integer> getPowEquivalentAhtAdjustmentMap(){
      // The yard key is checked before any lookup, since each name is resolved within that yard.
      Preconditions.checkNotNull(ContextHelper.getThreadYardKey(), "thread yard is null");
      Map<PointOfWork, Integer> powAdjustmentMap = new HashMap<>();
      for (Map.Entry<String, Integer> entry : _powNameAdjustmentCountMap.entrySet()) {
        String powName = entry.getKey();
        PointOfWork pow = PointOfWork.findPointOfWorkByName(powName, ContextHelper.getThreadYardKey());
        // An unknown name fails here, with the name in the message, rather than putting a null key
        // into the result.
        Preconditions.checkNotNull(pow, "PointOfWork not found for " + powName);
        powAdjustmentMap.put(pow, entry.getValue());
      }
      return powAdjustmentMap;
    }
    private final Map<String, Integer> _powNameAdjustmentCountMap;

  }

}
