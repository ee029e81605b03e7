/*
 * Tests yard crane dispatch validation against a model written through a lane A builder: crane
 * height against origin and destination stack heights, the yard's total stack height for full and
 * empty stacks, and a move version number that changes during dispatch. Each dispatch test runs
 * the dispatcher, takes the single resulting request and checks that it failed and the key of its
 * failure message.
 */
package com.talbero.control.business.dispatch2;

import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.rtg.RtgDispatchTestConfigProvider;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.List;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class RtgDispatchValidationSaTestSuite extends BaseN4Test implements RtgMixin {

  /**
   * The crane's height property is set to 200 and an outbound move lifts from A1 to a truck at T1;
   * the A1 stack is expected to be taller than the crane, so the single request must fail with the
   * crane-height key.
   */
  @Test
  public void testRtgDispatchWhenOriginStackHeightIsGreaterThanRtgHeight() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.CHE_HEIGHT_CM, 200L);
    builder.createOutboundMove()
           .from(builder.coordinate("A1", 1, 1, 1))
           .to(builder.coordinate("T1", 1, 1, 1))
           .assignTo(builder.lastCrane())
           .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1))
           .writeRtgMoveEntity();
    harness().writeModel(builder);
    RtgDispatcherResults results = runRtgDispatcher();
    Assert.assertTrue("expecting failure", results.getOnlyDispatchRequest().isDispatchFailed());
    Assert.assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_YARD_CRANE_HEIGHT_LESS_THAN_ORIGIN_OR_DESTINATION_STACK_HEIGHT,
                        results.getOnlyDispatchRequest().getFailureMessage().getMessageKey());
  }

  /**
   * Mirror of the origin case: the inbound move swaps from and to, so the A1 stack is now the
   * destination and the same height key is expected.
   */
  @Test
  public void testRtgDispatchWhenDestinationStackHeightIsGreaterThanRtgHeight() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.CHE_HEIGHT_CM, 200L);
    builder.createInboundMove()
           .to(builder.coordinate("A1", 1, 1, 1))
           .from(builder.coordinate("T1", 1, 1, 1))
           .assignTo(builder.lastCrane())
           .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1))
           .writeRtgMoveEntity();
    harness().writeModel(builder);
    RtgDispatcherResults results = runRtgDispatcher();
    Assert.assertTrue("expecting failure", results.getOnlyDispatchRequest().isDispatchFailed());
    Assert.assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_YARD_CRANE_HEIGHT_LESS_THAN_ORIGIN_OR_DESTINATION_STACK_HEIGHT,
                        results.getOnlyDispatchRequest().getFailureMessage().getMessageKey());
  }

  /**
   * Three containers share one coordinate, so the stack total must be three times the first
   * container's height; this holds only while the builder gives all three the same height.
   */
  @Test
  public void testWiFactGetStackHeightIfMultipleContainersInStack() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    final ICoordinate pos = builder.coordinate("A1", 1, 1, 1);
    RtgModelBuilder.RtgContainer container1 = builder.createContainer(pos);
    builder.createContainer(pos);
    builder.createContainer(pos);
    harness().writeModel(builder);
    // The yard lookups and the entity read run inside the session opened here.
    session().openAndRun(() ->
        {
            LocPosition locPos = RtgTestUtils.getYardPositionForCoordinate(pos, EquipBasicLengthEnum.BASIC20);
            IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
            // Looks the stack up by the bin key of the 20-foot yard position for the coordinate.
            long height = yardUtils.getTotalHeightOfContainersInStackMm(locPos.getPosBin().getAbnGkey());
            UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, container1.getUfvGkey());
            long heightOfContainer = ufv.getUfvUnit().getUnitEquipment().getEqHeightMm();
            Assert.assertEquals(3L * heightOfContainer, height);
        }
        );
  }

  /**
   * With no containers written at the position, the stack total must be zero.
   */
  @Test
  public void testWiFactGetStackHeightIfNotContainerInStack() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    final ICoordinate pos = builder.coordinate("A1", 1, 1, 1);
    harness().writeModel(builder);
    session().openAndRun(() ->
         {
             LocPosition locPos = RtgTestUtils.getYardPositionForCoordinate(pos, EquipBasicLengthEnum.BASIC20);
             IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
             long height = yardUtils.getTotalHeightOfContainersInStackMm(locPos.getPosBin().getAbnGkey());
             Assert.assertEquals(0L, height);
         });
  }

  /**
   * Expects failure with the inconsistent version key when the move version seen during dispatch
   * no longer matches the stored one.
   */
  @Test
  public void testRtgDispatchWithInconsistentRtgMoveVersionNumber() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    builder.createIntrastackMove()
           .from(builder.coordinate("A1", 1, 1, 1))
           .to(builder.coordinate("A1", 5, 1, 1))
           .assignTo(builder.lastCrane())
           .writeRtgMoveEntity();
    builder.createInboundMove()
           .from(builder.coordinate("T1", 2, 1, 1))
           .to(builder.coordinate("A1", 4, 1, 1))
           .assignTo(builder.lastCrane())
           .writeRtgMoveEntity();
    harness().writeModel(builder);


    // This request is never dispatched; it is only passed to getHandlers, with purpose INTRASTACK.
    BasicDispatchRequest dispatchRequest = new BasicDispatchRequest();
    dispatchRequest.setWaMovePurpose(WaMovePurposeEnum.INTRASTACK);

    // The mocked solver answers only getUserContext, with the yard user, any number of times;
    // replay switches it from recording to answering before the config provider uses it.
    IProblemSolver problemSolver = EasyMock.createMock(IProblemSolver.class);
    EasyMock.expect(problemSolver.getUserContext()).andReturn(harness().getUserForYard()).anyTimes();
    EasyMock.replay(problemSolver);

    RtgDispatchTestConfigProvider testDispatchConfigProvider = RtgTestUtils.getRtgDispatchConfigForTests(problemSolver);

    // For intrastack requests this handler reads the version number from the request's resources
    // and stores it back one higher, e.g. 3 becomes 4, so the handlers after it see a version that
    // no longer matches the move.
    IDispatchHandler testHandler = new AbstractDispatchHandler() {
      @Override
      public void process() {
        BasicDispatchRequest request = (BasicDispatchRequest) getDispatchRequest();
        if (request.getWaMovePurpose().equals(WaMovePurposeEnum.INTRASTACK)) {
          request.putValue(
              RtgKeys.RTG_MOVE_VERSION_NUMBER,
              ((Integer) request.findResource(RtgKeys.RTG_MOVE_VERSION_NUMBER)).intValue() + 1);
        }
      }
    };

    List<IDispatchHandler> handlers = testDispatchConfigProvider.getHandlers(dispatchRequest);
    // Run testHandler before all other handlers.
    handlers.add(0, testHandler);
    // Installing the edited list makes the next dispatcher run use it.
    testDispatchConfigProvider.setHandlers(handlers);

    // Only the failure key is compared here; the failed flag is not asserted separately.
    PropertyKey failureKey =
      runRtgDispatcher(testDispatchConfigProvider).getOnlyDispatchRequest().getFailureMessage().getMessageKey();

    Assert.assertEquals(
      "Incorrect failure key",
      ControlPropertyKeys.DISPATCH_VALIDATE_INCONSISTENT_RTG_MOVE_VERSION_NUMBER,
      failureKey
    );
  }

}
