package com.talbero.control.business.swap;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.portal.dispatch.DispatchResult;
import com.talbero.framework.util.GroovyHelper;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * mock-based tests for {@code Extension: CheDispatchSolveStrategy:dispatchToIdleAgv()}
 */
public class DispatchToIdleAgvMockSaTestSuite extends TestCase {


  /**
   * Test: no WA's available
   * Expect: result with no actions
   *
   * @throws Exception on test failure
   */
  public void testDispatchToIdleAgvNoWa() throws Exception {
    // mocked che
    Che lChe = createMockChe();

    // mocks: no WA available
    List<WorkAssignment> waList = new ArrayList<>();
    // Passing true makes dispatchServicingMoveIfNecessary throw if it is ever called, so an empty
    // WA list must be handled without reaching it.
    GroovyHelper lGroovy = createGroovyHelper(waList, lChe, true);

    EasyMock.replay(lChe);
    lGroovy.replay();

    // Test: Invoke <Idle Agv Dispatch> when no WA's exists
    DispatchResult dr = (DispatchResult) lGroovy.invokeMethod("dispatchToIdleAgv", new Object[]{lChe});

    // Asserts: Result w/o actions
    Assert.assertNotNull("A non-null dispatch action value should have been returned", dr);
    // All four fields null is how a result with no action looks here.
    Assert.assertNull(dr.getBizViolation());
    Assert.assertNull(dr.getCheKindEnum());
    Assert.assertNull(dr.getPropertyKey());
    Assert.assertNull(dr.getWorkassignmentGkey());

    // Fails if any atLeastOnce getter on the che was never read.
    EasyMock.verify(lChe);
    lGroovy.verify();
  }

  /**
   * Test: use WA's available
   * Expect: result with action
   *
   * @throws Exception on test failure
   */
  public void testDispatchToIdleAgvWa() throws Exception {
    // mocked che
    Che lChe = createMockChe();

    // mocks: WA available
    List<WorkAssignment> waList = new ArrayList<>();
    WorkAssignment waMock = EasyMock.createMock(WorkAssignment.class);
    waList.add(waMock);
    // Passing false requires dispatchServicingMoveIfNecessary to be called at least once, with
    // this exact list.
    GroovyHelper lGroovy = createGroovyHelper(waList, lChe, false);

    EasyMock.replay(lChe, waMock);
    lGroovy.replay();

    // Test: Invoke <Idle Agv Dispatch> when a WA exists
    DispatchResult dr = (DispatchResult) lGroovy.invokeMethod("dispatchToIdleAgv", new Object[]{lChe});

    // Asserts: result with actions
    Assert.assertNotNull("A non-null dispatch action value should have been returned", dr);
    // The gkey can only come from the mocked DispatchResult(1L, ...), so this checks that result
    // is returned as is.
    Assert.assertNotNull(dr.getWorkassignmentGkey());

    EasyMock.verify(lChe, waMock);
    lGroovy.verify();
  }


  /**
   * Create a mock che.
   *
   * @return mocked che
   */
  private Che createMockChe() {
    Che lChe = EasyMock.createMock(Che.class);
    // isCheDispatched is expected with exactly these four values, so each getter must be read for
    // the arguments to match.
    EasyMock.expect(lChe.getCheGkey()).andReturn(CHE_GKEY).atLeastOnce();
    EasyMock.expect(lChe.getCheShortName()).andReturn(CHE_SHORT_NAME).atLeastOnce();
    EasyMock.expect(lChe.getCheId()).andReturn(CHE_ID).atLeastOnce();
    EasyMock.expect(lChe.getCheKindEnum()).andReturn(CHE_KIND_ENUM).atLeastOnce();
    return lChe;
  }


  /**
   * Create mock groovy helper object for {@code Extension: CheDispatchSolveStrategy.groovy}
   * <p/>
   * Note: dispatchServicingMoveIfNecessary() is mocked, so the actual dispatching of instructions is not tested.
   *
   * @return groovy helper object for the callout
   */
  private GroovyHelper createGroovyHelper(@NotNull List<WorkAssignment> inWaList, @NotNull Che inChe,
                                          boolean inDispServMoveThrows) {
    GroovyHelper lGroovy = GroovyHelper.create(CHE_DISPATCHER_SOLVE_STRATEGY_PATH,
        new String[]{"isCheDispatched", "getWaListForIdleDispatch", "dispatchServicingMoveIfNecessary"});

    // mocks: che not yet dispatched, WA list for idle dispatch
    lGroovy.expect("isCheDispatched", new Object[]{CHE_GKEY, CHE_SHORT_NAME, CHE_ID, CHE_KIND_ENUM})
        .andReturn(Boolean.FALSE).atLeastOnce();
    lGroovy.expect("getWaListForIdleDispatch", new Object[]{inChe}).andReturn(inWaList).atLeastOnce();

    // optional mock: dispatchServicingMoveIfNecessary()
    if (inDispServMoveThrows) {
      // anyTimes allows zero calls, and a call fails the test through the thrown
      // AssertionFailedError.
      lGroovy.expect("dispatchServicingMoveIfNecessary", new Object[]{inChe, inWaList})
          .andThrow(new AssertionFailedError()).anyTimes();
    } else {
      lGroovy.expect("dispatchServicingMoveIfNecessary", new Object[]{inChe, inWaList})
          .andReturn(new DispatchResult(1L, null, null, null)).atLeastOnce();
    }


    return lGroovy;
  }

  // data
  private static final Long CHE_GKEY = 1L;
  private static final String CHE_SHORT_NAME = "che";
  private static final Long CHE_ID = 1L;
  private static final CheKindEnum CHE_KIND_ENUM = CheKindEnum.AGV;
  private static final String CHE_DISPATCHER_SOLVE_STRATEGY_PATH = "extension/system/dispatch/CheDispatchSolveStrategy.groovy";
}
