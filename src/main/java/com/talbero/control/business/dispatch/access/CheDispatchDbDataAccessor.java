/*
 * Answers the same question from the database in three stages that
 * findAllTransferZonesServingMoveKinds runs in order. It loads the automated transfer zone blocks
 * of the context yard model and their transfer point bins, then bulk-loads each point's
 * move-kind-allowed text and attaches it to the point. Finally it keeps the blocks that have at
 * least one point allowing a requested move kind. TransferPoint objects carry data between stages
 * and are mutated by resetMoveKindAllowed, so resolution must come after that call.
 */
package com.talbero.control.business.dispatch.access;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardField;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Find transfer zones serving move kinds from the database.
 *
 */
public class CheDispatchDbDataAccessor extends AbstractCheDispatchDataAccessor {
	
	public static final String BEAN_ID = "cheDispatchDbDataAccessor";

	private static final Logger LOGGER = Logger.getLogger(CheDispatchDbDataAccessor.class);
	
	/**
	 * Finds the mapping of transfer zone block bin to transfer point bins from database
	 * @param inTzBlockGkeys
	 */
	protected List<TransferPoint> findTransferPoints(@NotNull List<Long> inTzBlockGkeys) {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		List<TransferPoint> transferPoints = new ArrayList<>();
		// An empty key list returns an empty list at once, so no query is built with an empty IN
		// list; it is logged as an error because no automated TZ block was found.
		if (inTzBlockGkeys.isEmpty()) {
			LOGGER.error("No transfer zone blocks found");
			return transferPoints;
		}
		// Each BinAncestor row links a level-4 bin to its level-2 ancestor; restricting the
		// ancestor to the given block keys yields one TransferPoint per level-4 bin, tagged with
		// its block key.
		DomainQuery dq = QueryUtils.createDomainQuery("BinAncestor")
				.addDqField(BinField.BAN_ANCESTOR_BIN).addDqField(BinField.BAN_BIN)
				.addDqPredicate(PredicateFactory.eq(BinField.BAN_BIN_LEVEL, 4L))
				.addDqPredicate(PredicateFactory.eq(BinField.BAN_ANCESTOR_LEVEL, 2L))
				.addDqPredicate(PredicateFactory.in(BinField.BAN_ANCESTOR_BIN, inTzBlockGkeys));

		QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);

		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			Long tpBinGkey = (Long) qr.getValue(i, BinField.BAN_BIN);
			Long tzBlockBinGkey = (Long) qr.getValue(i, BinField.BAN_ANCESTOR_BIN);
			TransferPoint tpData = new TransferPoint(tzBlockBinGkey, tpBinGkey);
			transferPoints.add(tpData);
		}
		ct.reportInterval("Time to find transfer points");
		return transferPoints;
	}
	
	/**
	 * Find automated TZ Blocks in the Yard
	 */
	protected List<Long> findTransferZoneBlockGkeys() {
    	CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
    	List<Long> tzBlockGkeys = new ArrayList<Long>();
        YardBinModel yardBinModel = YardBinModel.getContextYardBinModel();
        // Throws IllegalStateException when the context yard has no bin model, since the query
        // below filters on that model's key.
        Preconditions.checkState(yardBinModel != null, "Context yard has no active yard bin model");
        // Retrieve associated TZ bins
        DomainQuery dq = QueryUtils.createDomainQuery("TransferZoneAssociation").addDqField(YardField.TZA_TRANSFER_ZONE_BIN)
                .addDqPredicate(PredicateFactory.ne(YardField.TZA_LOCATION, TransferLocationEnum.NONE))
                .addDqPredicate(PredicateFactory.eq(YardField.TZA_OWNING_YARD_MODEL, yardBinModel.getAbnGkey()));
        // Only active associations are returned, and the predicate above already drops those whose
        // location is NONE.
        dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
        QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);
        for (int i = 0; i < qr.getTotalResultCount(); i++) {
            Long tzBlockGkey = (Long) qr.getValue(i, YardField.TZA_TRANSFER_ZONE_BIN);
            // Each block bin is loaded one at a time to test whether it is automated;
            // non-automated blocks are dropped, so later stages see only automated blocks.
            if (AbstractYardBlock.isBlockAutomated((AbstractBin) Roastery.getHibernateApi().load(AbstractBin.class, tzBlockGkey))) {
				tzBlockGkeys.add(tzBlockGkey);
			}
        }
        ct.reportInterval("Time to find Transfer Zone Block Gkeys");
		return tzBlockGkeys;
	}
	
	/*
	 * Find the move kind allowed for the transfer points
	 * @param inTpBinGkeys
	 */
	protected Map<Long, String> findMoveKindAllowed(List<Long> inTpBinGkeys) {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		// Bins without a MoveKindAllowed row get no entry, so resetMoveKindAllowed later sets null
		// for them.
		Map<Long, String> binMoveKindMap = new HashMap<Long, String>();
		
		// We partition the TP bin Ids for the WHERE clause to keep each IN list at 1000 items or fewer
		List<List<Long>> partitionedTpBinGkeys = Lists.partition(inTpBinGkeys, 1000);
		
		/* 
		 * For each partition find the move_kind_allowed for that partition and put them into map
		 */
		for (List<Long> tpBinGkeys : partitionedTpBinGkeys) {
			// Example: 2500 keys give partitions of 1000, 1000 and 500, so three queries run and
			// their rows merge into one map; an empty key list gives no partitions and an empty
			// map.
			DomainQuery dq = QueryUtils.createDomainQuery("MoveKindAllowed")
					.addDqField(ArgoField.MOVEKINDALLOWED_BIN)
					.addDqField(ArgoField.MOVEKINDALLOWED_MOVE_KINDS)
					.addDqPredicate(PredicateFactory.in(ArgoField.MOVEKINDALLOWED_BIN, tpBinGkeys));

			QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);
			for (int i = 0; i < qr.getTotalResultCount(); i++) {
				Long binGkey = (Long) qr.getValue(i, ArgoField.MOVEKINDALLOWED_BIN);
				String moveKindAllowed = (String) qr.getValue(i, ArgoField.MOVEKINDALLOWED_MOVE_KINDS);
				// If a bin has several rows, the last one read replaces the earlier value.
				binMoveKindMap.put(binGkey, moveKindAllowed);
			}
		}
		ct.reportInterval("Time to find move kinds allowed");
		return binMoveKindMap;
	}
	

    /**
	 * {@inheritDoc}
	 */
	@Override
	public List<Long> findAllTransferZonesServingMoveKinds(@NotNull List<WiMoveKindEnum> inMoveKinds) {
		List<TransferPoint> transferPoints = initTransferPoints();
		// The map is fetched for all point keys and then copied onto each TransferPoint, modifying
		// the list in place before resolution reads it.
		resetMoveKindAllowed(findMoveKindAllowed(collectTpBinGkeys(transferPoints)), transferPoints);
		return resolveTransferZonesWithMoveKinds(inMoveKinds, transferPoints);
	}
	
	/**
	 * Chains block lookup into point lookup; when no automated block exists, findTransferPoints
	 * returns an empty list and the final result is empty.
	 */
	protected List<TransferPoint> initTransferPoints() {
		// Get TP bins of the automated TZ blocks
		List<TransferPoint> transferPoints = findTransferPoints(findTransferZoneBlockGkeys());
		LOGGER.debug("Total transfer points in yard: " + transferPoints.size());
		return transferPoints;
	}
	
	protected void resetMoveKindAllowed(@NotNull Map<Long, String> inBinMoveKindMap, @NotNull List<TransferPoint> inTransferPoints) {
		// Assign the move kind allowed to each transfer point
		for (TransferPoint tp : inTransferPoints) {
			// Points absent from the map get null, which transferPointServesMoveKinds treats as
			// serving nothing.
			String moveKindAllowed = inBinMoveKindMap.get(tp.getTpBinGkey());
			tp.setMoveKindAllowed(moveKindAllowed);
		}
	}
	
	protected List<Long> collectTpBinGkeys(@NotNull List<TransferPoint> inTransferPoints) {
		List<Long> tpBinGkeys = new ArrayList<Long>();
		for (TransferPoint tp : inTransferPoints) {
			tpBinGkeys.add(tp.getTpBinGkey());
		}
		return tpBinGkeys;
	}
	
	protected List<Long> resolveTransferZonesWithMoveKinds(@NotNull List<WiMoveKindEnum> inMoveKinds, @NotNull List<TransferPoint> inTransferPoints) {
		// Find itv zones that serve the dispatched move kinds
		List<Long> tzBlockGkeys = new ArrayList<Long>();
		for(TransferPoint tp : inTransferPoints) {
			// The contains check keeps each block key once and skips testing further points of an
			// already accepted block; result order follows each block's first qualifying point.
			if (!tzBlockGkeys.contains(tp.getBlockBinGkey())) {
				if (transferPointServesMoveKinds(tp, inMoveKinds)) {
					tzBlockGkeys.add(tp.getBlockBinGkey());
				}
			}
		}
		return tzBlockGkeys;
	}

	protected boolean transferPointServesMoveKinds(@NotNull TransferPoint inTransferPoint, @NotNull List<WiMoveKindEnum> inMoveKinds) {
		for (WiMoveKindEnum moveKind : inMoveKinds) {
			// Any one requested move kind is enough; an empty move-kind list or a null allowed
			// text returns false.
			if (inTransferPoint.getMoveKindAllowed() != null && StackStatusUtils.isMoveKindAllowed(moveKind, inTransferPoint.getMoveKindAllowed()))
				return true;
		}
		return false;
	}
}
