/*
 * Prepares the model and the shared context before later components run. The model first gets a
 * block group layout built from the yard's bin groups and an empty demand profile. _context then
 * receives a demand mapper bound to that profile, a new empty set of considered moves and a new
 * empty list of considered RTG moves. The order in doRun matters: createDemandMapper reads the
 * profile back from the model, so the profile must be set first. The protected factory methods let
 * subclasses replace any of these pieces.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.ycbalancer.context.IYcBalancerDataProviderContext;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandMapper;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandProfile;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandMapper;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandProfile;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinGroup;
import com.talbero.yard.business.layout.BasicBlockGroupLayout;
import com.talbero.yard.business.layout.IBinCoordinateCache;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlockGroupLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Component that initializes the model layout, demand profile and parent level context elements.
 */
public class YcBalancerInitializationComponent extends AbstractYcBalancerDataProviderComponent {
	private static final Logger LOGGER = Logger.getLogger(YcBalancerInitializationComponent.class);

	public YcBalancerInitializationComponent() {
	}

	@Override
	protected void doRun() {
		IYcBalancerModel model = getModel();
		// Setting the profile before the mapper is created ties the mapper to this run's profile,
		// not an earlier or null one.
		model.setLayout(createBlockGroupLayout());
		model.setDemandProfile(createDemandProfile());
		_context.putValue(IYcBalancerDataProviderContext.DEMAND_MAPPER, createDemandMapper());
		// Each run gets new empty collections, so considered moves from a previous run do not
		// carry over.
		_context.putValue(IYcBalancerDataProviderContext.MOVES_CONSIDERED, createMovesConsideredSet());
		_context.putValue(IYcBalancerDataProviderContext.RTG_MOVES_CONSIDERED, createRtgMovesConsideredList());
	}

	protected IBlockGroupLayout createBlockGroupLayout() {
		List<BinGroup> binGroups = findBinGroups();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("found bin groups: " + binGroups);
		}
		// Gets one coordinate provider per bin group from the shared cache bean, in the order
		// findBinGroups returns the groups.
		IBinCoordinateCache cache = (IBinCoordinateCache) getRoasteryBean("binCoordinateCache");
		final List<IBinCoordinateProvider> groups = binGroups.stream()
				.map(cache::getCoordinatesForBinGroup)
				.collect(Collectors.toList());
		return new BasicBlockGroupLayout(groups);
	}

	protected List<BinGroup> findBinGroups() {
		// getThreadYard needs a thread yard, so this must run inside an open session, as the tests
		// do with openAndRun.
		AbstractBin yardBinModel = ContextHelper.getThreadYard().getYrdBinModel();
		return BinGroup.findBinGroupsForOwningBin(yardBinModel, true);
	}

	protected IDemandProfile createDemandProfile() {
		return new DemandProfile();
	}

	protected IDemandMapper createDemandMapper() {
		// Reads the profile back from the model, so it must be called after setDemandProfile.
		return new DemandMapper(getModel().getDemandProfile());
	}

	protected Set<Long> createMovesConsideredSet() {
		return new HashSet<>();
	}

	protected List<RtgMove> createRtgMovesConsideredList() {
		return new ArrayList<>();
	}

}
