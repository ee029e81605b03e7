package com.talbero.argo.business.reference;

import com.talbero.argo.business.atoms.EquipClassEnum;
import com.talbero.argo.business.atoms.EquipIsoGroupEnum;
import com.talbero.argo.business.atoms.EquipNominalHeightEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.EquipRfrTypeEnum;
import com.talbero.framework.business.atoms.LengthUnitEnum;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host platform's equipment type entity: only what this module calls. A type created from an
 * ISO size-type code takes its nominal length and height from the code's first two characters.
 */
public class EquipType extends HibernatingEntity {

    private static final Map<String, EquipType> BY_ID = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_GKEY = new AtomicLong(1);

    private Long _eqtypGkey;
    private String _eqtypId;
    private EquipClassEnum _eqtypClass;
    private EquipIsoGroupEnum _eqtypIsoGroup;
    private EquipBasicLengthEnum _eqtypBasicLength;
    private EquipNominalLengthEnum _eqtypNominalLength;
    private EquipNominalHeightEnum _eqtypNominalHeight;
    private EquipRfrTypeEnum _eqtypRfrType;
    private Boolean _eqtypFits20;
    private Boolean _eqtypFits40;
    private Boolean _eqtypIsChassisBombCart;
    private Boolean _eqtypIsChassisCassette;
    private Long _eqtypLengthMm;
    private Long _eqtypHeightMm;
    private Long _eqtypWidthMm;
    private Double _eqtypTareWeightKg;
    private String _eqtypChsSlotLabel;

    /**
     * Finds the equipment type with the given id.
     *
     * @param inId the id (ISO code)
     * @return the type, or null if there is none
     */
    public static EquipType findEquipType(final String inId) {
        return inId == null ? null : BY_ID.get(inId);
    }

    /**
     * Finds the equipment type with the given id, creating a container type if there is none.
     *
     * @param inId the id (ISO code)
     * @return the type
     */
    public static EquipType findOrCreateEquipType(final String inId) {
        final EquipType found = findEquipType(inId);
        return found != null ? found : createEquipType(inId, EquipClassEnum.CONTAINER);
    }

    /**
     * Creates an equipment type of the given class.
     *
     * @param inId the id (ISO code)
     * @param inClass the equipment class
     * @return the new type
     */
    public static EquipType createEquipType(final String inId, final EquipClassEnum inClass) {
        final EquipType type = new EquipType();
        type._eqtypGkey = NEXT_GKEY.getAndIncrement();
        type._eqtypId = inId;
        type._eqtypClass = inClass;
        type._eqtypNominalLength = nominalLengthOf(inId);
        type._eqtypNominalHeight = nominalHeightOf(inId);
        if (type._eqtypNominalLength != null) {
            type._eqtypLengthMm = Math.round(type._eqtypNominalLength.getValueInUnits(LengthUnitEnum.MILLIMETERS));
        }
        if (type._eqtypNominalHeight != null) {
            type._eqtypHeightMm = Math.round(type._eqtypNominalHeight.getValueInUnits(LengthUnitEnum.MILLIMETERS));
        }
        BY_ID.put(inId, type);
        return type;
    }

    private static EquipNominalLengthEnum nominalLengthOf(final String inIsoCode) {
        if (inIsoCode == null || inIsoCode.isEmpty()) {
            return null;
        }
        switch (inIsoCode.charAt(0)) {
            case '1':
                return EquipNominalLengthEnum.NOM10;
            case '2':
                return EquipNominalLengthEnum.NOM20;
            case '4':
                return EquipNominalLengthEnum.NOM40;
            case 'L':
                return EquipNominalLengthEnum.NOM45;
            default:
                return null;
        }
    }

    private static EquipNominalHeightEnum nominalHeightOf(final String inIsoCode) {
        if (inIsoCode == null || inIsoCode.length() < 2) {
            return null;
        }
        switch (inIsoCode.charAt(1)) {
            case '0':
                return EquipNominalHeightEnum.NOM80;
            case '2':
                return EquipNominalHeightEnum.NOM86;
            case '5':
                return EquipNominalHeightEnum.NOM96;
            default:
                return null;
        }
    }

    /** @return the primary key */
    public Long getEqtypGkey() {
        return _eqtypGkey;
    }

    /** @return the id (ISO code) */
    public String getEqtypId() {
        return _eqtypId;
    }

    /** @return the equipment class */
    public EquipClassEnum getEqtypClass() {
        return _eqtypClass;
    }

    /** Sets the equipment class. */
    public void setEqtypClass(final EquipClassEnum inEqtypClass) {
        _eqtypClass = inEqtypClass;
    }

    /** @return the ISO group */
    public EquipIsoGroupEnum getEqtypIsoGroup() {
        return _eqtypIsoGroup;
    }

    /** Sets the ISO group. */
    public void setEqtypIsoGroup(final EquipIsoGroupEnum inEqtypIsoGroup) {
        _eqtypIsoGroup = inEqtypIsoGroup;
    }

    /** @return the basic length */
    public EquipBasicLengthEnum getEqtypBasicLength() {
        return _eqtypBasicLength;
    }

    /** Sets the basic length. */
    public void setEqtypBasicLength(final EquipBasicLengthEnum inEqtypBasicLength) {
        _eqtypBasicLength = inEqtypBasicLength;
    }

    /** @return the nominal length */
    public EquipNominalLengthEnum getEqtypNominalLength() {
        return _eqtypNominalLength;
    }

    /** Sets the nominal length. */
    public void setEqtypNominalLength(final EquipNominalLengthEnum inEqtypNominalLength) {
        _eqtypNominalLength = inEqtypNominalLength;
    }

    /** @return the nominal height */
    public EquipNominalHeightEnum getEqtypNominalHeight() {
        return _eqtypNominalHeight;
    }

    /** @return the reefer type */
    public EquipRfrTypeEnum getEqtypRfrType() {
        return _eqtypRfrType;
    }

    /** Sets the reefer type. */
    public void setEqtypRfrType(final EquipRfrTypeEnum inEqtypRfrType) {
        _eqtypRfrType = inEqtypRfrType;
    }

    /** @return whether a chassis of this type carries 20-foot containers */
    public Boolean getEqtypFits20() {
        return _eqtypFits20;
    }

    /** Sets whether a chassis of this type carries 20-foot containers. */
    public void setEqtypFits20(final Boolean inEqtypFits20) {
        _eqtypFits20 = inEqtypFits20;
    }

    /** @return whether a chassis of this type carries 40-foot containers */
    public Boolean getEqtypFits40() {
        return _eqtypFits40;
    }

    /** Sets whether a chassis of this type carries 40-foot containers. */
    public void setEqtypFits40(final Boolean inEqtypFits40) {
        _eqtypFits40 = inEqtypFits40;
    }

    /** @return whether this chassis type is a bomb cart */
    public Boolean getEqtypIsChassisBombCart() {
        return _eqtypIsChassisBombCart;
    }

    /** Sets whether this chassis type is a bomb cart. */
    public void setEqtypIsChassisBombCart(final Boolean inEqtypIsChassisBombCart) {
        _eqtypIsChassisBombCart = inEqtypIsChassisBombCart;
    }

    /** @return the length in millimetres */
    public Long getEqtypLengthMm() {
        return _eqtypLengthMm;
    }

    /** Sets the length in millimetres. */
    public void setEqtypLengthMm(final Long inEqtypLengthMm) {
        _eqtypLengthMm = inEqtypLengthMm;
    }

    /**
     * Sets the length in millimetres.
     *
     * @param inLengthMm the length
     */
    public void setLengthMm(final long inLengthMm) {
        _eqtypLengthMm = inLengthMm;
    }

    /** @return the height in millimetres */
    public Long getEqtypHeightMm() {
        return _eqtypHeightMm;
    }

    /** Sets the height in millimetres. */
    public void setEqtypHeightMm(final Long inEqtypHeightMm) {
        _eqtypHeightMm = inEqtypHeightMm;
    }

    /** @return the width in millimetres */
    public Long getEqtypWidthMm() {
        return _eqtypWidthMm;
    }

    /** @return the tare weight in kilograms */
    public Double getTareWeightKg() {
        return _eqtypTareWeightKg;
    }

    /**
     * Sets the slot label of a chassis of this type.
     *
     * @param inSlotLabel the label
     */
    public void updateChsSlotLabel(final String inSlotLabel) {
        _eqtypChsSlotLabel = inSlotLabel;
    }

    /** @return whether this is a tank type (ISO group TD, TG or TN) */
    public boolean isTank() {
        return EquipIsoGroupEnum.TD.equals(_eqtypIsoGroup) || EquipIsoGroupEnum.TG.equals(_eqtypIsoGroup)
               || EquipIsoGroupEnum.TN.equals(_eqtypIsoGroup);
    }

    /** @return whether this is a chassis type */
    public boolean isChassis() {
        return EquipClassEnum.CHASSIS.equals(_eqtypClass);
    }

    /** @return whether this is a bomb cart type */
    public boolean isBombCart() {
        return Boolean.TRUE.equals(_eqtypIsChassisBombCart);
    }

    /** @return whether this is a cassette type */
    public boolean isCassette() {
        return Boolean.TRUE.equals(_eqtypIsChassisCassette);
    }

    /** @return whether this type has an integral reefer unit */
    public boolean isIntegralReefer() {
        return EquipRfrTypeEnum.INTEG_AIR.equals(_eqtypRfrType) || EquipRfrTypeEnum.INTEG_UNK.equals(_eqtypRfrType);
    }

    @Override
    public Serializable getPrimaryKey() {
        return _eqtypGkey;
    }
}
