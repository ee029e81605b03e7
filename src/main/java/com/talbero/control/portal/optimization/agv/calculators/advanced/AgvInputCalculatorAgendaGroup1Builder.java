/*
 * Builds the first agenda group of solver inputs, each a single integer derived from the
 * snapshot's model: lower and upper worker and move indices, plus counts of action types, move
 * kinds, periods, drive stages and zones. Every calculator is made the same way: fetch its
 * setting, create a calculator named from that setting, store the value, validate it into the
 * shared assertion collector, then log. The getter, value setter and setting for each input are
 * separate protected methods, so a subclass can replace any one part without touching the rest.
 */
package com.talbero.control.portal.optimization.agv.calculators.advanced;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvInputCalculatorAgendaGroup1Builder implements IAgvInputCalculatorBuilder
{
	/**
	 * Returns a new list with the nine calculators in a fixed order; only the snapshot's model is
	 * read, while the job step planner and control action builder are accepted but not used here.
	 */
	@Override
	public List<IIlogInputCalculator> build(@NotNull final IAhtJobStepPlanner inJobStepPlanner, @NotNull final IAhtProblemSnapshot inSnapshot, @NotNull final IAgvControlActionBuilder inControlActionBuilder, @NotNull final AssertionCollector inAssertionCollector)
	{
		List<IIlogInputCalculator> calculators = new ArrayList<>();
		IAhtModel model = inSnapshot.getModel();
		calculators.add(getLChesInputCalculator(model, inAssertionCollector));
		calculators.add(getUChesInputCalculator(model, inAssertionCollector));
		calculators.add(getLJobsInputCalculator(model, inAssertionCollector));
		calculators.add(getUJobsInputCalculator(model, inAssertionCollector));
		calculators.add(getUActionsInputCalculator(model, inAssertionCollector));
		calculators.add(getUKindsInputCalculator(model, inAssertionCollector));
		calculators.add(getUPeriodsInputCalculator(model, inAssertionCollector));
		calculators.add(getUStagesInputCalculator(model, inAssertionCollector));
		calculators.add(getUZonesInputCalculator(model, inAssertionCollector));
		return calculators;
	}

	protected IIlogInputCalculator getLChesInputCalculator(final IAhtModel inModel, final AssertionCollector inAssertionCollector)
	{
		// The setting is fetched once and the same instance supplies both the calculator name and
		// the validation rules; each setting method returns a new object per call.
		final BasicInputCalculatorSetting setting = getLChesInputCalculatorSetting();
		final BasicIntScalarCalculator calculator = new BasicIntScalarCalculator(setting.getCalculatorName());

		setLChesInputCalculatorData(inModel, calculator);

		calculator.validateData(inAssertionCollector, setting);

		LOGGER.debug("Calculator generation completed: " + calculator.getCalculatorName());
		return calculator;
	}

	protected void setLChesInputCalculatorData(final IAhtModel inModel, final BasicIntScalarCalculator inCalculator)
	{
		// Defaults to the worker count; replaced by the index of the first lift AGV, if any
		inCalculator.setDataAsIntScalar(inModel.getWorkers().size());

		// Example: worker types Truck, LiftAGV, LiftAGV give 1, because break keeps the first
		// match; with no lift AGV and three workers the value stays 3, and with no workers it is
		// 0.
		for (final IAhtWorker worker : inModel.getWorkers())
		{
			// The literal is on the left of equals, so a null name key compares false instead of
			// throwing.
			if ("LiftAGV".equals(worker.getWorkerType().getNameKey()))
			{
				inCalculator.setDataAsIntScalar(worker.getZeroBasedIndex());
				break;
			}
		}
	}

	@NotNull
	protected BasicInputCalculatorSetting getLChesInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("lChes", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 1);
	}

	protected IIlogInputCalculator getUChesInputCalculator(final IAhtModel inModel, final AssertionCollector inAssertionCollector)
	{
		final BasicInputCalculatorSetting setting = getUChesInputCalculatorSetting();
		final BasicIntScalarCalculator calculator = new BasicIntScalarCalculator(setting.getCalculatorName());

		setUChesInputCalculatorData(inModel, calculator);

		calculator.validateData(inAssertionCollector, setting);

		LOGGER.debug("Calculator generation completed: " + calculator.getCalculatorName());
		return calculator;
	}

	protected void setUChesInputCalculatorData(final IAhtModel inModel, final BasicIntScalarCalculator inCalculator)
	{
		// Highest zero-based worker index: three workers give 2, and an empty worker list gives
		// -1. Together with lChes this spans from the first lift AGV to the last worker.
		inCalculator.setDataAsIntScalar(inModel.getWorkers().size() - 1);
	}

	@NotNull
	protected BasicInputCalculatorSetting getUChesInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("uChes", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 1);
	}

	protected IIlogInputCalculator getLJobsInputCalculator(final IAhtModel inModel, final AssertionCollector inAssertionCollector)
	{
		final BasicInputCalculatorSetting setting = getLJobsInputCalculatorSetting();
		final BasicIntScalarCalculator calculator = new BasicIntScalarCalculator(setting.getCalculatorName());

		setLJobsInputCalculatorData(inModel, calculator);

		calculator.validateData(inAssertionCollector, setting);

		LOGGER.debug("Calculator generation completed: " + calculator.getCalculatorName());
		return calculator;
	}

	@NotNull
	protected BasicInputCalculatorSetting getLJobsInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("lJobs", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 1);
	}

	/**
	 * Unlike the other setting methods, this one sits after its setter, but it is built the same
	 * way and is only reached through getLJobsInputCalculator.
	 */
	protected void setLJobsInputCalculatorData(final IAhtModel inModel, final BasicIntScalarCalculator inCalculator)
	{
		// Defaults to the move count; replaced by the index of the first dispatch or park move, if any
		inCalculator.setDataAsIntScalar(inModel.getMoves().size());

		for (final IAhtMove move : inModel.getMoves())
		{
			// Example: instruction types Load, Park, Dispatch give 1, the index of Park, since
			// either name ends the search at the first hit; with neither present the value stays
			// at the move count.
			if ("Dispatch".equals(move.getInstructionType().getNameKey()) || "Park".equals(move.getInstructionType().getNameKey()))
			{
				inCalculator.setDataAsIntScalar(move.getZeroBasedIndex());
				break;
			}
		}
	}

	protected IIlogInputCalculator getUJobsInputCalculator(final IAhtModel inModel, final AssertionCollector inAssertionCollector)
	{
		final BasicInputCalculatorSetting setting = getUJobsInputCalculatorSetting();
		final BasicIntScalarCalculator calculator = new BasicIntScalarCalculator(setting.getCalculatorName());

		setUJobsInputCalculatorData(inModel, calculator);

		calculator.validateData(inAssertionCollector, setting);

		LOGGER.debug("Calculator generation completed: " + calculator.getCalculatorName());
		return calculator;
	}

	protected void setUJobsInputCalculatorData(final IAhtModel inModel, final BasicIntScalarCalculator inCalculator)
	{
		// Highest zero-based move index, matching uChes for workers: four moves give 3, and no
		// moves give -1.
		inCalculator.setDataAsIntScalar(inModel.getMoves().size() - 1);
	}

	@NotNull
	protected BasicInputCalculatorSetting getUJobsInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("uJobs", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 1);
	}

	protected IIlogInputCalculator getUActionsInputCalculator(final IAhtModel inModel, final AssertionCollector inAssertionCollector)
	{
		final BasicInputCalculatorSetting setting = getUActionsInputCalculatorSetting();
		final BasicIntScalarCalculator calculator = new BasicIntScalarCalculator(setting.getCalculatorName());

		setUActionsInputCalculatorData(inModel, calculator);

		calculator.validateData(inAssertionCollector, setting);

		LOGGER.debug("Calculator generation completed: " + calculator.getCalculatorName());
		return calculator;
	}

	protected void setUActionsInputCalculatorData(final IAhtModel inModel, final BasicIntScalarCalculator inCalculator)
	{
		// This and the remaining upper bounds are plain collection sizes, not size minus one as
		// for uChes and uJobs; five action types give 5.
		inCalculator.setDataAsIntScalar(inModel.getAgvControlActionTypes().size());
	}

	@NotNull
	protected BasicInputCalculatorSetting getUActionsInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("uActions", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 2);
	}

	protected IIlogInputCalculator getUKindsInputCalculator(final IAhtModel inModel, final AssertionCollector inAssertionCollector)
	{
		final BasicInputCalculatorSetting setting = getUKindsInputCalculatorSetting();
		final BasicIntScalarCalculator calculator = new BasicIntScalarCalculator(setting.getCalculatorName());

		setUKindsInputCalculatorData(inModel, calculator);

		calculator.validateData(inAssertionCollector, setting);

		LOGGER.debug("Calculator generation completed: " + calculator.getCalculatorName());
		return calculator;
	}

	protected void setUKindsInputCalculatorData(final IAhtModel inModel, final BasicIntScalarCalculator inCalculator)
	{
		// Number of move kinds in the model; an empty collection gives 0.
		inCalculator.setDataAsIntScalar(inModel.getMoveKinds().size());
	}

	@NotNull
	protected BasicInputCalculatorSetting getUKindsInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("uKinds", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 2);
	}

	protected IIlogInputCalculator getUPeriodsInputCalculator(final IAhtModel inModel, final AssertionCollector inAssertionCollector)
	{
		final BasicInputCalculatorSetting setting = getUPeriodsInputCalculatorSetting();
		final BasicIntScalarCalculator calculator = new BasicIntScalarCalculator(setting.getCalculatorName());

		setUPeriodsInputCalculatorData(inModel, calculator);

		calculator.validateData(inAssertionCollector, setting);

		LOGGER.debug("Calculator generation completed: " + calculator.getCalculatorName());
		return calculator;
	}

	protected void setUPeriodsInputCalculatorData(final IAhtModel inModel, final BasicIntScalarCalculator inCalculator)
	{
		// Number of periods in the model; an empty collection gives 0.
		inCalculator.setDataAsIntScalar(inModel.getPeriods().size());
	}

	@NotNull
	protected BasicInputCalculatorSetting getUPeriodsInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("uPeriods", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 2);

	}

	protected IIlogInputCalculator getUStagesInputCalculator(final IAhtModel inModel, final AssertionCollector inAssertionCollector)
	{
		final BasicInputCalculatorSetting setting = getUStagesInputCalculatorSetting();
		final BasicIntScalarCalculator calculator = new BasicIntScalarCalculator(setting.getCalculatorName());

		setUStagesInputCalculatorData(inModel, calculator);

		calculator.validateData(inAssertionCollector, setting);

		LOGGER.debug("Calculator generation completed: " + calculator.getCalculatorName());
		return calculator;
	}

	protected void setUStagesInputCalculatorData(final IAhtModel inModel, final BasicIntScalarCalculator inCalculator)
	{
		// Number of AGV drive stages in the model; an empty collection gives 0.
		inCalculator.setDataAsIntScalar(inModel.getAgvDriveStages().size());
	}

	@NotNull
	protected BasicInputCalculatorSetting getUStagesInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("uStages", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 2);
	}

	protected IIlogInputCalculator getUZonesInputCalculator(final IAhtModel inModel, final AssertionCollector inAssertionCollector)
	{
		final BasicInputCalculatorSetting setting = getUZonesInputCalculatorSetting();
		final BasicIntScalarCalculator calculator = new BasicIntScalarCalculator(setting.getCalculatorName());

		setUZonesInputCalculatorData(inModel, calculator);

		calculator.validateData(inAssertionCollector, setting);

		LOGGER.debug("Calculator generation completed: " + calculator.getCalculatorName());
		return calculator;
	}

	protected void setUZonesInputCalculatorData(final IAhtModel inModel, final BasicIntScalarCalculator inCalculator)
	{
		// Counts zones, whereas the uZones calculator in UZonesSimpleInputCalculator counts zone
		// types; both use the same name and the same setting values.
		inCalculator.setDataAsIntScalar(inModel.getZones().size());
	}

	@NotNull
	protected BasicInputCalculatorSetting getUZonesInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("uZones", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 2);
	}

	/**
	 * Used only for the debug line each calculator getter writes after validation.
	 */
	private static final Logger LOGGER = LogManager.getLogger(AgvInputCalculatorAgendaGroup1Builder.class);
}
