/*
 * Builds RTG optimization models for tests on top of a yard model whose single block group serves
 * as the RTG lane. The inner crane, move and container builders fill in defaults when they are
 * created and register themselves with the outer model at once. Their setters check coordinates,
 * move kinds, trucks and container ids as values are set, and throw on anything that does not fit
 * the lane. The moves, cranes and properties inherited from BasicRtgModel are the state that all
 * builders share. Once the model is populated, prepareForOptimization runs a fixed sequence of
 * steps that turn it into input for the optimizer.
 */
package com.talbero.control.business.rtg.builder;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.EquipRfrTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.control.business.rtg.RtgBlockIndexComponent;
import com.talbero.control.business.rtg.reader.RtgBlockDistanceComponent;
import com.talbero.control.business.rtg.reader.RtgPreferredSequenceComponent;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgModel;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.truck.BasicTruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedKeyPutter;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.layout.BasicBlockRange;
import com.talbero.yard.business.layout.BasicCoordinate;
import com.talbero.yard.business.layout.HasBlocks;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.inventory.UfvBuilder;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * RtgModelBuilder, provides wrapper around YardModel types to simplify instantiating complex RtgModel test data.
 *
 */
public class RtgModelBuilder extends BasicRtgModel implements N4SetupModel, HasBlocks {
	/**
	 * Move kinds that setWiMoveKind accepts on inbound moves; any other kind throws
	 * IllegalArgumentException. YardMove and YardShift appear in all three sets, so they are valid
	 * for every direction.
	 */
	static final Set<WiMoveKindEnum> INBOUND_MOVE_KINDS = ImmutableSet.of(
			WiMoveKindEnum.Receival,
			WiMoveKindEnum.YardMove,
			WiMoveKindEnum.VeslDisch,
			WiMoveKindEnum.RailDisch,
			WiMoveKindEnum.YardShift
	);

	/**
	 * Move kinds that setWiMoveKind accepts on outbound moves.
	 */
	static final Set<WiMoveKindEnum> OUTBOUND_MOVE_KINDS = ImmutableSet.of(
			WiMoveKindEnum.Delivery,
			WiMoveKindEnum.YardMove,
			WiMoveKindEnum.VeslLoad,
			WiMoveKindEnum.RailLoad,
			WiMoveKindEnum.YardShift
	);

	/**
	 * Move kinds accepted for every move that is neither inbound nor outbound, which setWiMoveKind
	 * treats as intrastack.
	 */
	static final Set<WiMoveKindEnum> INTRASTACK_MOVE_KINDS = ImmutableSet.of(
			WiMoveKindEnum.YardMove,
			WiMoveKindEnum.YardShift
	);

	/**
	 * Che status
	 */
	public static final TypedKey<CheStatusEnum> RTG_CHE_STATUS_ENUM = IRtgCrane.CHE_STATUS_ENUM;

	/**
	 * Defines CHE suspend auto dispatch ( true / false)
	 */
	public static final TypedKey<Boolean> RTG_CHE_SUSPEND_AUTO_DISPATCH = TypedKey.booleanKey("RTG_CHE_SUSPEND_AUTO_DISPATCH").avoidKeyCollisions();

	/**
	 * RTG che pool name
	 */
	public static final TypedKey<String> RTG_CHE_POOL_NAME = TypedKey.stringKey("RTG_CHE_POOL_NAME").avoidKeyCollisions();

	/**
	 * The GKEY of the truck (TT only)
	 */
	public static final TypedKey<Long> TT_GKEY = ITruck.TERMINAL_TRUCK_CHE_GKEY;

	/**
	 * The slot on carriage for the truck to stand by
	 */
	public static final TypedKey<String> TT_POS_SLOT_ON_CARRIAGE = TypedKey.stringKey("TT_POS_SLOT_ON_CARRIAGE").avoidKeyCollisions();

	/**
	 * The slot on vessel for the carry twin move
	 */
	public static final TypedKey<String> VESSEL_SLOT = TypedKey.stringKey("VESSEL_SLOT").avoidKeyCollisions();

	/**
	 * These constants alias keys declared on IRtgCrane, so a value put under either name is stored
	 * under the same key.
	 */
	public static final TypedKey<Boolean> IS_AUTO = IRtgCrane.IS_AUTOMATED;

	public static final TypedKey<CheKindEnum> CHE_KIND = TypedKey.forClass(CheKindEnum.class).avoidKeyCollisions();

	/**
	 * Keeps the source of the model, i.e. random model, production model
	 */
	public static final TypedKey<RtgModelDataSourceEnum> MODEL_DATA_SOURCE = TypedKey.forClass(RtgModelDataSourceEnum.class).avoidKeyCollisions();

	/**
	 * The time when crane goes available or unavailable and it used in calculating availability of the che
	 */
	public static final TypedKey<Date> CHE_TIME_AVAILABLE_UNAVAILABLE = IRtgCrane.AVAILABLE_UNAVAILABLE_TIME;

	/**
	 * The CHE wa gkey
	 */
	public static final TypedKey<Long> CHE_WA_GKEY = TypedKey.longKey("CHE_WA_GKEY");

	/**
	 * The ITV wa gkey
	 */
	public static final TypedKey<Long> ITV_WA_GKEY = TypedKey.longKey("ITV_WA_GKEY");

	/**
	 * Crane heights
	 */
	public static final TypedKey<Long> CHE_HEIGHT_CM = IRtgCrane.CHE_MAX_HEIGHT_CENTIMETERS;


	/**
	 * Yard move destination (ICoordinate)
	 */
	public static final TypedKey<ICoordinate> YARD_MOVE_DESTINATION = TypedKey.forClass(ICoordinate.class).avoidKeyCollisions();

	/**
	 * if true, write an RtgMove Entity during work instruction creation
	 */
	static final TypedKey<Boolean> WRITE_RTG_MOVE_ENTITY = TypedKey.booleanKey("WRITE_RTG_MOVE_ENTITY").avoidKeyCollisions();

	/**
	 * contains a reference to the move for which the truck is confirmed at row
	 */
	static final TypedKey<IRtgMove> TRUCK_AT_ROW_FOR_MOVE = TypedKey.create("TRUCK_AT_ROW_FOR_MOVE", IRtgMove.class);

	/**
	 * contains a reference to a crane entity
	 */
	static final TypedKey<IRtgCrane> DISPATCH_TO_CRANE = TypedKey.create("DISPATCH_TO_CRANE", IRtgCrane.class);

	/**
	 * Length of the container being moved
	 */
	static final TypedKey<EquipNominalLengthEnum> NOMINAL_LENGTH = TypedKey.random(EquipNominalLengthEnum.class);
	/**
	 * Rfr container info
	 */
	static final TypedKey<EquipRfrTypeEnum> REEFER_TYPE = TypedKey.random(EquipRfrTypeEnum.class);
	/**
	 * Reefer flags that makeReefer writes on moves and containers; makeReefer always sets
	 * REQUIRES_POWER to true.
	 */
	static final TypedKey<Boolean> REQUIRES_POWER = TypedKey.booleanKey("REQUIRES_POWER").avoidKeyCollisions();
	static final TypedKey<Boolean> REEFER_IS_PLUGGED = TypedKey.booleanKey("REEFER_IS_PLUGGED").avoidKeyCollisions();
	static final TypedKey<Boolean> REEFER_WANTS_POWER = TypedKey.booleanKey("REEFER_WANTS_POWER").avoidKeyCollisions();
	/**
	 * List of ranges kept in the model's _properties by addReeferRange. Its presence is the
	 * precondition that makeReefer checks before any reefer can be created.
	 */
	static final TypedKey<List<IBlockRange>> BLOCK_RANGE_WITH_REEFER_STATUS = TypedKey.create("BLOCK_RANGE_WITH_REEFER_STATUS", List.class);

	/**
	 * Intrastack related fields
	 */
	static final TypedKey<Boolean> INTRASTACK_MOVE_WITH_TRUCK = TypedKey.booleanKey("INTRASTACK_MOVE_WITH_TRUCK");
	/**
	 * Transfer point of an intrastack move with a truck; splitAt stores it here instead of
	 * changing the move's start or end coordinate.
	 */
	static final TypedKey<ICoordinate> INTRASTACK_MOVE_TP = TypedKey.create("INTRASTACK_MOVE_TP", ICoordinate.class);

	/**
	 * Provides coordinate which can be used for container location usage
	 */
	static final TypedKey<ICoordinate> CONTAINER_POSITION = TypedKey.random(ICoordinate.class);

	/**
	 * Keeps the container id of the container being moved
	 */
	static final TypedKey<String> CONTAINER_ID = TypedKey.random(String.class);

	/**
	 * Read back as a Long by RtgContainer.getUfvGkey.
	 */
	static final TypedKey<Long> CONTAINER_UFV_GKEY = TypedKey.random(Long.class);

	/**
	 * QUEUE_NUMBER is used for discharge twin moves
	 * POW_NUMBER is used to assign certain discharge position
	 */
	static final TypedKey<Integer> QUEUE_NUMBER = TypedKey.integerKey("QUEUE_NUMBER").avoidKeyCollisions();

	/**
	 * Every new move defaults to 1. inQcPow1 and inQcPow2 set it to 1 or 2, and
	 * createTwinCarryWithPrevious copies it from the previous move.
	 */
	static final TypedKey<Integer> POW_NUMBER = TypedKey.integerKey("POW_NUMBER").avoidKeyCollisions();

	/**
	 * when true instructs builder to replace coordinates with values which correspond to the same point in x,y coordinates
	 */
	static final TypedKey<Boolean> UPDATED_XY_COORDINATES = TypedKey.booleanKey("UPDATED_XY_COORDINATES");

	/**
	 * adds illegal assignments for all moves and cranes where the move is not accessible to the crane
	 */
	static final TypedKey<Boolean> UPDATED_ILLEGAL_ASSIGNMENTS = TypedKey.booleanKey("UPDATED_ILLEGAL_ASSIGNMENTS");

	/**
	 * Adds a virtual transfer zone to the model to allow inbound and outbound moves to have a transfer position
	 */
	static final TypedKey<Boolean> ADD_VIRTUAL_TZ = TypedKey.booleanKey("ADD_VIRTUAL_TZ");

	/**
	 * Door directions set by withCurrentDoorDirection and withPlannedDoorDirection.
	 */
	static final TypedKey<DoorDirectionEnum> CURRENT_DOOR_DIRECTION = TypedKey.create("CURRENT_DOOR_DIRECTION", DoorDirectionEnum.class);
	static final TypedKey<DoorDirectionEnum> PLANNED_DOOR_DIRECTION = TypedKey.create("PLANNED_DOOR_DIRECTION", DoorDirectionEnum.class);

	/**
	 * The counters are static, so names keep counting across every builder instance in the JVM.
	 * For example, if an earlier model created RTG1 and RTG2, the first crane of the next model is
	 * RTG3.
	 */
	private static final AtomicInteger CRANE_COUNTER = new AtomicInteger();
	private static final AtomicInteger TRUCK_COUNTER = new AtomicInteger();

	/**
	 * Create also berth for the calculation so calculation will also take into account berth moves.
	 */
	static final TypedKey<Boolean> CREATE_BERTH = TypedKey.booleanKey("CREATE_BERTH");

	/**
	 * Whether the truck is automated
	 */
	public static final TypedKey<Boolean> IS_AUTO_TRUCK = ITruck.IS_AUTOMATED;

	/**
	 * Containers from createContainer, in creation order; they are not moves and never appear in
	 * _moves.
	 */
	final List<RtgContainer> _containers;
	final YardModel _yardModel;

	/**
	 * Holds the yard model the builder wraps and from which the lane and blocks are read.
	 */
	public RtgModelBuilder(YardModel inYardModel) {
		_containers = new LinkedList<>();

		_yardModel = Preconditions.checkNotNull(inYardModel);
		// Iterables.getOnlyElement throws unless the yard has exactly one block group. super is
		// called directly because this class overrides setRtgLane to throw.
		super.setRtgLane(Iterables.getOnlyElement(inYardModel.getBlockGroups()));
		// Every model starts marked as a random model.
		putValue(MODEL_DATA_SOURCE, RtgModelDataSourceEnum.RANDOM);
	}

	public Collection<IBlock> getAllBlocks() {
		return _yardModel.getAllBlocks();
	}

	@Override
	public IBlock findBlockByName(String inName) {
		return _yardModel.findBlockByName(inName);
	}

	/**
	 * The crane receives the next global name and is registered at once, so lastCrane() returns
	 * it.
	 */
	public RtgCraneBuilder createCrane() {
		RtgCraneBuilder crane = new RtgCraneBuilder(nextCraneName());
		addCrane(crane);
		return crane;
	}

	/**
	 * The move is registered at once through addMove, so lastMove() returns it. Its defaults come
	 * from setMoveDefaults.
	 */
	public RtgMoveBuilder createInboundMove() {
		RtgMoveBuilder move = new RtgMoveBuilder(CheInstructionTypeEnum.ASC_INBOUND);
		addMove(move);
		return move;
	}

	public RtgMoveBuilder createOutboundMove() {
		RtgMoveBuilder move = new RtgMoveBuilder(CheInstructionTypeEnum.ASC_OUTBOUND);
		move.withLength20();
		addMove(move);
		return move;
	}

	public RtgMoveBuilder createIntrastackMove() {
		RtgMoveBuilder move = new RtgMoveBuilder(CheInstructionTypeEnum.ASC_INTRASTACK);
		addMove(move);
		return move;
	}

	/**
	 * Plain intrastack moves get NO_TRUCK. The INTRASTACK_MOVE_WITH_TRUCK flag relaxes the
	 * connectivity check in setStartCoordinate and setEndCoordinate and lets splitAt store a
	 * transfer point; the move then receives a fresh truck in TT_POOL.
	 */
	public RtgMoveBuilder createIntrastackMoveWithTruck() {
		RtgMoveBuilder move = createIntrastackMove();
		move.putValue(INTRASTACK_MOVE_WITH_TRUCK, Boolean.TRUE);
		move.setTruck(new BasicTruck(nextTruckName()));
		move.setTruckChePoolName("TT_POOL");
		return move;
	}

	/**
	 * Pairs a new move with the most recent move as a twin carry, with the same direction, move
	 * kind, truck, purpose, POW and queue numbers, and both moves set to 20 feet. Throws
	 * IllegalStateException if there is no move yet or the last move is intrastack.
	 */
	public RtgMoveBuilder createTwinCarryWithPrevious() {
		RtgMoveBuilder previousMove = lastMove();
		Preconditions.checkState(!previousMove.isIntrastack(), "intrastack moves not eligible for twin carry");

		RtgMoveBuilder myMove = previousMove.isInbound() ? createInboundMove() : createOutboundMove();
		myMove.setWiMoveKind(previousMove.getWiMoveKind());
		// The move kind is copied first because setTruck checks that every move already on the
		// truck has this move's kind. The new move's own default truck is replaced here.
		myMove.setTruck(previousMove.getTruck());
		myMove.setWaMovePurpose(previousMove.getWaMovePurpose());
		myMove.withLength20();
		previousMove.withLength20();

		myMove.putValue(POW_NUMBER, previousMove.findResource(POW_NUMBER));
		myMove.putValue(QUEUE_NUMBER, previousMove.findResource(QUEUE_NUMBER));

		// Fixed and distinct vessel slots tell the two containers of the twin apart.
		previousMove.putValue(VESSEL_SLOT, "010101");
		myMove.putValue(VESSEL_SLOT, "030101");

		// Carriage slots are set only for inbound twins, with slot 1 for the earlier move and slot
		// 3 for the new one.
		if (myMove.isInbound()) {
			previousMove.putValue(TT_POS_SLOT_ON_CARRIAGE, "1");
			myMove.putValue(TT_POS_SLOT_ON_CARRIAGE, "3");
		}

		return myMove;
	}

	public RtgContainer createContainer(ICoordinate inPosition) {
		// The position must lie within the RTG lane, or IllegalArgumentException is thrown before
		// anything is stored.
		checkRtgRange(inPosition);
		RtgContainer container = new RtgContainer();
		container.putValue(CONTAINER_POSITION, inPosition);
		// Each container receives a fresh id from UfvBuilder.
		container.putValue(CONTAINER_ID, UfvBuilder.nextContainerId());
		_containers.add(container);
		return container;
	}

	/**
	 * Returns the date and time (now - inTime)
	 */
	public Date nowMinus(long inTime, TimeUnit inTimeUnit) {
		// Negates the amount and reuses nowPlus. For example, nowMinus(5, MINUTES) gives the
		// reference date minus 300000 ms.
		return nowPlus(-inTime, inTimeUnit);
	}

	/**
	 * Returns the date and time (now + inTime)
	 */
	public Date nowPlus(long inTime, TimeUnit inTimeUnit) {
		// Times are relative to the model's reference date, not the wall clock. For example,
		// nowPlus(2, SECONDS) adds 2000 ms, and TimeUnit.toMillis saturates at Long.MAX_VALUE on
		// overflow.
		long millis = inTimeUnit.toMillis(inTime);
		return new Date(getReferenceDate().getTime() + millis);
	}

	/**
	 * Returns now
	 */
	public Date now() {
		return getReferenceDate();
	}

	public void shuffleMovesList() {
		// Uses the default random source, so the order differs between runs and indexes passed to
		// move(int) no longer refer to the same moves.
		Collections.shuffle(_moves);
	}

	public void shuffleCranesList() {
		Collections.shuffle(_cranes);
	}

	/**
	 * Rejects a container id already used by any registered move. A new move runs this from
	 * setMoveDefaults before addMove, so its own id is not yet in _moves. Lists.transform is a
	 * lazy view that casts each move to IRtgMoveCommon.
	 */
	void checkContainerId(String inContainerId) {
		for (String s : Lists.transform(_moves, move -> ((IRtgMoveCommon) move).getContainerId())) {
			if (inContainerId.equals(s)) {
				throw new IllegalArgumentException("only one move is allowed for container: " + inContainerId);
			}
		}
	}

	void checkRtgRange(IBlockRange inRange) {
		// Coordinates are also passed here as IBlockRange; anything outside the lane's ranges
		// throws IllegalArgumentException.
		if (!getRtgLane().containsRange(inRange)) {
			throw new IllegalArgumentException("RTG lane does not contain: " + inRange);
		}
	}

	String nextCraneName() {
		// For example, RTG1, RTG2 and so on; truck names follow the same pattern with TRK.
		return "RTG" + CRANE_COUNTER.incrementAndGet();
	}

	String nextTruckName() {
		return "TRK" + TRUCK_COUNTER.incrementAndGet();
	}

	public RtgMoveBuilder lastMove() {
		// Throws IllegalStateException when no move has been created.
		Preconditions.checkState(!_moves.isEmpty(), "cannot locate lastMove, collection is empty");
		return move(_moves.size() - 1);
	}

	public RtgMoveBuilder move(int inIndex) {
		// The cast expects every registered move to be an RtgMoveBuilder; a move of any other type
		// throws ClassCastException.
		return (RtgMoveBuilder) _moves.get(inIndex);
	}

	public Stream<RtgMoveBuilder> moveStream() {
		return _moves.stream().map(RtgMoveBuilder.class::cast);
	}

	public void addPrecedence(IRtgMove inBefore, IRtgMove inAfter) {
		addPrecedence(inBefore, inAfter, "test generated precedence relation");
	}

	public void addPrecedence(IRtgMove inBefore, IRtgMove inAfter, String inRelation) {
		// Both moves must already be registered in this model, or IllegalStateException is thrown.
		Preconditions.checkState(_moves.contains(inBefore));
		Preconditions.checkState(_moves.contains(inAfter));
		getPrecedenceModel().addPrecedenceRelation(inBefore, inAfter, inRelation);
	}

	public RtgCraneBuilder lastCrane() {
		// There is no empty check; with no cranes this asks for index -1 and the list throws.
		return crane(_cranes.size() - 1);
	}

	public RtgCraneBuilder crane(int inIndex) {
		return (RtgCraneBuilder) _cranes.get(inIndex);
	}

	@Override
	public void setRtgLane(IBlockGroup inLane) {
		// The lane is fixed by the yard model in the constructor and cannot be replaced
		// afterwards.
		throw new UnsupportedOperationException();
	}

	@Override
	public IBlockGroup getRtgLane() {
		// Read from the yard model on every call, so the lane always matches the yard's single
		// block group.
		return Iterables.getOnlyElement(_yardModel.getBlockGroups());
	}

	public RtgModelBuilder addReeferRange(IBlockRange inRange) {
		// The list is created on the first call. Later calls append to it, and the same range can
		// be added more than once.
		if (!_properties.containsKey(BLOCK_RANGE_WITH_REEFER_STATUS)) {
			_properties.putValue(BLOCK_RANGE_WITH_REEFER_STATUS, new ArrayList<>());
		}
		_properties.getValue(BLOCK_RANGE_WITH_REEFER_STATUS).add(inRange);
		return this;
	}

	public void updateWithFakeXYCoordinates() {
		// Runs once per model, because the flag blocks a second run and transformFakeXYCoordinate
		// asserts that x and y are still zero.
		if (!putValueIfAbsent(UPDATED_XY_COORDINATES, Boolean.TRUE)) {
			return;
		}

		// Crane positions are not null-checked, so every crane needs a last known position here.
		// Move coordinates that are null are skipped.
		for (IRtgCrane crane : getCranes()) {
			crane.setLastKnownPosition(transformFakeXYCoordinate(crane.getLastKnownPosition()));
		}

		// Both queued moves and current moves are converted.
		for (IRtgMove move : Iterables.concat(getMoves(), getCurrentMoves())) {
			if (move.getStartCoordinate() != null) {
				move.setStartCoordinate(transformFakeXYCoordinate(move.getStartCoordinate()));
			}

			if (move.getEndCoordinate() != null) {
				move.setEndCoordinate(transformFakeXYCoordinate(move.getEndCoordinate()));
			}
		}
	}

	public ICoordinate transformFakeXYCoordinate(ICoordinate inCoord) {
		// A coordinate must still have x and y at 0.0, so transforming it twice fails with a JUnit
		// AssertionError.
		Assert.assertEquals("x-coord is already set, do not transform coordinates more than once.", 0.0d, inCoord.getXCoord(), 0.0);
		Assert.assertEquals("y-coord is already set, do not transform coordinates more than once.", 0.0d, inCoord.getYCoord(), 0.0);
		IBlock block = findBlockContaining(inCoord);
		// The first bay and first cell of the block count as 1. For example, bay 3 in a block
		// starting at bay 1 gives (3-1+1)*609.6 = 1828.8, and cell 2 in a block starting at cell 1
		// gives 2*243.84 = 487.68, before the block's own x and y are added.
		double x = (inCoord.getFirstBayIndex() - block.getFirstBayIndex() + 1) * 609.6;
		double y = (inCoord.getFirstCellIndex() - block.getFirstCellIndex() + 1) * 243.84;
		return inCoord.transform(AffineTransformation.translationInstance(x + block.getXCoord(), y + block.getYCoord()));
	}

	void addVirtualTz() {
		// Allowed only when the yard has no transfer zone blocks; otherwise
		// IllegalArgumentException is thrown.
		Preconditions.checkArgument(!hasTransferZoneBlocks(), "addVirtualTz may only be used in models without transfer zones");
		// The flag is stored before any work is done, so a second call throws
		// IllegalStateException.
		Preconditions.checkState(putValueIfAbsent(ADD_VIRTUAL_TZ, true), "addVirtualTz may only be called once");

		// 1 000 000 bays should be a sufficient range
		IBlockRange virtualTz = new BasicBlockRange("virtual-TZ", 0, 1_000_000, 1, 1, 1, 1, TZBlockAssociationEnum.COLLOW);

		// Every crane gets the virtual range, so each one can reach any virtual transfer point.
		for (IRtgCrane c : getCranes()) {
			c.getCheRanges().add(virtualTz);
		}

		// Intrastack moves are left unchanged. Inbound moves get a virtual transfer point as their
		// start and outbound moves get one as their end.
		for (IRtgMove move : Iterables.concat(getMoves(), getCurrentMoves())) {
			if (move.isInbound()) {
				ICoordinate stowCoord = move.getStowageBlockCoordinate();
				// The sub-range covers the same bays as the stowage coordinate with cell and tier
				// 1 and copies its x and y. For example, stowage bays 4 to 5 give virtual bays 4
				// to 5.
				IBlockRange range = virtualTz.createSubRange(stowCoord.getFirstBayIndex(), stowCoord.getLastBayIndex(),
						1, 1, 1, 1);
				ICoordinate tp = new BasicCoordinate(range, stowCoord.getXCoord(), stowCoord.getYCoord());
				((RtgMoveBuilder) move).setStartCoordinateUnsafe(tp);
			}
			if (move.isOutbound()) {
				ICoordinate c = move.getStowageBlockCoordinate();
				IBlockRange range = virtualTz.createSubRange(c.getFirstBayIndex(), c.getLastBayIndex(), 1, 1, 1, 1);
				ICoordinate tp = new BasicCoordinate(range, c.getXCoord(), c.getYCoord());
				((RtgMoveBuilder) move).setEndCoordinateUnsafe(tp);
			}
		}
	}

	public void updateIllegalAssignments() {
		// Runs once per model. Only queued moves are checked, against every crane, so the cost
		// grows as moves times cranes.
		if (!putValueIfAbsent(UPDATED_ILLEGAL_ASSIGNMENTS, Boolean.TRUE)) {
			return;
		}

		for (IRtgMove move : _moves) {

			for (IRtgCrane crane : _cranes) {
				if (!move.isMoveAccessibleToCrane(crane)) {
					// Each pair of move and crane where the move is not accessible to the crane is
					// recorded with the reason OUTSIDE_CHE_RANGE.
					addIllegalAssignment(move, crane, "OUTSIDE_CHE_RANGE");
				}
			}
		}
	}

	public void sortCranesByXCoordinate() {
		// Sorts ascending by the x of each crane's last known position; a crane without a position
		// causes a NullPointerException.
		_cranes.sort(Comparator.comparingDouble(c -> c.getLastKnownPosition().getXCoord()));
	}

	public void prepareForOptimization() {
		// Fake x and y values come first, so cranes are sorted by real x and virtual transfer
		// points copy the already transformed stowage x and y.
		updateWithFakeXYCoordinates();

		// hasTransferZoneBlocks ignores the virtual zone, so a second call on a model without
		// transfer zones reaches addVirtualTz again and throws. Call this method once per model.
		if (!hasTransferZoneBlocks()) {
			addVirtualTz();
		}

		sortCranesByXCoordinate();
		// Runs after the virtual zone is added, so crane ranges already include it when
		// accessibility is checked.
		updateIllegalAssignments();
		// Sets ready flags for the queued moves.
		setReadyToExecute();
		assignBlockIndex();

		final RtgBlockDistanceComponent component = new RtgBlockDistanceComponent();
		// Block distance values are computed only if absent, so a test can preset
		// MAX_BLOCK_LENGTH_CM or LANE_LENGTH_CM.
		if (!containsKey(IRtgModel.MAX_BLOCK_LENGTH_CM)) {
			component.setMaxBlockLength(this);
		}

		if (!containsKey(IRtgModel.LANE_LENGTH_CM)) {
			component.setLaneLength(this);
		}

		// Preferred sequences are built only when none exist, and job indices are assigned before
		// they are built.
		if (getPreferredSequences().isEmpty()) {
			assignJobIndices();

			// A PREFERRED_SEQUENCE_PROVIDER put on the model replaces the default component, which
			// is used otherwise.
			findResourceOptional(IRtgModel.PREFERRED_SEQUENCE_PROVIDER).orElse(rtgModel -> {
				final RtgPreferredSequenceComponent comp = new RtgPreferredSequenceComponent();
				comp.setModel(this);
				comp.createAllPreferredSequences();
			}).accept(this);
		}
	}

	protected void assignJobIndices() {
		// Queued moves and current moves share one index space, in that order.
		final IRtgMove[] jobs = FluentIterable.from(getMoves()).append(getCurrentMoves()).toArray(IRtgMove.class);
		IIndexableObject.assignIndex(jobs);
	}

	protected void assignBlockIndex() {
		final RtgBlockIndexComponent component = new RtgBlockIndexComponent(this);
		component.assignBlockIndex();
	}

	protected void setReadyToExecute() {
		for (IRtgMove m : _moves) {
			// Intrastack moves and moves whose truck is ready for transfer become ready, and a
			// move already marked ready stays ready.
			boolean ready = m.isReadyToExecute() || m.isTruckReadyForTransfer() || m.isIntrastack();
			m.setReadyToExecute(ready);
		}
	}

	/**
	 * Creates a coordinate translated by the given x and y offsets
	 */
	public ICoordinate coordinateXY(String inBlockName, int inBay, int inCell, int inTier, double inX, double inY) {
		// The offsets are added to the x and y of the block coordinate. For example, inX 10.0
		// moves the point 10.0 along x.
		ICoordinate coordinate = coordinate(inBlockName, inBay, inCell, inTier);
		return coordinate.transform(AffineTransformation.translationInstance(inX, inY));
	}

	public boolean hasTransferZoneBlocks() {
		// Only the yard's blocks are checked, so the virtual range from addVirtualTz does not
		// count.
		return getAllBlocks().stream().anyMatch(IBlockRange::isTransferZone);
	}

	/**
	 * A non-static inner class, so makeReefer can check the outer model's reefer ranges. New
	 * containers default to 20 feet and non-reefer.
	 */
	public class RtgContainer implements HasTypedMap {
		private final TypedMap _map;

		private RtgContainer() {
			_map = TypedMap.create();
			setContainerDefaults();
		}

		private void setContainerDefaults() {
			withLength20();
			putValue(REEFER_TYPE, EquipRfrTypeEnum.NON_RFR);
		}

		@Override
		public TypedMap getTypedMap() {
			return _map;
		}

		public RtgContainer withLength40() {
			putValue(NOMINAL_LENGTH, EquipNominalLengthEnum.NOM40);
			return this;
		}

		public RtgContainer withLength20() {
			putValue(NOMINAL_LENGTH, EquipNominalLengthEnum.NOM20);
			return this;
		}
		public RtgContainer withLength45() {
			putValue(NOMINAL_LENGTH, EquipNominalLengthEnum.NOM45);
			return this;
		}

		public RtgContainer withReefer() {
			withReefer(false, false);
			return this;
		}

		/**
		 * Throws IllegalStateException unless addReeferRange was called on the model first.
		 */
		public RtgContainer withReefer(boolean inPlugged, boolean inWantsPower) {
			makeReefer(this, inPlugged, inWantsPower);
			return this;
		}

		public Long getUfvGkey() {
			// Returns null when no UFV gkey has been set.
			return (Long) findResource(CONTAINER_UFV_GKEY);
		}

		public ICoordinate getContainerPosition() {
			return getValue(CONTAINER_POSITION);
		}
	}

	public List<RtgContainer> getContainers() {
		// Returns the builder's own list, so any change a caller makes to it changes the model's
		// containers.
		return _containers;
	}

	public void createBerth() {
		// Requires unique bin codes in the yard; this method only sets the flag.
		yard().assertUniqueBinCode();
		putValue(CREATE_BERTH, Boolean.TRUE);
	}

	private void makeReefer(TypedKeyPutter inMap, boolean inPlugged, boolean inWantsPower) {
		// Shared by containers and moves through TypedKeyPutter; only the model-level reefer
		// ranges gate it.
		Preconditions.checkState(_properties.containsKey(BLOCK_RANGE_WITH_REEFER_STATUS), "cannot create reefer without specifying reefer compatible block range");
		inMap.putValue(REQUIRES_POWER, true);
		inMap.putValue(REEFER_TYPE, EquipRfrTypeEnum.INTEG_AIR);
		inMap.putValue(REEFER_IS_PLUGGED, inPlugged);
		inMap.putValue(REEFER_WANTS_POWER, inWantsPower);
	}

	public YardModel yard() {
		return _yardModel;
	}

	public Collection<N4SetupModel> getSubModels() {
		// The yard model is the only sub-model.
		return Collections.singleton(_yardModel);
	}

	public class RtgCraneBuilder extends BasicRtgCrane {
		private RtgCraneBuilder(String inCheName) {
			super(inCheName);
			setCraneDefaults();
		}

		private void setCraneDefaults() {
			// A new crane's availability time defaults to the reference date, and its height to
			// 1560 under a centimetre key.
			putValue(CHE_TIME_AVAILABLE_UNAVAILABLE, getReferenceDate());
			putValue(CHE_HEIGHT_CM, 1560L);
		}

		public <T> RtgCraneBuilder withProperty(TypedKey<T> inKey, T inProperty) {
			putValue(inKey, inProperty);
			return this;
		}

		public RtgCraneBuilder clearCheRanges() {
			// Clears the ranges so a test can replace them rather than add to them.
			getCheRanges().clear();
			return this;
		}

		public RtgCraneBuilder coveringEntireLane() {
			// Adds each stowage block of the lane with its transfer zones without clearing
			// existing ranges, so ranges added earlier stay and duplicates are possible.
			for (IBlock stowageBlock : getRtgLane().getStowageBlocks()) {
				getCheRanges().addAll(getRtgLane().getTransferZones(stowageBlock));
				getCheRanges().add(stowageBlock);
			}
			return this;
		}

		public RtgCraneBuilder coveringEntireBlock(String inBlock) {
			IBlock stowageBlock = getRtgLane().block(inBlock);
			// Throws IllegalArgumentException if the named block is not a stowage block.
			Preconditions.checkArgument(stowageBlock.isStowageBlock());

			getCheRanges().addAll(getRtgLane().getTransferZones(stowageBlock));
			getCheRanges().add(stowageBlock);
			return this;
		}

		public RtgCraneBuilder withCheRange(IBlockRange inRange) {
			// The range must lie within the lane.
			checkRtgRange(inRange);
			getCheRanges().add(inRange);
			return this;
		}

		public RtgCraneBuilder withLastKnownPosition(ICoordinate inCoordinate) {
			setLastKnownPosition(inCoordinate);
			return this;
		}
	}

	public class RtgMoveBuilder extends BasicRtgMove {

		private RtgMoveBuilder(CheInstructionTypeEnum inType) {
			super(inType);
			setMoveDefaults();
		}

		private void setMoveDefaults() {
			// YardMove is valid for every direction, so the default kind passes setWiMoveKind for
			// any instruction type.
			withLength20();
			setWiMoveKind(WiMoveKindEnum.YardMove);
			// The container id goes through the uniqueness check against moves already registered.
			setContainerId(UfvBuilder.nextContainerId());
			putValue(REEFER_TYPE, EquipRfrTypeEnum.NON_RFR);
			putValue(POW_NUMBER, 1);
			putValue(QUEUE_NUMBER, 1);
			if (isIntrastack()) {
				// The field is assigned directly, which bypasses the setTruck override and its
				// checks.
				_truck = ITruck.NO_TRUCK;
			} else {
				setTruck(new BasicTruck(RtgModelBuilder.this.nextTruckName()));
				setTruckChePoolName("TT_POOL");
			}
		}

		public <T> RtgMoveBuilder withProperty(TypedKey<T> inKey, T inProperty) {
			putValue(inKey, inProperty);
			return this;
		}

		public RtgMoveBuilder to(ICoordinate inCoord) {
			setEndCoordinate(inCoord);
			return this;
		}

		public RtgMoveBuilder from(ICoordinate inCoord) {
			setStartCoordinate(inCoord);
			return this;
		}

		/**
		 * Splits the move at the given transfer point.
		 * Sets either the start coordinate (inbound) or end coordinate (outbound) for the move.
		 * (For intrastack moves with truck the transfer point is stored as a property.)
		 * @param inTransferPoint a transfer point, must be element of a transfer zone
		 */
		public RtgMoveBuilder splitAt(ICoordinate inTransferPoint) {
			Preconditions.checkArgument(inTransferPoint.isTransferZone(), "requires a transfer point");
			RtgModelBuilder.this.checkRtgRange(inTransferPoint);

			// Outbound is tested first, then inbound, then the intrastack-with-truck flag; a plain
			// intrastack move throws.
			if (isOutbound()) {
				to(inTransferPoint);
			} else if (isInbound()) {
				from(inTransferPoint);
			} else if (containsKey(INTRASTACK_MOVE_WITH_TRUCK)) {
				// The start coordinate must be set before this call, and the transfer point's
				// block must be connected to the start's block.
				Preconditions.checkArgument(isConnected(getStartCoordinate(), inTransferPoint),
						"transfer point must be connected to start coord");
				putValue(INTRASTACK_MOVE_TP, inTransferPoint);
			} else {
				throw new IllegalArgumentException("move cannot be split at transfer point: " + this.toString());
			}

			return this;
		}

		public RtgMoveBuilder withMoveKind(WiMoveKindEnum inMoveKind) {
			setWiMoveKind(inMoveKind);
			return this;
		}

		public RtgMoveBuilder withEmt(Long inLong) {
			setEstimatedMoveTime(inLong);
			return this;
		}

		public RtgMoveBuilder withEmt(Date inDate) {
			setEstimatedMoveTime(inDate.getTime());
			return this;
		}

		public RtgMoveBuilder withMarkedForPriority() {
			setMarkedForPriority();
			return this;
		}

		@Override
		public void setWiMoveKind(WiMoveKindEnum inMoveKind) {
			// The direction is fixed at construction. For example, VeslLoad on an inbound move
			// throws IllegalArgumentException.
			if (isInbound()) {
				Preconditions.checkArgument(INBOUND_MOVE_KINDS.contains(inMoveKind),
						"inbound move kind must be one of " + INBOUND_MOVE_KINDS);
			} else if (isOutbound()) {
				Preconditions.checkArgument(OUTBOUND_MOVE_KINDS.contains(inMoveKind),
						"outbound move kind must be one of " + OUTBOUND_MOVE_KINDS);
			} else {
				Preconditions.checkArgument(INTRASTACK_MOVE_KINDS.contains(inMoveKind),
						"intrastack move kind must be one of " + INTRASTACK_MOVE_KINDS);
			}
			super.setWiMoveKind(inMoveKind);
		}

		public RtgMoveBuilder writeRtgMoveEntity() {
			// Both coordinates must be set before the flag can be added.
			Preconditions.checkState(getStartCoordinate() != null && getEndCoordinate() != null,
					"RtgMove entity can only be written for moves with both start and end coordinate");
			return withProperty(WRITE_RTG_MOVE_ENTITY, true);
		}

		public RtgMoveBuilder assignTo(IRtgCrane inRtgCrane) {
			// A move can be assigned to a crane only once, checked by _rtgAssignment being null.
			Preconditions.checkState(_rtgAssignment == null, "this move has already been assigned");
			RtgModelBuilder.this.assignMove(inRtgCrane, this);
			return this;
		}

		public RtgMoveBuilder asCurrentMoveForCrane(IRtgCrane inCrane) {
			RtgModelBuilder.this.setCurrentMove(inCrane, this);
			return this;
		}

		public RtgMoveBuilder withTruckArrivedAt(ICoordinate inCoordinate) {
			// The arrival time defaults to the reference date, which passes the not-after check.
			return withTruckArrivedAt(inCoordinate, now());
		}

		public RtgMoveBuilder withTruckArrivedAt(ICoordinate inCoordinate, Date inArrivalTime) {
			Preconditions.checkArgument(inCoordinate.isTransferZone(), "truck coordinate has to be a tz position");
			Preconditions.checkNotNull(inArrivalTime, "arrival time cannot be null");
			// An arrival time equal to the reference date is allowed; only later times are
			// rejected.
			Preconditions.checkArgument(!inArrivalTime.after(getReferenceDate()), "arrival time must be in the past");
			RtgModelBuilder.this.checkRtgRange(inCoordinate);

			setTruckTpArrivalTime(inArrivalTime);
			setTruckPosition(inCoordinate);
			return this;
		}

		public RtgMoveBuilder withTruckInTz(IBlock inBlock) {
			return withTruckInTz(inBlock, now());
		}

		/**
		 * Marks the truck of this move as ready for transfer.
		 */
		public RtgMoveBuilder withTruckReadyForTransfer() {
			setTruckReadyForTransfer(true);
			return this;
		}

		public RtgMoveBuilder withReadyToExecute(boolean inReady) {
			setReadyToExecute(inReady);
			return this;
		}

		public RtgMoveBuilder withTruckInTz(IBlock inBlock, Date inArrivalTime) {
			Preconditions.checkArgument(inBlock.isTransferZone(), "truck coordinate has to be a tz position");
			Preconditions.checkNotNull(inArrivalTime, "arrival time cannot be null");
			Preconditions.checkArgument(!inArrivalTime.after(getReferenceDate()), "arrival time must be in the past");
			RtgModelBuilder.this.checkRtgRange(inBlock);

			setTruckTzArrivalTime(inArrivalTime);
			// The truck position is the whole transfer zone block, and the TZ arrival time is set
			// rather than the TP arrival time.
			setTruckPosition(new BasicCoordinate(inBlock));
			return this;
		}

		public RtgMoveBuilder withTruckConfirmedAtRow() {
			return withTruckConfirmedAtRow(getReferenceDate());
		}

		public RtgMoveBuilder withTruckConfirmedAtRow(Date inArrivalTime) {
			Preconditions.checkNotNull(inArrivalTime, "arrival time cannot be null");
			Preconditions.checkArgument(!inArrivalTime.after(getReferenceDate()), "arrival time must be in the past");
			// Allowed only in models without transfer zone blocks, because the truck is confirmed
			// at the row instead.
			Preconditions.checkArgument(!hasTransferZoneBlocks(), "withTruckConfirmedAtRow may only be used in models without transfer zones");
			// Can be set once per truck, so of twin moves that share a truck only one may call
			// this.
			Preconditions.checkState(!getTruck().containsKey(TRUCK_AT_ROW_FOR_MOVE), "property has already been set");

			ITruck truck = getTruck();
			truck.setTruckTpArrivalTime(inArrivalTime);
			// The truck keeps a reference back to this move.
			truck.putValue(TRUCK_AT_ROW_FOR_MOVE, this);
			return this;
		}

		public RtgMoveBuilder withTruckInTransit() {
			setTruckInTransit();
			return this;
		}

		@Override
		public void setTruckInTransit() {
			// A truck that has already arrived at its transfer point or in the transfer zone
			// cannot go back to in transit.
			Preconditions.checkState(!isTruckArrivalStageAtTp() && !isTruckArrivalStageInTz(), "truck is already arrived");
			super.setTruckInTransit();
		}

		public RtgMoveBuilder withTruck(ITruck inTruck) {
			setTruck(inTruck);
			return this;
		}

		public RtgMoveBuilder withTruckPool(String inTruckPool) {
			setTruckChePoolName(inTruckPool);
			return this;
		}

		@Override
		public void setContainerId(String inContainerId) {
			// The uniqueness check runs before the id is written, both into the typed map and into
			// the base move.
			RtgModelBuilder.this.checkContainerId(inContainerId);
			putValue(CONTAINER_ID, inContainerId);
			super.setContainerId(inContainerId);
		}

		@Override
		public void setStartCoordinate(@NotNull ICoordinate inCoord) {
			// The range is always checked. Connectivity is checked only when the end is already
			// set and the move is not intrastack with a truck, so setting from and to in either
			// order runs the same check.
			RtgModelBuilder.this.checkRtgRange(inCoord);
			if (_endCoordinate == null || containsKey(INTRASTACK_MOVE_WITH_TRUCK)) {
				// Intrastack moves with tt ALLOW disconnected start and end coords,
				// so don't perform this check.
			} else {
				Preconditions.checkArgument(isConnected(inCoord, _endCoordinate), "move coordinates not feasible: " + this);
			}
			super.setStartCoordinate(inCoord);
		}

		/**
		 * Only to be used in move builder for adding virtual TZ
		 */
		void setStartCoordinateUnsafe(@NotNull ICoordinate inCoord){
			// Skips both the lane range and connectivity checks.
			super.setStartCoordinate(inCoord);
		}

		@Override
		public void setEndCoordinate(@NotNull ICoordinate inCoord) {
			// Mirrors setStartCoordinate, checking against the start coordinate.
			RtgModelBuilder.this.checkRtgRange(inCoord);
			if (_startCoordinate == null || containsKey(INTRASTACK_MOVE_WITH_TRUCK)) {
				// Intrastack moves with tt ALLOW disconnected start and end coords,
				// so don't perform this check.
			} else {
				Preconditions.checkArgument(isConnected(inCoord, _startCoordinate), "from and to position not connected");
			}
			super.setEndCoordinate(inCoord);
		}

		/**
		 * Only to be used in move builder for adding virtual TZ
		 */
		void setEndCoordinateUnsafe(@NotNull ICoordinate inCoord){
			super.setEndCoordinate(inCoord);
		}

		@Override
		public void setTruck(ITruck inTruck) {
			// Passing the truck the move already has is rejected.
			if (_truck == inTruck) {
				throw new IllegalArgumentException("an attempt was made to set the truck to the same reference, probably a test setup mistake");
			}

			// Once the current truck has TT_GKEY it cannot be replaced.
			if (_truck.containsKey(TT_GKEY)) {
				throw new IllegalArgumentException("cannot change the truck after it has already been written to the database");
			}

			// Gate moves require every move already on the truck to be a gate move; other moves
			// require each one to have this move's kind, which fails with a JUnit AssertionError.
			if (isGateMove()) {
				for (IRtgMove m : inTruck.getTruckMoves()) {
					Preconditions.checkState(m.isGateMove(), "if a truck is performing a road move, all of its moves should be road moves");
				}
			} else {
				for (IRtgMove m : inTruck.getTruckMoves()) {
					Assert.assertEquals("terminal truck performing multiple moves must have same move kind", m.getWiMoveKind(), _wiMoveKind);
				}
			}

			super.setTruck(inTruck);
		}

		private boolean isConnected(ICoordinate inCoord1, ICoordinate inCoord2) {
			// Only block names are compared, so bays and cells do not affect connectivity.
			IBlock block1 = _lane.findBlockByName(inCoord1.getBlockName());
			IBlock block2 = _lane.findBlockByName(inCoord2.getBlockName());
			return _lane.isConnected(block1, block2);
		}

		public RtgMoveBuilder withLength40() {
			putValue(NOMINAL_LENGTH, EquipNominalLengthEnum.NOM40);
			setNominalLength(EquipNominalLengthEnum.NOM40);
			setBasicLength(EquipBasicLengthEnum.BASIC40);
			return this;
		}

		public RtgMoveBuilder withLength20() {
			putValue(NOMINAL_LENGTH, EquipNominalLengthEnum.NOM20);
			setNominalLength(EquipNominalLengthEnum.NOM20);
			setBasicLength(EquipBasicLengthEnum.BASIC20);
			return this;
		}

		/**
		 * A 45-foot move has nominal length 45 but basic length 40.
		 */
		public RtgMoveBuilder withLength45() {
			putValue(NOMINAL_LENGTH, EquipNominalLengthEnum.NOM45);
			setNominalLength(EquipNominalLengthEnum.NOM45);
			setBasicLength(EquipBasicLengthEnum.BASIC40);
			return this;
		}

		public RtgMoveBuilder withReefer() {
			withReefer(false, false);
			return this;
		}

		public RtgMoveBuilder withReefer(boolean inPlugged, boolean inWantsPower) {
			makeReefer(this, inPlugged, inWantsPower);
			return this;
		}

		public RtgMoveBuilder inQcPow1() {
			putValue(POW_NUMBER, 1);
			return this;
		}

		public RtgMoveBuilder inQcPow2() {
			putValue(POW_NUMBER, 2);
			return this;
		}

		public RtgMoveBuilder inVesselQueue1() {
			putValue(QUEUE_NUMBER, 1);
			return this;
		}

		public RtgMoveBuilder inVesselQueue2() {
			putValue(QUEUE_NUMBER, 2);
			return this;
		}

		public RtgMoveBuilder dispatchMoveToCrane(IRtgCrane inRtgCrane) {
			// Only stores the crane as a property; the move is not assigned to it.
			putValue(DISPATCH_TO_CRANE, inRtgCrane);
			return this;
		}

		public RtgMoveBuilder useAutoTruck(Boolean inIsAutoTruck) {
			ITruck truck = getTruck();
			// Written onto the truck, so it applies to every move that shares this truck.
			truck.putValue(IS_AUTO_TRUCK, inIsAutoTruck);
			return this;
		}

		public RtgMoveBuilder withTargetTimeRange(Range<Integer> inTargetTimeRange) {
			setTargetTimeRange(inTargetTimeRange);
			return this;
		}

		public RtgMoveBuilder withCurrentDoorDirection(@NotNull DoorDirectionEnum inCurrentDoor) {
			putValue(CURRENT_DOOR_DIRECTION, inCurrentDoor);
			return this;
		}

		public RtgMoveBuilder withPlannedDoorDirection(@NotNull DoorDirectionEnum inPlannedDoor) {
			putValue(PLANNED_DOOR_DIRECTION, inPlannedDoor);
			return this;
		}

		public Long getTruckGKey() {
			// Returns null when there is no truck or the truck has no gkey.
			return getTruck() == null ? null : getTruck().findResource(TT_GKEY);
		}

		public RtgMoveBuilder withSlotOnCarriage(@Nullable String inSlotOnCarriage) {
			putValue(TT_POS_SLOT_ON_CARRIAGE, inSlotOnCarriage);
			return this;
		}

		@Nullable
		public Long getCarryWaGKey() {
			// Returns null when ITV_WA_GKEY is absent.
			return findResourceOptional(ITV_WA_GKEY).orElse(null);
		}
	}
}
