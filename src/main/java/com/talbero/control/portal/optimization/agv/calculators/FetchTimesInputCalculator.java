/*
 * Builds the solver's fetch-time inputs by handing the work to an AgvFetchTimesCallable and
 * running it on the calling thread. Two calculators must already be registered on the snapshot
 * under "jobStageZone" and "transfer_type_latency", because the callable is built from them. The
 * callable also receives the planner, the assertion collector and the three settings declared
 * here. It returns a map of calculators, and the values of that map become this calculator's
 * result list. getCalculatorSettings reports the same three settings.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.AgvFetchTimesCallable;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class FetchTimesInputCalculator extends BaseAhtCompositeInputCalculator {

	private static Logger LOGGER = LogManager.getLogger(FetchTimesInputCalculator.class);

	// ------------------------------------------------------------------------------------------------------------------------------
	private static final BasicInputCalculatorSetting SETTING_EARLY_FETCH_TIME = new BasicInputCalculatorSetting("earlyFetchTimes",
			SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, 4);
	// ------------------------------------------------------------------------------------------------------------------------------
	private static final BasicInputCalculatorSetting SETTING_LATE_FETCH_TIME = new BasicInputCalculatorSetting("lateFetchTimes",
			SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, 4);

	/**
	 * Unlike the two fetch-time settings, this one is built with an extra trailing constructor
	 * argument.
	 */
	private static final BasicInputCalculatorSetting SETTING_LIFT_LATENCY_MATRIX = new BasicInputCalculatorSetting("liftLatencyMatrix",
            SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, 4, 1);

	@Override
	public List<IIlogInputCalculator> run(@NotNull final IAhtModel inModel, @NotNull final IAhtJobStepPlanner inJobStepPlanner, @NotNull final AssertionCollector inAssertionCollector) {
		final List<IIlogInputCalculator> calculators = new ArrayList<>();
		try {
		    // Both lookups cast the model to AhtProblemSnapshot. A model of any other class makes
		    // the cast throw, and the catch below turns that into an empty result.
		    BasicIntMatrixCalculator jobStageZoneCalc = (BasicIntMatrixCalculator) (((AhtProblemSnapshot) inModel).findCalculator("jobStageZone"));
	        BasicDoubleMatrixCalculator transferTypeLatencyCalc = (BasicDoubleMatrixCalculator) (((AhtProblemSnapshot) inModel).findCalculator("transfer_type_latency"));

	        // The model is passed twice: once through its interface and once through its snapshot
	        // class.
	        AgvFetchTimesCallable fetchTimesCallable = new AgvFetchTimesCallable(inModel, (AhtProblemSnapshot) inModel, inAssertionCollector, jobStageZoneCalc, transferTypeLatencyCalc, SETTING_EARLY_FETCH_TIME, SETTING_LATE_FETCH_TIME, SETTING_LIFT_LATENCY_MATRIX, inJobStepPlanner);
	        // call() is invoked directly, so no executor or second thread is involved. The cast
	        // assumes the callable yields a map keyed by string.
	        Map<String, IIlogInputCalculator> calculatorMap = (Map<String, IIlogInputCalculator>) fetchTimesCallable.call();
	        calculators.addAll(calculatorMap.values());

		} catch (Exception e) {
			// Any failure is logged with only the exception's text, and the method then returns
			// the list. The list is empty in that case, because addAll is the last step of the
			// try.
			LOGGER.error("Issue running calculator [" + getCalculatorName() + "] because of [" + e + "]");
		}
		return calculators;
	}

	@Override
	public List<BasicInputCalculatorSetting> getCalculatorSettings() {
		// These must be the same settings the callable receives, so that the declared outputs
		// match the calculators that are actually produced.
		return Arrays.asList(SETTING_EARLY_FETCH_TIME, SETTING_LATE_FETCH_TIME, SETTING_LIFT_LATENCY_MATRIX);
	}
}
