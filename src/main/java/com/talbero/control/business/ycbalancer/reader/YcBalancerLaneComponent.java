/*
 * Groups the model's balancer blocks into lanes by lane name, gives each lane one demand value per
 * time frame, and links every block back to its lane. It then counts the cranes in each lane from
 * the block of each crane's last known position. The model must already hold its layout, balancer
 * blocks, demand values and cranes. addLanesToModel can be called directly on a model passed to
 * the constructor; doRun instead takes the model from getModel and overwrites _model.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.BasicYcBalancerLane;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandValues;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerLane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockGroupLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Adds generic {@link IYcBalancerLane} objects to the model.
 */
public class YcBalancerLaneComponent extends AbstractYcBalancerDataProviderComponent {

	/**
	 * Shared by every method below; set either by the constructor or by doRun.
	 */
	IYcBalancerModel _model;

	public YcBalancerLaneComponent() {
	}

	public YcBalancerLaneComponent(IYcBalancerModel inModel) {
		_model =  inModel;
	}

	@Override
	protected void doRun() {
		_model = getModel();
		addLanesToModel();
	}

	public void addLanesToModel() {
		// Lanes are created and blocks linked before updateCraneCounts runs, since that step
		// reaches each lane through block.getLane().
		createLanes().forEach(_model::addBalancerLane);
		updateCraneCounts();
	}

	protected Collection<IYcBalancerLane> createLanes() {
		IBlockGroupLayout layout = _model.getLayout();
		// create a map of lanes to blocks
		ListMultimap<String, IYcBalancerBlock> map = MultimapBuilder.treeKeys().arrayListValues().build();
		for (IYcBalancerBlock b : _model.getBalancerBlocks().values()) {
			map.put(b.getLaneName(), b);
		}

		// create lanes from the map
		List<IYcBalancerLane> lanes = new ArrayList<>(map.keySet().size());
		for (Map.Entry<String, Collection<IYcBalancerBlock>> e : map.asMap().entrySet()) {
			// Each lane's block group is looked up in the layout by the lane name of its blocks.
			IBlockGroup blockGroup = layout.findBlockGroupByName(e.getKey());
			Collection<IYcBalancerBlock> blocks = e.getValue();
			BasicYcBalancerLane lane = new BasicYcBalancerLane(blockGroup, blocks, lanes.size());
			lane.setDemand(getDemandForLane(blockGroup));
			lanes.add(lane);

			// update block references to the new lane
			blocks.forEach(b -> {
				b.setLane(lane);
			});
		}
		return lanes;
	}

	protected void updateCraneCounts() {
		// Each crane's last known block must be one of the balancer blocks and already linked to a
		// lane, or the lookup below yields no lane to increment.
		for (IYcBalancerCrane crane : _model.getCranes()) {
			// update crane counts for the lane
			String blockName = crane.getLastKnownPosition().getBlockName();
			IYcBalancerBlock block = _model.getBalancerBlocks().get(blockName);
			block.getLane().incrementInitialCraneCount();
		}
	}

	protected double[] getDemandForLane(IBlockGroup inBlockGroup) {
		IDemandValues demandValues = _model.getDemandValues();
		// The array has one entry per element of DemandTimeFrame.VALUES, indexed in that order,
		// and each entry is the lane's demand for that frame.
		return Stream.of(DemandTimeFrame.VALUES).mapToDouble(t -> demandValues.getDemandForLane(inBlockGroup, t)).toArray();
	}


}
