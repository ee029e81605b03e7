package com.talbero.argo.business.reference;

import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EquipRfrTypeEnum;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host platform's equipment entity (containers, chassis, ...): only what this module calls. */
public class Equipment extends HibernatingEntity {

    /** Every equipment by its full id. */
    protected static final Map<String, Equipment> BY_ID = new ConcurrentHashMap<>();

    private static final AtomicLong NEXT_GKEY = new AtomicLong(1);

    private Long _eqGkey;
    private String _eqIdFull;
    private EquipType _eqEquipType;
    private EquipRfrTypeEnum _eqRfrType;
    private DataSourceEnum _eqDataSource;

    /**
     * Finds the equipment with the given full id.
     *
     * @param inEqIdFull the full id
     * @return the equipment, or null if there is none
     */
    public static Equipment findEquipment(final String inEqIdFull) {
        return inEqIdFull == null ? null : BY_ID.get(inEqIdFull);
    }

    /**
     * Gives new equipment its primary key, id, type and data source and registers it under its id.
     *
     * @param inEquipment the new equipment
     * @param inEqIdFull the full id
     * @param inEqTypeId the id of its equipment type, or null for none
     * @param inDataSource where the data came from
     * @return the equipment
     */
    protected static <T extends Equipment> T register(final T inEquipment, final String inEqIdFull, final String inEqTypeId,
                                                      final DataSourceEnum inDataSource) {
        final Equipment eq = inEquipment;
        eq._eqGkey = NEXT_GKEY.getAndIncrement();
        eq._eqIdFull = inEqIdFull;
        eq._eqDataSource = inDataSource;
        eq.setEqEquipType(inEqTypeId == null ? null : EquipType.findOrCreateEquipType(inEqTypeId));
        BY_ID.put(inEqIdFull, eq);
        return inEquipment;
    }

    /** @return the primary key */
    public Long getEqGkey() {
        return _eqGkey;
    }

    /** @return the full id */
    public String getEqIdFull() {
        return _eqIdFull;
    }

    /** @return the natural key: the full id */
    public String getNaturalKey() {
        return _eqIdFull;
    }

    /** @return the equipment type */
    public EquipType getEqEquipType() {
        return _eqEquipType;
    }

    /** Sets the equipment type; the reefer type follows the type's. */
    public void setEqEquipType(final EquipType inEqEquipType) {
        _eqEquipType = inEqEquipType;
        if (inEqEquipType != null && inEqEquipType.getEqtypRfrType() != null) {
            _eqRfrType = inEqEquipType.getEqtypRfrType();
        }
    }

    /**
     * Changes the equipment type to the one with the given id.
     *
     * @param inEqTypeId the id of the new type
     * @param inDataSource where the change came from
     */
    public void upgradeEqType(final String inEqTypeId, final DataSourceEnum inDataSource) {
        setEqEquipType(EquipType.findOrCreateEquipType(inEqTypeId));
        _eqDataSource = inDataSource;
    }

    /** @return the reefer type */
    public EquipRfrTypeEnum getEqRfrType() {
        return _eqRfrType;
    }

    /** Sets the reefer type. */
    public void setEqRfrType(final EquipRfrTypeEnum inEqRfrType) {
        _eqRfrType = inEqRfrType;
    }

    /** @return the length in millimetres, from the equipment type */
    public Long getEqLengthMm() {
        return _eqEquipType == null ? null : _eqEquipType.getEqtypLengthMm();
    }

    /** @return the height in millimetres, from the equipment type */
    public Long getEqHeightMm() {
        return _eqEquipType == null ? null : _eqEquipType.getEqtypHeightMm();
    }

    /** @return the tare weight in kilograms, from the equipment type */
    public Double getEqTareWeightKg() {
        return _eqEquipType == null ? null : _eqEquipType.getTareWeightKg();
    }

    @Override
    public Serializable getPrimaryKey() {
        return _eqGkey;
    }
}
