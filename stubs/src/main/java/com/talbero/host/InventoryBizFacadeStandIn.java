package com.talbero.host;

import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.query.common.impl.QueryResultImpl;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.UnitVisitStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.portal.IInventoryBizFacade;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the host platform's inventory business facade (bean {@code inventoryBizFacade}): the active visits in
 * the yard of a container are looked up in the persistence stand-in's in-memory store; bypassing and resuming set the
 * suspend state of the instruction stored there; fixing misidentified units follows the host's inventory rules and fails
 * here, as it needs the host platform.
 */
public class InventoryBizFacadeStandIn implements IInventoryBizFacade {

    /** @return the stored active visits in the yard of the unit with the container id: their keys and unit keys ({@link UnitField#UFV_UNIT_GKEY}) */
    @Override
    public QueryResult findActiveUfvsInYard(final UserContext inUserContext, final String inContainerId) {
        List<ValueObject> rows = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("UnitFacilityVisit"))) {
            UnitFacilityVisit ufv = (UnitFacilityVisit) found;
            if (UnitVisitStateEnum.ACTIVE.equals(ufv.getUfvVisitState()) && UfvTransitStateEnum.S40_YARD.equals(ufv.getUfvTransitState())
                    && ufv.getUfvUnit() != null && Objects.equals(inContainerId, ufv.getUfvUnit().getUnitId())) {
                ValueObject row = new ValueObject(ufv.getEntityName());
                row.setEntityPrimaryKey(ufv.getUfvGkey());
                row.setFieldValue(UnitField.UFV_UNIT_GKEY, ufv.getUfvUnit().getUnitGkey());
                rows.add(row);
            }
        }
        return new QueryResultImpl(rows);
    }

    /**
     * Bypasses the stored instruction with the gkey, else the pkey: its suspend state becomes {@link WiSuspendStateEnum#BYPASS}, a user's
     * bypass (the bypass type is not read). An instruction not stored is reported to the message collector.
     *
     * @return the gkey of the CHE carrying the instruction (its ITV, else its CHE), or null
     */
    @Override
    public String bypassWi(final UserContext inUserContext, final MessageCollector inMessageCollector, final String inWiGkey, final String inWiPkey,
                           final String inBypassType) {
        WorkInstruction wi = findWi(inMessageCollector, inWiGkey, inWiPkey);
        if (wi == null) {
            return null;
        }
        wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
        HibernateApi.getInstance().saveOrUpdate(wi);
        Che che = wi.getCarryingChe();
        return che == null ? null : String.valueOf(che.getCheGkey());
    }

    /**
     * Resumes the stored instruction with the gkey, else the pkey: its suspend state becomes {@link WiSuspendStateEnum#NONE}. An
     * instruction not stored is reported to the message collector.
     */
    @Override
    public void resumeWi(final UserContext inUserContext, final MessageCollector inMessageCollector, final String inWiGkey, final String inWiPkey) {
        WorkInstruction wi = findWi(inMessageCollector, inWiGkey, inWiPkey);
        if (wi != null) {
            wi.updateWiSuspendState(WiSuspendStateEnum.NONE);
            HibernateApi.getInstance().saveOrUpdate(wi);
        }
    }

    @Override
    public void fixMisidentificationOfDischargeUnit(final UserContext inUserContext, final MessageCollector inMessageCollector, final Long inUfvGkey,
                                                    final String inActualUnitId, final String inNotes, final String inSource) {
        throw needsHost("fixMisidentificationOfDischargeUnit");
    }

    @Nullable
    private static WorkInstruction findWi(final MessageCollector inMessageCollector, final String inWiGkey, final String inWiPkey) {
        WorkInstruction wi = new WorkFinderStandIn().findWorkInstructionByGkeyOrPkey(inWiGkey, inWiPkey);
        if (wi == null) {
            inMessageCollector.appendMessage(MessageLevel.SEVERE, ArgoPropertyKeys.REFERENCED_ENTITY_NOT_FOUND, null,
                                             new Object[]{"WorkInstruction", inWiGkey + "/" + inWiPkey});
        }
        return wi;
    }

    private static UnsupportedOperationException needsHost(final String inMethod) {
        return new UnsupportedOperationException(inMethod + " needs the host platform");
    }
}
