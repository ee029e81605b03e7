package com.talbero.host;

import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.reference.ScopedBizUnit;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.RectifyParms;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.EqUnitRoleEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.LoadDischargeTransactionInfo;
import com.talbero.inventory.business.units.MoveInfoBean;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's unit manager (bean {@code unitManager}): the active visit of a unit is looked up in
 * the persistence stand-in's in-memory store; creating, moving, loading, marrying, purging and rectifying units follow the host's
 * inventory rules and fail here, as they need the host platform.
 */
public class UnitManagerStandIn implements UnitManager {

    @Override
    public UnitFacilityVisit createContainerizedUnit(final Object inBooking, final Facility inFacility, final CarrierVisit inIbCv,
                                                     final CarrierVisit inObCv, final Equipment inEquipment, final Object inLineOperator,
                                                     final Object inFreightKind, final Object inNotes) {
        throw needsHost("createContainerizedUnit");
    }

    @Override
    public UnitFacilityVisit createYardBornUnit(final Facility inFacility, final Equipment inEquipment, final String inSlot, final String inNotes) {
        throw needsHost("createYardBornUnit");
    }

    @Override
    public void attachEquipment(final Unit inUnit, final String inEqId, final EqUnitRoleEnum inRole) {
        throw needsHost("attachEquipment");
    }

    @Override
    public void bumpUnit(final UnitFacilityVisit inUfv, final String inBinName) {
        throw needsHost("bumpUnit");
    }

    @Override
    public void bumpUnit(final UnitFacilityVisit inUfv, final String inBinName, final String inOperationalPosId) {
        throw needsHost("bumpUnit");
    }

    @Override
    public void loadUnitToOutboundVisit(final UnitFacilityVisit inUfv, final CarrierVisit inCv, final MoveInfoBean inMoveInfo, final String inSlot,
                                        final String inDoorDirection) {
        throw needsHost("loadUnitToOutboundVisit");
    }

    @Override
    public void markDischargeMisidentified(final UnitFacilityVisit inUfv) {
        throw needsHost("markDischargeMisidentified");
    }

    @Override
    public void recordUnitYardMove(final UnitFacilityVisit inUfv, final String inSlot, final String inNotes) {
        throw needsHost("recordUnitYardMove");
    }

    @Override
    public void divorceRequest(final Serializable inPrimaryUyvGkey, final String inYardPosition) {
        throw needsHost("divorceRequest");
    }

    @Override
    public UnitFacilityVisit findOrCreateStowplanUnit(final Container inContainer, final CarrierVisit inCv, final ScopedBizUnit inLineOperator,
                                                      final Facility inFacility) {
        throw needsHost("findOrCreateStowplanUnit");
    }

    /** @return the active visit of the stored unit with the id, or null when there is none */
    @Override
    @Nullable
    public UnitFacilityVisit findActiveUfvForUnitDigits(final String inUnitId) {
        List units = HibernateApi.getInstance().findEntitiesByDomainQuery(
                QueryUtils.createDomainQuery("Unit").addDqPredicate(PredicateFactory.eq(InventoryField.UNIT_ID, inUnitId)));
        for (Object unit : units) {
            UnitFacilityVisit ufv = ((Unit) unit).getUnitActiveUfvNowActive();
            if (ufv != null) {
                return ufv;
            }
        }
        return null;
    }

    @Override
    public boolean isUnitRackSuitable(final UnitFacilityVisit inUfv, final Map<String, Object> inProperties) {
        throw needsHost("isUnitRackSuitable");
    }

    @Override
    public void loadUnit(final LoadDischargeTransactionInfo inInfo) {
        throw needsHost("loadUnit");
    }

    @Override
    public void marryRequest(final Serializable inPrimaryUyvGkey, final Serializable inAttachedUyvGkey) {
        throw needsHost("marryRequest");
    }

    @Override
    public void marryRequest(final Serializable inPrimaryUyvGkey, final Serializable inAttachedUyvGkey, final String inSlotIndex) {
        throw needsHost("marryRequest");
    }

    @Override
    public void purgeUnit(final String inUnitId) {
        throw needsHost("purgeUnit");
    }

    @Override
    public void purgeUnit(final Unit inUnit) {
        throw needsHost("purgeUnit");
    }

    @Override
    public void recordAutomatedUnitYardMove(final UnitFacilityVisit inUfv, final LocPosition inPosition) {
        throw needsHost("recordAutomatedUnitYardMove");
    }

    @Override
    public void recordAutomatedUnitYardMove(final UnitFacilityVisit inUfv, final String inSlot, final String inOrientation,
                                            final String inOperationalPosId) {
        throw needsHost("recordAutomatedUnitYardMove");
    }

    @Override
    public void rectifyUfv(final UnitFacilityVisit inUfv, final RectifyParms inParms) {
        throw needsHost("rectifyUfv");
    }

    @Override
    public MessageCollector validateMarryRequest(final Serializable inPrimaryUyvGkey, final Serializable inAttachedUyvGkey) {
        throw needsHost("validateMarryRequest");
    }

    @Override
    public void deTwinWis(final List<WorkInstruction> inWis) {
        throw needsHost("deTwinWis");
    }

    private static UnsupportedOperationException needsHost(final String inMethod) {
        return new UnsupportedOperationException(inMethod + " needs the host platform");
    }
}
