/*
 * Assembles a test-harness setup for a quay crane: one crane created through the supplied
 * CheModel, plus an ordered list of crane moves. Each move is a typed-key property bag that wraps
 * a unit built by an InventoryModel over the same yard. Callers create the crane once, add moves
 * through the create methods, and refine each move with the fluent QcMoveBuilder setters. Moves
 * are then read back by index or as an unmodifiable list, and the yard, CHE and inventory models
 * are exposed as sub-models. Transaction ids come from a static counter, so they keep rising
 * across every builder in the JVM.
 */
package com.talbero.control.business.craneinventory.builder;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.framework.util.typedkey.BasePropertyBuilder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.HasBlocks;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheModel;
import com.talbero.yard.testharness.inventory.InventoryModel;
import com.talbero.yard.testharness.inventory.UfvBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class QuayCraneInventoryModelBuilder implements N4SetupModel, HasBlocks {

    private final static AtomicInteger CRANE_COUNTER = new AtomicInteger();
    private final static AtomicInteger UNIT_COUNTER = new AtomicInteger();
    /**
     * Shared by all instances and never reset. The first move created in the JVM gets TRAN_ID "1"
     * and the next gets "2", whichever builder made it.
     */
    private final static AtomicInteger TRANSACTION_ID_COUNTER = new AtomicInteger();

    private static final String EQ_TYPE_40 = "4000";
    private static final String EQ_TYPE_20 = "2000";

    /**
     * Fallback used by both weight getters when no weight was set on a move, e.g.
     * getGrossContainerWeightInKg returns 30000.0 for a bare move.
     */
    private static final Double DEFAULT_CONTAINER_WEIGHT = 30000d;

    /**
     * Package-private keys for the QcMoveBuilder property bag, so other classes in this package
     * can read move properties with the same keys.
     */
    static final TypedKey<String> TRAN_ID = TypedKey.stringKey("TRAN_ID");
    static final TypedKey<Long> WI_GKEY = TypedKey.longKey("WI_GKEY");
    static final TypedKey<UfvBuilder> UFV = TypedKey.create("UFV", UfvBuilder.class);
    static final TypedKey<ICoordinate> DESTINATION_YARD_POSITION = TypedKey.create("DESTINATION_YARD_POSITION", ICoordinate.class);
    static final TypedKey<String> POS_ON_VESSEL = TypedKey.stringKey("POS_ON_VESSEL");
    static final TypedKey<String> SLOT_ON_VESSEL = TypedKey.stringKey("SLOT_ON_VESSEL");
    static final TypedKey<EquipBasicLengthEnum> CTR_LENGTH = TypedKey.create("CTR_LENGTH", EquipBasicLengthEnum.class);

    static final TypedKey<WiMoveKindEnum> WI_MOVE_KIND = TypedKey.create("WI_MOVE_KIND", WiMoveKindEnum.class);
    static final TypedKey<QcMoveBuilder> TWIN_MOVE = TypedKey.create("TWIN_MOVE", QcMoveBuilder.class);
    static final TypedKey<Boolean> MOVE_TO_BACKREACH = TypedKey.booleanKey("MOVE_TO_BACKREACH");
    static final TypedKey<Boolean> STRICT_LOADING = TypedKey.booleanKey("STRICT_LOADING");

    static final TypedKey<WiMoveStageEnum> WI_MOVE_STAGE = TypedKey.create("WI_MOVE_STAGE", WiMoveStageEnum.class);
    static final TypedKey<DoorDirectionEnum> CURRENT_DOOR_DIRECTION = TypedKey.create("CURRENT_DOOR_DIRECTION", DoorDirectionEnum.class);
    static final TypedKey<DoorDirectionEnum> PLANNED_DOOR_DIRECTION = TypedKey.create("PLANNED_DOOR_DIRECTION", DoorDirectionEnum.class);
    static final TypedKey<Double> GROSS_CONTAINER_WEIGHT_IN_KG = TypedKey.doubleKey("GROSS_CONTAINER_WEIGHT_IN_KG");
    static final TypedKey<Double> YARD_MEASURED_CONTAINER_WEIGHT_IN_KG = TypedKey.doubleKey("YARD_MEASURED_CONTAINER_WEIGHT_IN_KG");

    /**
     * Null until one of the createQc methods runs. getCraneName, getPowGkey, getQcGKey and
     * getQcCheId dereference it, so they need one of those calls first.
     */
    private CheBuilder _crane;
    /**
     * Moves are kept in creation order, and move(i) and lastMove() index into this list.
     */
    private List<QcMoveBuilder> _moves = new ArrayList<>();

    private final YardModel _yardModel;
    private final CheModel _cheModel;
    private final InventoryModel _invModel;

    /**
     * Both the CHE model and its yard must be non-null, or checkNotNull throws
     * NullPointerException. The inventory model is built over that same yard, so units and the
     * crane share one layout.
     */
    public QuayCraneInventoryModelBuilder(CheModel inCheModel) {
        _cheModel = (CheModel) Preconditions.checkNotNull(inCheModel);
        _yardModel = (YardModel) Preconditions.checkNotNull(inCheModel.yard());
        _invModel = new InventoryModel(_yardModel);
    }

    private String nextContainerId() {
        return "TEST" + StringUtils.leftPad(Integer.toString(UNIT_COUNTER.incrementAndGet()), 6, '0');
    }

    private String nextTransactionId() {
        return Integer.toString(TRANSACTION_ID_COUNTER.incrementAndGet());
    }

    /**
     * @return qc
     */
    public CheBuilder createQcWithSingleTrolley() {
        // Only one crane is allowed per builder. Calling either createQc method a second time
        // fails with IllegalArgumentException.
        Preconditions.checkArgument(_crane == null, "Qc is already configured");
        this._crane = _cheModel.createQcWithSingleTrolley();
        return _crane;
    }

    /**
     *
     * @return qc
     */
    public CheBuilder createQcWithDualTrolley() {
        Preconditions.checkArgument(_crane == null, "Qc is already configured");
        this._crane = _cheModel.createQcWithDualTrolley();
        return _crane;
    }

    /**
     * Creates a load move of iso type 4000
     *
     * @return moveBuilder
     */
    public QcMoveBuilder createLoadMove() {
        // Each create method makes a fresh unit, registers the move, then fixes its kind. For
        // example, createLoadMove then createDischargeMove gives move(0) VeslLoad and move(1),
        // which is also lastMove(), VeslDisch.
        UfvBuilder ufvBuilder = _invModel.createUnitWithIsoCode(EQ_TYPE_40);
        QcMoveBuilder moveBuilder = createMove(ufvBuilder);
        moveBuilder.withPropertyUnmodifiable(WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);
        return moveBuilder;
    }

    /**
     *  Creates a load move of iso type 2000
     * @return moveBuilder
     */
    public QcMoveBuilder createLoadMoveLength20() {
        UfvBuilder ufvBuilder = _invModel.createUnitWithIsoCode(EQ_TYPE_20);
        QcMoveBuilder moveBuilder = createMove(ufvBuilder);
        moveBuilder.withPropertyUnmodifiable(WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);
        return moveBuilder;
    }

    /**
     * Created a discharge move of iso type 4000
     * @return moveBuilder
     */
    public QcMoveBuilder createDischargeMove() {
        UfvBuilder ufvBuilder = _invModel.createUnitWithIsoCode(EQ_TYPE_40);
        QcMoveBuilder moveBuilder = createMove(ufvBuilder);
        moveBuilder.withPropertyUnmodifiable(WI_MOVE_KIND, WiMoveKindEnum.VeslDisch);
        return moveBuilder;
    }

    /**
     * Created a discharge move of iso type 2000
     * @return moveBuilder
     */
    public QcMoveBuilder createDischargeMoveLength20() {
        UfvBuilder ufvBuilder = _invModel.createUnitWithIsoCode(EQ_TYPE_20);
        QcMoveBuilder moveBuilder = createMove(ufvBuilder);
        moveBuilder.withPropertyUnmodifiable(WI_MOVE_KIND, WiMoveKindEnum.VeslDisch);
        return moveBuilder;
    }

    /**
     * Created a yard move of iso type 2000
     * @return moveBuilder
     */
    public QcMoveBuilder createInterStackMoveLength20() {
        UfvBuilder ufvBuilder = _invModel.createUnitWithIsoCode(EQ_TYPE_20);
        QcMoveBuilder moveBuilder = createMove(ufvBuilder);
        moveBuilder.withPropertyUnmodifiable(WI_MOVE_KIND, WiMoveKindEnum.YardMove);
        return moveBuilder;
    }

    /**
     * Assigns the next transaction id and appends the move to _moves before the caller sets its
     * kind, so a move's index reflects the order of create calls.
     */
    private QcMoveBuilder createMove(@NotNull UfvBuilder inUfvBuilder) {
        QcMoveBuilder moveBuilder = new QcMoveBuilder(inUfvBuilder);
        moveBuilder.withProperty(TRAN_ID, nextTransactionId());
        _moves.add(moveBuilder);
        return moveBuilder;
    }

    public QcMoveBuilder lastMove() {
        // Fails with IllegalStateException when no move has been created yet.
        Preconditions.checkState(!_moves.isEmpty(), "cannot locate lastMove, collection is empty");
        return move(_moves.size() - 1);
    }

    /**
     * The index follows creation order. An out-of-range index throws IndexOutOfBoundsException
     * from the list.
     */
    public QcMoveBuilder move(int inIndex) {
        return _moves.get(inIndex);
    }

    /**
     * A fluent move description stored as typed-key properties, with the unit builder fixed at
     * construction. Most setters store through withPropertyUnmodifiable, while the stage and
     * backreach setters use withProperty and the door direction setters use putValue.
     */
    public static class QcMoveBuilder extends BasePropertyBuilder<QcMoveBuilder> {

        public QcMoveBuilder(UfvBuilder inUfv) {
            withPropertyUnmodifiable(UFV, inUfv);
        }

        public QcMoveBuilder withPosOnVessel(String inPosOnVessel) {
            withPropertyUnmodifiable(POS_ON_VESSEL, inPosOnVessel);
            return this;
        }

        /**
         * Unlike the other setters, this writes the position onto the wrapped unit builder rather
         * than into the move's own properties.
         */
        public QcMoveBuilder withCurrentYardPosition(ICoordinate inCoordinate) {
            getUfv().withCurrentPosition(inCoordinate);
            return this;
        }

        public QcMoveBuilder withDestinationYardPosition(ICoordinate inCoordinate) {
            withPropertyUnmodifiable(DESTINATION_YARD_POSITION, inCoordinate);
            return this;
        }

        public QcMoveBuilder withSlotOnVessel(String inVesselSlot) {
            withPropertyUnmodifiable(SLOT_ON_VESSEL, inVesselSlot);
            return this;
        }

        public QcMoveBuilder withMoveKind(WiMoveKindEnum inMoveKind) {
            withPropertyUnmodifiable(WI_MOVE_KIND, inMoveKind);
            return this;
        }

        public QcMoveBuilder withMoveStage(@NotNull WiMoveStageEnum inMoveStage) {
            withProperty(WI_MOVE_STAGE, inMoveStage);
            return this;
        }

        public QcMoveBuilder withStrictLoading() {
            withPropertyUnmodifiable(STRICT_LOADING, true);
            return this;
        }

        /**
         * Only this move is linked to the companion, and the companion's own TWIN_MOVE stays
         * unset. For a.twinWith(b), a.getTwinMove() is b, and a later b.twinWith(a) fails the
         * second check because a already has a twin.
         */
        public QcMoveBuilder twinWith(QcMoveBuilder inTwinMove) {
            Preconditions.checkArgument(getTwinMove() == null, "This move already has twin companion set");
            Preconditions.checkArgument(inTwinMove.getTwinMove() == null, "Twin move already has twin companion set");
            withPropertyUnmodifiable(TWIN_MOVE, inTwinMove);
            return this;
        }

        public QcMoveBuilder withGrossContainerWeight(Double inContainerWeight) {
            withPropertyUnmodifiable(GROSS_CONTAINER_WEIGHT_IN_KG, inContainerWeight);
            return this;
        }

        public QcMoveBuilder withYardMeasuredContainerWeight(Double inContainerWeight) {
            withPropertyUnmodifiable(YARD_MEASURED_CONTAINER_WEIGHT_IN_KG, inContainerWeight);
            return this;
        }

        public QcMoveBuilder moveToBackreach() {
            withProperty(MOVE_TO_BACKREACH, Boolean.TRUE);
            return this;
        }

        public QcMoveBuilder withCurrentDoorDirection(@NotNull DoorDirectionEnum inCurrentDoor) {
            this.putValue(CURRENT_DOOR_DIRECTION, inCurrentDoor);
            return this;
        }

        public QcMoveBuilder withPlannedDoorDirection(@NotNull DoorDirectionEnum inPlannedDoor) {
            this.putValue(PLANNED_DOOR_DIRECTION, inPlannedDoor);
            return this;
        }

        public UfvBuilder getUfv() {
            return findResource(UFV);
        }

        public QcMoveBuilder getTwinMove() {
            return getValue(TWIN_MOVE);
        }

        /**
         * Returns 30000 kg when no gross weight was given. The yard-measured getter below has the
         * same fallback.
         */
        public Double getGrossContainerWeightInKg() {
            return findResource(GROSS_CONTAINER_WEIGHT_IN_KG, DEFAULT_CONTAINER_WEIGHT);
        }

        public Double getYardMeasuredContainerWeightInKg() {
            return findResource(YARD_MEASURED_CONTAINER_WEIGHT_IN_KG, DEFAULT_CONTAINER_WEIGHT);
        }

        public String getUnitId() {
            return getUfv().getUnitId();
        }

        /**
         * Derived from the unit id, so unit id U1 gives U1_REF.
         */
        public String getUnitRef() {
            return getUnitId() + "_REF";
        }

        public String getTranId() {
            return findResource(TRAN_ID);
        }

        public void setWiGkey(Long inWiGkey) {
            withPropertyUnmodifiable(WI_GKEY, inWiGkey);
        }

        public Long getWiGkey() {
            return findResource(WI_GKEY);
        }

        public String getPosOnVessel() {
            return getValue(POS_ON_VESSEL);
        }

        public WiMoveKindEnum getWiMoveKind() {
            return findResource(WI_MOVE_KIND);
        }

        public DoorDirectionEnum getCurrentDoor() {
            // Falls back to DoorDirectionEnum.UNKNOWN when no current door direction was set.
            return findResource(CURRENT_DOOR_DIRECTION, DoorDirectionEnum.UNKNOWN);
        }

    }

    public String getCraneName() {
        return _crane.getCheName();
    }

    public CheBuilder getCrane() {
        return _crane;
    }

    /**
     * Reads the POW_GKEY resource off the crane builder, so a crane must have been created.
     */
    public Long getPowGkey() {
        return _crane.findResource(CheBuilder.POW_GKEY);
    }

    public Long getQcGKey() {
        return _crane.getCheGkey();
    }

    public Long getQcCheId() {
        return _crane.getCheId();
    }

    /**
     * A read-only view over the live list, so moves created after this call still appear in it.
     */
    public List<QcMoveBuilder> getMoves() {
        return Collections.unmodifiableList(_moves);
    }

    public CheModel getCheModel() {
        return _cheModel;
    }

    public YardModel getYardModel() {
        return _yardModel;
    }

    public Collection<IBlock> getAllBlocks() {
        return _yardModel.getAllBlocks();
    }

    @Override
    public IBlock findBlockByName(String inName) {
        return _yardModel.findBlockByName(inName);
    }

    /**
     * Returns the yard, CHE and inventory models in that order. All three are non-null by
     * construction, which ImmutableList.of requires.
     */
    public Collection<N4SetupModel> getSubModels() {
        return ImmutableList.of(_yardModel, _cheModel, _invModel);
    }
}
