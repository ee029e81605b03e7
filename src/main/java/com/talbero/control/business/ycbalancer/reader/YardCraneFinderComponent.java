/*
 * Builds the balancer's crane list from the database. It queries non-obsolete RTG CHEs and keeps
 * each one that has a sequenceable status or a CONFIRMED or DISPATCHED lane change plan. For each
 * kept CHE it maps the last known position to a stowage-block coordinate, sets a capacity from the
 * configured average move time, and adds it to the model. CHEs whose position cannot be resolved
 * are logged and skipped. Finally the cranes are sorted by CHE name and numbered.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.control.portal.optimization.ycbalancer.model.BasicYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockGroupLayout;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class YardCraneFinderComponent extends AbstractYcBalancerDataProviderComponent {
	private static final Logger LOGGER = Logger.getLogger(YardCraneFinderComponent.class);
	
	/**
	 * Holds the gkeys of CHEs that have an active lane change plan. It is null until doRun fills
	 * it, and isOnlineOrHasActiveLcp reads it.
	 */
	Set<Long> _chesWithLCPs;
	
	@Override
	protected void doRun() {
		IYcBalancerModel model = getModel();
		// This must run before the stream, because the filter on the next line reads
		// _chesWithLCPs.
		_chesWithLCPs = findChesWithActiveLcps();
		findChes().stream()
				  .filter(this::isOnlineOrHasActiveLcp)
				  .map(this::createCraneMaybeNull)
				  .filter(Objects::nonNull)
				  .forEach(model::addCrane);
		sortCranesAndAssignIndex();
	}
	
	/**
	 * Indexes follow name order, not query order. For example, cranes named RTG2, RTG1 and RTG3
	 * get indexes 1, 0 and 2.
	 */
	protected void sortCranesAndAssignIndex() {
		List<IYcBalancerCrane> cranes = getModel().getCranes();
		cranes.sort(Comparator.comparing(IYcBalancerCrane::getCheName));
		for (int i = 0, n = cranes.size(); i < n; ++i) {
			cranes.get(i).setIndex(i);
		}
	}
	
	protected List<Che> findChes() {
		DomainQuery dq = QueryUtils.createDomainQuery("Che")
								   .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, CheKindEnum.RTG));
		dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
		List<Che> ches = getHibernateApi().findEntitiesByDomainQuery(dq);
		LOGGER.debug("found " + ches.size() + " ches");
		return ches;
	}
	
	/**
	 * The crane object is built first but is thrown away on either null return.
	 */
	protected IYcBalancerCrane createCraneMaybeNull(Che inChe) {
		BasicYcBalancerCrane crane = new BasicYcBalancerCrane(inChe.getCheShortName(), inChe.getCheGkey());
		Optional<ICoordinate> lastKnownCoord = getCoordinateForLocPosition(inChe.getCheLastKnownLocPos());
		if (!lastKnownCoord.isPresent()) {
			LOGGER.warn("cannot locate coordinate from che.lastKnownPosition: " +
						inChe + ' ' + inChe.getCheLastKnownLocPos());
			return null;
		}
		
		ICoordinate stowageCoordinate = findAssociatedStowageBlockCoordMaybeNull(lastKnownCoord.get());
		if (stowageCoordinate == null) {
			LOGGER.warn("cannot find stowage block coordinate for: " +
						inChe + ' ' + inChe.getCheLastKnownLocPos());
			return null;
		}
		
		crane.setLastKnownPosition(stowageCoordinate);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("found last known position: " + inChe + ' ' + stowageCoordinate);
		}
		setCraneCapacity(crane);
		return crane;
	}
	
	/* Try to find the block coordinate of the stowage block associated with the given coordinate.
	 * - if 'inCoord' is already the stowage block, it is simply returned
	 * - if 'inCoord' is from the end loading transfer zone, then null is returned (not supported)
	 * - if 'inCoord' is from the side transfer zone, then return the block coordinate with the same row index
	 * - if the stowage block does not have this row index, returns null
	 */
	protected ICoordinate findAssociatedStowageBlockCoordMaybeNull(@NotNull ICoordinate inCoord) {
		if (inCoord.isStowageBlock()) {
			return inCoord;
		}
		else if (inCoord.isEndTz()) {
			LOGGER.warn("end loading transfer zones not supported: " + inCoord);
			return null;
		}
		else if (inCoord.isSideTz()) {
			IBlockGroupLayout layout = getModel().getLayout();
			IBlockGroup blockGroup = layout.findBlockGroupContaining(inCoord);
			IBlock tz = blockGroup.findBlockContaining(inCoord);
			IBlock stowage = blockGroup.getStowageBlockForTransferZone(tz);
			// The transfer zone coordinate's first bay index serves as the row index to look up in
			// the paired stowage block.
			int rowIndex = inCoord.getFirstBayIndex();
			if (!stowage.containsRow(rowIndex)) {
				LOGGER.warn("block " + stowage.getBlockName() + " does not have a matching row: " + rowIndex);
				return null;
			}
			return layout.row(stowage.getBlockName(), rowIndex);
		}
		else {
			LOGGER.warn("transfer zone orientation not known: " + inCoord);
			return null;
		}
	}
	
	protected void setCraneCapacity(IYcBalancerCrane inCrane) {
		double avgMoveDuration = getConfigProvider().getAvgMoveDurationMillis();
		long timeFrameDuration = DemandTimeFrame.durationMillis();
		// Capacity is the number of average-length moves that fit in one demand time frame,
		// computed in double arithmetic. For example, a 3,600,000 ms frame with a 120,000 ms
		// average move gives 30.0. An average of zero would give Infinity.
		double capacity = timeFrameDuration / avgMoveDuration;
		inCrane.setCraneCapacity(capacity);
	}
	
	protected boolean isOnlineOrHasActiveLcp(Che inChe) {
		// A CHE that is not in a sequenceable status is still kept when it appears in the set of
		// CHEs with a confirmed or dispatched lane change plan.
		return Che.SEQUENCEABLE_CHE_STATUSES.contains(inChe.getCheStatusEnum()) ||
			   _chesWithLCPs.contains(inChe.getCheGkey());
	}
	
    protected Set<Long> findChesWithActiveLcps() {
    	List<LaneChangePlan> activeLaneChangePlans = findActiveLaneChangePlans();
    	// Collecting into a Set means a CHE with several active plans appears only once.
    	return activeLaneChangePlans.stream().map(LaneChangePlan::getLcpCheGkey).collect(Collectors.toSet());
    }
    
    protected List<LaneChangePlan> findActiveLaneChangePlans() {
    	DomainQuery dq = QueryUtils.createDomainQuery("LaneChangePlan");
    	dq.addDqPredicate(PredicateFactory.in(ControlField.LCP_STATUS,
	                                          new Object[] {LaneChangePlanStatusEnum.CONFIRMED, LaneChangePlanStatusEnum.DISPATCHED}));
	    return getHibernateApi().findEntitiesByDomainQuery(dq);
    }
}
