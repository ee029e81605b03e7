package com.talbero.control.business.swap;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.model.CheSwapAgvDispatchAction;
import com.talbero.framework.util.GroovyHelper;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks how each swap action string from getCheSwapAction becomes the WA list returned for an
 * idle dispatch.
 */
public class GetWaListForIdleDispatchMockSaTestSuite extends TestCase {

  /**
   * Test: swap action returned is <WAIT>
   * Expect: no actions allowed
   *
   * @throws Exception on test failure
   */
  public void testSwapActionWait() throws Exception {

    // mocks: swap action returned <WAIT>
    Che lChe = EasyMock.createMock(Che.class);
    // The mocks come from createMock, so any unexpected call fails; WAIT must read nothing but
    // getAction.
    CheSwapAgvDispatchAction lSwapAction = createMockSwapAction("WAIT");
    GroovyHelper lGroovy = createCheDispatcherGroovyMockObject(lChe, lSwapAction);

    EasyMock.replay(lChe, lSwapAction);
    lGroovy.replay();

    // Test: the WA list
    List<WorkAssignment> waList = invokeGetWaListForIdleDispatch(lGroovy, lChe);

    // Asserts: no dispatch actions allowed
    Assert.assertTrue(waList.isEmpty());

    EasyMock.verify(lChe, lSwapAction);
    lGroovy.verify();
  }

  /**
   * Test: swap action returned is <DISPATCH>
   * expect: dispatch action [allowed]
   *
   * @throws Exception on test failure
   */
  public void testSwapActionDispatchSwapAccepted() throws Exception {
    // mocks: swap action returned <DISPATCH> and it was <ACCEPTED>
    Che lChe = EasyMock.createMock(Che.class);
    CheSwapAgvDispatchAction lSwapAction = createMockSwapAction("DISPATCH");
    // Only an accepted DISPATCH swap may return its work assignment.
    EasyMock.expect(lSwapAction.isCheSwapAccepted()).andReturn(Boolean.TRUE).atLeastOnce();
    WorkAssignment waMock = EasyMock.createMock(WorkAssignment.class);
    // The swap action's own work assignment must become the list's first element.
    EasyMock.expect(lSwapAction.getWorkAssignment()).andReturn(waMock).atLeastOnce();
    GroovyHelper lGroovy = createCheDispatcherGroovyMockObject(lChe, lSwapAction);

    EasyMock.replay(lChe, lSwapAction, waMock);
    lGroovy.replay();

    // Test: WA list
    List<WorkAssignment> waList = invokeGetWaListForIdleDispatch(lGroovy, lChe);

    // Asserts: WA returned is allowed to dispatch
    Assert.assertFalse(waList.isEmpty());
    // The same mock instance is expected, not just an equal one.
    Assert.assertEquals(waMock, waList.get(0));

    EasyMock.verify(lChe, lSwapAction, waMock);
    lGroovy.verify();

  }

  /**
   * Test: swap action returned is <DISPATCH> and <NOT ACCEPTED>
   * expect: no dispatch action
   *
   * @throws Exception on test failure
   */
  public void testSwapActionDispatchSwapNotAccepted() throws Exception {
    // mocks: swap action returned <DISPATCH> and it was <NOT-ACCEPTED>
    Che lChe = EasyMock.createMock(Che.class);
    CheSwapAgvDispatchAction lSwapAction = createMockSwapAction("DISPATCH");
    // getWorkAssignment is not expected here, so a rejected swap must not read the assignment.
    EasyMock.expect(lSwapAction.isCheSwapAccepted()).andReturn(Boolean.FALSE).atLeastOnce();
    GroovyHelper lGroovy = createCheDispatcherGroovyMockObject(lChe, lSwapAction);

    EasyMock.replay(lChe, lSwapAction);
    lGroovy.replay();

    // Test: WA assignment list
    List<WorkAssignment> waList = invokeGetWaListForIdleDispatch(lGroovy, lChe);

    // Asserts: NO dispatch actions
    Assert.assertTrue(waList.isEmpty());

    EasyMock.verify(lChe, lSwapAction);
    lGroovy.verify();
  }

  /**
   * Test: swap action is <IGNORE> and a pre-dispatch WA exists
   * Expect: ADD the <PRE-DISP> WA to the dispatch action [allowed]
   *
   * @throws Exception on test failure
   */
  public void testSwapActionIgnorePreDispWaExists() throws Exception {

    Che lChe = EasyMock.createMock(Che.class);
    // IGNORE falls back to the pre-dispatch work assignments from
    // findWorkAssignmentsForAgvDispatch.
    CheSwapAgvDispatchAction lSwapAction = createMockSwapAction("IGNORE");

    // mocks: pre-dispatch WA exists
    List<WorkAssignment> waList = new ArrayList<>();
    WorkAssignment waMock = EasyMock.createMock(WorkAssignment.class);
    waList.add(waMock);

    GroovyHelper lGroovy = createCheDispatcherGroovyMockObject1(lChe, lSwapAction, waList);

    EasyMock.replay(lChe, lSwapAction, waMock);
    lGroovy.replay();

    // Test: WA list
    List<WorkAssignment> lwaListReturned = invokeGetWaListForIdleDispatch(lGroovy, lChe);

    // Asserts: we got the pre-disp WA back
    Assert.assertFalse(lwaListReturned.isEmpty());
    Assert.assertEquals(waMock, lwaListReturned.get(0));

    EasyMock.verify(lChe, lSwapAction, waMock);
    lGroovy.verify();
  }

  /**
   * Test: swap action is <IGNORE> but no pre-dispatch WA exists
   * Expect: no dispatch actions (no WA's to dispatch!)
   *
   * @throws Exception on test failure
   */
  public void testSwapActionIgnoreNoPreDispWaExist() throws Exception {

    Che lChe = EasyMock.createMock(Che.class);
    CheSwapAgvDispatchAction lSwapAction = createMockSwapAction("IGNORE");
    // The finder returns null here, yet the result must still be a non-null empty list.
    GroovyHelper lGroovy = createCheDispatcherGroovyMockObject1(lChe, lSwapAction, null); // no WA's

    EasyMock.replay(lChe, lSwapAction);
    lGroovy.replay();

    // Test: WA list
    List<WorkAssignment> lwaListReturned = invokeGetWaListForIdleDispatch(lGroovy, lChe);

    // Asserts: no dispatch actions
    Assert.assertTrue(lwaListReturned.isEmpty());

    EasyMock.verify(lChe, lSwapAction);
    lGroovy.verify();
  }

  /**
   * Test: swap action is <ABORT> but no pre-dispatch WA's exist
   * Expect: no dispatch actions and also call to <ABORT> swap
   *
   * @throws Exception on test failure
   */
  public void testSwapActionAbortNoPreDispWaExist() throws Exception {

    Che lChe = EasyMock.createMock(Che.class);
    CheSwapAgvDispatchAction lSwapAction = createMockSwapAction("ABORT");
    // Records the void abortCheSwap call as an expectation; verify fails unless ABORT triggers it.
    lSwapAction.abortCheSwap();
    EasyMock.expectLastCall().atLeastOnce();
    // ABORT also has to consult the pre-dispatch finder, which is expected at least once.
    GroovyHelper lGroovy = createCheDispatcherGroovyMockObject1(lChe, lSwapAction, null);

    EasyMock.replay(lChe, lSwapAction);
    lGroovy.replay();

    // Test: WA List (via invokeMethod)
    List<WorkAssignment> lwaListReturned = invokeGetWaListForIdleDispatch(lGroovy, lChe);

    // Asserts: no dispatch actions and <ABORT> SWAP ACTION CALLED!
    Assert.assertTrue(lwaListReturned.isEmpty());

    EasyMock.verify(lChe, lSwapAction);
    lGroovy.verify();
  }

  /**
   * Executes the <getWaListForIdleDispatch()> groovy method and asserts that the result is not null.
   *
   * @param inHelper groovy helper to invoke
   * @param inChe    che to dispatch
   * @return returned WA list
   */
  private List<WorkAssignment> invokeGetWaListForIdleDispatch(@NotNull GroovyHelper inHelper, @NotNull Che inChe) {
    // The unchecked cast holds only because the script returns a list of work assignments.
    List<WorkAssignment> waList = (List<WorkAssignment>) inHelper.invokeMethod("getWaListForIdleDispatch", new Object[]{inChe});
    // A null list fails every test, even when nothing can be dispatched.
    Assert.assertNotNull(waList);
    return waList;
  }

  /**
   * Creates a mock swap action.
   *
   * @param inActionType e.g. <WAIT>, <DISPATCH>, etc.
   * @return DTO representing the result of a CHE swap decision.
   */
  private CheSwapAgvDispatchAction createMockSwapAction(@NotNull String inActionType) {
    CheSwapAgvDispatchAction lSwapAction = EasyMock.createMock(CheSwapAgvDispatchAction.class);
    // The action is a plain string such as WAIT or DISPATCH, and it must be read at least once.
    EasyMock.expect(lSwapAction.getAction()).andReturn(inActionType).atLeastOnce();
    return lSwapAction;
  }

  /**
   * Creates groovy helper for <CheDispatchSolveStrategy.groovy>
   *
   * @param inChe           che passed to the mocked method
   * @param inCheSwapAction swap action returned by the mocked method
   * @return groovy helper for constructed groovy class
   */
  private GroovyHelper createCheDispatcherGroovyMockObject(@NotNull Che inChe, @NotNull CheSwapAgvDispatchAction inCheSwapAction) {
    GroovyHelper helper = GroovyHelper.create(CHE_DISPATCHER_SOLVE_STRATEGY_PATH, new String[]{"getCheSwapAction"});

    // mocks: returns inCheSwapAction
    helper.expect("getCheSwapAction", new Object[]{inChe}).andReturn(inCheSwapAction).atLeastOnce();

    return helper;
  }

  /**
   * Creates groovy helper for <CheDispatchSolveStrategy.groovy>. This method will also mock
   * <findWorkAssignmentsForAgvDispatch()> to return the <PRE-DISP> WORK ASSIGNMENTS.
   *
   * @param inChe           che passed to the mocked methods
   * @param inCheSwapAction swap action returned by the mocked method
   * @param inPreDispWA     pre-dispatch work assignments returned by the mocked method
   * @return groovy helper constructed
   */
  private GroovyHelper createCheDispatcherGroovyMockObject1(@NotNull Che inChe, @NotNull CheSwapAgvDispatchAction inCheSwapAction,
                                                            @Nullable List<WorkAssignment> inPreDispWA) {
    GroovyHelper helper = GroovyHelper.create(CHE_DISPATCHER_SOLVE_STRATEGY_PATH,
        new String[]{"getCheSwapAction", "findWorkAssignmentsForAgvDispatch"});

    // mocks: returns inCheSwapAction
    helper.expect("getCheSwapAction", new Object[]{inChe}).andReturn(inCheSwapAction).atLeastOnce();

    // mocks: findWorkAssignmentsForAgvDispatch
    helper.expect("findWorkAssignmentsForAgvDispatch", new Object[]{inChe}).andReturn(inPreDispWA).atLeastOnce();

    return helper;
  }


  // data
  private static final String CHE_DISPATCHER_SOLVE_STRATEGY_PATH = "extension/system/dispatch/CheDispatchSolveStrategy.groovy";
}
