package com.talbero.control.business.ycbalancer.reader;

import com.talbero.control.portal.optimization.ycbalancer.model.BasicCoverageFunction;
import com.talbero.control.portal.optimization.ycbalancer.model.BasicYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockCoverageFunction;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockDemand;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandValues;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.model.MaxBlockDemand;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroupLayout;
import com.talbero.yard.business.layout.IBlockRange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Processes the stowage blocks of the model and creates coverage functions for them.
 * <p>
 * The resulting data is stored into the yard cycle balancer model.
 *
 */
public class CoverageFunctionComponent extends AbstractYcBalancerDataProviderComponent {
	/**
	 * Filled in doRun. Being package-visible, tests assign them directly before calling a single
	 * step.
	 */
	IYcBalancerModel _model;
	IDemandValues _demandValues;
	IBlockGroupLayout _layout;

	@Override
	protected void doRun() {
		_model = getModel();
		_demandValues = _model.getDemandValues();
		_layout = _model.getLayout();

		// Blocks must be registered before sorting, because the sort reads the model's balancer
		// blocks.
		registerBlocks();
		sortBlocksAndAssignIndex();
	}

	/**
	 * Preprocesses the <b>stowage blocks</b> of the model by creating balancer blocks.
	 * <p>
	 * Modifies the provided balancer model in-place.
	 */
	protected void registerBlocks() {
		// Only stowage blocks get a balancer block, and each one is added to the model as soon as
		// it is built.
		_layout.getAllBlocks()
			.stream()
			.filter(IBlockRange::isStowageBlock)
			.map(this::createCoverageFunction)
			.map(this::createBlock)
			.forEach(_model::addBalancerBlock);
	}

	/**
	 * Creates the {@link IBlockCoverageFunction} for a particular {@link IBlock}.
	 *
	 * @param inBlock
	 * 		The block to map.
	 *
	 * @return An {@link IBlockCoverageFunction} instance representing the demand and coverage for a block.
	 */
	protected IBlockCoverageFunction createCoverageFunction(IBlock inBlock) {
		// Both arrays are indexed by time-frame ordinal, with one slot per frame.
		double[] demand = new double[DemandTimeFrame.count()];
		for (DemandTimeFrame timeFrame : DemandTimeFrame.VALUES) {
			demand[timeFrame.ordinal()] = _demandValues.getDemandForBlock(inBlock, timeFrame);
		}
		double[] priorityScore = new double[DemandTimeFrame.count()];
		for (DemandTimeFrame timeFrame : DemandTimeFrame.VALUES) {
			priorityScore[timeFrame.ordinal()] = _demandValues.getPriorityScoreForBlock(inBlock, timeFrame);
		}
		final IBlockDemand blockDemand = new MaxBlockDemand(inBlock, demand, priorityScore);
		return new BasicCoverageFunction(blockDemand);
	}

	/**
	 * Creates a {@link IYcBalancerBlock} instance from the given {@link IBlockCoverageFunction}.
	 *
	 * @param inCoverageFunction
	 * 		The demand data of the block.
	 *
	 * @return A {@link IYcBalancerBlock} instance representing the block.
	 */
	protected IYcBalancerBlock createBlock(IBlockCoverageFunction inCoverageFunction) {
		String blockName = inCoverageFunction.getBlockDemand().getBlock().getBlockName();
		// The lane name is the name of the block group that holds this block, so every stowage
		// block is expected to belong to a group.
		String laneName = _layout.findBlockGroupContaining(blockName).getGroupName();
		BasicYcBalancerBlock block = new BasicYcBalancerBlock(inCoverageFunction, laneName);
		return block;
	}

	/**
	 * Sorts the balancer blocks in model by name and assigns them index in that order.
	 */
	protected void sortBlocksAndAssignIndex() {
		// Copied to a list so that sorting does not touch the model's map. Indexes run from 0 to
		// n-1 in block-name order; for example, blocks B1 and A2 get indexes 1 and 0.
		List<IYcBalancerBlock> blocks = new ArrayList<>(_model.getBalancerBlocks().values());
		blocks.sort(Comparator.comparing(IYcBalancerBlock::getBlockName));

		for (int i = 0, n = blocks.size(); i < n; ++i) {
			blocks.get(i).setIndex(i);
		}
	}
}
