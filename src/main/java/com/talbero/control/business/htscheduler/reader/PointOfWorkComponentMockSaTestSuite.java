/*
 * Tests how PointOfWorkComponent loads QC and point-of-work (POW) data into a real
 * HtSchedulerModel and how it refreshes QC POW statuses, using EasyMock stubs for its
 * collaborators. Each test puts the model, and where needed a data accessor and a config provider,
 * into a HtSchedulerDataProviderContext and passes it to the component through setContext. It then
 * records expectations, switches the mocks to replay, calls one entry point (initQcMap, initPows,
 * doRun or collectQcPowStatus), asserts on the model, and calls verify so every recorded call must
 * have happened. The tests built with createMockBuilder are partial mocks: only the named methods
 * are stubbed and the rest run real code. This isolates how POW gkeys are sorted into vessel, yard
 * and rail lists and how statuses are built.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.portal.optimization.qc.QcPowOccupancyStatus;
import com.talbero.framework.util.ValueHolder;
import com.talbero.yard.business.api.CranePositionOccupant;
import com.talbero.yard.business.api.ICraneInventoryProvider;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.easymock.EasyMock.anyInt;
import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.anyString;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Has no fields. Every test builds its own model, context and mocks, so the tests share no state
 * and can run in any order.
 */
public class PointOfWorkComponentMockSaTestSuite {

  @Test
  public void testInitQcMap() {
    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
    IHtSchedulerDataProviderContext ctx = new HtSchedulerDataProviderContext();
    // Default EasyMock mocks throw on any call that was not recorded, so initQcMap may call
    // findQcChes on the accessor and nothing else.
    IHtSchedulerDataAccessor dataAccessor = createMock(IHtSchedulerDataAccessor.class);
    ValueHolder qcCheVh = createMock(ValueHolder.class);

    PointOfWorkComponent underTest = new PointOfWorkComponent();
    Long expectedQcCheGkey = 1L;
    Long expectedQcCheId = 1L;
    String expectedShortName = "QC";
    Integer expectedTwinParticipation = 11;

    // The accessor mock reaches the component only through this context, so initQcMap must read
    // both the model and the accessor from it.
    ctx.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    ctx.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, dataAccessor);
    underTest.setContext(ctx);

    // The map has one entry keyed by CHE id 1. With EasyMock's default count, initQcMap must read
    // the gkey and the short name from that holder exactly once each.
    expect(dataAccessor.findQcChes()).andReturn(ImmutableMap.of(expectedQcCheId, qcCheVh));
    expect(qcCheVh.getFieldValue(ArgoField.CHE_GKEY)).andReturn(expectedQcCheGkey);
    expect(qcCheVh.getFieldValue(ArgoField.CHE_SHORT_NAME)).andReturn(expectedShortName);

    // replay ends recording. From here on, these mocks return the recorded values and count the
    // calls made to them.
    replay(dataAccessor, qcCheVh);

    underTest.initQcMap();

    // Reads the _qcMap field directly. Its size of 1 matches the single entry returned by
    // findQcChes.
    assertEquals("QC map should have one QC", 1L, underTest._qcMap.size());
    // Both resolvers look up by CHE id and answer from the map filled by initQcMap. findQcChes was
    // recorded only once, so a second accessor call here would fail the test.
    assertEquals("QC map should hold expected Che gkey",
                 expectedQcCheGkey,
                 underTest.resolveQcCheGkey(expectedQcCheId));
    assertEquals("QC map should hold expected Che short name",
                 expectedShortName,
                 underTest.resolveQcCheShortName(expectedQcCheId));

    // Fails if findQcChes or either getFieldValue call did not happen.
    verify(dataAccessor, qcCheVh);
  }


  @Test
  public void testInitPowMap() {
    Long expectedPowCheId = 1L;
    Integer expectedPowMaxPm = 11;

    // The pool gkey given to the model is the argument findPows is recorded with, so initPows must
    // pass the model's pool gkey (1L) to the accessor.
    Long chePoolGkey = 1L;
    IHtSchedulerModel model = new HtSchedulerModel(chePoolGkey, new Date());
    IHtSchedulerDataProviderContext ctx = new HtSchedulerDataProviderContext();
    IHtSchedulerDataAccessor dataAccessor = createMock(IHtSchedulerDataAccessor.class);
    ValueHolder qcPowVh = createMock(ValueHolder.class);

    PointOfWorkComponent underTest = new PointOfWorkComponent();

    ctx.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    ctx.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, dataAccessor);
    underTest.setContext(ctx);

    expect(dataAccessor.findPows(chePoolGkey)).andReturn(ImmutableMap.of(expectedPowCheId, qcPowVh));
    // The count of 2 covers the reads made by initPows and by the resolver calls in the assertions
    // together. An extra read throws, and a missing read fails verify.
    expect(qcPowVh.getFieldValue(ArgoField.POINTOFWORK_CHE_ID)).andReturn(expectedPowCheId).times(2);
    // The holder returns max PMs as the Long 11L, but the assertion compares against Integer 11.
    // Long 11 never equals Integer 11, so resolvePowMaxPm must return an Integer.
    expect(qcPowVh.getFieldValue(ArgoField.POINTOFWORK_MAXIMUM_PMS)).andReturn((long) expectedPowMaxPm).times(2);
    // The rail flag is recorded for exactly one read during this run.
    expect(qcPowVh.getFieldValue(ArgoField.POINTOFWORK_IS_RAIL_POW)).andReturn(false).times(1);

    replay(dataAccessor, qcPowVh);

    underTest.initPows();

    assertEquals("POW map should hold expected POW CHE ID",
                 expectedPowCheId,
                 underTest.resolvePowCheId(qcPowVh));
    assertEquals("POW map should hold expected POW Max PM",
                 expectedPowMaxPm,
                 underTest.resolvePowMaxPm(qcPowVh));

    verify(dataAccessor, qcPowVh);
  }

  @Test
  public void testInitPowMapWithNullMaxPm() {
    Long expectedPowCheId = 1L;
    // 6 is the value the config provider returns below. It is the fallback used when the holder
    // has no max PMs.
    int expectedPowMaxPm = 6;

    Long chePoolGkey = 1L;
    IHtSchedulerModel model = new HtSchedulerModel(chePoolGkey, new Date());
    IHtSchedulerDataProviderContext ctx = new HtSchedulerDataProviderContext();
    IHtSchedulerDataAccessor dataAccessor = createMock(IHtSchedulerDataAccessor.class);
    // Only this initPows test supplies a config provider, because only the null max-PMs path needs
    // the default value.
    IHtSchedulerConfigProvider configProviderMock = createMock(IHtSchedulerConfigProvider.class);
    ValueHolder qcPowVh = createMock(ValueHolder.class);

    PointOfWorkComponent underTest = new PointOfWorkComponent();

    ctx.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    ctx.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, dataAccessor);
    ctx.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProviderMock);
    underTest.setContext(ctx);

    expect(dataAccessor.findPows(chePoolGkey)).andReturn(ImmutableMap.of(expectedPowCheId, qcPowVh));
    expect(qcPowVh.getFieldValue(ArgoField.POINTOFWORK_CHE_ID)).andReturn(expectedPowCheId).times(2);
    // Both reads of max PMs return null, so each one falls back to the config default. That is why
    // getDefaultMaxPmPerPow is expected twice.
    expect(qcPowVh.getFieldValue(ArgoField.POINTOFWORK_MAXIMUM_PMS)).andReturn(null).times(2);
    expect(qcPowVh.getFieldValue(ArgoField.POINTOFWORK_IS_RAIL_POW)).andReturn(false).times(1);
    // The default 6 is an int. The assertion widens it to long and compares it with the int value
    // of the resolved max PMs.
    expect(configProviderMock.getDefaultMaxPmPerPow()).andReturn(6).times(2);

    replay(dataAccessor, configProviderMock, qcPowVh);

    underTest.initPows();

    assertEquals("POW map should hold expected POW CHE ID",
                 expectedPowCheId,
                 underTest.resolvePowCheId(qcPowVh));
    assertEquals("POW map should hold expected POW Max PM",
                 (long) expectedPowMaxPm,
                 underTest.resolvePowMaxPm(qcPowVh).intValue());

    verify(dataAccessor, qcPowVh);
  }

  @Test
  public void testNoPows() {
    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
    IHtSchedulerDataProviderContext ctx = new HtSchedulerDataProviderContext();

    // Partial mock: initQcMap, findPows and populateCurrentWorkQueue are stubbed while doRun runs
    // for real. doRun therefore needs no data accessor in the context.
    PointOfWorkComponent underTest = createMockBuilder(PointOfWorkComponent.class)
        .addMockedMethod("initQcMap")
        .addMockedMethod("findPows")
        .addMockedMethod("populateCurrentWorkQueue")
        .createMock();

    ctx.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    underTest.setContext(ctx);

    // Calling a mocked method before replay records an expectation instead of running it. doRun
    // must call initQcMap exactly once.
    underTest.initQcMap();
    expectLastCall();

    // anyObject matches whatever pool key doRun passes, and the cast supplies the parameter type
    // for the matcher. The empty map is the case under test.
    underTest.findPows((Serializable) anyObject());
    expectLastCall().andReturn(ImmutableMap.of());

    // anyTimes allows zero or more calls, so the test passes whether or not doRun calls
    // populateCurrentWorkQueue when there are no POWs.
    underTest.populateCurrentWorkQueue();
    expectLastCall().anyTimes();

    replay(underTest);

    underTest.doRun();

    // With no POWs, every list and the status map must stay empty, so doRun must handle an empty
    // result without creating entries.
    assertTrue("No pow gkeys should exist on the model", model.getAllPowGkeys().isEmpty());
    assertTrue("No vessel pow gkeys should exist on the model", model.getVesselPowGkeys().isEmpty());
    assertTrue("No yard pow gkeys should exist on the model", model.getYardPowGkeys().isEmpty());
    assertTrue("No rail pow gkeys should exist on the model", model.getRailPowGkeys().isEmpty());
    assertTrue("No pow statuses should exist on the model", model.getPowStatusMap().isEmpty());

    verify(underTest);
  }


  @Test
  public void testOneYardPow() {
    Long expectedPowGkey = 2L;
    Long expectedPowCheId = 3L;
    Integer expectedPowMaxPm = 11;

    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
    IHtSchedulerDataProviderContext ctx = new HtSchedulerDataProviderContext();

    // Besides the collaborators of doRun, the resolvers and isRailPow are stubbed. Classification
    // then depends only on the values returned below, not on the holder's fields.
    PointOfWorkComponent underTest = createMockBuilder(PointOfWorkComponent.class)
        .addMockedMethod("initQcMap")
        .addMockedMethod("findPows")
        .addMockedMethod("resolveQcCheGkey")
        .addMockedMethod("resolveQcCheShortName")
        .addMockedMethod("isRailPow")
        .addMockedMethod("resolvePowMaxPm")
        .addMockedMethod("populateCurrentWorkQueue")
        .addMockedMethod("resolvePowCheId")
        .createMock();

    ctx.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    underTest.setContext(ctx);

    underTest.initQcMap();
    expectLastCall();

    underTest.populateCurrentWorkQueue();
    expectLastCall().anyTimes();

    // powVh serves both as the value in the findPows map and as the argument the stubbed resolvers
    // match on.
    ValueHolder powVh = createMock(ValueHolder.class);
    expect(powVh.getFieldValue(ArgoField.POINTOFWORK_CHE_ID)).andReturn(expectedPowCheId);
    expect(powVh.getFieldValue(ArgoField.POINTOFWORK_MAXIMUM_PMS)).andReturn(expectedPowMaxPm);

    // Key 2 is the POW gkey expected in the model lists. The holder's CHE id is 3, a different
    // number, so the assertions can tell the gkey apart from the CHE id.
    expect(underTest.findPows((Serializable) anyObject()))
        .andReturn(ImmutableMap.of(expectedPowGkey, powVh))
        .anyTimes();

    // A null QC gkey and a null name for CHE id 3, together with isRailPow returning false, is the
    // combination doRun is expected to file as a yard POW.
    expect(underTest.resolveQcCheGkey(expectedPowCheId)).andReturn(null).anyTimes();
    expect(underTest.resolveQcCheShortName(expectedPowCheId)).andReturn(null).anyTimes();
    expect(underTest.isRailPow(powVh)).andReturn(false).anyTimes();
    expect(underTest.resolvePowCheId(powVh)).andReturn(expectedPowCheId).anyTimes();
    expect(underTest.resolvePowMaxPm(powVh)).andReturn(expectedPowMaxPm).anyTimes();

    replay(underTest);

    underTest.doRun();

    // Expected result: gkey 2 appears in the all-POW list and in the yard list, nothing appears in
    // the vessel or rail lists, and no status entry is created.
    assertEquals("One pow gkey should exist on the model",
                 1L,
                 model.getAllPowGkeys().size());
    assertEquals("Expected pow gkey should exist on the model",
                 expectedPowGkey,
                 model.getAllPowGkeys().get(0));
    assertTrue("No vessel pow gkeys should exist on the model",
               model.getVesselPowGkeys().isEmpty());
    assertEquals("One yard pow gkey should exist on the model",
                 1L,
                 model.getYardPowGkeys().size());
    assertTrue("No rail pow gkeys should exist on the model",
               model.getRailPowGkeys().isEmpty());
    assertEquals("Expected yard pow gkey should exist on the model",
                 expectedPowGkey,
                 model.getYardPowGkeys().get(0));
    assertTrue("No pow statuses should exist on the model",
               model.getPowStatusMap().isEmpty());

    verify(underTest);
  }


  @Test
  public void testOneVesselPow() {
    Long expectedPowGkey = 2L;
    Long expectedPowCheId = 3L;
    Long expectedQcCheGkey = 4L;
    String expectedQcShortName = "QC";
    int expectedMaxPmPerPow = 11;

    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
    IHtSchedulerDataProviderContext ctx = new HtSchedulerDataProviderContext();

    // Unlike the doRun tests, this one calls initPows directly, so initQcMap and
    // populateCurrentWorkQueue need no stubs.
    PointOfWorkComponent underTest = createMockBuilder(PointOfWorkComponent.class)
        .addMockedMethod("findPows")
        .addMockedMethod("resolveQcCheGkey")
        .addMockedMethod("resolveQcCheShortName")
        .addMockedMethod("resolvePowMaxPm")
        .addMockedMethod("resolvePowCheId")
        .addMockedMethod("isRailPow")
        .createMock();

    ctx.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    underTest.setContext(ctx);

    ValueHolder powVh = createMock(ValueHolder.class);
    expect(powVh.getFieldValue(ArgoField.POINTOFWORK_CHE_ID)).andReturn(expectedPowCheId);
    expect(powVh.getFieldValue(ArgoField.POINTOFWORK_MAXIMUM_PMS)).andReturn(expectedMaxPmPerPow);

    expect(underTest.findPows((Serializable) anyObject()))
        .andReturn(ImmutableMap.of(expectedPowGkey, powVh))
        .anyTimes();

    // Here CHE id 3 resolves to QC gkey 4 and the name "QC". With the rail flag false, initPows
    // must file gkey 2 as a vessel POW and build its status from these two values.
    expect(underTest.resolveQcCheGkey(expectedPowCheId)).andReturn(expectedQcCheGkey).anyTimes();
    expect(underTest.resolveQcCheShortName(expectedPowCheId)).andReturn(expectedQcShortName).anyTimes();
    expect(underTest.isRailPow(powVh)).andReturn(false).anyTimes();
    expect(underTest.resolvePowCheId(powVh)).andReturn(expectedPowCheId).anyTimes();
    expect(underTest.resolvePowMaxPm(powVh)).andReturn(expectedMaxPmPerPow).anyTimes();

    replay(underTest);

    underTest.initPows();

    assertEquals("One pow gkey should exist on the model",
                 1L,
                 model.getAllPowGkeys().size());

    assertEquals("One vessel pow gkey should exist on the model",
                 1L,
                 model.getVesselPowGkeys().size());
    assertEquals("Vessel pow gkey should match expected",
                 expectedPowGkey,
                 model.getVesselPowGkeys().get(0));
    assertTrue("No yard pow gkeys should exist on the model",
               model.getYardPowGkeys().isEmpty());
    assertTrue("No rail pow gkeys should exist on the model",
               model.getRailPowGkeys().isEmpty());

    // The status is keyed by POW gkey 2. Its QC name and QC gkey come from the stubbed resolvers,
    // not from the holder.
    assertNotNull("One pow status should exist on the model",
                  model.getPowStatus(expectedPowGkey));
    assertEquals("Pow status QC name should match expected",
                 expectedQcShortName,
                 model.getPowStatus(expectedPowGkey).getQcName());
    assertEquals("QC Che gkey should match expected",
                 expectedQcCheGkey,
                 model.getPowStatus(expectedPowGkey).getQcGkey());

    verify(underTest);
  }


  @Test
  public void testInactiveQcPow() {
    Long expectedPowGkey = 2L;
    Long expectedQcCheGkey = 3L;
    int expectedMaxPmPerPow = 11;

    ICraneInventoryProvider craneInventoryProviderMock = createMock(ICraneInventoryProvider.class);
    IHtSchedulerDataAccessor dataAccessor = createMock(IHtSchedulerDataAccessor.class);
    IHtSchedulerConfigProvider configProviderMock = createMock(IHtSchedulerConfigProvider.class);

    // Only getCraneInventoryProvider is stubbed. collectQcPowStatus runs its real code against the
    // accessor and config provider taken from the context.
    PointOfWorkComponent underTest = createMockBuilder(PointOfWorkComponent.class)
        .addMockedMethod("getCraneInventoryProvider")
        .createMock();

    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
    IHtSchedulerDataProviderContext ctx = new HtSchedulerDataProviderContext();

    // An occupant in the PortalTrolley slot with reference "ref", and every other argument null or
    // false.
    CranePositionOccupant expectedCranePositionOccupant = new CranePositionOccupant(null,
                                                                                    null,
                                                                                    CraneSlotTypeEnum.PortalTrolley,
                                                                                    null,
                                                                                    null,
                                                                                    "ref",
                                                                                    null,
                                                                                    false,
                                                                                    null,
                                                                                    null,
                                                                                    null,
                                                                                    null);
    // collectQcPowStatus works on statuses already on the model, so the map must be filled before
    // the call. It holds one entry for POW 2 with QC name "QC" and QC gkey 3.
    model.setPowStatusMap(ImmutableMap.of(expectedPowGkey, new QcPowOccupancyStatus(expectedPowGkey, "QC", expectedQcCheGkey, 11)));

    ctx.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    ctx.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, dataAccessor);
    ctx.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProviderMock);
    underTest.setContext(ctx);

    // getCraneInventoryProvider is recorded twice, each time returning the same mock.
    // collectQcPowStatus must therefore fetch the provider exactly twice in total.
    underTest.getCraneInventoryProvider();
    expectLastCall().andReturn(craneInventoryProviderMock);

    // findOccupants maps POW 2 to the single portal-trolley occupant. The raw List casts let
    // anyObject match both list arguments.
    expect(craneInventoryProviderMock.findOccupants((List) anyObject(), (List) anyObject()))
        .andReturn(ImmutableMap.of(expectedPowGkey, ImmutableList.of(expectedCranePositionOccupant)));

    underTest.getCraneInventoryProvider();
    expectLastCall().andReturn(craneInventoryProviderMock);

    // Reports two free platform positions for POW 2. Any map argument is accepted.
    expect((craneInventoryProviderMock.getPowAvailablePlatformPosCountMap((Map) anyObject())))
        .andReturn(ImmutableMap.of(expectedPowGkey, 2));

    // The activity timeout must be read from the config exactly once during this run.
    expect(configProviderMock.getQcActivityTimeoutInSeconds()).andReturn(240);

    // The case under test: with no latest activity time for the QC, the status must end up not
    // deemed active.
    expect(dataAccessor.findLatestActivityTimeForQc(anyInt(), anyString(), anyInt())).andReturn(null);
    replay(craneInventoryProviderMock, dataAccessor, configProviderMock, underTest);

    // Updates the existing status for gkey 2 in place. The QC gkey 3 must survive, and the map
    // must still hold one entry.
    underTest.collectQcPowStatus();

    assertEquals("One pow status should exist on the model",
                 1L,
                 model.getPowStatusMap().size());

    assertEquals("Expected pow status should exist on the model",
                 expectedQcCheGkey,
                 model.getPowStatus(expectedPowGkey).getQcGkey());
    assertFalse("Pow should not be active",
                model.getPowStatus(expectedPowGkey).isQcDeemedToBeActive());

    // All four mocks are verified, including the partial mock. Each provider fetch, occupant and
    // count lookup, config read and activity lookup must have happened.
    verify(craneInventoryProviderMock, dataAccessor, configProviderMock, underTest);

  }


  @Test
  public void testQcPowWithOccupiedPortalTrolley() {
    Long expectedPowGkey = 2L;
    Long expectedQcCheGkey = 3L;
    int expectedMaxPmPerPow = 11;

    ICraneInventoryProvider craneInventoryProviderMock = createMock(ICraneInventoryProvider.class);
    IHtSchedulerDataAccessor dataAccessor = createMock(IHtSchedulerDataAccessor.class);
    IHtSchedulerConfigProvider configProviderMock = createMock(IHtSchedulerConfigProvider.class);

    PointOfWorkComponent underTest = createMockBuilder(PointOfWorkComponent.class)
        .addMockedMethod("getCraneInventoryProvider")
        .createMock();

    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
    IHtSchedulerDataProviderContext ctx = new HtSchedulerDataProviderContext();

    CranePositionOccupant expectedCranePositionOccupant = new CranePositionOccupant(null,
                                                                                    null,
                                                                                    CraneSlotTypeEnum.PortalTrolley,
                                                                                    null,
                                                                                    null,
                                                                                    "ref",
                                                                                    null,
                                                                                    false,
                                                                                    null,
                                                                                    null,
                                                                                    null,
                                                                                    null);
    model.setPowStatusMap(ImmutableMap.of(expectedPowGkey, new QcPowOccupancyStatus(expectedPowGkey, "QC", expectedQcCheGkey, 11)));

    ctx.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    ctx.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, dataAccessor);
    ctx.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProviderMock);
    underTest.setContext(ctx);

    underTest.getCraneInventoryProvider();
    expectLastCall().andReturn(craneInventoryProviderMock);

    expect(craneInventoryProviderMock.findOccupants((List) anyObject(), (List) anyObject()))
        .andReturn(ImmutableMap.of(expectedPowGkey, ImmutableList.of(expectedCranePositionOccupant)));

    underTest.getCraneInventoryProvider();
    expectLastCall().andReturn(craneInventoryProviderMock);

    expect((craneInventoryProviderMock.getPowAvailablePlatformPosCountMap((Map) anyObject())))
        .andReturn(ImmutableMap.of(expectedPowGkey, 2));

    expect(configProviderMock.getQcActivityTimeoutInSeconds()).andReturn(240);

    // An activity time of the current moment, checked against the 240-second timeout, is expected
    // to leave the QC deemed active.
    expect(dataAccessor.findLatestActivityTimeForQc(anyInt(), anyString(), anyInt())).andReturn(new Date());
    replay(craneInventoryProviderMock, dataAccessor, configProviderMock, underTest);

    underTest.collectQcPowStatus();

    assertEquals("One pow status should exist on the model",
                 1L,
                 model.getPowStatusMap().size());

    assertNotNull("Expected pow status shold exist on the model",
                  model.getPowStatus(expectedPowGkey));
    assertTrue("Pow should be active",
               model.getPowStatus(expectedPowGkey).isQcDeemedToBeActive());

    // The count of 2 comes straight from getPowAvailablePlatformPosCountMap for gkey 2.
    assertEquals("Platform positions should be available",
                 2L,
                 model.getPowStatus(expectedPowGkey).getPlatformPosAvailableCount());

    // The portal-trolley occupant returned by findOccupants must mark the trolley as unavailable
    // on the status.
    assertFalse("Portal trolley should be unavailable",
                model.getPowStatus(expectedPowGkey).isPortalTrolleyAvailable());

    verify(craneInventoryProviderMock, dataAccessor, configProviderMock, underTest);
  }


  @Test
  public void testOneRailPow() {
    Long expectedPowGkey = 2L;
    Long expectedPowCheId = 3L;
    String expectedPowName = "RMG";
    long expectedMaxPmPerPow = 11L;

    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
    IHtSchedulerDataProviderContext ctx = new HtSchedulerDataProviderContext();

    // isRailPow, resolvePowCheId and resolvePowMaxPm are not stubbed here, so their real code
    // reads powVh. That is why powVh is replayed and allows each field to be read any number of
    // times.
    PointOfWorkComponent underTest = createMockBuilder(PointOfWorkComponent.class)
        .addMockedMethod("initQcMap")
        .addMockedMethod("findPows")
        .addMockedMethod("resolveQcCheGkey")
        .addMockedMethod("populateCurrentWorkQueue")
        .addMockedMethod("resolveQcCheShortName")
        .createMock();

    ctx.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    underTest.setContext(ctx);

    underTest.initQcMap();
    expectLastCall();

    underTest.populateCurrentWorkQueue();
    expectLastCall().anyTimes();

    ValueHolder powVh = createMock(ValueHolder.class);
    expect(powVh.getFieldValue(ArgoField.POINTOFWORK_CHE_ID)).andReturn(expectedPowCheId).anyTimes();
    // Max PMs comes back as the Long 11L, so the real resolvePowMaxPm must be able to handle a
    // Long value.
    expect(powVh.getFieldValue(ArgoField.POINTOFWORK_MAXIMUM_PMS)).andReturn(expectedMaxPmPerPow).anyTimes();
    // The name "RMG" must reach the model's rail entry and come back out through
    // getRailPow(gkey).getPowName().
    expect(powVh.getFieldValue(ArgoField.POINTOFWORK_NAME)).andReturn(expectedPowName).anyTimes();
    // The rail flag true, read by the real isRailPow, is what sends gkey 2 to the rail list.
    expect(powVh.getFieldValue(ArgoField.POINTOFWORK_IS_RAIL_POW)).andReturn(true).anyTimes();

    expect(underTest.findPows((Serializable) anyObject()))
        .andReturn(ImmutableMap.of(expectedPowGkey, powVh))
        .anyTimes();

    // The QC lookups return null for CHE id 3, so no QC is linked to this POW.
    expect(underTest.resolveQcCheGkey(expectedPowCheId)).andReturn(null).anyTimes();
    expect(underTest.resolveQcCheShortName(expectedPowCheId)).andReturn(null).anyTimes();

    replay(underTest, powVh);

    underTest.doRun();

    assertEquals("One pow gkey should exist on the model",
                 1L,
                 model.getAllPowGkeys().size());
    assertEquals("Expected pow gkey should exist on the model",
                 expectedPowGkey,
                 model.getAllPowGkeys().get(0));
    assertTrue("No vessel pow gkeys should exist on the model",
               model.getVesselPowGkeys().isEmpty());
    assertTrue("No yard pow gkeys should exist on the model",
               model.getYardPowGkeys().isEmpty());

    // Gkey 2 must appear only in the all-POW list and the rail list, and no status entry is
    // created for it.
    assertEquals("One rail gkey should exist on the model",
                 1L,
                 model.getRailPowGkeys().size());
    assertEquals("Expected rail pow gkey should exist on the model",
                 expectedPowGkey,
                 model.getRailPowGkeys().get(0));
    assertTrue("No pow statuses should exist on the model",
               model.getPowStatusMap().isEmpty());
    assertEquals("Pow rail name should match expected",
                 expectedPowName,
                 model.getRailPow(expectedPowGkey).getPowName());

    // Also verifies powVh, but anyTimes lets each of its fields be read any number of times,
    // including zero.
    verify(underTest, powVh);
  }
}
