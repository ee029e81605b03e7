/*
 * Collects, for a rail test scenario, builders for container moves, train visits, rail car visits
 * and RGC machines on top of a track plan and an inventory model created from that plan's yard.
 * Factory-style methods create each builder, set its fixed properties through typed keys, append
 * it to the matching list in creation order and return it so callers can chain further settings.
 * The lists are exposed only as unmodifiable views, and moves can be fetched by index or as the
 * latest one. Train and rail car visits must name a track the track plan knows, and unit and RGC
 * identifiers come from counters shared by every instance.
 */
package com.talbero.control.testharness.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.framework.util.typedkey.BasePropertyBuilder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.rail.business.atoms.TrainDirectionEnum;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.testharness.TrackPlanModel;
import com.talbero.yard.testharness.TrackPlanModel.RailTpCoordinate;
import com.talbero.yard.testharness.inventory.InventoryModel;
import com.talbero.yard.testharness.inventory.UfvBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class RailMoveModel implements N4SetupModel {
	private TrackPlanModel _trackPlanModel;
	private InventoryModel _invModel;
	/**
	 * Each list holds builders in the order they were created, which is the order move(int) and
	 * lastMove() rely on.
	 */
	private List<RailMoveBuilder> _moves = new ArrayList<>();
	private List<TrainVisitBuilder> _trainVisits = new ArrayList<>();
	private List<RailCarVisitBuilder> _railCarVisits = new ArrayList<>();
	private List<RgcBuilder> _rgcChes = new ArrayList<>();

	/**
	 * Static, so numbering continues across every RailMoveModel in the same JVM rather than
	 * restarting per model; incrementAndGet makes the first issued number 1.
	 */
	private static final AtomicInteger UNIT_COUNTER = new AtomicInteger();
	private static final AtomicInteger RGC_COUNTER = new AtomicInteger();

	/**
	 * ISO codes passed to the inventory model: the 40 code backs createLoadMove and
	 * createDischargeMove, the 20 code their Length20 variants.
	 */
	private static final String EQ_TYPE_40 = "4000";
	private static final String EQ_TYPE_20 = "2000";

	/**
	 * Typed keys under which the nested builders store their properties; each pairs a property
	 * name with the class of value it holds.
	 */
	static final TypedKey<UfvBuilder> MOVE_UFV = TypedKey.create("MOVE_UFV", UfvBuilder.class);
	static final TypedKey<WiMoveKindEnum> MOVE_KIND = TypedKey.create("MOVE_KIND", WiMoveKindEnum.class);

	static final TypedKey<String> MOVE_ON_RAILCAR = TypedKey.stringKey("MOVE_ON_RAILCAR");
	static final TypedKey<String> MOVE_POS_ON_RAILCAR = TypedKey.stringKey("MOVE_POS_ON_RAILCAR");

	static final TypedKey<RailTpCoordinate> MOVE_POS_AT_TP = TypedKey.create("MOVE_POS_AT_TP", RailTpCoordinate.class);

	static final TypedKey<Long> MOVE_WI_GKEY = TypedKey.longKey("MOVE_WI_GKEY");
	static final TypedKey<Long> TRAIN_VISIT_GKEY = TypedKey.longKey("TRAIN_VISIT_GKEY");
	static final TypedKey<TrainDirectionEnum> TRAIN_DIRECTION = TypedKey.create("TRAIN_DIRECTION", TrainDirectionEnum.class);
	static final TypedKey<String> TRAIN_TRACK_ID = TypedKey.stringKey("TRAIN_TRACK_ID");


	static final TypedKey<Long> RAILCAR_VISIT_GKEY = TypedKey.longKey("RAILCAR_VISIT_GKEY");
	static final TypedKey<String> RAILCAR_VISIT_TRACK_ID = TypedKey.stringKey("RAILCAR_VISIT_TRACK_ID");
	static final TypedKey<Integer> RAILCAR_SEQUENCE = TypedKey.integerKey("RAILCAR_SEQUENCE");
	static final TypedKey<Integer> RAILCAR_PLATFORMS = TypedKey.integerKey("RAILCAR_PLATFORMS");
	static final TypedKey<String> RAILCAR_ID = TypedKey.stringKey("RAILCAR_ID");
	static final TypedKey<RailCarTypeEnum> RAILCAR_TYPE = TypedKey.create("RAILCAR_TYPE", RailCarTypeEnum.class);
	static final TypedKey<RailTpCoordinate> RAILCAR_TP_SPOT = TypedKey.create("RAILCAR_TP_SPOT", RailTpCoordinate.class);

	static final TypedKey<String> RGC_NAME = TypedKey.stringKey("RGC_NAME");
	static final TypedKey<IBlockRange> RGC_CHE_RANGE = TypedKey.create("RGC_CHE_RANGE", IBlockRange.class);
	static final TypedKey<Long> RGC_CHE_GKEY = TypedKey.longKey("RGC_CHE_GKEY");
	static final TypedKey<Long> RGC_POW_GKEY = TypedKey.longKey("RGC_POW_GKEY");
	static final TypedKey<String> RGC_ASSIGNED_POOL = TypedKey.stringKey("RGC_ASSIGNED_POOL");
	static final TypedKey<Integer> RGC_ASSIGNED_UTR_COUNT = TypedKey.integerKey("RGC_ASSIGNED_UTR_COUNT");

	private RailMoveModel() {}

	@SuppressWarnings("StringConcatenationMissingWhitespace")
	private String nextContainerId() {
		// Pads the counter to six digits, so the seventh call yields TEST000007; past 999999
		// leftPad adds no padding and the id simply grows longer.
		return "TEST" + StringUtils.leftPad(Integer.toString(UNIT_COUNTER.incrementAndGet()), 6, '0');
	}

	@SuppressWarnings("StringConcatenationMissingWhitespace")
	private String nextRgcId() {
		// No padding here: the first call in the JVM gives RGC1, the twelfth RGC12.
		return "RGC" + Integer.toString(RGC_COUNTER.incrementAndGet());
	}

	/**
	 * The inventory model is built from the plan's yard; checkNotNull throws NullPointerException
	 * before it is constructed if yard() returns null.
	 */
	public RailMoveModel(TrackPlanModel inTrackPlanModel) {
		_trackPlanModel = inTrackPlanModel;
		_invModel = new InventoryModel(Preconditions.checkNotNull(inTrackPlanModel.yard()));
	}

	@Override
	public Collection<N4SetupModel> getSubModels() {
		// Returns the track plan and the inventory model as this model's sub-models, in that
		// order.
		return ImmutableList.of(_trackPlanModel, _invModel);
	}

	/**
	 * Creates a 40 unit in the inventory, wraps it in a registered move builder and fixes its kind
	 * as RailLoad; the discharge and Length20 variants differ only in ISO code or move kind.
	 */
	public RailMoveBuilder createLoadMove() {
		UfvBuilder ufvBuilder = _invModel.createUnitWithIsoCode(EQ_TYPE_40);
		RailMoveBuilder moveBuilder = createMove(ufvBuilder);
		moveBuilder.withPropertyUnmodifiable(MOVE_KIND, WiMoveKindEnum.RailLoad);
		return moveBuilder;
	}

	public RailMoveBuilder createLoadMoveLength20() {
		UfvBuilder ufvBuilder = _invModel.createUnitWithIsoCode(EQ_TYPE_20);
		RailMoveBuilder moveBuilder = createMove(ufvBuilder);
		moveBuilder.withPropertyUnmodifiable(MOVE_KIND, WiMoveKindEnum.RailLoad);
		return moveBuilder;
	}

	public RailMoveBuilder createDischargeMove() {
		UfvBuilder ufvBuilder = _invModel.createUnitWithIsoCode(EQ_TYPE_40);
		RailMoveBuilder moveBuilder = createMove(ufvBuilder);
		moveBuilder.withPropertyUnmodifiable(MOVE_KIND, WiMoveKindEnum.RailDisch);
		return moveBuilder;
	}

	public RailMoveBuilder createDischargeMoveLength20() {
		UfvBuilder ufvBuilder = _invModel.createUnitWithIsoCode(EQ_TYPE_20);
		RailMoveBuilder moveBuilder = createMove(ufvBuilder);
		moveBuilder.withPropertyUnmodifiable(MOVE_KIND, WiMoveKindEnum.RailDisch);
		return moveBuilder;
	}

	/**
	 * Shared by the four create methods so every move is appended to _moves and becomes reachable
	 * through move(int), lastMove() and getMoves().
	 */
	private RailMoveBuilder createMove(@NotNull UfvBuilder inUfvBuilder) {
		RailMoveModel.RailMoveBuilder moveBuilder = new RailMoveModel.RailMoveBuilder(inUfvBuilder);
		_moves.add(moveBuilder);
		return moveBuilder;
	}

	public RailMoveBuilder lastMove() {
		// Fails with IllegalStateException on an empty model instead of letting get(-1) throw.
		Preconditions.checkState(!_moves.isEmpty(), "cannot locate lastMove, collection is empty");
		return move(_moves.size() - 1);
	}

	public TrainVisitBuilder inboundTrainOnTrack(@NotNull String inTrackId) {
		return trainVisit(TrainDirectionEnum.INBOUND, inTrackId);
	}

	public TrainVisitBuilder outboundTrainOnTrack(@NotNull String inTrackId) {
		return trainVisit(TrainDirectionEnum.OUTBOUND, inTrackId);
	}

	public TrainVisitBuilder throughTrainOnTrack(@NotNull String inTrackId) {
		return trainVisit(TrainDirectionEnum.THROUGH, inTrackId);
	}

	/**
	 * Rejects an unknown track with IllegalArgumentException before anything is recorded, so a
	 * failed call leaves _trainVisits unchanged; direction and track id are fixed when the builder
	 * is created.
	 */
	public TrainVisitBuilder trainVisit(@NotNull TrainDirectionEnum inTrainDirection, @NotNull String inTrackId) {
		Preconditions.checkArgument(_trackPlanModel.hasTrack(inTrackId), "Track not found in model");
		TrainVisitBuilder trainVisitBuilder = new TrainVisitBuilder();
		trainVisitBuilder.withPropertyUnmodifiable(TRAIN_DIRECTION, inTrainDirection);
		trainVisitBuilder.withPropertyUnmodifiable(TRAIN_TRACK_ID, inTrackId);
		_trainVisits.add(trainVisitBuilder);
		return trainVisitBuilder;
	}

	/**
	 * Same track check as trainVisit; car id, type, sequence, platforms and spot are set
	 * afterwards on the returned builder.
	 */
	public RailCarVisitBuilder railCarVisit(@NotNull String inTrackId) {
		Preconditions.checkArgument(_trackPlanModel.hasTrack(inTrackId), "Track not found in model");
		RailCarVisitBuilder builder = new RailCarVisitBuilder();
		builder.withPropertyUnmodifiable(RAILCAR_VISIT_TRACK_ID, inTrackId);
		_railCarVisits.add(builder);
		return builder;
	}

	/**
	 * Each call takes the next RGC name from the shared counter; the range is stored with
	 * withProperty, while the name uses withPropertyUnmodifiable.
	 */
	public RgcBuilder rgcWithRange(@NotNull IBlockRange inRange) {
		RgcBuilder builder = new RgcBuilder();
		builder.withPropertyUnmodifiable(RGC_NAME, nextRgcId());
		builder.withProperty(RGC_CHE_RANGE, inRange);
		_rgcChes.add(builder);
		return builder;
	}

	/**
	 * Index follows creation order; an out-of-range index throws IndexOutOfBoundsException from
	 * the list.
	 */
	public RailMoveBuilder move(int inIndex) {
		return _moves.get(inIndex);
	}

	/**
	 * Read-only view over the live list, so later additions show up but callers cannot add or
	 * remove through it.
	 */
	public List<RailMoveBuilder> getMoves() {
		return Collections.unmodifiableList(_moves);
	}

	public List<TrainVisitBuilder> getTrainVisits() {
		return Collections.unmodifiableList(_trainVisits);
	}

	public List<RailCarVisitBuilder> getRailCarVisits() {
		return Collections.unmodifiableList(_railCarVisits);
	}

	public List<RgcBuilder> getRgcChes() {
		return Collections.unmodifiableList(_rgcChes);
	}

	public TrackPlanModel getTrackPlanModel() {
		return _trackPlanModel;
	}

	/**
	 * Linear scan returning the first visit whose car id equals the argument; equals is called on
	 * the argument, so a visit whose car id is null never matches. Throws IllegalArgumentException
	 * when nothing matches.
	 */
	public RailCarVisitBuilder getRailCarVisit(@NotNull String inRailCarId) {
		return _railCarVisits.stream()
				.filter(inCarVisitBuilder -> inRailCarId.equals(inCarVisitBuilder.getRailCarId()))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No rail car visit found for rail car: " + inRailCarId));
	}

	@SuppressWarnings({"UtilityClass", "NonFinalUtilityClass"})
	public static class RailMoveBuilder extends BasePropertyBuilder<RailMoveBuilder> {

		// The unit builder is stored at construction, so each move is tied to one unit from the
		// start.
		public RailMoveBuilder(UfvBuilder inUfv) {
			withPropertyUnmodifiable(RailMoveModel.MOVE_UFV, inUfv);
		}

		public Long getWiGkey() {
			return getValue(MOVE_WI_GKEY);
		}

		// Delegates to the unit builder found under MOVE_UFV.
		public Long getUfvGkey() {
			UfvBuilder ufvBuilder = getUfv();
			return ufvBuilder.getUfvGkey();
		}

		public UfvBuilder getUfv() {
			return findResource(MOVE_UFV);
		}

		// This setter and the two below store their value with withPropertyUnmodifiable and return
		// this, so the factory can set TP position, slot and rail car in one chain.
		public RailMoveBuilder positionOnRailCar(String inPosition) {
			this.withPropertyUnmodifiable(RailMoveModel.MOVE_POS_ON_RAILCAR, inPosition);
			return this;
		}

		public RailMoveBuilder onRailCar(String inRailCarId) {
			this.withPropertyUnmodifiable(RailMoveModel.MOVE_ON_RAILCAR, inRailCarId);
			return this;
		}

		public RailMoveBuilder positionAtRailTp(RailTpCoordinate inTpPosition) {
			this.withPropertyUnmodifiable(RailMoveModel.MOVE_POS_AT_TP, inTpPosition);
			return this;
		}
	}

	@SuppressWarnings({"UtilityClass", "NonFinalUtilityClass"})
	public static class TrainVisitBuilder extends BasePropertyBuilder<TrainVisitBuilder> {

		public Long getTrainVisitGkey() {
			return getValue(TRAIN_VISIT_GKEY);
		}

		public TrainDirectionEnum getDirection() {
			return getValue(TRAIN_DIRECTION);
		}

		public String getTrackId() {
			return getValue(TRAIN_TRACK_ID);
		}
	}

	@SuppressWarnings({"UtilityClass", "NonFinalUtilityClass"})
	public static class RailCarVisitBuilder extends BasePropertyBuilder<RailCarVisitBuilder> {

		public RailCarVisitBuilder carId(@NotNull String inRailCarId) {
			this.withPropertyUnmodifiable(RailMoveModel.RAILCAR_ID, inRailCarId);
			return this;
		}

		public RailCarVisitBuilder sequence(int inSeq) {
			this.withPropertyUnmodifiable(RailMoveModel.RAILCAR_SEQUENCE, inSeq);
			return this;
		}

		public RailCarVisitBuilder ofType(@NotNull RailCarTypeEnum inRailCarType) {
			this.withPropertyUnmodifiable(RailMoveModel.RAILCAR_TYPE, inRailCarType);
			return this;
		}

		public RailCarVisitBuilder spotAt(@NotNull RailTpCoordinate inTpCoordinate) {
			this.withPropertyUnmodifiable(RailMoveModel.RAILCAR_TP_SPOT, inTpCoordinate);
			return this;
		}

		public RailCarVisitBuilder numberOfPlatforms(int inPlatforms) {
			this.withPropertyUnmodifiable(RailMoveModel.RAILCAR_PLATFORMS, inPlatforms);
			return this;
		}

		public Long getRailCarVisitGkey() {
			return getValue(RAILCAR_VISIT_GKEY);
		}

		public RailCarTypeEnum getRailCarType() {
			return getValue(RAILCAR_TYPE);
		}

		public String getRailCarId() {
			return getValue(RAILCAR_ID);
		}

		// The stored Integer is unboxed to int, so this needs a value under RAILCAR_SEQUENCE, set
		// through sequence(int).
		public int getRailCarSequence() {
			return getValue(RAILCAR_SEQUENCE);
		}

		public String getRailCarTrackId() {
			return getValue(RAILCAR_VISIT_TRACK_ID);
		}
	}

	@SuppressWarnings({"UtilityClass", "NonFinalUtilityClass"})
	public static class RgcBuilder extends BasePropertyBuilder<RgcBuilder> {

		// Pool and UTR count use withProperty, as the CHE range does, unlike the fixed properties
		// the other builders set.
		public RgcBuilder poolAssigned(@NotNull String inPoolName) {
			this.withProperty(RailMoveModel.RGC_ASSIGNED_POOL, inPoolName);
			return this;
		}

		public RgcBuilder utrAssigned(int inCount) {
			this.withProperty(RailMoveModel.RGC_ASSIGNED_UTR_COUNT, inCount);
			return this;
		}

		// The RGC getters look values up with findResource, while the other builders' getters,
		// apart from getUfv, use getValue.
		public String getRgcName() {
			return findResource(RGC_NAME);
		}

		public Long getCheGkey() {
			return findResource(RGC_CHE_GKEY);
		}

		public Long getPowGkey() {
			return findResource(RGC_POW_GKEY);
		}
	}

	public enum RailCarTypeEnum {
		S2X20,
		S1X40
	}
}
