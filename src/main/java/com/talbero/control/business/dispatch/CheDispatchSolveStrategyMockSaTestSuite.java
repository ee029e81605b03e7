/*
 * JUnit tests that load a Groovy dispatch strategy script through GroovyHelper and check its
 * decisions with EasyMock mocks. Each test records expectations on mocked chassis, work
 * assignments, value holders and persistence, then replays them. Script methods named in the array
 * given to GroovyHelper.create get their returns recorded with groovyHelper.expect, so only the
 * method under test runs its real logic. Replacement beans and a mock HibernateApi are installed
 * before the named method is called with invokeMethod. Each test ends by verifying every replayed
 * mock and, where expectations were recorded, the helper too, so a call the script skips fails the
 * test.
 */
package com.talbero.control.business.dispatch;

import com.google.common.collect.Lists;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.framework.util.internationalization.PropertyKeyImpl;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFake;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * All tests point GroovyHelper at the same script path, and each builds its own mocks, so no state
 * is shared between tests.
 */
public class CheDispatchSolveStrategyMockSaTestSuite extends TestCase {
    /**
     * A pending reposition wa is cancelled through the control dispatcher when it should get cancelled for AHT.
     */
    public void testRequestCancelPendingRepositionWaIfNecessary() throws BizViolation {
        // The AGV mock only reports its kind; that kind's name also builds the expected cancel
        // reason below.
        Che agv = (Che) createMock(Che.class);
        expect(agv.getCheKindEnum()).andReturn(CheKindEnum.AGV).atLeastOnce();
        replay(agv);

        WorkAssignment repositionWa = (WorkAssignment) createMock(WorkAssignment.class);
        // A pending, plain reposition WA that is not a preposition for a delayed WA is the case
        // that should lead to a cancel request.
        expect(repositionWa.getWorkassignmentStatusEnum()).andReturn(WaStatusEnum.PENDING_DISPATCH).atLeastOnce();
        expect(repositionWa.isRepositionWorkAssignment()).andReturn(true).atLeastOnce();
        expect(repositionWa.isPrepositionForDelayedWa()).andReturn(false).atLeastOnce();
        List<WorkAssignment> agvRelatedWaList = Lists.newArrayList(repositionWa);
        replay(repositionWa);

        IControlDispatcher mockControlDispatcher = (IControlDispatcher) createMock(IControlDispatcher.class);
        // EasyMock compares arguments with equals, so this text must match the reason the script
        // passes character for character. For an AGV it reads "Pending repositioning " plus the
        // AGV kind name plus " cancel". agv is already replayed here, so this call counts as one
        // of its recorded uses.
        String cancelReason = "Pending repositioning " + agv.getCheKindEnum().getName() + " cancel";
        mockControlDispatcher.requestDispatchCancel(repositionWa, cancelReason);
        expectLastCall().atLeastOnce();
        replay(mockControlDispatcher);

        String cheDispatcherGroovyFilePath = "extension/system/dispatch/CheDispatchSolveStrategy.groovy";
        // Stubbing shouldRepositionWaGetCancelledForAht to return true makes the cancel condition
        // hold without running the battery and WA checks.
        GroovyHelper groovyHelper = GroovyHelper.create(cheDispatcherGroovyFilePath, new String[]{"shouldRepositionWaGetCancelledForAht"});
        groovyHelper.expect("shouldRepositionWaGetCancelledForAht", agv, agvRelatedWaList).andReturn(true).atLeastOnce();
        groovyHelper.replay();
        // The mock replaces the "autoControlDispatcher" bean, so the cancel request reaches the
        // mock and nothing real is dispatched.
        groovyHelper.overrideBean(BeanFactoryKeyEnum.ROASTERY, "autoControlDispatcher", mockControlDispatcher);
        groovyHelper.invokeMethod("requestCancelPendingUnknownRepositionServicingWaIfNecessary", agv, agvRelatedWaList);
        groovyHelper.verify();
        verify(agv, repositionWa, mockControlDispatcher);
    }

    public void testShouldRepositionWaGetCancelledForAht() {
        // AGV is green with an active productive WA
        Che agv = (Che) createMock("agv", Che.class);
        // getCheLastKnownLocPos and isOnline use anyTimes, so the script may call them or not. The
        // charging flag and energy state must each be read at least once.
        expect(agv.getCheLastKnownLocPos()).andReturn(null).anyTimes();
        expect(agv.isOnline()).andReturn(true).anyTimes();
        expect(agv.getCheIsCharging()).andReturn(false).atLeastOnce();
        expect(agv.getCheEnergyStateEnum()).andReturn(BatteryStateEnum.GREEN).atLeastOnce();
        replay(agv);

        WorkAssignment repositionWa = (WorkAssignment) createMock(WorkAssignment.class);
        List<WorkAssignment> waList = Lists.newArrayList(repositionWa);
        replay(repositionWa);

        String cheDispatcherGroovyFilePath = "extension/system/dispatch/CheDispatchSolveStrategy.groovy";
        // activeProductiveWaExists is stubbed to return true for the one-element list. With a
        // green AGV that is not charging, the cancel result then depends on that check alone.
        GroovyHelper groovyHelper = GroovyHelper.create(cheDispatcherGroovyFilePath, new String[]{"activeProductiveWaExists"});
        groovyHelper.expect("activeProductiveWaExists", waList).andReturn(true).atLeastOnce();
        groovyHelper.replay();
        // The script's Object result is cast to Boolean before the assertion.
        assertTrue("reposition WA should get cancelled because an active productive WA exists for the agv"
                , (Boolean) groovyHelper.invokeMethod("shouldRepositionWaGetCancelledForAht", agv, waList));
        groovyHelper.verify();
        verify(agv, repositionWa);

        // AGV is yellow and currently charging
        Che agv1 = (Che) createMock("agv", Che.class);
        expect(agv1.getCheLastKnownLocPos()).andReturn(null).anyTimes();
        expect(agv1.isOnline()).andReturn(true).anyTimes();
        expect(agv1.getCheIsCharging()).andReturn(true).atLeastOnce();
        expect(agv1.getCheEnergyStateEnum()).andReturn(BatteryStateEnum.YELLOW).atLeastOnce();
        replay(agv1);
        String cheDispatcherGroovyFilePath1 = "extension/system/dispatch/CheDispatchSolveStrategy.groovy";
        // No script methods are stubbed here, so the whole decision runs for real on an empty WA
        // list.
        GroovyHelper groovyHelper1 = GroovyHelper.create(cheDispatcherGroovyFilePath1);
        assertTrue("reposition WA should get cancelled because the agv is yellow and charging"
                , (Boolean) groovyHelper1.invokeMethod("shouldRepositionWaGetCancelledForAht", agv1, Lists.newArrayList()));
        verify(agv1);
    }

    public void testServiceWaWithChargingStationDestinationDoesNotGetRejectedForYellowChargingAgvs() throws BizViolation {
        // The AGV mock has no expectations and is only passed as an argument, including to the
        // stubbed method.
        Che agv = (Che) createMock(Che.class);

        WorkAssignment serviceWa = (WorkAssignment) createMock(WorkAssignment.class);
        // A pending servicing WA that is not a reposition WA, so the script takes the servicing
        // branch rather than the reposition one.
        expect(serviceWa.getWorkassignmentStatusEnum()).andReturn(WaStatusEnum.PENDING_DISPATCH).atLeastOnce();
        expect(serviceWa.isRepositionWorkAssignment()).andReturn(false).atLeastOnce();
        expect(serviceWa.isServicingWorkAssignment()).andReturn(true).atLeastOnce();
        List<WorkAssignment> agvRelatedWaList = Lists.newArrayList(serviceWa);
        replay(serviceWa);

        AbstractBin destAbsBin = org.easymock.EasyMock.createMock("destAbsBin", AbstractBin.class);
        // The WA's destination is reached through the chain WA to drive instruction to LocPosition
        // to bin. The yard utilities then report that bin as a charging transfer point.
        LocPosition destLocPosition = new LocPosition();
        destLocPosition.setPosBin(destAbsBin);
        IArgoYardUtils mockYardUtils = org.easymock.EasyMock.createMock("yardUtils", IArgoYardUtils.class);
        // isBinChargingTp must be called at least once with exactly this bin, so the script has to
        // look up the servicing WA's destination.
        expect(mockYardUtils.isBinChargingTp(destAbsBin)).andReturn(true).atLeastOnce();
        replay(mockYardUtils);
        DriveInstruction serviceDi = org.easymock.EasyMock.createMock("serviceDi", DriveInstruction.class);
        expect(serviceDi.getDiPosition()).andReturn(destLocPosition).atLeastOnce();
        replay(serviceDi);
        IControlFinder mockControlFinder = org.easymock.EasyMock.createMock("controlFinder", IControlFinder.class);
        // The finder returns the drive instruction for this WA; its getDiPosition supplies the
        // destination built above.
        expect(mockControlFinder.findDriveInstructionForWorkAssignment(serviceWa)).andReturn(serviceDi).atLeastOnce();
        replay(mockControlFinder);

        String cheDispatcherGroovyFilePath = "extension/system/dispatch/CheDispatchSolveStrategy.groovy";
        GroovyHelper groovyHelper = GroovyHelper.create(cheDispatcherGroovyFilePath, new String[]{"shouldRepositionWaGetCancelledForAht"});
        groovyHelper.expect("shouldRepositionWaGetCancelledForAht", agv, agvRelatedWaList).andReturn(true).atLeastOnce();
        groovyHelper.replay();
        // Both lookup beans are replaced by name so the script reaches the mocks. No control
        // dispatcher bean is overridden in this test.
        groovyHelper.overrideBean(BeanFactoryKeyEnum.ROASTERY, "argoYardUtils", mockYardUtils);
        groovyHelper.overrideBean(BeanFactoryKeyEnum.ROASTERY, "controlFinder", mockControlFinder);
        groovyHelper.invokeMethod("requestCancelPendingUnknownRepositionServicingWaIfNecessary", agv, agvRelatedWaList);
        // Verifying serviceDi, the finder and the yard utilities checks that the full destination
        // lookup happened even though the reposition check is stubbed to true.
        verify(serviceWa, serviceDi, mockControlFinder, mockYardUtils);
        groovyHelper.verify();
    }

    public void testDispatchToNextAscMoveInSeqIfDispatchThrowsException() {
        Che mockAsc = (Che) createMock(Che.class);
        // The gkey goes into the script and comes back through the mocked
        // HibernateApi.get(Che.class, 1), which returns mockAsc. mockAsc is then the chassis
        // passed to dispatchMoveToAsc.
        long ascGkey = 1;
        Serializable entityPkey = 2;
        ValueHolder mockValueHolder = (ValueHolder) createMock(ValueHolder.class);
        // With no count given, EasyMock expects exactly one call to getEntityPrimaryKey.
        expect(mockValueHolder.getEntityPrimaryKey()).andReturn(entityPkey);

        // A BizFailure built from a test property key with no parameters, thrown by the stubbed
        // dispatch.
        BizFailure testFailure = BizFailure.create(new PropertyKeyImpl("TEST_VIOLATION"), null);
        HibernateApi mockHibernateApi = (HibernateApi) createMock("hibernateAi", HibernateApi.class);
        expect(mockHibernateApi.get(Che.class, ascGkey)).andReturn(mockAsc);
        // The fake collector is what the stubbed getThreadMessageCollector returns. Because that
        // stub expects at least one call, the failure path must fetch the thread's collector.
        MessageCollector mc = new MessageCollectorFake();

        String cheDispatcherGroovyFilePath = "extension/system/dispatch/CheDispatchSolveStrategy.groovy";
        GroovyHelper groovyHelper = GroovyHelper.create(cheDispatcherGroovyFilePath, new String[]{"dispatchMoveToAsc", "getThreadMessageCollector"});
        // Every call to dispatchMoveToAsc with these two arguments throws, so the test drives the
        // exception path of the sequencing method.
        groovyHelper.expect("dispatchMoveToAsc", mockAsc, mockValueHolder).andThrow(testFailure).atLeastOnce();
        groovyHelper.expect("getThreadMessageCollector").andReturn(mc).atLeastOnce();
        // The mock HibernateApi is installed before replay so the script's Che lookup by gkey uses
        // it.
        groovyHelper.overrideHibernateApi(mockHibernateApi);
        groovyHelper.replay();

        replay(mockAsc, mockValueHolder, mockHibernateApi);
        // Arguments are the ASC gkey, the move holder and null for the third parameter. A thrown
        // dispatch is expected to give false, not to spread the exception.
        boolean result = (Boolean) groovyHelper.invokeMethod("nextSequencedMoveDispatchedToIdleAsc", ascGkey, mockValueHolder, null);
        assertFalse("CheDispatchSolveStrategey.nextSequencedMoveDispatchedToIdleAsc should return false if dispatch fails with an exception",result);
        verify(mockAsc, mockValueHolder, mockHibernateApi);
        groovyHelper.verify();
    }

    /**
     * Same setup as the exception test, except that dispatch returns false instead of throwing.
     */
    public void testDispatchToNextAscMoveInSeqIfDispatchOfCurrentMoveFails() {
        Che mockAsc = (Che) createMock(Che.class);
        long ascGkey = 1;
        Serializable entityPkey = 2;
        ValueHolder mockValueHolder = (ValueHolder) createMock(ValueHolder.class);
        expect(mockValueHolder.getEntityPrimaryKey()).andReturn(entityPkey);

        HibernateApi mockHibernateApi = (HibernateApi) createMock("hibernateApi", HibernateApi.class);
        expect(mockHibernateApi.get(Che.class, ascGkey)).andReturn(mockAsc);

        String cheDispatcherGroovyFilePath = "extension/system/dispatch/CheDispatchSolveStrategy.groovy";
        GroovyHelper groovyHelper = GroovyHelper.create(cheDispatcherGroovyFilePath, new String[]{"dispatchMoveToAsc"});
        // A plain false from dispatchMoveToAsc must also make the sequencing method return false.
        groovyHelper.expect("dispatchMoveToAsc", mockAsc, mockValueHolder).andReturn(false).atLeastOnce();
        groovyHelper.overrideHibernateApi(mockHibernateApi);
        groovyHelper.replay();

        replay(mockAsc, mockValueHolder, mockHibernateApi);
        boolean result = (Boolean) groovyHelper.invokeMethod("nextSequencedMoveDispatchedToIdleAsc", ascGkey, mockValueHolder, null);
        // The assertion text names the exception case, but in this test dispatch only returns
        // false.
        assertFalse("CheDispatchSolveStrategey.nextSequencedMoveDispatchedToIdleAsc should return false if dispatch fails with an exception",result);
        verify(mockAsc, mockValueHolder, mockHibernateApi);
        groovyHelper.verify();
    }

    public void testNoDispatchWhenDifferentCheonAscMove(){
        Che che = (Che)createMock(Che.class);
        // The chassis gkey is 1. The AscMove loaded below reports crane gkey 2, so the crane check
        // does not match.
        expect(che.getCheGkey()).andReturn(1L).anyTimes();
        replay(che);

        long ascGkey = 1;
        Serializable entityPkey = 1;
        ValueHolder ascMoveHolder = (ValueHolder)createMock(ValueHolder.class);
        // The holder's primary key 1 is what the script uses to load the AscMove through
        // HibernateApi.get(AscMove.class, 1L).
        expect(ascMoveHolder.getEntityPrimaryKey()).andReturn(entityPkey);
        // The start time, work instruction gkey and UFV gkey are each expected exactly once, so
        // the script must read all three fields before it decides.
        expect(ascMoveHolder.getFieldValue(ControlField.ASCMOVE_START_TIME)).andReturn(new Date());
        expect(ascMoveHolder.getFieldValue(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY)).andReturn(1L);
        expect(ascMoveHolder.getFieldValue(ControlField.ASCMOVE_UFV_GKEY)).andReturn(1L);
        replay(ascMoveHolder);

        AscMove mockAscMove = (AscMove)createMock(AscMove.class);
        expect(mockAscMove.getAscmoveCraneGkey()).andReturn(2L).anyTimes();
        replay(mockAscMove);

        HibernateApi mockHibernateApi = (HibernateApi)createMock("hibernateApi",HibernateApi.class);
        expect(mockHibernateApi.get(AscMove.class, 1L)).andReturn(mockAscMove);
        replay(mockHibernateApi);

        String cheDispatcherGroovyFilePath = "extension/system/dispatch/CheDispatchSolveStrategy.groovy";
        // No methods are stubbed and no helper expectations are recorded, so dispatchMoveToAsc
        // runs fully and only the plain mocks are verified.
        GroovyHelper groovyHelper = GroovyHelper.create(cheDispatcherGroovyFilePath);
        groovyHelper.overrideHibernateApi(mockHibernateApi);

        // With crane 2 against chassis 1, the expected result is true.
        boolean result = (Boolean)groovyHelper.invokeMethod("dispatchMoveToAsc",che,ascMoveHolder);
        assertTrue("CheDispatchSolveStrategy.dispatchMoveToAsc should true if the crane on Ascmove does not match the che gkey",result);
        verify(mockAscMove, che, ascMoveHolder, mockHibernateApi);
    }

    public void testNoDispatchWhenDifferentCheonWa(){
        // Here the chassis gkey 1 matches the AscMove crane gkey 1, so the crane check passes. The
        // result then depends on the work assignment's chassis.
        Che che1 = (Che)createMock(Che.class);
        expect(che1.getCheGkey()).andReturn(1L).anyTimes();
        replay(che1);

        Che che2 = (Che)createMock(Che.class);
        WorkAssignment wa = (WorkAssignment)createMock(WorkAssignment.class);
        // The WA belongs to che2 with gkey 2, which differs from che1's gkey 1. Expectations may
        // be recorded on che2 after wa's because no order is enforced before replay.
        expect(wa.getWorkassignmentChe()).andReturn(che2).anyTimes();
        expect(che2.getCheGkey()).andReturn(2L).anyTimes();
        replay(wa);
        replay(che2);

        long ascGkey = 1;
        Serializable entityPkey = 1;
        ValueHolder ascMoveHolder = (ValueHolder)createMock(ValueHolder.class);
        expect(ascMoveHolder.getEntityPrimaryKey()).andReturn(entityPkey);
        expect(ascMoveHolder.getFieldValue(ControlField.ASCMOVE_START_TIME)).andReturn(new Date());
        expect(ascMoveHolder.getFieldValue(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY)).andReturn(1L);
        expect(ascMoveHolder.getFieldValue(ControlField.ASCMOVE_UFV_GKEY)).andReturn(1L);
        replay(ascMoveHolder);

        AscMove mockAscMove = (AscMove)createMock(AscMove.class);
        expect(mockAscMove.getAscmoveCraneGkey()).andReturn(1L).anyTimes();
        // getAscmoveWorkAssignment is expected exactly once, so the script must read the move's WA
        // after the crane check passes.
        expect(mockAscMove.getAscmoveWorkAssignment()).andReturn(wa);
        replay(mockAscMove);

        HibernateApi mockHibernateApi = (HibernateApi)createMock("hibernateApi", HibernateApi.class);
        expect(mockHibernateApi.get(AscMove.class, 1L)).andReturn(mockAscMove);
        replay(mockHibernateApi);

        String cheDispatcherGroovyFilePath = "extension/system/dispatch/CheDispatchSolveStrategy.groovy";
        GroovyHelper groovyHelper = GroovyHelper.create(cheDispatcherGroovyFilePath);
        groovyHelper.overrideHibernateApi(mockHibernateApi);

        // With crane 1 matching and WA chassis 2 not matching, the expected result is true.
        boolean result = (Boolean)groovyHelper.invokeMethod("dispatchMoveToAsc",che1,ascMoveHolder);
        assertTrue("CheDispatchSolveStrategy.dispatchMoveToAsc should return true if the che on the wa does not match the che passed in",result);
        verify(mockAscMove, che1, che2, ascMoveHolder, wa, mockHibernateApi);
    }
}
