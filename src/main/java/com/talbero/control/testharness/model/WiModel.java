/*
 * Builds an in-memory test description of work-instruction moves on top of a CHE model, its yard
 * and an inventory model made on that yard. Each create method asks the inventory model for a new
 * unit of a fixed iso code, wraps it in a WiBuilder, records it in the move list and tags its move
 * kind. Callers then chain WiBuilder setters to add positions, weights, twins and times. The move
 * list keeps creation order, which move and lastMove index into, and getSubModels exposes the
 * yard, inventory, CHE and optional special block models as sub-models.
 */
package com.talbero.control.testharness.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.framework.util.typedkey.BasePropertyBuilder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.SpecialBlockModel;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheModel;
import com.talbero.yard.testharness.inventory.InventoryModel;
import com.talbero.yard.testharness.inventory.UfvBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WiModel implements N4SetupModel {

	private final static String EQ_TYPE_40 = "4000";
	private final static String EQ_TYPE_20 = "2000";
	/**
	 * Fallback for both weight getters when no weight was set, so a builder with neither weight
	 * reports 30000.0 for each.
	 */
	private final static Double DEFAULT_CONTAINER_WEIGHT = new Double(30000);
	/**
	 * Evaluated once when the class loads, so every builder without an estimated move time returns
	 * this same Date instance and time, not the time of its own creation.
	 */
	private final static Date DEFAULT_DATE = Calendar.getInstance().getTime();

	/**
	 * Typed keys under which WiBuilder stores its properties; as package-private statics, other
	 * classes in this package can use the same keys.
	 */
	static final TypedKey<Long> WI_GKEY = TypedKey.longKey("WI_GKEY");
	static final TypedKey<Long> RAIL_POW_GKEY = TypedKey.longKey("RAIL_POW_GKEY");
	static final TypedKey<UfvBuilder> UFV = TypedKey.create("UFV", UfvBuilder.class);

	static final TypedKey<ICoordinate> DESTINATION_YARD_POSITION = TypedKey.create("DESTINATION_YARD_POSITION", ICoordinate.class);
	static final TypedKey<EquipBasicLengthEnum> CTR_LENGTH = TypedKey.create("CTR_LENGTH", EquipBasicLengthEnum.class);
	static final TypedKey<WiMoveKindEnum> WI_MOVE_KIND = TypedKey.create("WI_MOVE_KIND", WiMoveKindEnum.class);
	static final TypedKey<WiBuilder> TWIN_MOVE = TypedKey.create("TWIN_MOVE", WiBuilder.class);
	static final TypedKey<Boolean> DEST_XRAY = TypedKey.booleanKey("DEST_XRAY");
	static final TypedKey<Double> GROSS_CONTAINER_WEIGHT_IN_KG = TypedKey.doubleKey("GROSS_CONTAINER_WEIGHT_IN_KG");
	static final TypedKey<Double> YARD_MEASURED_CONTAINER_WEIGHT_IN_KG = TypedKey.doubleKey("YARD_MEASURED_CONTAINER_WEIGHT_IN_KG");
	static final TypedKey<Date> ESTIMATED_MOVE_TIME = TypedKey.create("ESTIMATED_MOVE_TIME", Date.class);
	static final TypedKey<String> ITV_POS_SLOT_ON_CARRIAGE = TypedKey.stringKey("ITV_POS_SLOT_ON_CARRIAGE").avoidKeyCollisions();
	static final TypedKey<DoorDirectionEnum> CURRENT_DOOR_DIRECTION = TypedKey.create("CURRENT_DOOR_DIRECTION", DoorDirectionEnum.class);
	static final TypedKey<DoorDirectionEnum> PLANNED_DOOR_DIRECTION = TypedKey.create("PLANNED_DOOR_DIRECTION", DoorDirectionEnum.class);
	/**
	 * Null when the one-argument constructor is used; getSubModels then leaves it out.
	 */
	private final SpecialBlockModel _specialBlockModel;

	/**
	 * Every move made by a create method, in creation order; move(int) and lastMove index into it.
	 */
	private List<WiBuilder> _moves = new ArrayList<>();
	private final CheModel _cheModel;
	private final YardModel _yardModel;
	private final InventoryModel _invModel;

	/**
	 * Takes the yard from the CHE model and builds a new inventory model on that yard; a null CHE
	 * model, or one whose yard() is null, fails with NullPointerException from checkNotNull.
	 */
	public WiModel(CheModel inCheModel) {
		_cheModel = Preconditions.checkNotNull(inCheModel);
		_yardModel = Preconditions.checkNotNull(inCheModel.yard());
		_invModel = new InventoryModel(_yardModel);
		_specialBlockModel = null;
	}

	/**
	 * Same as the one-argument constructor but also requires a non-null special block model, which
	 * getSubModels then includes.
	 */
	public WiModel(CheModel inCheModel, SpecialBlockModel inSpecialBlockModel) {
		_cheModel = Preconditions.checkNotNull(inCheModel);
		_yardModel = Preconditions.checkNotNull(inCheModel.yard());
		_specialBlockModel = Preconditions.checkNotNull(inSpecialBlockModel);
		_invModel = new InventoryModel(_yardModel);
	}

	/**
	 * Same as createInterBlockMove except the unit uses EQ_TYPE_20; the twin setups in
	 * WiModelFactory use this one for both partners.
	 */
	public WiBuilder createInterBlockMove20(){
		UfvBuilder ufvBuilder = _invModel.createUnitWithIsoCode(EQ_TYPE_20);
		WiBuilder moveBuilder = createMove(ufvBuilder);
		moveBuilder.withPropertyUnmodifiable(WI_MOVE_KIND, WiMoveKindEnum.YardMove);
		return moveBuilder;
	}

	public WiBuilder createInterBlockMove() {
		UfvBuilder ufvBuilder = _invModel.createUnitWithIsoCode(EQ_TYPE_40);
		WiBuilder moveBuilder = createMove(ufvBuilder);
		moveBuilder.withPropertyUnmodifiable(WI_MOVE_KIND, WiMoveKindEnum.YardMove);
		return moveBuilder;
	}

	/**
	 * Tags the move as VeslLoad and sets DEST_XRAY to true; no destination is set until the caller
	 * supplies one.
	 */
	public WiBuilder createXrayMove() {
		UfvBuilder ufvBuilder = _invModel.createUnitWithIsoCode(EQ_TYPE_40);
		WiBuilder moveBuilder = createMove(ufvBuilder);
		moveBuilder.withPropertyUnmodifiable(WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);
		moveBuilder.withPropertyUnmodifiable(DEST_XRAY, Boolean.TRUE);
		return moveBuilder;
	}

	public WiBuilder createRailLoadMove() {
		UfvBuilder ufvBuilder = _invModel.createUnitWithIsoCode(EQ_TYPE_40);
		WiBuilder moveBuilder = createMove(ufvBuilder);
		moveBuilder.withPropertyUnmodifiable(WI_MOVE_KIND, WiMoveKindEnum.RailLoad);
		return moveBuilder;
	}

	public WiBuilder createRailDischargeMove() {
		UfvBuilder ufvBuilder = _invModel.createUnitWithIsoCode(EQ_TYPE_40);
		WiBuilder moveBuilder = createMove(ufvBuilder);
		moveBuilder.withPropertyUnmodifiable(WI_MOVE_KIND, WiMoveKindEnum.RailDisch);
		return moveBuilder;
	}

	/**
	 * Appending here is what makes the move visible to getMoves, move and lastMove; a builder made
	 * by calling the WiBuilder constructor directly is not recorded.
	 */
	private WiBuilder createMove(@NotNull UfvBuilder inUfvBuilder) {
		WiBuilder moveBuilder = new WiBuilder(inUfvBuilder);
		_moves.add(moveBuilder);
		return moveBuilder;
	}

	public YardModel getYard() {
		return _yardModel;
	}

	public CheModel getCheModel() {
		return _cheModel;
	}

	/**
	 * A read-only view over the live list, so moves created later still show up through it, while
	 * add or remove on it throws UnsupportedOperationException.
	 */
	public List<WiBuilder> getMoves() {
		return Collections.unmodifiableList(_moves);
	}

	public WiBuilder lastMove() {
		// Throws IllegalStateException before any create call rather than letting index -1 reach
		// the list.
		Preconditions.checkState(!_moves.isEmpty(), "cannot locate lastMove, collection is empty");
		return move(_moves.size() - 1);
	}

	/**
	 * Index is creation order from 0; an index outside 0 to size-1 throws
	 * IndexOutOfBoundsException from the list.
	 */
	public WiBuilder move(int inIndex) {
		return _moves.get(inIndex);
	}

	/**
	 * Property bag for one move, keyed by WiModel's typed keys; the unit builder given to the
	 * constructor is stored under UFV, and most setters return this for chaining.
	 */
	public static class WiBuilder extends BasePropertyBuilder<WiBuilder> {
		public WiBuilder(UfvBuilder inUfv) {
			withPropertyUnmodifiable(UFV, inUfv);
		}

		/**
		 * Writes to the unit builder rather than to this builder's properties, so the origin
		 * position is held by the unit.
		 */
		public WiBuilder withCurrentYardPosition(ICoordinate inCoordinate) {
			getUfv().withCurrentPosition(inCoordinate);
			return this;
		}

		public WiBuilder withDestinationYardPosition(ICoordinate inCoordinate) {
			withPropertyUnmodifiable(DESTINATION_YARD_POSITION, inCoordinate);
			return this;
		}

		public WiBuilder withMoveKind(WiMoveKindEnum inMoveKind) {
			withPropertyUnmodifiable(WI_MOVE_KIND, inMoveKind);
			return this;
		}

		/**
		 * Links only this builder to its companion: inTwinMove itself gets no TWIN_MOVE entry.
		 * Both checks throw IllegalArgumentException, so a builder that already holds a twin can
		 * neither twin again nor be chosen as a companion; a null companion fails with
		 * NullPointerException on its getTwinMove call.
		 */
		public WiBuilder twinWith(WiBuilder inTwinMove) {
			Preconditions.checkArgument(getTwinMove() == null, "This move already has twin companion set");
			Preconditions.checkArgument(inTwinMove.getTwinMove() == null, "Twin move already has twin companion set");
			withPropertyUnmodifiable(TWIN_MOVE, inTwinMove);
			return this;
		}

		public WiBuilder withGrossContainerWeight(Double inContainerWeight) {
			withPropertyUnmodifiable(GROSS_CONTAINER_WEIGHT_IN_KG, inContainerWeight);
			return this;
		}

		public WiBuilder withYardMeasuredContainerWeight(Double inContainerWeight) {
			withPropertyUnmodifiable(YARD_MEASURED_CONTAINER_WEIGHT_IN_KG, inContainerWeight);
			return this;
		}

		public WiBuilder withEstimatedMoveTime(Date inEstimatedMoveTime) {
			withPropertyUnmodifiable(ESTIMATED_MOVE_TIME, inEstimatedMoveTime);
			return this;
		}

		/**
		 * Unlike the other setters this one goes through putValue and accepts null.
		 */
		public WiBuilder withSlotOnCarriage(@Nullable String inSlotOnCarriage) {
			putValue(ITV_POS_SLOT_ON_CARRIAGE, inSlotOnCarriage);
			return this;
		}


		public ICoordinate getYardDestination() {
			return findResource(WiModel.DESTINATION_YARD_POSITION);
		}

		public UfvBuilder getUfv() {
			return findResource(WiModel.UFV);
		}

		public WiBuilder getTwinMove() {
			return getValue(WiModel.TWIN_MOVE);
		}

		/**
		 * Delegates to the unit builder, which the constructor always stores under UFV.
		 */
		public String getUnitId() {
			return getUfv().getUnitId();
		}

		/**
		 * The suite reads this key back through getWiGkey only after harness().writeModel, and
		 * uses it to load the stored WorkInstruction.
		 */
		public void setWiGkey(Long inWiGkey) {
			withPropertyUnmodifiable(WiModel.WI_GKEY, inWiGkey);
		}

		public Long getWiGkey() {
			return findResource(WiModel.WI_GKEY);
		}

		public void setRailPowGkey(Long inRailPowGkey) {
			withPropertyUnmodifiable(WiModel.RAIL_POW_GKEY, inRailPowGkey);
		}

		public Long getRailPowGkey() {
			return findResource(WiModel.RAIL_POW_GKEY);
		}

		/**
		 * Door directions go through withProperty, not withPropertyUnmodifiable like the other
		 * setters.
		 */
		public WiBuilder withCurrentDoorDirection(@NotNull DoorDirectionEnum inCurrentDoorDirection) {
			withProperty(CURRENT_DOOR_DIRECTION, inCurrentDoorDirection);
			return this;
		}

		public WiBuilder withPlannedDoorDirection(@NotNull DoorDirectionEnum inPlannedDoorDirection) {
			withProperty(PLANNED_DOOR_DIRECTION, inPlannedDoorDirection);
			return this;
		}

		/**
		 * Falls back to DEFAULT_CONTAINER_WEIGHT when unset; the yard-measured getter has its own
		 * key and the same fallback, so setting one weight leaves the other at 30000.0.
		 */
		public Double getGrossContainerWeightInKg() {
			return findResource(WiModel.GROSS_CONTAINER_WEIGHT_IN_KG, DEFAULT_CONTAINER_WEIGHT);
		}

		public Double getYardMeasuredContainerWeightInKg() {
			return findResource(WiModel.YARD_MEASURED_CONTAINER_WEIGHT_IN_KG, DEFAULT_CONTAINER_WEIGHT);
		}

		public Date getEstimatedMoveTime() {
			return findResource(ESTIMATED_MOVE_TIME, DEFAULT_DATE);
		}

		@Override
		public String toString() {
			StringBuilder str = new StringBuilder(WiBuilder.class.getSimpleName());
			// Yields for example WiBuilder:<unit id>,YardMove for an inter-block move.
			str.append(":").append(getUnitId()).append(",").append(findResource(WI_MOVE_KIND));
			return str.toString();
		}


	}

	@Override
	public Collection<N4SetupModel> getSubModels() {
		// Copied into an ArrayList because the ImmutableList cannot take the optional add below;
		// the order is yard, inventory, CHE, then the special block model when present.
		List<N4SetupModel> models = new ArrayList<>(ImmutableList.of(_yardModel, _invModel, _cheModel));
		if (_specialBlockModel != null) {
			models.add(_specialBlockModel);
		}
		return models;
	}


}
