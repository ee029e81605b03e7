package com.talbero.control.business.trucksequencing;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.api.BlockCompoundField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.AbstractBinHbr;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.util.Optional;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A truck-sequencing move backed by one work instruction. The Optional fields are computed lazily:
 * null means not yet computed, and Optional.empty() means computed but unknown.
 */
public class WiTruckSequenceMove implements ITruckSequenceMove {
    private static final Logger LOGGER = Logger.getLogger(WiTruckSequenceMove.class);

    // The wi that is the basis for this TsqMove
    protected final WorkInstruction _backingWi;
    // The other move on the truck
    protected WiTruckSequenceMove _twinMove;

    /**
     * Purpose of the move. True in case it is an inbound move, or else False
     */
    protected final boolean _isInbound;
    /**
     * Block owning the transfer point stack of the move
     */
    protected Optional<StackBlock> _tzBlock;
    /**
     * Transfer point stack of the move.
     */
    protected Optional<YardStack> _tpStack;

    /**
     * Row index of the transfer point stack associated with the move.
     */
    protected Optional<Long> _transferBayIndex;

    /**
     * Drive direction of the move
     */
    protected Optional<TrafficDirectionEnum> _driveDir;
    /**
     * Whether this move is the cab move of the pair.<br/>
     * Abstracted only to hold {@link #isCabMove()}.
     */
    protected Optional<Boolean> _isCabMove;

    /**
     * This constructor leaves _twinMove null, so isCabMove() will throw on a move built here
     * unless a twin is linked. Only the factory links twins.
     */
    public WiTruckSequenceMove(final WorkInstruction inBackingWi, final boolean inIsInbound) {
        _backingWi = inBackingWi;
        _isInbound = inIsInbound;
    }

    /**
     * Constructs TsqMoves for a pair of non-tandem moves. Each move is set as the twin move of the other.
     */
    public static WiTruckSequenceMove wiTruckSequenceMoveFactory(
            final WorkInstruction inBackingWi, final WorkInstruction inBackingTwinWi, final boolean inIsInbound) {
        // Both moves share the same inbound flag. This lets cab resolution treat them as one pair
        // with one rule.
        final WiTruckSequenceMove mainMove = new WiTruckSequenceMove(inBackingWi, inIsInbound);
        final WiTruckSequenceMove twinMove = new WiTruckSequenceMove(inBackingTwinWi, inIsInbound);

        // The link runs both ways because cab resolution writes the result onto this move and its
        // twin together. Only the main move is returned; the twin is reached through
        // getTwinMove().
        mainMove._twinMove = twinMove;
        twinMove._twinMove = mainMove;
        return mainMove;
    }

    @Override
    public boolean isInbound() {
        return _isInbound;
    }

    @Override
    public ITruckSequenceMove getTwinMove() {
        return _twinMove;
    }

    public WorkInstruction getBackingWi() {
        return _backingWi;
    }

    /**
     * Unit facility visit of unit in the move.
     */
    protected UnitFacilityVisit getUfv() {
        return _backingWi.getWiUfv();
    }

    @Override
    public Optional<Long> getTzGkey() {
        // A null check rather than isPresent(). An empty Optional is a final answer and must not
        // trigger another lookup.
        if (_tzBlock == null) {
            initializeTzBlock();
        }

        return _tzBlock.map(AbstractBinHbr::getAbnGkey);
    }

    /**
     * @return {@code Optional} of the row index of the transfer point stack associated with the move.
     */
    @Override
    public Optional<Long> getTransferBayIndex() {
        if (_transferBayIndex == null) {
            initializeTransferBayIndex();
        }
        return _transferBayIndex;
    }

    @Override
    public Optional<StackBlock> getTzBlock() {
        if (_tzBlock == null) {
            initializeTzBlock();
        }
        return _tzBlock;
    }

    /**
     * @return {@code Optional} of whether this move is in the cab or tail position in a pair of moves.
     */
    @Override
    public Optional<Boolean> isCabMove() {
        if (_isCabMove == null) {
            initializeIsCabMove();
        }
        return _isCabMove;
    }

    /**
     * Resolving either move also sets its twin's value. Whichever move is asked first decides
     * both, and the twin never recomputes.
     */
    protected void initializeIsCabMove() {
        if (_isInbound) {
            inboundIsCabInitializer(this.getUfv(), this._twinMove.getUfv());
        } else {
            outboundIsCabInitializer();
        }
    }

    /**
     * Sets this move as the cab move or sets this's twinMove as the cab move. If a slot position is missing or both
     * slot positions are equal, neither move is determined.
     *
     * @param inSlotOnCarriage1 this move's slot position as found on the carriage.
     * @param inSlotOnCarriage2 this TsqMove's twin's slot position as found on the carriage.
     */
    protected void initializeCabMove(@Nullable final String inSlotOnCarriage1, @Nullable final String inSlotOnCarriage2) {
        // Only the first slot is parsed; the twin's slot is only compared for equality. "1","3"
        // makes this move the cab, "3","1" makes the twin the cab, and "2","1" leaves both empty.
        // A slot that is not numeric throws NumberFormatException from parseInt.
        if (inSlotOnCarriage1 == null || inSlotOnCarriage2 == null || inSlotOnCarriage1.equals(inSlotOnCarriage2)) {
            this._isCabMove = Optional.empty();
            this._twinMove._isCabMove = Optional.empty();
            LOGGER.debug("Cannot determine sequence from slot positions " + inSlotOnCarriage1 + " and " + inSlotOnCarriage2);
            return;
        }

        if (Integer.parseInt(inSlotOnCarriage1) == 1) {
            this._isCabMove = Optional.of(true);
            this._twinMove._isCabMove = Optional.of(false);
        } else if (Integer.parseInt(inSlotOnCarriage1) == 3) {
            this._isCabMove = Optional.of(false);
            this._twinMove._isCabMove = Optional.of(true);
        } else {
            this._isCabMove = Optional.empty();
            this._twinMove._isCabMove = Optional.empty();
            LOGGER.debug("Slot position on carriage " + inSlotOnCarriage1 + " does not correspond to cab or tail position");
        }
    }

    /**
     * For IB moves:<br/>
     * {@code this} is the cab move if carriage slot equals {@code "1"}.
     * {@code this} is the tail move if carriage slot equals {@code "3"}.
     * <br/>
     * <b>Note:</b> empty if the slot on carriage is unknown.<br/>
     */
    protected void inboundIsCabInitializer(@NotNull final UnitFacilityVisit inMainUfv, @NotNull final UnitFacilityVisit inTwinUfv) {
        final String slotOnCarriage1 = inMainUfv.getUfvLastKnownPosition().getPosSlotOnCarriage();
        final String slotOnCarriage2 = inTwinUfv.getUfvLastKnownPosition().getPosSlotOnCarriage();
        initializeCabMove(slotOnCarriage1, slotOnCarriage2);
    }

    /**
     * For Outbound moves:<br/>
     * {@code this} is the cab move if its wi sequence is lower than the twin's.
     * {@code this} is the tail move if its wi sequence is higher than the twin's.
     */
    protected void outboundIsCabInitializer() {
        // Sequences 5 and 7 make this move the cab and the twin the tail. A null sequence on
        // either side, or equal sequences, leaves both empty.
        Long mainWiSeq = this._backingWi.getWiSequence();
        Long twinWiSeq = this._twinMove.getBackingWi().getWiSequence();
        if (mainWiSeq != null && twinWiSeq != null) {
            if (mainWiSeq < twinWiSeq) {
                this._isCabMove = Optional.of(true);
                this._twinMove._isCabMove = Optional.of(false);
                return;
            } else if (mainWiSeq > twinWiSeq) {
                this._isCabMove = Optional.of(false);
                this._twinMove._isCabMove = Optional.of(true);
                return;
            }
        }
        LOGGER.debug("Could not determine move position on truck.");
        this._isCabMove = Optional.empty();
        this._twinMove._isCabMove = Optional.empty();
    }

    protected void initializeTransferBayIndex() {
        if (_tpStack == null) {
            initializeTpYardStack();
        }
        // initializeTpYardStack() always assigns _tpStack, so it is non-null from here on.
        if (_tpStack.isPresent()) {
            // A stack with no row index value yields empty rather than null.
            _transferBayIndex = Optional.ofNullable(_tpStack.get().getFieldLong(BlockCompoundField.AST_ROW_INDEX));
        } else {
            _transferBayIndex = Optional.empty();
        }
    }

    /**
     * Initializes the stack block associated with this move.
     */
    protected void initializeTzBlock() {
        if (_tpStack == null) {
            initializeTpYardStack();
        }
        if (_tpStack.isPresent()) {
            _tzBlock = Optional.ofNullable(_tpStack.get().getOwningBlock());
        } else {
            _tzBlock = Optional.empty();
        }

    }

    /**
     * Initializes the {@code YardStack} associated with this Move.
     */
    protected void initializeTpYardStack() {
        // For an inbound move the transfer point is the destination; for an outbound move it is
        // the origin.
        final LocPosition tpPos = _isInbound ? getBackingWi().getWiToPosition() : getBackingWi().getWiFromPosition();
        if (tpPos == null) {
            LOGGER.error("No TP pos found for wi " + this.getBackingWi());
            _tpStack = Optional.empty();

        } else {
            final AbstractBin tpBin = tpPos.getPosBin();
            // A bin that is not a yard stack gives an empty stack. The block and bay index derived
            // from it are then empty as well.
            if (!AbstractBin.isBinInstanceOf(tpBin, YardStack.class)) {
                LOGGER.error(tpBin + " found for wi " + this.getBackingWi() + " should be a YardStack");
                _tpStack = Optional.empty();
            } else {
                _tpStack = Optional.ofNullable(YardStack.downcast(tpBin));
            }
        }
    }


    @Override
    public String toString() {
        return "WiTruckSequenceMove backed by " + _backingWi.describeWi();
    }

}
