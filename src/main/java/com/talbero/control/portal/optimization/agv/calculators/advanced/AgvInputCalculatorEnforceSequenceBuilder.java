/*
 * Turns the builder's sequencing settings and the snapshot's model into five solver input
 * calculators: a move-by-move matrix of time gaps between quay load moves, plus scalars for idle
 * AGVs, strict enforcement, the out-of-sequence penalty and the index of the park-idle control
 * action. The setters should be called before build, because every calculator reads the fields
 * when it is built, and setOutOfSequencePenalty rewrites both enforcement flags. Each
 * get...InputCalculator method takes its name and type from a matching get...Setting method, fills
 * the calculator through a set...Data method, validates it into the shared assertion collector and
 * logs completion.
 */
package com.talbero.control.portal.optimization.agv.calculators.advanced;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvInputCalculatorEnforceSequenceBuilder implements IAgvInputCalculatorBuilder
{
	/**
	 * Sets only the enforcement flag, so calling it after setOutOfSequencePenalty overrides the
	 * flag that method derived while the penalty and strict flag stay as they were; returns this
	 * so setters can be chained.
	 */
	public AgvInputCalculatorEnforceSequenceBuilder setEnforceSequence(boolean inEnforceSequence)
	{
		_enforceSequence = inEnforceSequence;
		return this;
	}

	/**
	 * Derives both flags from the penalty: 10.0 turns enforcement on and strict off, any value up
	 * to 1e-6 such as 0 turns enforcement off, and anything above 99999 such as 100000 turns both
	 * on. A later setEnforceSequence call replaces the enforcement flag set here.
	 */
	public AgvInputCalculatorEnforceSequenceBuilder setOutOfSequencePenalty(double inPenalty)
	{
		_jobOutOfSequencePenalty = inPenalty;
		_enforceSequence = _jobOutOfSequencePenalty > 1e-6;
		_strictlyEnforceSequence = _jobOutOfSequencePenalty > 99999;
		return this;
	}

	/**
	 * Passed unchanged into idleAgvsToEnforceJobSequence; no range check is made here.
	 */
	public AgvInputCalculatorEnforceSequenceBuilder setIdleAgvsToEnforceSequence(int inIdleAgv)
	{
		_idleAgvsToEnforceSequence = inIdleAgv;
		return this;
	}

	@Override
	public List<IIlogInputCalculator> build(@NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull IAhtProblemSnapshot inSnapshot, @NotNull IAgvControlActionBuilder inControlActionBuilder, @NotNull AssertionCollector inAssertionCollector)
	{
		// The returned list always has this fixed order: jobSequence,
		// idleAgvsToEnforceJobSequence, strictlyEnforceSequence, jobOutOfSequencePenalty,
		// parkIdleIndex. The jobSequence entry is null when the snapshot is not an
		// AhtProblemSnapshot.
		return Arrays.asList(
				getJobSequenceInputCalculator(inSnapshot, inAssertionCollector),
				getIdleAgvsToEnforceJobSequenceInputCalculator(inSnapshot, inAssertionCollector),
				getStrictlyEnforceSequenceInputCalculator(inSnapshot, inAssertionCollector),
				getJobOutOfSequencePenaltyInputCalculator(inSnapshot, inAssertionCollector),
				getParkIdleActionIndexInputCalculator(inSnapshot, inAssertionCollector)
		);
	}

	/**
	 * Get {@link IIlogInputCalculator} for jobSequence table
	 * @param inSnapshot    input problem snapshot
	 */
	protected IIlogInputCalculator getJobSequenceInputCalculator(IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector)
	{
		// Filling the matrix needs an AhtProblemSnapshot, so any other snapshot type gets an error
		// log and a null calculator.
		if(!(inSnapshot instanceof AhtProblemSnapshot))
		{
			LOGGER.error("Problem snapshot has to be an instance of AhtProblemSnapshot.");
			return null;
		}
		BasicInputCalculatorSetting setting = getJobSequenceInputCalculatorSetting();
		// The INT_MATRIX data type in the setting decides which calculator is created, which is
		// why the cast to BasicIntMatrixCalculator holds.
		BasicIntMatrixCalculator calculator = (BasicIntMatrixCalculator)setting.getCalculatorDataType().createInputCalculator(setting.getCalculatorName());
		AhtProblemSnapshot snapshot = (AhtProblemSnapshot)inSnapshot;
		if(!setJobSequenceInputCalculatorData(calculator, snapshot))    return null;
		// Validation runs after the data is set and reports into the collector against the same
		// setting.
		calculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
		return calculator;
	}

	protected void setJobSequenceDataForQueue(IAhtZone inZone, IAhtZoneQueue inQueue, int[][] inData)
	{
		// With enforcement off, nothing is written for this queue and its cells stay 0.
		if(!_enforceSequence)   return;
		// Only quay zones contribute; queues of every other zone type are skipped.
		if(!"Quay".equals(inZone.getZoneType().getNameKey()))    return;
		inQueue.getMoveQueue().size();
		// Keeps LOAD moves that have a deliver-stage estimated crane time, so both times in every
		// pair compared below are non-null.
		List<IAhtMove> moves = inQueue.getMoveQueue().stream().filter(inMove -> "LOAD".equals(inMove.getMoveKind().getNameKey()))
				.filter(inMove -> (inMove.getEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE)) != null ).collect(Collectors.toList());
		// Each unordered pair is visited once because j starts at i+1; the gap goes in the earlier
		// move's row and the later move's column. Example: if move1 is due 200 s after move2,
		// data[move2][move1] becomes 200; equal times write nothing and leave 0.
		for(int i=0; i<moves.size(); i++)
		{
			IAhtMove move1 = moves.get(i);
			Date emt1 = move1.getEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE);
			for(int j=i+1; j<moves.size(); j++)
			{
				IAhtMove move2 = moves.get(j);
				Date emt2 = move2.getEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE);
				// if emt1 after emt2
				if(emt1.after(emt2))
					inData[move2.getZeroBasedIndex()][move1.getZeroBasedIndex()] = getTimeDifferenceInSeconds(emt2, emt1);
				else if(emt2.after(emt1))
					inData[move1.getZeroBasedIndex()][move2.getZeroBasedIndex()] = getTimeDifferenceInSeconds(emt1, emt2);
			}
		}
	}

	// Maximum time difference is 10 minutes
	protected int getTimeDifferenceInSeconds(Date inDate1, Date inDate2)
	{
		// Whole seconds, truncated by integer division, so 1500 ms gives 1. Only the upper end is
		// capped, so a 900 s gap gives 600; callers always pass the earlier time first, so the
		// result there is not negative.
		int diff = (int)((inDate2.getTime()-inDate1.getTime())/1000);
		if(diff>600)    return  600;
		else    return diff;
	}

	/**
	 * Add jobSequence input calculator data.
	 * For load moves of each quay zone queue, holds the capped time difference in seconds
	 * from the earlier move to the later move.
	 * @param inCalculator  input calculator
	 * @param inSnapshot    input model snapshot
	 */
	protected boolean setJobSequenceInputCalculatorData(BasicIntMatrixCalculator inCalculator, AhtProblemSnapshot inSnapshot)
	{
		IAhtModel model = inSnapshot.getModel();
		// Square matrix indexed by each move's zero-based index over all model moves; any cell
		// never written stays 0, meaning no sequence relation for that pair.
		int[][] data= new int[model.getMoves().size()][model.getMoves().size()];
		// Every queue of every zone writes into the same array, so a pair found in more than one
		// queue keeps the value from the last queue visited.
		model.getZones().forEach(inIAhtZone -> inIAhtZone.getAgvZoneQueueMap().forEach((inKey, inAhtZoneQueue) -> setJobSequenceDataForQueue(inIAhtZone, inAhtZoneQueue, data)));
		inCalculator.setDataAsIntMatrix(data);
		// Always reports success.
		return true;
	}

	@NotNull
	protected BasicInputCalculatorSetting getJobSequenceInputCalculatorSetting()
	{
		// Both dimensions are indexed by the moves set.
		return new BasicInputCalculatorSetting("jobSequence",
				SnapshotCalculatorDataTypeEnum.INT_MATRIX,
				Arrays.asList("moves", "moves"), 7, 1);
	}


	//***************************************************************************************************
	// jobOutOfSequencePenalty
	//***************************************************************************************************
	/**
	 * Get {@link IIlogInputCalculator} for jobOutOfSequencePenalty
	 * @param inSnapshot    input problem snapshot
	 */
	protected IIlogInputCalculator getJobOutOfSequencePenaltyInputCalculator(IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector)
	{
		// The penalty comes from the builder field, not from the snapshot.
		BasicInputCalculatorSetting setting = getJobOutOfSequencePenaltyInputCalculatorSetting();
		BasicDoubleScalarCalculator calculator = new BasicDoubleScalarCalculator(setting.getCalculatorName());
		setJobOutOfSequencePenaltyInputCalculatorData(inSnapshot, calculator);
		calculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + calculator.getCalculatorName());
		return calculator;
	}

	/**
	 * Add jobOutOfSequencePenalty input calculator data.
	 * @param inCalculator  input calculator
	 * @param inSnapshot    input model snapshot
	 */
	protected void setJobOutOfSequencePenaltyInputCalculatorData(IAhtProblemSnapshot inSnapshot, BasicDoubleScalarCalculator inCalculator)
	{
		AhtProblemSnapshot snapshot = inSnapshot instanceof AhtProblemSnapshot ? (AhtProblemSnapshot)inSnapshot : null;
		// Holds 10.0 unless setOutOfSequencePenalty was called.
		inCalculator.setDataAsDoubleScalar(_jobOutOfSequencePenalty);
	}

	@NotNull
	protected BasicInputCalculatorSetting getJobOutOfSequencePenaltyInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("jobOutOfSequencePenalty", SnapshotCalculatorDataTypeEnum.DOUBLE_SCALAR, 7, 1);
	}


	//***************************************************************************************************
	// idleAgvsToEnforceJobSequence
	//***************************************************************************************************
	protected IIlogInputCalculator getIdleAgvsToEnforceJobSequenceInputCalculator(IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector)
	{
		BasicInputCalculatorSetting setting = getIdleAgvsToEnforceJobSequenceInputCalculatorSetting();
		BasicIntScalarCalculator calculator = new BasicIntScalarCalculator(setting.getCalculatorName());
		setIdleAgvsToEnforceJobSequenceInputCalculatorData(inSnapshot, calculator);
		calculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + calculator.getCalculatorName());
		return calculator;
	}

	/**
	 * Add idleAgvsToEnforceJobSequence input calculator data.
	 * @param inCalculator  input calculator
	 * @param inSnapshot    input model snapshot
	 */
	protected void setIdleAgvsToEnforceJobSequenceInputCalculatorData(IAhtProblemSnapshot inSnapshot, BasicIntScalarCalculator inCalculator)
	{
		AhtProblemSnapshot snapshot = inSnapshot instanceof AhtProblemSnapshot ? (AhtProblemSnapshot)inSnapshot : null;
		// Holds 0 unless setIdleAgvsToEnforceSequence was called.
		inCalculator.setDataAsIntScalar(_idleAgvsToEnforceSequence);
	}

	@NotNull
	protected BasicInputCalculatorSetting getIdleAgvsToEnforceJobSequenceInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("idleAgvsToEnforceJobSequence", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 7, 1);
	}

	//***************************************************************************************************
	// parkIdleIndex
	//***************************************************************************************************
	protected IIlogInputCalculator getParkIdleActionIndexInputCalculator(IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector)
	{
		BasicInputCalculatorSetting setting = getParkIdleActionIndexInputCalculatorSetting();
		BasicIntScalarCalculator calculator = new BasicIntScalarCalculator(setting.getCalculatorName());
		setParkIdleActionIndexInputCalculatorData(inSnapshot, calculator);
		calculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + calculator.getCalculatorName());
		return calculator;
	}

	/**
	 * Add parkIdleIndex input calculator data.
	 * @param inCalculator  input calculator
	 * @param inSnapshot    input model snapshot
	 */
	protected void setParkIdleActionIndexInputCalculatorData(IAhtProblemSnapshot inSnapshot, BasicIntScalarCalculator inCalculator)
	{
		IAhtModel model = inSnapshot.getModel();
		for(IAhtControlActionType controlActionType : model.getAgvControlActionTypes())
		{
			// Takes the first control action type whose structured representation has ACTION
			// "Park" and STATUS "Idle"; the break keeps the first match. If none matches, no value
			// is set on the calculator before it is validated.
			if("Park".equals(controlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))
					&& "Idle".equals(controlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.STATUS)))
			{
				inCalculator.setDataAsIntScalar(controlActionType.getIndex());
				break;
			}
		}
	}

	@NotNull
	protected BasicInputCalculatorSetting getParkIdleActionIndexInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("parkIdleIndex", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 7, 1);
	}


	//***************************************************************************************************
	// strictlyEnforceSequence
	//***************************************************************************************************
	protected IIlogInputCalculator getStrictlyEnforceSequenceInputCalculator(IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector)
	{
		BasicInputCalculatorSetting setting = getStrictlyEnforceSequenceInputCalculatorSetting();
		BasicIntScalarCalculator calculator = new BasicIntScalarCalculator(setting.getCalculatorName());
		setStrictlyEnforceSequenceInputCalculatorData(inSnapshot, calculator);
		calculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + calculator.getCalculatorName());
		return calculator;
	}

	/**
	 * Add strictlyEnforceSequence input calculator data.
	 * @param inCalculator  input calculator
	 * @param inSnapshot    input model snapshot
	 */
	protected void setStrictlyEnforceSequenceInputCalculatorData(IAhtProblemSnapshot inSnapshot, BasicIntScalarCalculator inCalculator)
	{
		// Encoded as 1 or 0 because the calculator holds an int scalar; it is 1 only when the last
		// penalty set exceeded 99999.
		inCalculator.setDataAsIntScalar(_strictlyEnforceSequence ? 1 : 0);
	}

	@NotNull
	protected BasicInputCalculatorSetting getStrictlyEnforceSequenceInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("strictlyEnforceSequence", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 7, 1);
	}

	// Properties
	protected boolean _enforceSequence = true;
	protected double _jobOutOfSequencePenalty = 10.0D;
	protected boolean _strictlyEnforceSequence = false;
	protected int _idleAgvsToEnforceSequence = 0;

	private static final Logger LOGGER = LogManager.getLogger(AgvInputCalculatorEnforceSequenceBuilder.class);
}
