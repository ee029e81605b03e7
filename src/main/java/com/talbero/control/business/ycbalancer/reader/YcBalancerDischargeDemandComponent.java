/*
 * Turns planned discharge work instructions into high-confidence crane demand, using the slot
 * choices read from the reservationless decking cache. doRun takes the demand mapper and the set
 * of already considered moves from the context, loads the cache, and queries the planned work
 * instructions whose gkeys the cache lists. It drops those already considered, adds the rest to
 * the considered set, and maps each one to demand at its chosen bin. The gkey-to-bin map has to be
 * built before addDemand runs, because getWiBinCoordinate reads it.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.ycbalancer.context.IYcBalancerDataProviderContext;
import com.talbero.control.business.ycbalancer.reservationlessdecking.PredictedInboundMoveSlotChoice;
import com.talbero.control.business.ycbalancer.reservationlessdecking.PredictedInboundMoveSlotChoices;
import com.talbero.control.business.ycbalancer.reservationlessdecking.ReservationlessDeckingCacheAdapter;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandConfidence;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandSource;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandMapper;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YcBalancerDischargeDemandComponent
	extends AbstractYcBalancerDataProviderComponent {

	private static final Logger LOGGER = Logger.getLogger(YcBalancerDischargeDemandComponent.class);

	/**
	 * 1800 seconds, passed to the cache read as its staleness threshold.
	 */
	protected static final long STALE_CACHE_THRESHOLD_SECONDS = 30 * 60; // 30 minutes.

	protected IDemandMapper _demandMapper;

	/**
	 * A context resource that this component both reads, to exclude work instructions, and adds
	 * to, so moves counted here are marked as considered.
	 */
	protected Set<Long> _consideredMoves;

	protected IWiMoveTimeProvider _wiMoveTimeProvider;
	protected Date _referenceDate;

	/**
	 * Maps the gkey of each cached work instruction to the bin gkey chosen for it; it is filled in
	 * doRun before any demand is added.
	 */
	private Map<Long, Long> _wiGkeysChosenBinGkeys;

	@Override
	protected void doRun() {
		_demandMapper = (IDemandMapper) findResource(IYcBalancerDataProviderContext.DEMAND_MAPPER);
		_consideredMoves = (Set<Long>) findResource(IYcBalancerDataProviderContext.MOVES_CONSIDERED);

		_wiMoveTimeProvider = (IWiMoveTimeProvider) getRoasteryBean("wiMoveTimeProvider");
		_referenceDate = getModel().getReferenceDate();

		PredictedInboundMoveSlotChoices cachedSlotChoices = loadPredictedInboundMoveSlotChoicesFromCache();

		// The query covers every cached gkey; the stage filter in the query and the exclusion step
		// below narrow the result.
		List<WorkInstruction> dischargeWis = queryDischargeWisFromGkeys(cachedSlotChoices.getResponses().stream()
				.map(PredictedInboundMoveSlotChoice::getWiGkey).collect(Collectors.toList()));

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("queryDischargeWis found " + dischargeWis.size() + " results");
		}

		// Filtering has to happen before the addAll below; if the order were reversed, every work
		// instruction would exclude itself.
		dischargeWis.removeIf(this::isDischargeWiExcluded);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("after filtering, " + dischargeWis.size() + " work instructions remain");
		}

		_consideredMoves.addAll(dischargeWis.stream().map(WorkInstruction::getWiGkey).collect(Collectors.toList()));
		// Collectors.toMap throws if two cached choices share a work instruction gkey or if a bin
		// gkey is null.
		_wiGkeysChosenBinGkeys = cachedSlotChoices.getResponses().stream()
				.collect(Collectors.toMap(PredictedInboundMoveSlotChoice::getWiGkey,
						PredictedInboundMoveSlotChoice::getBinGkey));
		// Move time and coordinate are resolved for each work instruction; a null in either is
		// logged and skipped inside addDemand.
		dischargeWis.forEach(wi -> addDemand(wi, getWiMoveTime(wi), getWiBinCoordinate(wi)));
	}

	@NotNull
	protected PredictedInboundMoveSlotChoices loadPredictedInboundMoveSlotChoicesFromCache() {
		Optional<PredictedInboundMoveSlotChoices> cachedSlotChoicesOpt = new ReservationlessDeckingCacheAdapter()
				.readRdResultsFromCache(STALE_CACHE_THRESHOLD_SECONDS);

		// Without cached slot choices there is no bin for any discharge, so the whole run is
		// aborted with a BizFailure.
		if (!cachedSlotChoicesOpt.isPresent()) {
			throw BizFailure.create("Predicted slot choice cache missing - Is Groovy Job for "
					+ "ReservationlessDeckingQueryDefaultGroovyJob running?");
		}

		PredictedInboundMoveSlotChoices cachedSlotChoices = cachedSlotChoicesOpt.get();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(
					cachedSlotChoices.getResponses().size() + " slot choices were returned from the cache.");
		}
		return cachedSlotChoices;
	}

	@Nullable
	protected ICoordinate getWiBinCoordinate(WorkInstruction inWi) {
		// Looks up the chosen bin gkey in the model layout; an empty Optional becomes null, which
		// addDemand logs at error level and skips.
		return getModel().getLayout()
				.getCoordinate(_wiGkeysChosenBinGkeys.getOrDefault(inWi.getWiGkey(), null))
				.orElse(null);
	}

	@NotNull
	protected List<WorkInstruction> queryDischargeWisFromGkeys(List<Long> inWiGkeys) {
		List<WorkInstruction> wis = new ArrayList<>();

		// Chunks of at most 1000 keep each IN list bounded; for example, 2500 gkeys give three
		// queries of 1000, 1000 and 500. An empty input gives no query and an empty list.
		List<List<Long>> partitions = Lists.partition(inWiGkeys, 1000);

		for (List<Long> partition : partitions) {
			// Only work instructions still at the PLANNED stage come back, so cached gkeys for
			// moves past that stage are dropped without a message.
			DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
					.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE,
							WiMoveStageEnum.PLANNED))
					.addDqPredicate(PredicateFactory.in(MovesField.WI_GKEY, partition));

			wis.addAll(getHibernateApi().findEntitiesByDomainQuery(dq));
		}

		// A mutable list is returned on purpose, because doRun calls removeIf on it.
		return wis;
	}

	protected boolean isDischargeWiExcluded(WorkInstruction inWi) {
		if (_consideredMoves.contains(inWi.getWiGkey())) {
			return true;
		}

		return false;
	}

	protected Date getWiMoveTime(WorkInstruction inWorkInstruction) {
		return _wiMoveTimeProvider.getWiMoveTime(inWorkInstruction, _referenceDate);
	}


	/**
	 * A missing move time is logged at debug level, while a missing chosen-slot coordinate is
	 * logged at error level.
	 */
	protected void addDemand(WorkInstruction inWi, Date inMoveTime, ICoordinate inCoordinate) {

		if (inMoveTime == null) {
			LOGGER.debug("Demand not added for WI due to null move time - " + inWi);
			return;
		}

		if (inCoordinate == null) {
			LOGGER.error(
					"Demand not added for WI due to null coordinate for chosen slot - " + inWi);
			return;
		}

		mapDemandSource(inWi, inCoordinate, getDemandTimeFrame(inMoveTime));
	}

	protected void mapDemandSource(WorkInstruction inWi, ICoordinate inCoordinate,
								   DemandTimeFrame inTimeFrame) {
		// Also catches a null time frame from getDemandTimeFrame, in which case no demand is
		// mapped.
		if (inWi == null || inTimeFrame == null || inCoordinate == null) {
			return;
		}

		DemandSource demandSource = new DemandSource(inWi.describeWi());
		// All discharge demand from this component is marked HIGH confidence, with the move kind
		// taken from the work instruction.
		demandSource.setConfidence(DemandConfidence.HIGH);
		demandSource.setTimeFrame(inTimeFrame);
		demandSource.setMoveKind(inWi.getWiMoveKind());
		_demandMapper.distributeToRange(demandSource, inCoordinate);
	}
}
