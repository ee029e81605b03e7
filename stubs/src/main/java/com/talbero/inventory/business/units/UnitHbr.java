package com.talbero.inventory.business.units;

import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.reference.ScopedBizUnit;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;

/** Stand-in for the host platform's persisted fields of a unit: values kept as set. */
public abstract class UnitHbr extends HibernatingEntity implements Serializable {

    private Long _unitGkey;
    private Boolean _unitIsTestUnit;
    private String _unitId;
    private FreightKindEnum _unitFreightKind;
    private UnitCategoryEnum _unitCategory;
    private Complex _unitComplex;
    private Double _unitGoodsAndCtrWtKg;
    private Double _unitGoodsAndCtrWtKgGateMeasured;
    private Double _unitGoodsAndCtrWtKgQcMeasured;
    private Double _unitGoodsAndCtrWtKgYardMeasured;
    private Boolean _unitIsHazard;
    private Boolean _unitIsPowered;
    private Boolean _unitRequiresPower;
    private Boolean _unitWantPowered;
    private Date _unitPowerRqstTime;
    private Long _unitOogLeftCm;
    private Long _unitOogRightCm;
    private Long _unitOogTopCm;
    private Routing _unitRouting;
    private GoodsBase _unitGoods;
    private UnitFacilityVisit _unitActiveUfvNowActive;
    private EquipmentState _unitEquipmentState;
    private String _unitFlag1ReferenceId;
    private Boolean _unitStoppedRail;
    private Boolean _unitStoppedVessel;
    private ScopedBizUnit _unitLineOperator;
    private UnitEquipment _unitCarriageUe;
    private Unit _unitCarriageUnit;
    private Equipment _unitEquipment;

    /** @return the unit gkey */
    public Long getUnitGkey() {
        return _unitGkey;
    }

    /** Sets the unit gkey. */
    public void setUnitGkey(final Long inUnitGkey) {
        _unitGkey = inUnitGkey;
    }

    /** @return the unit id */
    public String getUnitId() {
        return _unitId;
    }

    /** Sets the unit id. */
    protected void setUnitId(final String inUnitId) {
        _unitId = inUnitId;
    }

    /** @return the unit freight kind */
    public FreightKindEnum getUnitFreightKind() {
        return _unitFreightKind;
    }

    /** Sets the unit freight kind. */
    protected void setUnitFreightKind(final FreightKindEnum inUnitFreightKind) {
        _unitFreightKind = inUnitFreightKind;
    }

    /** @return the unit category */
    public UnitCategoryEnum getUnitCategory() {
        return _unitCategory;
    }

    /** Sets the unit category. */
    protected void setUnitCategory(final UnitCategoryEnum inUnitCategory) {
        _unitCategory = inUnitCategory;
    }

    /** @return the unit complex */
    public Complex getUnitComplex() {
        return _unitComplex;
    }

    /** Sets the unit complex. */
    protected void setUnitComplex(final Complex inUnitComplex) {
        _unitComplex = inUnitComplex;
    }

    /** @return the unit goods and ctr wt kg */
    public Double getUnitGoodsAndCtrWtKg() {
        return _unitGoodsAndCtrWtKg;
    }

    /** Sets the unit goods and ctr wt kg. */
    protected void setUnitGoodsAndCtrWtKg(final Double inUnitGoodsAndCtrWtKg) {
        _unitGoodsAndCtrWtKg = inUnitGoodsAndCtrWtKg;
    }

    /** @return the unit goods and ctr wt kg gate measured */
    public Double getUnitGoodsAndCtrWtKgGateMeasured() {
        return _unitGoodsAndCtrWtKgGateMeasured;
    }

    /** @return the unit goods and ctr wt kg qc measured */
    public Double getUnitGoodsAndCtrWtKgQcMeasured() {
        return _unitGoodsAndCtrWtKgQcMeasured;
    }

    /** Sets the unit goods and ctr wt kg qc measured. */
    protected void setUnitGoodsAndCtrWtKgQcMeasured(final Double inUnitGoodsAndCtrWtKgQcMeasured) {
        _unitGoodsAndCtrWtKgQcMeasured = inUnitGoodsAndCtrWtKgQcMeasured;
    }

    /** @return the unit goods and ctr wt kg yard measured */
    public Double getUnitGoodsAndCtrWtKgYardMeasured() {
        return _unitGoodsAndCtrWtKgYardMeasured;
    }

    /** Sets the unit goods and ctr wt kg yard measured. */
    protected void setUnitGoodsAndCtrWtKgYardMeasured(final Double inUnitGoodsAndCtrWtKgYardMeasured) {
        _unitGoodsAndCtrWtKgYardMeasured = inUnitGoodsAndCtrWtKgYardMeasured;
    }

    /** @return the unit is hazard */
    public Boolean getUnitIsHazard() {
        return _unitIsHazard;
    }

    /** Sets the unit is hazard. */
    protected void setUnitIsHazard(final Boolean inUnitIsHazard) {
        _unitIsHazard = inUnitIsHazard;
    }

    /** @return the unit is powered */
    public Boolean getUnitIsPowered() {
        return _unitIsPowered;
    }

    /** Sets the unit is powered. */
    protected void setUnitIsPowered(final Boolean inUnitIsPowered) {
        _unitIsPowered = inUnitIsPowered;
    }

    /** @return the unit requires power */
    public Boolean getUnitRequiresPower() {
        return _unitRequiresPower;
    }

    /** Sets the unit requires power. */
    protected void setUnitRequiresPower(final Boolean inUnitRequiresPower) {
        _unitRequiresPower = inUnitRequiresPower;
    }

    /** @return the unit want powered */
    public Boolean getUnitWantPowered() {
        return _unitWantPowered;
    }

    /** Sets the unit want powered. */
    protected void setUnitWantPowered(final Boolean inUnitWantPowered) {
        _unitWantPowered = inUnitWantPowered;
    }

    /** Sets the unit power rqst time. */
    protected void setUnitPowerRqstTime(final Date inUnitPowerRqstTime) {
        _unitPowerRqstTime = inUnitPowerRqstTime;
    }

    /** @return the unit oog left cm */
    public Long getUnitOogLeftCm() {
        return _unitOogLeftCm;
    }

    /** Sets the unit oog left cm. */
    protected void setUnitOogLeftCm(final Long inUnitOogLeftCm) {
        _unitOogLeftCm = inUnitOogLeftCm;
    }

    /** @return the unit oog right cm */
    public Long getUnitOogRightCm() {
        return _unitOogRightCm;
    }

    /** Sets the unit oog right cm. */
    protected void setUnitOogRightCm(final Long inUnitOogRightCm) {
        _unitOogRightCm = inUnitOogRightCm;
    }

    /** @return the unit oog top cm */
    public Long getUnitOogTopCm() {
        return _unitOogTopCm;
    }

    /** Sets the unit oog top cm. */
    protected void setUnitOogTopCm(final Long inUnitOogTopCm) {
        _unitOogTopCm = inUnitOogTopCm;
    }

    /** @return the unit routing */
    public Routing getUnitRouting() {
        return _unitRouting;
    }

    /** Sets the unit routing. */
    public void setUnitRouting(final Routing inUnitRouting) {
        _unitRouting = inUnitRouting;
    }

    /** @return the unit goods */
    public GoodsBase getUnitGoods() {
        return _unitGoods;
    }

    /** Sets the unit goods. */
    protected void setUnitGoods(final GoodsBase inUnitGoods) {
        _unitGoods = inUnitGoods;
    }

    /** @return the unit active ufv now active */
    public UnitFacilityVisit getUnitActiveUfvNowActive() {
        return _unitActiveUfvNowActive;
    }

    /** Sets the unit active ufv now active. */
    protected void setUnitActiveUfvNowActive(final UnitFacilityVisit inUnitActiveUfvNowActive) {
        _unitActiveUfvNowActive = inUnitActiveUfvNowActive;
    }

    /** @return the unit equipment state */
    public EquipmentState getUnitEquipmentState() {
        return _unitEquipmentState;
    }

    /** @return the unit flag1 reference id */
    public String getUnitFlag1ReferenceId() {
        return _unitFlag1ReferenceId;
    }

    /** @return the unit stopped rail */
    public Boolean getUnitStoppedRail() {
        return _unitStoppedRail;
    }

    /** Sets the unit stopped rail. */
    protected void setUnitStoppedRail(final Boolean inUnitStoppedRail) {
        _unitStoppedRail = inUnitStoppedRail;
    }

    /** @return the unit stopped vessel */
    public Boolean getUnitStoppedVessel() {
        return _unitStoppedVessel;
    }

    /** Sets the unit stopped vessel. */
    protected void setUnitStoppedVessel(final Boolean inUnitStoppedVessel) {
        _unitStoppedVessel = inUnitStoppedVessel;
    }

    /** @return the unit line operator */
    public ScopedBizUnit getUnitLineOperator() {
        return _unitLineOperator;
    }

    /** Sets the unit line operator. */
    protected void setUnitLineOperator(final ScopedBizUnit inUnitLineOperator) {
        _unitLineOperator = inUnitLineOperator;
    }

    /** @return the unit carriage ue */
    public UnitEquipment getUnitCarriageUe() {
        return _unitCarriageUe;
    }

    /** Sets the unit carriage ue. */
    protected void setUnitCarriageUe(final UnitEquipment inUnitCarriageUe) {
        _unitCarriageUe = inUnitCarriageUe;
    }

    /** @return the unit carriage unit */
    public Unit getUnitCarriageUnit() {
        return _unitCarriageUnit;
    }

    /** Sets the unit carriage unit. */
    protected void setUnitCarriageUnit(final Unit inUnitCarriageUnit) {
        _unitCarriageUnit = inUnitCarriageUnit;
    }

    /** @return the unit equipment */
    public Equipment getUnitEquipment() {
        return _unitEquipment;
    }

    /** Sets the unit equipment. */
    protected void setUnitEquipment(final Equipment inUnitEquipment) {
        _unitEquipment = inUnitEquipment;
    }

    /** @return whether the unit is a test unit */
    public Boolean getUnitIsTestUnit() {
        return _unitIsTestUnit;
    }

    /** @return the primary key: the gkey */
    @Override
    public Serializable getPrimaryKey() {
        return _unitGkey;
    }
}
