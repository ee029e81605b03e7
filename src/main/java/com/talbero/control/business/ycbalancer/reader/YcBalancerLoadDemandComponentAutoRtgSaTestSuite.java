package com.talbero.control.business.ycbalancer.reader;

import com.google.common.collect.Sets;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLanded;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.portal.optimization.ycbalancer.config.YcBalancerTestConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.moves.WorkInstructionHbr;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * A test suite for {@link YcBalancerLoadDemandComponent} with the auto rtg service running
 */
public class YcBalancerLoadDemandComponentAutoRtgSaTestSuite extends BaseN4Test
        implements RtgMixin, YcBalancerMixin {

    /**
     * This runs before each test. It makes move times come from the EMT, so the withEmt values
     * below decide each WI's move time.
     */
    @Before
    public void useQuayCommanderEmt() {
        ConfigModel configModel = new ConfigModel()
                .withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
        harness().writeModel(configModel);
    }

    @Test
    public void testQueryLoadWis() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // work instruction with a truck already arrived
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 5, 4, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1)).withEmt(builder.now());
        // this is the desired work instruction
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
                .from(builder.coordinate("A1", 1, 1, 1))
                .withEmt(builder.nowPlus(25, TimeUnit.MINUTES));
        harness().writeModel(builder);

        // run the automated rtg service to allow work instruction creation
        runRtgSequencer(builder.getLaneName()).getOnlyMove();
        // move(1) is the second created move, the one with an EMT 25 minutes ahead. The move whose
        // truck has already arrived must not be returned by the query.
        Set<Long> expectedWiGkeys = Sets.newHashSet(builder.move(1).getCarryWiGkey());

        // load the config provider
        YcBalancerTestConfigProvider configProvider = YcBalancerMixin.getConfigProviderForTests();
        // The instance fetched here is the one the data provider runs, so its _loadWis field can
        // be read afterwards.
        YcBalancerLoadDemandComponent component = configProvider.getComponent(YcBalancerLoadDemandComponent.class);
        IYcBalancerModel model = runYcBalancerDataProvider(configProvider);

        // assert the query finds the correct work instructions
        Set<Long> queriedWiGkeys = (component._loadWis).stream().map(WorkInstructionHbr::getWiGkey).collect(Collectors.toSet());
        // The model holds two demand sources even though the load query returns only one WI.
        Assert.assertEquals("unexpected wi gkeys", expectedWiGkeys, queriedWiGkeys);

        // the model holds two demand sources
        Assert.assertEquals(2, model.getDemandProfile().getAllDemandSources().size());
    }

    /**
     * demand should not be added for any work instruction completed to truck
     */
    @Test
    public void testLoadMoveAlreadyCompletedToTruck() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // create a wi that is already completed to truck. this move should not show up in the YcBalancer
        // query.
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 5, 4, 1))
                .to(builder.coordinate("T1", 1, 1, 1)).withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1))
                .assignTo(builder.lastCrane()).withEmt(builder.now()).writeRtgMoveEntity();
        harness().writeModel(builder);
        // dispatch and execute so it's in completed state
        IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
        // Dispatching and advancing past the container landing completes the work assignment.
        WorkflowExecution e = execute(request.getWaGkey());
        e.advancePast(HandleAscContainerLanded.class);

        // load the config provider
        YcBalancerTestConfigProvider configProvider = YcBalancerMixin.getConfigProviderForTests();
        YcBalancerLoadDemandComponent component = configProvider.getComponent(YcBalancerLoadDemandComponent.class);
        runYcBalancerDataProvider(configProvider);

        // The completed move must be absent from the query result itself, not just filtered out
        // when demand is added.
        Assert.assertTrue("query should not find any work instructions", component._loadWis.isEmpty());
    }
}
