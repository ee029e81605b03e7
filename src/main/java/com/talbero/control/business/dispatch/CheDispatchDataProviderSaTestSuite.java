/*
 * Exercises the CHE dispatch data provider Groovy script through GroovyHelper, with only
 * getChePoolGkeyFromContext mocked to return a che pool gkey that each test creates or looks up.
 * Each test purges the entities it counts, builds CHEs, work assignments or work instructions
 * inside yard sessions, and then calls script methods by name in a later session. The tests assert
 * row counts, the gkeys returned or the row order. Every helper is built, replayed before its
 * script methods are called, and verified afterwards. One-element arrays carry gkeys out of the
 * lambdas, because a lambda cannot assign a captured local variable.
 */
package com.talbero.control.business.dispatch;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.argo.testharness.UniquePkeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;

public class CheDispatchDataProviderSaTestSuite extends BaseArgoTestCase {

  /**
   * Script path handed to GroovyHelper.create; the method names passed to invokeMethod throughout
   * must exist in this script.
   */
  public static final String CHE_DISPATCH_DATA_PROVIDER = "extension/system/dispatch/CheDispatchDataProvider.groovy";

  public CheDispatchDataProviderSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * First checks that an empty pool gives zero idle ASCs. Then it adds six ASCs that each fail one
   * condition, plus one ASC left as initAscChe made it, and expects exactly that last ASC back.
   */
  public void testGetAllIdleAscsByValue() throws Exception {
    // Holder written inside the session lambda and read outside it; it stays null if the lambda
    // fails before the assignment.
    final Long[] chePoolGkey = new Long[1];
    final String correctChePoolName = "CDDPSTS1";
    sessionForYard1111().invokeRunnable(() -> {
      //Purging all ASCs to make sure no additional idle ASCs exist
      ControlTestUtils.purgeAllAscs();
      ChePool chePool = ControlTestUtils.findOrCreateChePool(correctChePoolName);
      chePoolGkey[0] = chePool.getPoolGkey();
    }).throwIfError();

    // Guards the @NotNull argument of getCheDispatcherDataProvider, which becomes the mocked
    // return value.
    assertNotNull("The che pool gkey should not be null", chePoolGkey[0]);
    GroovyHelper helper = getCheDispatcherDataProvider(chePoolGkey[0]);
    // Ends the recording of expectations; script methods can only be invoked on the helper after
    // replay.
    helper.replay();
    sessionForYard1111().invokeRunnable(() -> {
      executeGetAllIdleAscsByValueAndAssert(helper, 0);
    }).throwIfError();
    // Fails unless the script called getChePoolGkeyFromContext at least once during the query.
    helper.verify();

    //Reset the helper
    GroovyHelper helper1 = getCheDispatcherDataProvider(chePoolGkey[0]);
    helper1.replay();
    final Long[] ascFoundByQueryGkey = new Long[1];
    // The CHEs are created in their own session, and the query runs in the next one.
    sessionForYard1111().invokeRunnable(() -> {
      //Some ASCs that should NOT be found by the query in the data provider
      //An ASC which has a che pool which doesn't match the expected che pool
      ControlTestUtils.initAscChe("INCPOOL", "INCPOOL");
      //The ASC is not idle LCS (it is inactive)
      Che ascLcsInactive = ControlTestUtils.initAscChe("LCSINA", correctChePoolName);
      ascLcsInactive.setLifeCycleState((LifeCycleStateEnum.OBSOLETE));
      //The ASC is not an ASC (it's a different CHE kind)
      Che ascNotAnAsc = ControlTestUtils.initAscChe("NOTANASC", correctChePoolName);
      ascNotAnAsc.setCheKindEnum(CheKindEnum.AGV);
      //The ASC is not online
      Che ascOffline = ControlTestUtils.initAscChe("OFFLINE", correctChePoolName);
      ascOffline.setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
      //The ASC job step state is not idle
      Che ascJssNotIdle = ControlTestUtils.initAscChe("NOTIDLE", correctChePoolName);
      ascJssNotIdle.setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
      //The ASC is suspended for dispatch
      Che ascSuspendAutoDispatch = ControlTestUtils.initAscChe("SUSPAD", correctChePoolName);
      ascSuspendAutoDispatch.setCheSuspendAutoDispatch(true);
      //The ASC which should be found
      Che ascFoundByQuery = ControlTestUtils.initAscChe("IDLEASC", correctChePoolName);
      ascFoundByQueryGkey[0] = ascFoundByQuery.getCheGkey();
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      QueryResult results = executeGetAllIdleAscsByValueAndAssert(helper1, 1);
      // Row 0 is the only row, given the count of 1 asserted just above; getValue returns Object,
      // hence the cast to Long.
      Long ascGkey = (Long)results.getValue(0, ArgoField.CHE_GKEY);
      assertEquals("An incorrect ASC was found by the query in the data provider", ascFoundByQueryGkey[0], ascGkey);
    }).throwIfError();
    helper1.verify();
  }

  /**
   * Mirror of the idle test. Every excluded candidate except IDLEASC is set to ATPARALLELBUFFER,
   * so each one is excluded only by the single other condition it breaks. IDLEASC is excluded by
   * its IDLE job step state.
   */
  public void testGetAllNonIdleAscsByValue() throws Exception {
    final Long[] chePoolGkey = new Long[1];
    final String correctChePoolName = "CDDPSTS2";
    sessionForYard1111().invokeRunnable(() -> {
      //Purging all ASCs to make sure no additional non-idle ASCs exist
      ControlTestUtils.purgeAllAscs();
      ChePool chePool = ControlTestUtils.findOrCreateChePool(correctChePoolName);
      chePoolGkey[0] = chePool.getPoolGkey();
    }).throwIfError();

    assertNotNull("The che pool gkey should not be null", chePoolGkey[0]);
    GroovyHelper helper = getCheDispatcherDataProvider(chePoolGkey[0]);
    helper.replay();
    sessionForYard1111().invokeRunnable(() -> {
      executeGetAllNonIdleAscsByValueAndAssert(helper, 0);
    }).throwIfError();
    helper.verify();

    //Reset the helper
    GroovyHelper helper1 = getCheDispatcherDataProvider(chePoolGkey[0]);
    helper1.replay();
    final Long[] ascFoundByQueryGkey = new Long[1];
    sessionForYard1111().invokeRunnable(() -> {
      //Some ASCs that should NOT be found by the query in the data provider
      //The ASC is not an ASC (it's a different CHE kind)
      Che ascNotAnAsc = ControlTestUtils.initAscChe("NOTANASC", correctChePoolName);
      // The non-idle state is set so that the AGV kind alone excludes this CHE.
      ascNotAnAsc.setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
      ascNotAnAsc.setCheKindEnum(CheKindEnum.AGV);
      //The ASC has a jss that is idle
      Che ascJssIsIdle = ControlTestUtils.initAscChe("IDLEASC", correctChePoolName);
      ascJssIsIdle.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
      //The ASC is not online
      Che ascOffline = ControlTestUtils.initAscChe("OFFLINE", correctChePoolName);
      ascOffline.setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
      ascOffline.setCheStatusEnum(CheStatusEnum.MANUAL);
      //The ASC is suspended for auto dispatch
      Che ascSuspAutoDisp = ControlTestUtils.initAscChe("SUSPADISP", correctChePoolName);
      ascSuspAutoDisp.setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
      ascSuspAutoDisp.setCheSuspendAutoDispatch(true);
      //The ASC's LCS is inactive/obsolete
      Che ascLscObsolete = ControlTestUtils.initAscChe("LSCOBSOLETE", correctChePoolName);
      ascLscObsolete.setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
      ascLscObsolete.setLifeCycleState(LifeCycleStateEnum.OBSOLETE);
      //The ASC has a che pool that does not match the expected che pool
      Che ascDiffChePool = ControlTestUtils.initAscChe("INCCHEPOOL", "INCCHEPOOL");
      ascDiffChePool.setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
      //The ASC which should be found
      Che ascFoundByQuery = ControlTestUtils.initAscChe("NONIDLEASC", correctChePoolName);
      // Identical to the excluded candidates in every way except that it breaks no condition.
      ascFoundByQuery.setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
      ascFoundByQueryGkey[0] = ascFoundByQuery.getCheGkey();
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      QueryResult results = executeGetAllNonIdleAscsByValueAndAssert(helper1, 1);
      Long ascGkey = (Long)results.getValue(0, ArgoField.CHE_GKEY);
      assertEquals("An incorrect ASC was found by the query in the data provider", ascFoundByQueryGkey[0], ascGkey);
    }).throwIfError();
    helper1.verify();
  }

  /**
   * areChesOfKind must return false for an empty pool and false when the only ASC sits in another
   * pool. It must return true once an ASC exists in CDDPSTS3, which is the same string as
   * correctChePoolName.
   */
  public void testAreChesOfKind() throws Exception {
    final Long[] chePoolGkey = new Long[1];
    final String correctChePoolName = "CDDPSTS3";
    sessionForYard1111().invokeRunnable(() -> {
      //Purging all ASCs to make sure no additional ASCs exist
      ControlTestUtils.purgeAllAscs();
      ChePool chePool = ControlTestUtils.findOrCreateChePool(correctChePoolName);
      chePoolGkey[0] = chePool.getPoolGkey();
    }).throwIfError();

    assertNotNull("The che pool gkey should not be null", chePoolGkey[0]);
    GroovyHelper helper = getCheDispatcherDataProvider(chePoolGkey[0]);
    helper.replay();
    sessionForYard1111().invokeRunnable(() -> {
      executeAreChesOfKindAndAssert(helper, Collections.singletonList(CheKindEnum.ASC), false);
    }).throwIfError();
    helper.verify();

    //Reset the helper
    GroovyHelper helper1 = getCheDispatcherDataProvider(chePoolGkey[0]);
    helper1.replay();
    // The ASC goes into a different pool, so the result should stay false.
    sessionForYard1111().invokeRunnable(() -> {
      //An ASC which has a che pool which does NOT match the expected che pool
      ControlTestUtils.initAscChe("INCCHEPOOL", "INCCHEPOOL");
    }).throwIfError();
    sessionForYard1111().invokeRunnable(() -> {
      executeAreChesOfKindAndAssert(helper1, Collections.singletonList(CheKindEnum.ASC), false);
    }).throwIfError();
    helper1.verify();

    // A third helper, since helper1 has been verified.
    GroovyHelper helper2 = getCheDispatcherDataProvider(chePoolGkey[0]);
    helper2.replay();
    sessionForYard1111().invokeRunnable(() -> {
      //A valid ASC that matches the che pool and che kind
      ControlTestUtils.initAscChe("VALIDASC", "CDDPSTS3");
    }).throwIfError();
    // The query runs in a later session than the one that created VALIDASC.
    sessionForYard1111().invokeRunnable(() -> {
      executeAreChesOfKindAndAssert(helper2, Collections.singletonList(CheKindEnum.ASC), true);
    }).throwIfError();
    helper2.verify();
  }

  /**
   * Creates two AGVs with pending-dispatch ITV_RECEIVE work assignments and job step projections.
   * AGV501 ends at now+110s and AGV502 at now+100s. The test expects AGV502, which was created
   * second but has the earlier end time, to come first in the query results.
   */
  public void testGetPendingDispatchItvReceiveWaJspStartTimeQuery() throws Exception {
    // Looked up by bean name and passed into createJspPendingDispatchReceiveWA to create the work
    // assignments.
    IWorkAssignmentManager manager = (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
    final Long[] chePoolGkey = new Long[1];
    final String correctChePoolName = "CDDPSTS4";
    sessionForYard1111().invokeRunnable(() -> {
      //Purging all JSPs, instructions, WAs and AGVs to make sure no additional WAs exist
      ControlTestUtils.purgeAllJobStepProjections();
      ControlTestUtils.purgeAllWorkInstructions();
      ControlTestUtils.purgeAllDriveInstructions();
      ControlTestUtils.purgeAllWorkAssignments();
      ControlTestUtils.purgeAllAgvs();
      ChePool chePool = ControlTestUtils.findOrCreateChePool(correctChePoolName);
      chePoolGkey[0] = chePool.getPoolGkey();
    }).throwIfError();

    // Each timeNow() call is separate, so the two start times may differ slightly; the end times
    // differ by 10 seconds.
    sessionForYard1111().invokeRunnable(() -> {
      //Create 2 pending dispatch WAs
      createJspPendingDispatchReceiveWA("AGV501", correctChePoolName, ArgoUtils.timeNow(),
              DateUtils.addSeconds(ArgoUtils.timeNow(), 110), manager);
      createJspPendingDispatchReceiveWA("AGV502", correctChePoolName, ArgoUtils.timeNow(),
              DateUtils.addSeconds(ArgoUtils.timeNow(), 100), manager);
    }).throwIfError();
    // Index i of this list must match row i of the query result, and its size must equal the row
    // count.
    final List<String> expectedCheOrder = ImmutableList.of("AGV502", "AGV501");
    GroovyHelper helper = getCheDispatcherDataProvider(chePoolGkey[0]);
    helper.replay();
    sessionForYard1111().invokeRunnable(() -> {
      executeGetPendingDispatchItvReceiveWaJspStartTimeQueryAndAssert(
              helper, expectedCheOrder);
    }).throwIfError();
    helper.verify();
  }

  /**
   * AGV01 lives in yard 1111. AGV02 lives in yard 1121 but takes AGV01's cheId and has a
   * CARRY_UNDERWAY work instruction in yard 1121 that refers to that id. Both idle queries, run in
   * yard 1111, must still return only AGV01.
   */
  public void testIdleChesQueryConsiderOnlyEntitiesFromSameFacility() throws Exception {
    final Long[] chePoolGkey = new Long[1];

    // Both yards are purged, because CHEs and work instructions from either yard would change the
    // expected counts.
    sessionForYard1111().invokeRunnable(() -> {
      ControlTestUtils.purgeAllWorkInstructions();
      ControlTestUtils.purgeAllAgvs();
    }).throwIfError();

    sessionForYard1121().invokeRunnable(() -> {
      ControlTestUtils.purgeAllWorkInstructions();
      ControlTestUtils.purgeAllAgvs();
    }).throwIfError();

    // invokeCallable hands back the lambda's return value through getResult once throwIfError has
    // passed.
    Serializable agv1Gkey = (Serializable) sessionForYard1111().invokeCallable(() -> {
      Che agv1 = ControlTestUtils.initAgvChe("AGV01", "YRD1111_AGV_POOL");
      assertEquals("Che should be Idle", CheJobStepStateEnum.IDLE, agv1.getCheJobStepStateEnum());
      assertTrue(Che.ONLINE_CHE_STATUSES.contains(agv1.getCheStatusEnum()));
      // The mocked pool is AGV01's yard 1111 pool, so the queries below are scoped to that pool.
      chePoolGkey[0] = agv1.getChePool().getPoolGkey();
      return agv1.getCheGkey();
    }).throwIfError().getResult();

    Serializable agv2Gkey = (Serializable) sessionForYard1121().invokeCallable(() -> {
      // Reloads AGV01 by gkey inside the yard 1121 session so its cheId can be copied.
      Che agv1 = Che.hydrate(agv1Gkey);
      Che agv2 = ControlTestUtils.initAgvChe("AGV02", "YRD1121_AGV_POOL");
      // With a shared cheId, anything that matched work instructions by cheId alone, ignoring
      // facility, would treat AGV01 as busy.
      agv2.setCheId(agv1.getCheId());
      assertEquals("Che should be idle", CheJobStepStateEnum.IDLE, agv2.getCheJobStepStateEnum());
      assertTrue(Che.ONLINE_CHE_STATUSES.contains(agv2.getCheStatusEnum()));
      // createWi stamps the thread's facility, which is yard 1121 inside this session.
      WorkInstruction wi = createWi();
      wi.setFieldValue(MovesField.WI_CHE, agv2);
      wi.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
      // Points the carry CHE index at the shared cheId value.
      wi.setFieldValue(MovesField.MVHS_CARRY_CHE_INDEX, agv2.getCheId());
      return agv2.getCheGkey();
    }).throwIfError().getResult();

    GroovyHelper helper = getCheDispatcherDataProvider(chePoolGkey[0]);
    helper.replay();

    sessionForYard1111().invokeRunnable(() -> {
      // An empty argument array, because getIdleAhts takes no arguments; the result holds gkeys as
      // Long.
      Collection<Long> result1 = (Collection<Long>)helper.invokeMethod("getIdleAhts", new Object[0]);
      assertEquals(1, result1.size());
      assertTrue(result1.contains((Long) agv1Gkey));

      List<Serializable> ahtGkeys = Arrays.asList(agv1Gkey, agv2Gkey);
      // The gkey list is wrapped as the single argument. The script returns an array, which is
      // turned into a List for contains().
      List<Object> result2 = Arrays.asList((Object[])helper.invokeMethod("getIdleAgvsWithNoPendingOrActiveWa", new Object[] { ahtGkeys }));
      assertEquals(1, result2.size());
      assertTrue(result2.contains(agv1Gkey));
    }).throwIfError();
  }

  /**
   * Builds a work instruction in the current thread's facility with a fresh unique pkey and the
   * unknown position, then saves it. It must therefore run inside a session; callers set the CHE
   * and move fields after the save.
   */
  private static WorkInstruction createWi() {
    WorkInstruction wi = new WorkInstruction();
    wi.setFieldValue(MovesField.WI_FACILITY, ContextHelper.getThreadFacilityKey());
    wi.setFieldValue(MovesField.WI_PKEY, UniquePkeys.next());
    wi.updateWiPosition(LocPosition.getUnknownPosition());
    HibernateApi.getInstance().save(wi);
    return wi;
  }


  /**
   * areChesOfKind receives the whole kind list as its one argument, and its result is unboxed to
   * boolean.
   */
  protected void executeAreChesOfKindAndAssert(@NotNull GroovyHelper inHelper,
                                                         @NotNull List<CheKindEnum> inCheKindEnums,
                                                         boolean inExpectedResult) {
    boolean actualResult = (boolean) inHelper.invokeMethod("areChesOfKind", new Object[]{inCheKindEnums});
    assertEquals("", inExpectedResult, actualResult);
  }

  /**
   * The null argument array means the script method is called without arguments. The check
   * compares getTotalResultCount with the expected count: 0 for an empty pool and 1 after setup.
   */
  protected QueryResult executeGetAllNonIdleAscsByValueAndAssert(@NotNull GroovyHelper inHelper,
                                                           int inResultCount) {
    QueryResult result = (QueryResult) inHelper.invokeMethod("getAllNonIdleAscsByValue", null);

    assertNotNull("the QueryResult object should not be null", result);
    assertTrue("No results should have been returned", result.getTotalResultCount() == inResultCount);
    return result;
  }

  /**
   * Same shape as the non-idle variant, but calls getAllIdleAscsByValue.
   */
  protected QueryResult executeGetAllIdleAscsByValueAndAssert(@NotNull GroovyHelper inHelper,
                                                           int inResultCount) {
    QueryResult result = (QueryResult) inHelper.invokeMethod("getAllIdleAscsByValue", null);

    assertNotNull("the QueryResult object should not be null", result);
    assertTrue("No results should have been returned", result.getTotalResultCount() == inResultCount);
    return result;
  }

  /**
   * The script returns a DomainQuery rather than results, so it is run here through the Hibernate
   * API. The number of rows is checked against the expected list. Then the CHE of each row's job
   * step projection work assignment must have the short name at the same index.
   */
  protected void executeGetPendingDispatchItvReceiveWaJspStartTimeQueryAndAssert(@NotNull GroovyHelper inHelper,
                                                                                 @NotNull List<String> inExpectedCheOrder) {
    DomainQuery dq = (DomainQuery) inHelper.invokeMethod("getPendingDispatchItvReceiveWaJspStartTimeQuery", null);

    QueryResult result = Roastery.getHibernateApi().findValuesByDomainQuery(dq);

    assertNotNull("the QueryResult object should not be null", result);
    assertEquals("Should expect " + inExpectedCheOrder.size() + " JSPs", inExpectedCheOrder.size(), result.getTotalResultCount());

    for (int i = 0; i < result.getTotalResultCount(); i++) {
      // The compound field yields the work assignment CHE's key, which is hydrated to read its
      // short name.
      Che agv = Che.hydrate((Serializable) result.getValue(i, ArgoCompoundField.JSP_WORK_ASSIGNMENT_CHE));
      assertEquals("Next AGV collected does not match expected", inExpectedCheOrder.get(i), agv.getCheShortName());
    }
  }

  /**
   * Creates an AGV in the named pool with a pending-dispatch ITV_RECEIVE work assignment. It then
   * attaches an IDLE, SINGLE-order job step projection spanning the given start and end times.
   */
  protected void createJspPendingDispatchReceiveWA(@NotNull String inCheShortName,
                                                   @NotNull String inChePoolName,
                                                   @NotNull Date inJspStartTime,
                                                   @NotNull Date inJspEndTime,
                                                   @NotNull IWorkAssignmentManager inManager) {
    Che agv1 = ControlTestUtils.initAgvChe(inCheShortName, inChePoolName);
    WorkAssignment wa1 = inManager.createPendingDispatchWorkAssignment(agv1, WaMovePurposeEnum.ITV_RECEIVE);
    // Set after the work assignment is created, so the AGV ends idle whatever state that call left
    // it in.
    agv1.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
    JobStepProjection.createJobStepProjection(wa1, CheJobStepStateEnum.IDLE, JobExecutionOrderEnum.SINGLE, inJspStartTime, inJspEndTime);
  }

  /**
   * Mocks only getChePoolGkeyFromContext, so every other script method runs for real. The
   * expectation requires at least one call, which makes a replayed-then-verified helper fail if
   * the script never asked for the pool.
   */
  protected static GroovyHelper getCheDispatcherDataProvider(@NotNull Long inChePoolGkey) {
    GroovyHelper helper = GroovyHelper.create(CHE_DISPATCH_DATA_PROVIDER, new String[] {"getChePoolGkeyFromContext"});
    helper.expect("getChePoolGkeyFromContext", null).andReturn(inChePoolGkey).atLeastOnce();
    return helper;
  }
}
