/*
 * Base SA suite that runs the push rate test cases from BasePushRateTestCase against the advanced
 * ASH scheduler. The overrides load a fixed yard model, name the scheduler type and description,
 * and read the problem snapshot from the advanced ASH configuration reader. completeDataSetup
 * relabels the yard's active AGV machines as ASH. It also sets up racks on the ABM_STACK bins of
 * the transfer zone blocks named by the discharge and load test data. AshPushRateOffsetSaTestSuite
 * extends this suite and relies on these same steps.
 */
package com.talbero.control.portal.optimization.ash.advanced;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.portal.optimization.agv.advanced.BasePushRateTestCase;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.model.StackBlock;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * SA test cases for configuration items associated with Push Rate for ASH.
 *
 */
public class AshPushRateSaTestSuite extends BasePushRateTestCase {

    public AshPushRateSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // Runs after super.setUp(), and AshPushRateOffsetSaTestSuite replaces this model again in
        // its own setUp.
        changeModelForYard1111("1384631");
    }

    @Override
    protected AhtSchedulerTypeEnum getSchedulerType() {
        return AhtSchedulerTypeEnum.ASH_ADVANCED;
    }

    @Override
    protected String getProblemSolutionDesc() {
        return "Advanced ASH";
    }

    @Override
    protected IAhtProblemSnapshot initSnapshotFromSchedulerModelConfiguration() throws BizViolation {
        return AgvModelHelper.readAgvModelConfiguration("AshModelAdvancedConfigurationReader");
    }

    @Override
    protected void completeDataSetup() {
        sessionForYard1111().invokeRunnable(() -> {
            // Active AGV machines are relabelled ASH. Unlike the hard max PM suite, their lift
            // status is left unchanged here.
            DomainQuery cheDQ = QueryUtils.createDomainQuery("Che")
                                          .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, CheKindEnum.AGV));
            cheDQ.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
            List<Che> ches = Roastery.getHibernateApi().findEntitiesByDomainQuery(cheDQ);
            for (Che che : ches ) {
                che.updateCheKindEnum(CheKindEnum.ASH);
            }

            // tzBlock is reused for each record. A discharge uses its destination transfer zone
            // block and a load uses its origin transfer zone block. A name that finds no block
            // fails the assertion inside the session.
            StackBlock tzBlock = null;
            List<AbstractBin> tzSlotBins = new ArrayList<>();
            for (BasicVesselDschOnAgvJobTestData data : _dschList) {
                tzBlock = StackBlock.findStackBlock(data.getDestinationAscBlockTzName());
                assertNotNull(tzBlock);
                // The bins are gathered in a list, not a set. A block named by several records
                // therefore adds its ABM_STACK bins once per record, and setupRackForBin runs on
                // them repeatedly.
                tzSlotBins.addAll(tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK")));
            }

            for (BasicVesselLoadJobTestData data : _loadList) {
                tzBlock = StackBlock.findStackBlock(data.getOriginAscBlockTzName());
                assertNotNull(tzBlock);
                tzSlotBins.addAll(tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK")));
            }

            // Racks are set up only after both lists are scanned, so a missing block stops the
            // test before any rack is changed.
            for (AbstractBin bin : tzSlotBins) {
                ControlTestUtils.setupRackForBin(bin);
            }

        }).throwIfError();
    }
}
