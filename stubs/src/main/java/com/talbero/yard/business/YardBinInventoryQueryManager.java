package com.talbero.yard.business;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/** Stand-in for the host platform's queries of the inventory in yard bins: only what this module calls. They need the host database and fail with UnsupportedOperationException. */
public final class YardBinInventoryQueryManager {

    private YardBinInventoryQueryManager() {
    }

    /** Not available here: findAutoChesWithLastPosInBins needs the host platform. */
    public static QueryResult findAutoChesWithLastPosInBins(final List<Serializable> inBinGkeys, final Collection<CheKindEnum> inCheKinds, final MetafieldIdList inFields) {
        throw new UnsupportedOperationException("findAutoChesWithLastPosInBins needs the host platform's services");
    }

    /** Not available here: findNonBypassedWiUnderwayAndPlannedForBin needs the host platform. */
    public static Collection<WorkInstruction> findNonBypassedWiUnderwayAndPlannedForBin(final AbstractBin inBin) {
        throw new UnsupportedOperationException("findNonBypassedWiUnderwayAndPlannedForBin needs the host platform's services");
    }

    /** Not available here: findWiUnderwayAndPlannedForBin needs the host platform. */
    public static Collection<WorkInstruction> findWiUnderwayAndPlannedForBin(final List<Serializable> inBinGkeys) {
        throw new UnsupportedOperationException("findWiUnderwayAndPlannedForBin needs the host platform's services");
    }

    /** Not available here: findWorkInstructionPlannedForBin needs the host platform. */
    public static List<WorkInstruction> findWorkInstructionPlannedForBin(final AbstractBin inBin) {
        throw new UnsupportedOperationException("findWorkInstructionPlannedForBin needs the host platform's services");
    }

    /** Not available here: findWorkInstructionUnderwayAndPlannedForBin needs the host platform. */
    public static List<WorkInstruction> findWorkInstructionUnderwayAndPlannedForBin(final AbstractBin inBin) {
        throw new UnsupportedOperationException("findWorkInstructionUnderwayAndPlannedForBin needs the host platform's services");
    }

    /** Not available here: getChesInYardBinsDq needs the host platform. */
    public static DomainQuery getChesInYardBinsDq(final List<Serializable> inBinGkeys) {
        throw new UnsupportedOperationException("getChesInYardBinsDq needs the host platform's services");
    }

    /** Not available here: getUfvsInYardBinsDq needs the host platform. */
    public static DomainQuery getUfvsInYardBinsDq(final List<Serializable> inBinGkeys) {
        throw new UnsupportedOperationException("getUfvsInYardBinsDq needs the host platform's services");
    }

    /** Not available here: getUfvsInYardStacksDq needs the host platform. */
    public static DomainQuery getUfvsInYardStacksDq(final List<? extends Serializable> inStackGkeys) {
        throw new UnsupportedOperationException("getUfvsInYardStacksDq needs the host platform's services");
    }

    /** Not available here: getWorkInstructionPlannedFromBinsDq needs the host platform. */
    public static DomainQuery getWorkInstructionPlannedFromBinsDq(final List<Serializable> inBinGkeys, final boolean inFlag) {
        throw new UnsupportedOperationException("getWorkInstructionPlannedFromBinsDq needs the host platform's services");
    }
}
