/*
 * Base class for RTG data provider components: run stores the given context and then calls the
 * subclass's doRun, logging the elapsed time when debug logging is on. The context is also the
 * typed map, so findResource reads the RTG model, config provider and coordinate provider from the
 * context last set. setContext must therefore come before any helper is used. The helpers turn
 * positions and chosen slots into yard coordinates, merge crane block ranges, filter candidate
 * moves and decide whether a truck counts as arrived.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.Predicates;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.resolver.HasN4Resolver;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBinHbr;
import com.talbero.spatial.business.model.Position;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * It contains the base wiring for a data provider component.
 *
 * @see IRtgDataProviderComponent
 */
public abstract class AbstractRtgDataProviderComponent implements IRtgDataProviderComponent, HasTypedMap, HasN4Resolver {

	private static final Logger LOGGER = Logger.getLogger(AbstractRtgDataProviderComponent.class);

	protected IRtgDataProviderContext _context;
	/**
	 * Stays N4Resolver.SYSTEM until setN4Resolver replaces it.
	 */
	protected N4Resolver _resolver = N4Resolver.SYSTEM;

	@Override
	public final void run(IRtgDataProviderContext inContext) {
		// The guard keeps the string building off the path when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("entering: " + getClass().getSimpleName());
		}
		long startTime = System.currentTimeMillis();
		// The context has to be in place before doRun, because every helper reads _context.
		setContext(inContext);
		doRun();
		if (LOGGER.isDebugEnabled()) {
			// Math.max clamps the duration at zero if the clock steps backwards between the two
			// readings.
			long duration = Math.max(0, System.currentTimeMillis() - startTime);
			LOGGER.debug(getClass().getSimpleName() + " elapsed time: " + duration + "ms");
		}
	}

	@Override
	public final N4Resolver getN4Resolver() {
		return _resolver;
	}

	@Override
	public final void setN4Resolver(N4Resolver inResolver) {
		_resolver = inResolver;
	}

	/**
	 * Returns input candidate moves list.
	 *
	 * @return implementation dependent list of candidate moves received as input from upstream
	 */
	protected List<IRtgCandidateMove> getCandidateMoves() {
		return _context.getCandidateMoves();
	}

	protected Collection<IRtgCandidateMove> getCurrentMoves() {
		return _context.getCurrentMoves();
	}

	protected Iterable<IRtgCandidateMove> getCandidateMoves(Predicate<? super IRtgCandidateMove> inPredicate) {
		// Keeps only the candidate moves from getCandidateMoves that the predicate accepts.
		return Predicates.filter(getCandidateMoves(), inPredicate);
	}

	protected Predicate<IRtgCandidateMove> isMovePurpose(WaMovePurposeEnum inMovePurpose) {
		// equals is called on the argument, so a move with a null purpose simply does not match.
		return m -> inMovePurpose.equals(m.getWaMovePurpose());
	}

	protected IRtgModel getRtgModel() {
		return findResource(IRtgDataProviderContext.RTG_MODEL);
	}

	abstract protected void doRun();

	@Override
	public final TypedMap getTypedMap() {
		// The context doubles as the typed map, so resource keys resolve against whatever context
		// was last set.
		return _context;
	}

	@Override
	public final void setContext(IRtgDataProviderContext inContext) {
		_context = inContext;
	}

	/**
	 * Queries the context for the configuration reference needed under a given key, handling type cast.
	 *
	 * @return reference to the sequencer configuration instance
	 */
	protected IRtgSequencerConfigProvider getConfigProvider() {
		// The cast fixes the result type; any other object stored under this key fails here with a
		// ClassCastException.
		return (IRtgSequencerConfigProvider) findResource(IRtgDataProviderContext.CONFIG_PROVIDER);
	}

	protected ICoordinate createCoordinateForLocPosition(LocPosition inPosition, EquipType inEquipType) {
		Long stackGkey = inPosition.getPosBin().getAbnGkey();
		EquipNominalLengthEnum length = inEquipType.getEqtypNominalLength();
		Long posTier = inPosition.getPosTier();
		// A missing tier is treated as tier 0.
		int tier = posTier == null ? 0 : posTier.intValue();
		// Looks up the stack coordinate including overhang for the equipment's nominal length,
		// then applies the tier.
		return findResource(IRtgDataProviderContext.COORDINATE_PROVIDER).getStackCoordinateWithOverhang(stackGkey, length).withTier(tier);
	}

	protected ICoordinate createCoordinateForChosenSlot(final ChosenSlot inChosenSlot, EquipType inEquipType) {
		// The stack key must be a Long, and the tier is narrowed to int by the cast.
		final Long stackGkey = (Long) inChosenSlot.getStackKey();
		final EquipNominalLengthEnum length = inEquipType.getEqtypNominalLength();
		int tier = (int) inChosenSlot.getTier();
		return findResource(IRtgDataProviderContext.COORDINATE_PROVIDER).getStackCoordinateWithOverhang(stackGkey, length).withTier(tier);
	}

	protected Optional<ICoordinate> findCoordinateForLocPosition(@Nullable final LocPosition inLocPosition) {
		// The provider is fetched before the argument is checked, so the context is queried once
		// even for a null position.
		IBinCoordinateProvider coordinateProvider = findResource(IRtgDataProviderContext.COORDINATE_PROVIDER);
		// Each map step turns a null into empty, so a null position, bin or gkey gives an empty
		// result; otherwise the provider's own Optional is returned as it is.
		return Optional.ofNullable(inLocPosition)
				.map(Position::getPosBin)
				.map(AbstractBinHbr::getAbnGkey)
				.flatMap(coordinateProvider::getCoordinate);
	}

	@Override
	public UserMessage createUserMessage(PropertyKey inPropertyKey, Object... inParams) {
		return BasicUserMessage.create(inPropertyKey, inParams);
	}

	protected Optional<IBlockRange> joinCheRangesContaining(IBlockRange inBlockRange) {
		// Collects the CHE ranges of all cranes that contain the given range and merges them with
		// span. For example, A1 bays 1-4 and 3-7 both contain row 4, so the result is 1-7. The
		// result is empty when no range matches or there are no cranes.
		return getRtgModel().getCranes().stream()
				.map(IRtgCrane::getCheRanges)
				.flatMap(Collection::stream)
				.filter(r -> r.contains(inBlockRange))
				.reduce(IBlockRange::span);
	}

	protected Optional<IBlockRange> findCoveredRangeInBlock(IBlock inBlock) {
		// Every range in the same block is merged, whether or not it overlaps the others: A1 1-4,
		// 3-7 and 7-10 give 1-10.
		return getRtgModel().getCranes().stream()
				.map(IRtgCrane::getCheRanges)
				.flatMap(Collection::stream)
				.filter(inBlock::isSameBlock)
				.reduce(IBlockRange::span);
	}

	protected boolean isTruckArrived(ITruck inTruck) {
		ITruckProperties.ArrivalStage stage = inTruck.getTruckArrivalStage();
		// A truck at the TP always counts as arrived, a truck in the TZ counts only when the
		// config allows dispatch, and every other stage gives false. The config is read only for
		// the IN_TZ case.
		return stage == ITruckProperties.ArrivalStage.AT_TP ||
				(stage == ITruckProperties.ArrivalStage.IN_TZ &&
						getConfigProvider().isDispatchAllowedForTruckInTz());
	}

	/**
	 * This sets the position of the Lift WI of the given move to the FDEC logical block
	 * @param inMove the candidate move object used by RTG model
	 */
	protected void planLiftWiToFtdLogicalBlock(IRtgCandidateMove inMove) {
		WorkInstruction liftWi = inMove.getLiftWi();
		// A move without a lift WI is logged and skipped, and nothing is thrown.
		if(liftWi == null) {
			LOGGER.warn(inMove + " does not have Lift WI defined");
			return;
		}
		try {
			// A BizViolation from the lookup or from the update is logged and swallowed, so the
			// caller sees no failure.
			LocPosition position = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC);
			liftWi.updateWiPosition(position);
		} catch(BizViolation inViolation) {
			LOGGER.error(inMove + "could not set the wi to position to FTD logical block"+inViolation);
		}
	}

	protected int getTierFromLocPosition(UnitFacilityVisit inUfv) {
		// Requires the unit's last known position and its tier to be non-null.
		return inUfv.getUfvLastKnownPosition().getPosTier().intValue();
	}
}
