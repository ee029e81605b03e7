package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds incomplete work instructions of a unit yard visit. The query filters by stage and visit,
 * and position matching is then done in memory.
 */
public class TaskDelegateHelper implements ITaskDelegateHelper {

    /**
     * @param inUyv UnitYardVisit which is being sourced.
     * @param inGkeyList List of WiGkeys which should be ignored.
     * @param inLocPosition Destination location of the unplanned WI.
     * @return The set of Incomplete Work Instruction (all the work instructions
     * whose move stage is PLANNED through CARRY_COMPLETE) whose destination is on the same block of the
     * supplied {@code inLocPosition}. If missing supplied information, empty
     * list is returned.
     */
    @Override
    @NotNull
    public List<WorkInstruction> findIncompleteWisPlannedToLocationNotLinkedToWa(@Nullable UnitYardVisit inUyv, @NotNull List<Long> inGkeyList, @Nullable LocPosition inLocPosition) {
        if (inUyv == null || inLocPosition == null) return Collections.emptyList();

        // WIs whose gkeys are in inGkeyList are left out by the query itself.
        DomainQuery dq = getIncompleteWiFinderQuery(inUyv.getUyvGkey())
                .addDqPredicate(PredicateFactory.not(
                        PredicateFactory.in(MovesField.WI_GKEY, inGkeyList)));
        List<WorkInstruction> wiList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

        List<WorkInstruction> result = new ArrayList<>();
        for (WorkInstruction wi : wiList) {
            // The block match runs on each loaded WI rather than in the query, so every incomplete
            // WI of the visit is fetched first.
            if (inLocPosition.isSameBlock(wi.getWiToPosition())) {
                result.add(wi);
            }
        }
        return result;
    }

    /**
     * @param inUyv UnitYardVisit which is being sourced.
     * @param inLocPosition Source location of the unplanned WI.
     * @return The set of Incomplete Work Instruction (all the work instructions
     * whose move stage is PLANNED through CARRY_COMPLETE) which have the supplied location as the source
     */
    @Override
    @NotNull
    public List<WorkInstruction> findIncompleteWisPlannedFromLocation(@Nullable UnitYardVisit inUyv, @Nullable LocPosition inLocPosition) {
        if (inUyv == null || inLocPosition == null) return Collections.emptyList();

        DomainQuery dq = getIncompleteWiFinderQuery(inUyv.getUyvGkey());
        List<WorkInstruction> wiList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

        List<WorkInstruction> result = new ArrayList<>();
        for (WorkInstruction wi : wiList) {
            // This needs the exact same source position, not only the same block as in the
            // destination lookup.
            if (inLocPosition.isSamePosition(wi.getWiFromPosition())) {
                result.add(wi);
            }
        }

        return result;
    }

    /**
     * Incomplete means PLANNED through CARRY_COMPLETE. Both finders share this list, so changing
     * it changes what each one returns.
     */
    private static DomainQuery getIncompleteWiFinderQuery(Serializable inUyvGkey) {
        List<WiMoveStageEnum> incompleteStages = Arrays.asList(WiMoveStageEnum.PLANNED,
                WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.CARRY_UNDERWAY,
                WiMoveStageEnum.CARRY_COMPLETE);
        return QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_STAGE, incompleteStages))
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_UYV, inUyvGkey));
    }
}
