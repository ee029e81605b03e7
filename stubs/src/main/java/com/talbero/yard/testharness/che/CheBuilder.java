package com.talbero.yard.testharness.che;

import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.framework.util.typedkey.BasePropertyBuilder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.yard.business.layout.IBlockRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Stand-in for the host platform's test builder of a CHE: only what this module calls. It keeps what is set on it.
 * The CHE's key is given when it is written to the host's database, which is not part of this build; until then it
 * is null.
 */
public class CheBuilder extends BasePropertyBuilder<CheBuilder> {

    /** Whether the CHE is automated. */
    public static final TypedKey<Boolean> CHE_IS_AUTOMATED = TypedKey.booleanKey("CHE_IS_AUTOMATED");
    /** The CHE's status. */
    public static final TypedKey<CheStatusEnum> CHE_STATUS = TypedKey.create("CHE_STATUS", CheStatusEnum.class);
    /** The CHE's battery state. */
    public static final TypedKey<BatteryStateEnum> BATTERY_STATE_ENUM = TypedKey.create("BATTERY_STATE_ENUM", BatteryStateEnum.class);
    /** The key of the CHE's point of work, once written. */
    public static final TypedKey<Long> POW_GKEY = TypedKey.longKey("POW_GKEY");
    /** The CHE's key, once written. */
    public static final TypedKey<Long> CHE_GKEY = TypedKey.longKey("CHE_GKEY");
    /** Whether the CHE can carry twins. */
    public static final TypedKey<Boolean> CHE_IS_TWIN_CAPABLE = TypedKey.booleanKey("CHE_IS_TWIN_CAPABLE");
    /** The number of trolleys of a quay crane. */
    public static final TypedKey<Integer> TROLLEY_COUNT = TypedKey.integerKey("TROLLEY_COUNT");
    /** The largest weight difference of twins the CHE may carry, in kg. */
    public static final TypedKey<Double> TWIN_DIFF_WGT_TOLERANCE_KG = TypedKey.doubleKey("TWIN_DIFF_WGT_TOLERANCE_KG");
    /** The largest weight the CHE may carry, in kg. */
    public static final TypedKey<Double> MAX_WEIGHT_CAPABILITY_KG = TypedKey.doubleKey("MAX_WEIGHT_CAPABILITY_KG");
    /** Whether automatic dispatch of the CHE is suspended. */
    public static final TypedKey<Boolean> AUTO_DISPATCH_SUSPENDED = TypedKey.booleanKey("AUTO_DISPATCH_SUSPENDED");

    private final CheModel _model;
    private final CheKindEnum _cheKind;
    private final String _cheName;
    private final Long _cheId;
    private final List<IBlockRange> _coveredRanges = new ArrayList<>();
    private final List<String> _coveredBlocks = new ArrayList<>();
    private ChePoolBuilder _pool;
    private IBlockRange _lastKnownPosition;
    private boolean _coveringEveryBlock;

    /**
     * @param inModel the model the CHE belongs to
     * @param inCheKind the CHE's kind
     * @param inCheName the CHE's name
     * @param inCheId the CHE's id
     */
    CheBuilder(final CheModel inModel, final CheKindEnum inCheKind, final String inCheName, final Long inCheId) {
        _model = inModel;
        _cheKind = inCheKind;
        _cheName = inCheName;
        _cheId = inCheId;
    }

    /** @return the CHE's kind */
    public CheKindEnum getCheKind() {
        return _cheKind;
    }

    /** @return the CHE's name */
    public String getCheName() {
        return _cheName;
    }

    /** @return the CHE's id */
    public Long getCheId() {
        return _cheId;
    }

    /** @return the CHE's key, or null before the CHE is written */
    public Long getCheGkey() {
        return findResource(CHE_GKEY, null);
    }

    /** @return the CHE's pool, if it has one */
    public Optional<ChePoolBuilder> getPool() {
        return Optional.ofNullable(_pool);
    }

    /** @return the CHE's last known position, or null */
    public IBlockRange getLastKnownPosition() {
        return _lastKnownPosition;
    }

    /**
     * Puts the CHE in the model's pool of the name, made if missing.
     *
     * @return this builder
     */
    public CheBuilder withPool(final String inPoolName) {
        return withPool(_model.findOrCreatePool(inPoolName));
    }

    /**
     * Puts the CHE in the pool.
     *
     * @return this builder
     */
    public CheBuilder withPool(final ChePoolBuilder inPool) {
        _pool = inPool;
        return this;
    }

    /**
     * Sets the CHE's last known position.
     *
     * @return this builder
     */
    public CheBuilder withLastKnownPosition(final IBlockRange inPosition) {
        _lastKnownPosition = inPosition;
        return this;
    }

    /**
     * Lets the CHE cover the range.
     *
     * @return this builder
     */
    public CheBuilder coveringRange(final IBlockRange inRange) {
        _coveredRanges.add(inRange);
        return this;
    }

    /**
     * Lets the CHE cover the block of the name.
     *
     * @return this builder
     */
    public CheBuilder coveringBlock(final String inBlockName) {
        _coveredBlocks.add(inBlockName);
        return this;
    }

    /**
     * Lets the CHE cover every block.
     *
     * @return this builder
     */
    public CheBuilder coveringEveryBlock() {
        _coveringEveryBlock = true;
        return this;
    }

    /**
     * Suspends automatic dispatch of the CHE.
     *
     * @return this builder
     */
    public CheBuilder suspendAutoDispatch() {
        return withProperty(AUTO_DISPATCH_SUSPENDED, Boolean.TRUE);
    }

    /**
     * Sets the largest weight difference of twins the CHE may carry.
     *
     * @return this builder
     */
    public CheBuilder withCheTwinDiffWgtToleranceInKg(final double inKg) {
        return withProperty(TWIN_DIFF_WGT_TOLERANCE_KG, inKg);
    }

    /**
     * Sets the largest weight the CHE may carry.
     *
     * @return this builder
     */
    public CheBuilder withCheMaxWeightCapabilityInKg(final double inKg) {
        return withProperty(MAX_WEIGHT_CAPABILITY_KG, inKg);
    }
}
