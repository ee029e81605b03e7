/*
 * SA test suite that exercises the hard max PM settings against the advanced ASH scheduler,
 * building on BaseHardMaxPmTestCase. setUp loads a fixed model for yard 1111 on top of the
 * inherited setup. completeDataSetup marks as ground blocks the transfer zone blocks of every
 * active ROWLOW or ROWHIGH transfer zone association. runScheduler first turns the yard's active
 * AGV machines into ASH machines with a full lift status. It then solves with a configuration that
 * switches off push rate behaviour and returns the resulting control actions to the inherited
 * tests.
 */
package com.talbero.control.portal.optimization.ash.advanced;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.advanced.BaseHardMaxPmTestCase;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.YardField;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * SA test cases for configuration items associated with Hard Max PM for ASH.
 */
public class AshHardMaxPmSaTestSuite extends BaseHardMaxPmTestCase {
    public AshHardMaxPmSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // Runs after super.setUp(), so this model switch lands on top of whatever the inherited
        // setup prepared.
        changeModelForYard1111("1384691");
    }

    @Override
    protected Collection<IAhtControlAction> runScheduler() {

        // The CHE changes run inside a yard 1111 session, and throwIfError is chained so that an
        // error inside the runnable is not ignored.
        sessionForYard1111().invokeRunnable(() -> {
            // Only active (non-obsolete) CHEs of kind AGV are selected. Each one is relabelled ASH
            // and given a FULL lift status, so the solve below sees ASH equipment instead of AGVs.
            DomainQuery cheDQ = QueryUtils.createDomainQuery("Che")
                                          .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, CheKindEnum.AGV));
            cheDQ.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
            List<Che> ches = Roastery.getHibernateApi().findEntitiesByDomainQuery(cheDQ);
            for (Che che : ches) {
                che.updateCheKindEnum(CheKindEnum.ASH);
                che.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
            }
        }).throwIfError();

        // Push rate, push rate offset and finishing the current work queue before starting the
        // next are all disabled for this run. Three available and three occupied backreach lanes
        // are set as the defaults.
        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.ASH_ADVANCED);
        configProvider.setUsePushRate(false);
        configProvider.setUsePushRateOffset(false);
        configProvider.setCompleteCurrentWqBeforeStartingNext(false);
        configProvider.setDefaultAvailableBackreachLanes(3);
        configProvider.setDefaultOccupiedBackreachLanes(3);

        // Solves as the yard 1111 test user for the AGV pool whose key (_agvPoolGkey) is held by
        // the base test case.
        final ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAshScheduler(getTestUserContextAtYrd1111(),
                                                                                           _agvPoolGkey,
                                                                                           configProvider);

        // A failed solve ends the test here. Otherwise the completion event is cast to the AGV
        // scheduler event type, so a solve that reports any other event type would throw
        // ClassCastException.
        if (solveStatusEvent.isFailure()) {
            fail("Scheduler failed");
        }

        return ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
    }

    @Override
    protected void completeDataSetup() {
        // Runs in a yard session with throwIfError, like runScheduler.
        sessionForYard1111().invokeRunnable(() -> {

            //mark all the Tz is as ground slot
            DomainQuery tzaDQ = QueryUtils.createDomainQuery("TransferZoneAssociation")
                                          .addDqPredicate(PredicateFactory.in(YardField.TZA_LOCATION,
                                                                                             new TransferLocationEnum[]{TransferLocationEnum.ROWLOW,
                                                                                                                        TransferLocationEnum.ROWHIGH}));

            // Only active associations are considered. Each matching association's transfer zone
            // bin key is hydrated into a StackBlock and flagged as ground. A block shared by
            // several associations is simply set to true again.
            tzaDQ.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

            List<TransferZoneAssociation> tzaList = Roastery.getHibernateApi().findEntitiesByDomainQuery(tzaDQ);
            for(TransferZoneAssociation tza : tzaList){
                ControlTestUtils.updateTzBlockGroundStatus(StackBlock.hydrate(tza.getTzaTransferZoneBin().getAbnGkey()), true);
            }
        }).throwIfError();
    }

}
