/*
 * Collects eight solver outputs in a fixed order: integer results for job_che_action, job_action
 * and che_action, then double results for obj, work_start, pm_min, pm_max and pm_actual. Each
 * getter only builds a BasicSolutionCalculatorSetting holding the output name, PARAM as solution
 * data type, the expected shape and element type, and the OUTPUT calculator type.
 * retrieveModelSolutionData then creates the calculator from that setting, lets the strategy fill
 * it, validates it into the shared assertion collector and logs completion. The same strategy and
 * collector are passed to every getter, so all eight outputs come from one solve and report into
 * one place.
 */
package com.talbero.control.portal.optimization.agv.calculators.advanced;

import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.optimization.portal.api.ilog.IIlogSolutionCalculator;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.AbstractIlogSnapshotSolveStrategy;
import com.talbero.optimization.portal.solver.ilog.BasicSolutionCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.IlogSolutionDataTypeEnum;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvSolutionCalculatorBuilder implements IAgvSolutionCalculatorBuilder
{
	/**
	 * The snapshot is handed to each getter, while the calculators themselves are built only from
	 * the strategy and the settings.
	 */
	@Override
	public List<IIlogSolutionCalculator> build(@NotNull AhtProblemSnapshot inSnapshot, @NotNull AbstractIlogSnapshotSolveStrategy inStrategy, @NotNull AssertionCollector inAssertionCollector)
	{
		// A new list is returned on each call, with entries in the order of the add calls below.
		List<IIlogSolutionCalculator> calculators = new ArrayList<>();
		calculators.add(getJobCheActionSolutionCalculator(inSnapshot, inStrategy, inAssertionCollector));
		calculators.add(getJobActionSolutionCalculator(inSnapshot, inStrategy, inAssertionCollector));
		calculators.add(getCheActionSolutionCalculator(inSnapshot, inStrategy, inAssertionCollector));
		calculators.add(getObjSolutionCalculator(inSnapshot, inStrategy, inAssertionCollector));
		calculators.add(getWorkStartSolutionCalculator(inSnapshot, inStrategy, inAssertionCollector));
		calculators.add(getPmMinSolutionCalculator(inSnapshot, inStrategy, inAssertionCollector));
		calculators.add(getPmMaxSolutionCalculator(inSnapshot, inStrategy, inAssertionCollector));
		calculators.add(getPmActualSolutionCalculator(inSnapshot, inStrategy, inAssertionCollector));
		return calculators;
	}

	/**
	 * final result for job index to crane control action index.
	 *
	 * @param inSnapshot
	 * @param inStrategy
	 */
	protected IIlogSolutionCalculator getJobCheActionSolutionCalculator(AhtProblemSnapshot inSnapshot, AbstractIlogSnapshotSolveStrategy inStrategy, AssertionCollector inAssertionCollector)
	{
		// Integer matrix output; the name given here becomes the calculator's name, and the
		// calculator carrying it is what fetchCalculatorData receives.
		BasicSolutionCalculatorSetting setting = new BasicSolutionCalculatorSetting("job_che_action",
				IlogSolutionDataTypeEnum.PARAM,
				SnapshotCalculatorDataTypeEnum.INT_MATRIX,
				ISnapshotCalculatorSetting.SnapshotCalculatorType.OUTPUT,
				1, 1);
		return retrieveModelSolutionData(inStrategy, inAssertionCollector, setting);
	}

	/**
	 * This solution calculator holds the assigned job and crane action.
	 * @param inSnapshot
	 * @param inStrategy
	 */
	protected IIlogSolutionCalculator getJobActionSolutionCalculator(AhtProblemSnapshot inSnapshot, AbstractIlogSnapshotSolveStrategy inStrategy, AssertionCollector inAssertionCollector)
	{
		// Integer vector, one dimension, unlike the job_che_action matrix.
		BasicSolutionCalculatorSetting setting = new BasicSolutionCalculatorSetting("job_action",
				IlogSolutionDataTypeEnum.PARAM,
				SnapshotCalculatorDataTypeEnum.INT_VECTOR,
				ISnapshotCalculatorSetting.SnapshotCalculatorType.OUTPUT,
				1, 1);
		return retrieveModelSolutionData(inStrategy, inAssertionCollector, setting);
	}

	/**
	 * This solution calculator holds the assigned crane and crane control action.
	 * @param inSnapshot
	 * @param inStrategy
	 */
	protected IIlogSolutionCalculator getCheActionSolutionCalculator(AhtProblemSnapshot inSnapshot, AbstractIlogSnapshotSolveStrategy inStrategy, AssertionCollector inAssertionCollector)
	{
		// Same shape and type as job_action: an integer vector.
		BasicSolutionCalculatorSetting setting = new BasicSolutionCalculatorSetting("che_action",
				IlogSolutionDataTypeEnum.PARAM,
				SnapshotCalculatorDataTypeEnum.INT_VECTOR,
				ISnapshotCalculatorSetting.SnapshotCalculatorType.OUTPUT,
				1, 1);
		return retrieveModelSolutionData(inStrategy, inAssertionCollector, setting);
	}

	/**
	 * This solution calculator holds the objective value.
	 * @param inSnapshot
	 * @param inStrategy
	 */
	protected IIlogSolutionCalculator getObjSolutionCalculator(AhtProblemSnapshot inSnapshot, AbstractIlogSnapshotSolveStrategy inStrategy, AssertionCollector inAssertionCollector)
	{
		// The only scalar among the eight outputs, read as a double.
		BasicSolutionCalculatorSetting setting = new BasicSolutionCalculatorSetting("obj",
				IlogSolutionDataTypeEnum.PARAM,
				SnapshotCalculatorDataTypeEnum.DOUBLE_SCALAR,
				ISnapshotCalculatorSetting.SnapshotCalculatorType.OUTPUT,
				2, 0);
		return retrieveModelSolutionData(inStrategy, inAssertionCollector, setting);
	}

	/**
	 * This solution calculator holds the work_start value.
	 * @param inSnapshot
	 * @param inStrategy
	 */
	protected IIlogSolutionCalculator getWorkStartSolutionCalculator(AhtProblemSnapshot inSnapshot, AbstractIlogSnapshotSolveStrategy inStrategy, AssertionCollector inAssertionCollector)
	{
		// Double vector; this setting uses the shorter constructor with a single trailing
		// argument.
		BasicSolutionCalculatorSetting setting = new BasicSolutionCalculatorSetting("work_start",
				IlogSolutionDataTypeEnum.PARAM,
				SnapshotCalculatorDataTypeEnum.DOUBLE_VECTOR,
				ISnapshotCalculatorSetting.SnapshotCalculatorType.OUTPUT,
				2);
		return retrieveModelSolutionData(inStrategy, inAssertionCollector, setting);
	}

	/**
	 * This solution calculator holds the pm_min value.
	 * @param inSnapshot
	 * @param inStrategy
	 */
	protected IIlogSolutionCalculator getPmMinSolutionCalculator(AhtProblemSnapshot inSnapshot, AbstractIlogSnapshotSolveStrategy inStrategy, AssertionCollector inAssertionCollector)
	{
		// Double matrix; pm_max and pm_actual below use an identical setting apart from the name.
		BasicSolutionCalculatorSetting setting = new BasicSolutionCalculatorSetting("pm_min",
				IlogSolutionDataTypeEnum.PARAM,
				SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
				ISnapshotCalculatorSetting.SnapshotCalculatorType.OUTPUT,
				2);
		return retrieveModelSolutionData(inStrategy, inAssertionCollector, setting);
	}

	/**
	 * This solution calculator holds the pm_max value.
	 * @param inSnapshot
	 * @param inStrategy
	 */
	protected IIlogSolutionCalculator getPmMaxSolutionCalculator(AhtProblemSnapshot inSnapshot, AbstractIlogSnapshotSolveStrategy inStrategy, AssertionCollector inAssertionCollector)
	{
		// Same setting shape as pm_min, a double matrix.
		BasicSolutionCalculatorSetting setting = new BasicSolutionCalculatorSetting("pm_max",
				IlogSolutionDataTypeEnum.PARAM,
				SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
				ISnapshotCalculatorSetting.SnapshotCalculatorType.OUTPUT,
				2);
		return retrieveModelSolutionData(inStrategy, inAssertionCollector, setting);
	}

	/**
	 * This solution calculator holds the pm_actual value.
	 * @param inSnapshot
	 * @param inStrategy
	 */
	protected IIlogSolutionCalculator getPmActualSolutionCalculator(AhtProblemSnapshot inSnapshot, AbstractIlogSnapshotSolveStrategy inStrategy, AssertionCollector inAssertionCollector)
	{
		// Third double matrix with the same setting shape as pm_min and pm_max.
		BasicSolutionCalculatorSetting setting = new BasicSolutionCalculatorSetting("pm_actual",
				IlogSolutionDataTypeEnum.PARAM,
				SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
				ISnapshotCalculatorSetting.SnapshotCalculatorType.OUTPUT,
				2);
		return retrieveModelSolutionData(inStrategy, inAssertionCollector, setting);
	}

	/**
	 * Retrieve solution data from the strategy
	 */
	protected IIlogSolutionCalculator retrieveModelSolutionData(AbstractIlogSnapshotSolveStrategy inStrategy, AssertionCollector inAssertionCollector, BasicSolutionCalculatorSetting inSetting)
	{
		// The setting's solution data type creates the calculator from the name and snapshot data
		// type, so the calculator's shape and element type come from the setting rather than from
		// the strategy.
		IIlogSolutionCalculator calculator = inSetting.getSolutionDataType().createSolutionCalculator(
				inSetting.getCalculatorName(), inSetting.getCalculatorDataType());
		// Filling must come before validation, because validateData is then given the filled
		// calculator together with the same setting and reports into the collector.
		inStrategy.fetchCalculatorData(calculator);
		calculator.validateData(inAssertionCollector, inSetting);
		LOGGER.debug("Solution calculator generation completed: " + calculator.getCalculatorName());
		// The result of validateData is not checked here, so each calculator is returned even when
		// validation recorded problems; those stay in the collector for the caller.
		return calculator;
	}

	private static final Logger LOGGER = LogManager.getLogger(AgvSolutionCalculatorBuilder.class);
}
