/*
 * Loads the shuttles in the scheduler model's pool that can take new work and adds them to the
 * model. doRun reads the pool key from the model and passes it to fetchShuttles. fetchShuttles
 * runs the query built by getCheQuery through the Hibernate API, then times and logs the result.
 * The query combines plain column filters on the Che with three NOT EXISTS subqueries, each tied
 * to the outer shuttle row through OuterQueryMetafieldId. A shuttle fails the query if it has an
 * open ITV_RECEIVE assignment, a carry underway whose ITV assignment has ended, or a quarantine
 * event.
 */
package com.talbero.control.business.ash.brpriority.reader;

import com.google.common.collect.Lists;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ash.brpriority.IAshPrioritySchedulerModel;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.services.ServicesField;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AshCheProviderComponent extends AbstractAshPrioritySchedulerDataProviderComponent {

    private static final Logger LOGGER =
            Logger.getLogger(AshCheProviderComponent.class);

    /**
     * Reads only the pool key from the shared model and writes back the fetched list through
     * addChes.
     */
    @Override
    protected void doRun() {
        final IAshPrioritySchedulerModel model = getModel();

        final List<Che> cheList = fetchShuttles(model.getChePoolGkey());
        // The list is added even when it is empty; fetchShuttles only logs that case.
        model.addChes(cheList);
    }

    protected List<Che> fetchShuttles(@NotNull Serializable inAhtPoolGkey) {
        // The DEBUG-level timer's reported interval covers the database query only, not the
        // logging that follows.
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        List<Che> cheList = getN4Resolver().getHibernateApi()
                                           .findEntitiesByDomainQuery(getCheQuery(inAhtPoolGkey));
        ct.reportInterval("fetchShuttles");

        // An empty result goes through forceLogAtInfo with the #NO_RUN# tag, so a run with no
        // shuttles can be found in the logs.
        if (cheList.isEmpty()) {
            LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-no eligible shuttles returned from db query");
        }
        logChes(cheList, "Ches queried from DB:");

        return cheList;
    }

    /**
     * Builds the query without running it; fetchShuttles executes it.
     */
    protected DomainQuery getCheQuery(@NotNull Serializable inAhtPoolGkey) {
        final DomainQuery dq = QueryUtils.createDomainQuery("Che");

        // LOAD ALL SHUTTLES
        dq.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_POOL, inAhtPoolGkey));
        // Pool and kind together keep the query to ASH shuttles of the requested pool.
        dq.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, CheKindEnum.ASH));

        // Job Step is not BADJOBSTEP or LOGGEDOUT
        dq.addDqPredicate(PredicateFactory.not(PredicateFactory.in(ArgoField.CHE_JOB_STEP_STATE_ENUM,
                                                                   Arrays.asList(CheJobStepStateEnum.BADJOBSTEP,
                                                                                 CheJobStepStateEnum.LOGGEDOUT))));
        // Status is one of the online statuses
        dq.addDqPredicate(PredicateFactory.in(ArgoField.CHE_STATUS_ENUM, Che.ONLINE_CHE_STATUSES));

        // Suspend auto dispatch = false
        dq.addDqPredicate(PredicateFactory.disjunction()
                                          .add(PredicateFactory.eq(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, Boolean.FALSE))
                                          .add(PredicateFactory.isNull(ArgoField.CHE_SUSPEND_AUTO_DISPATCH)));

        // Battery state is not RED
        dq.addDqPredicate(PredicateFactory.ne(ArgoField.CHE_ENERGY_STATE_ENUM, BatteryStateEnum.RED));
        dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

        // Exclude Shuttles with active work assignment of type ITV_RECEIVE
        final DomainQuery filterCheWithActiveWa = QueryUtils.createDomainQuery("WorkAssignment")
                                                            .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, WaMovePurposeEnum.ITV_RECEIVE))
                                                            .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, OuterQueryMetafieldId
                                                                    .valueOf(ArgoField.CHE_GKEY)))
                                                            .addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS_ENUM, INCOMPLETE_WA_STATUS_SET));
        // The subquery matches work assignments whose che equals the outer shuttle's gkey, with a
        // status in INCOMPLETE_WA_STATUS_SET. Any match drops the shuttle.
        dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(filterCheWithActiveWa)));

        //Exclude shuttles carrying a WI in 'CARRY_UNDERWAY' stage whose ITV work assignment move status
        //is completed/aborted/rejected
        final DomainQuery filterCheWithWiCarryUnderway = QueryUtils.createDomainQuery("WorkInstruction")
                                                                   .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY))
                                                                   .addDqPredicate(PredicateFactory.eq(MovesField.MVHS_CARRY_CHE_INDEX, OuterQueryMetafieldId
                                                                           .valueOf(ArgoField.CHE_ID)))
                                                                   .addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS, Lists.newArrayList(WaStatusEnum.ABORTED,
                                                                                                                                                                    WaStatusEnum.REJECTED,
                                                                                                                                                                    WaStatusEnum.COMPLETED)));
        // Unlike the other two subqueries, this one is tied to the outer row by CHE_ID against the
        // carry che index, not by CHE_GKEY.
        dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(filterCheWithWiCarryUnderway)));

        // Filter shuttles with quarantine events:
        final DomainQuery innerDq = getDbHelper().getQuarantineEventsQuery();
        // Narrows the helper's quarantine event query to events whose related entity class is the
        // simple name of Che and whose related gkey is the outer shuttle's gkey.
        innerDq.addDqPredicate(PredicateFactory.conjunction()
                                               .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_CLASS, Che.class.getSimpleName()))
                                               .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_GKEY, OuterQueryMetafieldId
                                                       .valueOf(ArgoField.CHE_GKEY))));

        // A single matching quarantine event is enough to exclude the shuttle.
        dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(innerDq)));
        return dq;
    }
}
