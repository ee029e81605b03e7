package com.talbero.inventory.business.units;

import com.talbero.argo.business.api.Serviceable;
import com.talbero.argo.business.atoms.EquipIsoGroupEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.atoms.EquipRfrTypeEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.reference.ScopedBizUnit;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.EqUnitRoleEnum;
import com.talbero.inventory.business.imdg.Hazards;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host platform's unit entity: only what this module calls. The unit's equipment is its primary
 * (payload) equipment; other equipment is attached through unit-equipment records.
 */
public class Unit extends UnitBase implements Serviceable {

    private static final long FORTY_FOOT_MIN_LENGTH_MM = 12000L;

    private final Set<UnitEquipment> _unitUeSet = new LinkedHashSet<>();
    private final List<UnitEquipDamages> _damages = new ArrayList<>();
    private CarrierVisit _inboundCv;
    private String _reeferCreationRefId;
    private Long _oogFrontCm;
    private Long _oogBackCm;

    /** Creates an empty unit. */
    public Unit() {
    }

    /** @return the stored unit with the given key, or null */
    @Nullable
    public static Unit hydrate(@Nullable final Serializable inKey) {
        return HibernateApi.getInstance().get(Unit.class, inKey);
    }

    /** @return the kind of logical entity: a unit */
    @Override
    public LogicalEntityEnum getLogicalEntityType() {
        return LogicalEntityEnum.UNIT;
    }

    /** @return whether the unit is marked as a test unit */
    public boolean isUnitTestUnit() {
        return Boolean.TRUE.equals(getUnitIsTestUnit());
    }

    /** @return this unit */
    public Unit thisUnit() {
        return this;
    }

    /** @return the reference id of the reefer creation */
    @Nullable
    public String getReeferCreationRefId() {
        return _reeferCreationRefId;
    }

    /** @return the id of the attached chassis, or null */
    @Nullable
    public String getUnitCurrentlyAttachedChassisId() {
        UnitEquipment carriage = getUnitCarriageUe();
        return carriage != null && carriage.getUeEquipment() instanceof Chassis ? carriage.getUeEquipment().getEqIdFull() : null;
    }

    /** @return the operator of the primary equipment: the unit's line operator */
    @Nullable
    public ScopedBizUnit getUeEqOperator() {
        return getUnitLineOperator();
    }

    /** Attaches the equipment as the carriage. @return the record */
    public UnitEquipment attachCarriage(@Nullable final Equipment inEquipment) {
        return attachEquipment(inEquipment, EqUnitRoleEnum.CARRIAGE, false);
    }

    /** Sets the hazards of the unit's goods. */
    public void attachHazards(@Nullable final Hazards inHazards) {
        ensureGoods().attachHazards(inHazards);
    }

    /** @return the primary equipment */
    @Nullable
    public Equipment getPrimaryEq() {
        return getUnitEquipment();
    }

    /** @return the unit-equipment records of the unit */
    public Set<UnitEquipment> getUnitUeSet() {
        return _unitUeSet;
    }

    /** Attaches the equipment in the given role; the first payload becomes the primary equipment. @return the record */
    public UnitEquipment attachEquipment(@Nullable final Equipment inEquipment, @Nullable final EqUnitRoleEnum inRole, final boolean inPermanent) {
        UnitEquipment ue = new UnitEquipment(this, inEquipment, inRole);
        _unitUeSet.add(ue);
        if (EqUnitRoleEnum.CARRIAGE.equals(inRole)) {
            setUnitCarriageUe(ue);
        } else if (EqUnitRoleEnum.PAYLOAD.equals(inRole) && getUnitEquipment() == null) {
            setUnitEquipment(inEquipment);
        }
        return ue;
    }

    /** Removes the carriage with the given equipment id. */
    public void detachCarriage(@Nullable final String inEqId) {
        UnitEquipment carriage = getUnitCarriageUe();
        if (carriage != null && carriage.getUeEquipment() != null
                && (inEqId == null || inEqId.equals(carriage.getUeEquipment().getEqIdFull()))) {
            _unitUeSet.remove(carriage);
            setUnitCarriageUe(null);
            setUnitCarriageUnit(null);
        }
    }

    /** @return the attached chassis records */
    public Iterable<UnitEquipment> getAllAttachedChassis() {
        List<UnitEquipment> chassis = new ArrayList<>();
        for (UnitEquipment ue : _unitUeSet) {
            if (ue.getUeEquipment() instanceof Chassis) {
                chassis.add(ue);
            }
        }
        return chassis;
    }

    /** @return whether equipment other than the primary is attached */
    public boolean hasAnyAttachedUe() {
        for (UnitEquipment ue : _unitUeSet) {
            if (ue.getUeEquipment() != getUnitEquipment()) {
                return true;
            }
        }
        return false;
    }

    /** @return the carriage unit */
    @Nullable
    public Unit getCarriageUnit() {
        return getUnitCarriageUnit();
    }

    /** Attaches damages to the primary equipment. */
    public void attachDamages(@Nullable final UnitEquipDamages inDamages) {
        attachDamages(getUnitEquipment(), inDamages);
    }

    /** Attaches damages to the given equipment. */
    public void attachDamages(@Nullable final Equipment inEquipment, @Nullable final UnitEquipDamages inDamages) {
        if (inDamages != null) {
            _damages.add(inDamages);
        }
    }

    /** @return whether damages with items are attached */
    public boolean isUnitDamaged() {
        for (UnitEquipDamages damages : _damages) {
            if (!damages.getDamageItems().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** @return the goods, made when first asked */
    public GoodsBase ensureGoods() {
        if (getUnitGoods() == null) {
            GoodsBase goods = new GoodsBase();
            goods.setGdsUnit(this);
            setUnitGoods(goods);
        }
        return getUnitGoods();
    }

    /** @return the basic length: 40 from 12 m of primary equipment length, else 20 */
    @Nullable
    public EquipBasicLengthEnum getBasicLength() {
        Equipment eq = getUnitEquipment();
        if (eq == null || eq.getEqLengthMm() == null) {
            return null;
        }
        return eq.getEqLengthMm() >= FORTY_FOOT_MIN_LENGTH_MM ? EquipBasicLengthEnum.BASIC40 : EquipBasicLengthEnum.BASIC20;
    }

    /** @return the inbound carrier visit */
    @Nullable
    public CarrierVisit getInboundCv() {
        return _inboundCv;
    }

    /** @return whether the unit has an active facility visit */
    public boolean isActive() {
        return getUnitActiveUfvNowActive() != null;
    }

    /** @return whether the primary equipment is a chassis */
    public boolean isPrimaryEqAChassis() {
        return getUnitEquipment() instanceof Chassis;
    }

    /** @return whether the primary equipment is a chassis */
    public boolean isChassis() {
        return isPrimaryEqAChassis();
    }

    /** Not available: whether a chassis is the terminal's own is kept by the host's equipment records. */
    public boolean isInternalChassis() {
        // Always throws in this stub, while the host platform answers with a boolean.
        throw new UnsupportedOperationException("internal chassis marks need the host platform");
    }

    /** @return whether the primary equipment's type is in a tank group */
    public boolean isPrimaryEqTank() {
        Equipment eq = getUnitEquipment();
        if (eq == null || eq.getEqEquipType() == null) {
            return false;
        }
        EquipIsoGroupEnum group = eq.getEqEquipType().getEqtypIsoGroup();
        return EquipIsoGroupEnum.TD.equals(group) || EquipIsoGroupEnum.TG.equals(group) || EquipIsoGroupEnum.TN.equals(group);
    }

    /** @return whether the primary equipment is a reefer */
    public boolean isReefer() {
        Equipment eq = getUnitEquipment();
        return eq != null && eq.getEqRfrType() != null && !EquipRfrTypeEnum.NON_RFR.equals(eq.getEqRfrType());
    }

    /** @return whether the unit is powered */
    public boolean isReeferPlugged() {
        return Boolean.TRUE.equals(getUnitIsPowered());
    }

    /** Sets the out-of-gauge dimensions in cm (the front and back ones are kept apart from the side and top ones). */
    public void updateOog(final long inFrontCm, final long inBackCm, final long inLeftCm, final long inRightCm, final long inTopCm) {
        _oogFrontCm = inFrontCm;
        _oogBackCm = inBackCm;
        setUnitOogLeftCm(inLeftCm);
        setUnitOogRightCm(inRightCm);
        setUnitOogTopCm(inTopCm);
    }

    /** @return the unit's goods, made when there are none */
    public GoodsBase getGoods() {
        return ensureGoods();
    }

    /** @return whether an out-of-gauge dimension is set */
    public boolean isOutOfGuage() {
        return positive(getUnitOogLeftCm()) || positive(getUnitOogRightCm()) || positive(getUnitOogTopCm());
    }

    private static boolean positive(@Nullable final Long inValue) {
        return inValue != null && inValue > 0L;
    }

    /** Receives the unit into the facility at the given position: its active visit is placed there. */
    public void receiveIntoFacility(@Nullable final Facility inFacility, @Nullable final LocPosition inPosition) {
        UnitFacilityVisit ufv = getUnitActiveUfvNowActive();
        if (ufv == null) {
            ufv = new UnitFacilityVisit();
            ufv.setUfvUnit(this);
            setUnitActiveUfvNowActive(ufv);
        }
        ufv.setUfvFacility(inFacility);
        ufv.updateLastKnownPosition(inPosition, new Date());
    }

    /** Sets the category. */
    public void updateCategory(@Nullable final UnitCategoryEnum inCategory) {
        setUnitCategory(inCategory);
    }

    /** Sets the freight kind. */
    public void updateFreightKind(@Nullable final FreightKindEnum inFreightKind) {
        setUnitFreightKind(inFreightKind);
    }

    /** Sets the gross weight. */
    public void updateGoodsAndCtrWtKg(@Nullable final Double inWeightKg) {
        setUnitGoodsAndCtrWtKg(inWeightKg);
    }

    /** Sets the yard-measured gross weight. */
    public void updateUnitGoodsAndCtrWtKgYardMeasured(@Nullable final Double inWeightKg) {
        setUnitGoodsAndCtrWtKgYardMeasured(inWeightKg);
    }

    /** Sets the line operator. */
    public void updateLineOperator(@Nullable final ScopedBizUnit inLineOperator) {
        setUnitLineOperator(inLineOperator);
    }

    /** Sets the power status: whether powered, whether power is wanted, and whether power is required. */
    public void updateOnPowerStatus(@Nullable final Boolean inIsPowered, @Nullable final Boolean inWantPowered, final boolean inRequiresPower) throws BizViolation {
        setUnitIsPowered(inIsPowered);
        setUnitWantPowered(inWantPowered);
        setUnitRequiresPower(inRequiresPower);
    }

    /** Sets whether power is required. */
    public void updateRequiresPower(@Nullable final Boolean inRequiresPower) {
        setUnitRequiresPower(inRequiresPower);
    }

    /** Sets the time power was requested. */
    public void updateUnitPowerRqstTime(@Nullable final Date inTime) {
        setUnitPowerRqstTime(inTime);
    }

    /** Sets whether power is wanted. */
    public void updateWantPowered(@Nullable final Boolean inWantPowered) {
        setUnitWantPowered(inWantPowered);
    }

    @Override
    public String toString() {
        return "Unit[" + getUnitId() + "]";
    }
}
