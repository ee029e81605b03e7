package com.talbero.yard.testharness.inventory;

import com.talbero.argo.business.atoms.EquipNominalHeightEnum;
import com.talbero.argo.business.atoms.TankRailTypeEnum;
import com.talbero.framework.util.typedkey.BasePropertyBuilder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host platform's test builder of a unit and its facility visit: only what this module calls. It
 * keeps what is set on it. The visit's key is given when it is written to the host's database, which is not part
 * of this build; until then it is null.
 */
public class UfvBuilder extends BasePropertyBuilder<UfvBuilder> {

    /** The key of the unit facility visit, once written. */
    public static final TypedKey<Long> UFV_GKEY = TypedKey.longKey("UFV_GKEY");
    /** The unit's ISO type code. */
    public static final TypedKey<String> ISO_CODE = TypedKey.stringKey("ISO_CODE");
    /** The unit's gross weight in kg. */
    public static final TypedKey<Double> GROSS_WEIGHT_KG = TypedKey.doubleKey("GROSS_WEIGHT_KG");
    /** The unit's tank rails. */
    public static final TypedKey<TankRailTypeEnum> TANK_RAILS = TypedKey.create("TANK_RAILS", TankRailTypeEnum.class);

    /** Whether the unit is a reefer. */
    public static final TypedKey<Boolean> REEFER = TypedKey.booleanKey("REEFER");
    /** Whether the reefer wants power. */
    public static final TypedKey<Boolean> WANT_POWERED = TypedKey.booleanKey("WANT_POWERED");
    /** The unit's nominal height. */
    public static final TypedKey<EquipNominalHeightEnum> NOMINAL_HEIGHT = TypedKey.create("NOMINAL_HEIGHT", EquipNominalHeightEnum.class);

    private static final AtomicLong CONTAINER_SEQUENCE = new AtomicLong();

    private final String _unitId;
    private final List<IBlockRange> _allocationRanges = new ArrayList<>();
    private ICoordinate _currentPosition;

    /**
     * @param inUnitId the unit's id
     */
    public UfvBuilder(final String inUnitId) {
        _unitId = inUnitId;
    }

    /**
     * @return a container id not handed out before in this run: "TSTU" and a seven-digit number
     */
    public static String nextContainerId() {
        return String.format("TSTU%07d", CONTAINER_SEQUENCE.incrementAndGet());
    }

    /** @return the unit's id */
    public String getUnitId() {
        return _unitId;
    }

    /** @return the key of the unit facility visit, or null before it is written */
    public Long getUfvGkey() {
        return findResource(UFV_GKEY, null);
    }

    /** @return the unit's current position, or null */
    public ICoordinate getCurrentPosition() {
        return _currentPosition;
    }

    /**
     * Sets the unit's current position.
     *
     * @return this builder
     */
    public UfvBuilder withCurrentPosition(final ICoordinate inPosition) {
        _currentPosition = inPosition;
        return this;
    }

    /**
     * Adds allocation ranges of the unit.
     *
     * @return this builder
     */
    public UfvBuilder withAllocationRanges(final IBlockRange... inRanges) {
        _allocationRanges.addAll(Arrays.asList(inRanges));
        return this;
    }

    /**
     * Sets the unit's gross weight.
     *
     * @return this builder
     */
    public UfvBuilder withGrossWeight(final double inKg) {
        return withProperty(GROSS_WEIGHT_KG, inKg);
    }

    /**
     * Sets the unit's tank rails.
     *
     * @return this builder
     */
    public UfvBuilder withTankRails(final TankRailTypeEnum inTankRails) {
        return withProperty(TANK_RAILS, inTankRails);
    }

    /**
     * Sets whether the unit is a reefer and whether it wants power.
     *
     * @return this builder
     */
    public UfvBuilder withReefer(final boolean inReefer, final boolean inWantPowered) {
        return withProperty(REEFER, inReefer).withProperty(WANT_POWERED, inWantPowered);
    }

    /**
     * Sets the unit's nominal height.
     *
     * @return this builder
     */
    public UfvBuilder withNominalHeight(final EquipNominalHeightEnum inNominalHeight) {
        return withProperty(NOMINAL_HEIGHT, inNominalHeight);
    }
}
