/*
 * Unit tests for AhtZoneProvider, run under PowerMock with EasyMock mocks and a static mock of
 * AgvModelHelper. They check four things: whether a failed move creation is recorded as a service
 * event, depending on the BizViolation key; how the zone's max PM is changed by the move kind in
 * its earliest queue; when the fetch crane move time is cleared; and the decision table of
 * shouldUpdateMoveEmt. The move-creation test shares state through fields: createMocks builds the
 * stub provider, the work instruction mock and the snapshot. The expectation on the throwing
 * static call must be recorded before replayAll, and the stub sets _serviceEventRecorded, which
 * the test then asserts on.
 */
package com.talbero.control.business.agv;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit3.PowerMockSuite;
import org.powermock.modules.junit4.PowerMockRunner;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.powermock.api.easymock.PowerMock.replayAll;

/**
 * Test class to run tests in {@link AhtZoneProvider} class with PowerMock mocks.
 *
 */

@RunWith(PowerMockRunner.class)
@PrepareForTest(value = {AgvModelHelper.class, LocPosition.class})
public class AhtZoneProviderMockSaTestSuite extends TestCase {
    // Passes the test method name to TestCase so the JUnit 3 runner can run each test method by
    // name.
    public AhtZoneProviderMockSaTestSuite(String inS) {
        super(inS);
    }

    // Wrapping the class in a PowerMockSuite loads it through PowerMock's class loader, so the
    // @PrepareForTest classes can be mocked, including the static mocking of AgvModelHelper in
    // createMocks.
    public static TestSuite suite() throws Exception {
        return new PowerMockSuite("Unit tests for " + AhtZoneProviderMockSaTestSuite.class.getSimpleName(), AhtZoneProviderMockSaTestSuite.class);
    }

    // Uses one violation key that must be recorded, then several keys that must not be. Each
    // findOrCreateMove call must handle the thrown violation itself, because any exception that
    // escapes fails the test.
    public void testFindOrCreateMove() throws Exception {
        createMocks();
        configureExpectConditionsOnThrowingMethod(_keyThatShouldResultInRecordingServiceEvent);
        replayAll();

        // The static createAhtMove mock throws here, so the only visible effect is whether the
        // stub's recording hook ran.
        _ahtZoneProviderStub.findOrCreateMove(_wiMock, _snapshot, true, null, null);
        assertTrue(_serviceEventRecorded);

        // Check whether the different BizViolations, while trying to create Move, result in the calling of recordServiceEventForMoveCreationFailure()
        // For the below BizViolations, the failure should not be recorded.
        for (PropertyKey key : _keysThatShouldNotResultInRecordingServiceEvent) {
            // Mocks are rebuilt and the flag reset on every pass, because replayed mocks take no
            // new expectations and a true left over from an earlier key would hide a wrong
            // recording.
            createMocks();
            _serviceEventRecorded = false;
            configureExpectConditionsOnThrowingMethod(key);
            replayAll();
            _ahtZoneProviderStub.findOrCreateMove(_wiMock, _snapshot, true, null, null);
            assertFalse(_serviceEventRecorded);
        }
    }

    /**
     * Helper method to test {@link AhtZoneProvider#modifyMaxPmByMoveKind(IAhtZone, AhtProblemSnapshot)} with specific configuration.
     *
     * @param inFirstWqMoveKind what move type to test with, either DSCH or LOAD
     * @param inExpectedMaxPm   what value the Max PM should be set at
     * @param inModifier        Max PM modifier to test
     */
    protected void createMocksAndAssertForMaxPm(String inFirstWqMoveKind, int inExpectedMaxPm, IAgvMaxPmModifier inModifier) {
        // The override gives modifyMaxPmByMoveKind a new, empty multiset on each call in place of
        // the base class's decrement map.
        final AhtZoneProvider zoneProvider = new AhtZoneProvider() {
            @Override
            protected Multiset<Long> getPowMaxPmDecrementMap() {
                return HashMultiset.create();
            }
        };

        // The zone starts at a max PM of 8, and both expected results are measured from this
        // value.
        final IAhtZone ahtZone = new AhtZone(1L, "QC01");
        ahtZone.setMaxPm(8L);
        final IAhtZoneQueue zoneQueue1 = createMock(AhtZoneQueue.class);
        final IAhtZoneQueue zoneQueue2 = createMock(AhtZoneQueue.class);
        // Queue 1 starts now and queue 2 five minutes later, so queue 1 is the earliest. Only
        // queue 1 has getMoveQueue stubbed on a strict mock, so the provider is expected to read
        // moves from that queue alone.
        expect(zoneQueue1.getQueueStartTime()).andReturn(ArgoUtils.timeNow()).anyTimes();
        expect(zoneQueue2.getQueueStartTime()).andReturn(DateUtils.addMinutes(ArgoUtils.timeNow(), 5)).anyTimes();
        ahtZone.getAgvZoneQueueMap().put(1L, zoneQueue1);
        ahtZone.getAgvZoneQueueMap().put(2L, zoneQueue2);

        final List<IAhtMove> mockMoveQueue1 = new ArrayList<IAhtMove>();
        List<IAhtMove> mockMoveQueue2 = new ArrayList<IAhtMove>();
        final IAhtMove mockMove1 = createNiceMock(AhtMove.class);
        final IAhtMove mockMove2 = createNiceMock(AhtMove.class);

        mockMoveQueue1.add(mockMove1);
        mockMoveQueue2.add(mockMove2);

        expect(mockMove1.getMoveKind()).andReturn(new MoveKind(inFirstWqMoveKind)).anyTimes();
        // The second queue holds a DSCH move, yet the LOAD case still expects 8, which shows that
        // moves outside the earliest queue must not affect the result.
        expect(mockMove2.getMoveKind()).andReturn(new MoveKind("DSCH")).anyTimes();
        expect(zoneQueue1.getMoveQueue()).andReturn(mockMoveQueue1).anyTimes();

        // AhtProblemSnapshot is a concrete class, so it is mocked through PowerMock; the snapshot
        // only supplies the config provider, which in turn returns the modifier under test.
        final AhtProblemSnapshot mockSnapshot = PowerMock.createMock(AhtProblemSnapshot.class);
        final IAhtSchedulerConfigurationProvider mockConfigProvider = createMock(IAhtSchedulerConfigurationProvider.class);

        expect(mockSnapshot.getConfigProvider()).andReturn(mockConfigProvider).anyTimes();
        expect(mockConfigProvider.getMaxPmModifier()).andReturn(inModifier).anyTimes();

        // The EasyMock mocks are passed in explicitly so that they are switched to replay together
        // with the PowerMock-created snapshot.
        replayAll(new Object[]{zoneQueue1, zoneQueue2, mockSnapshot, mockConfigProvider, mockMove1, mockMove2});
        zoneProvider.modifyMaxPmByMoveKind(ahtZone, mockSnapshot);

        assertEquals("Expect the zone to have a MaxPM value of " + inExpectedMaxPm, inExpectedMaxPm, ahtZone.getMaxPm());
    }

    // With LOAD first, the modifier returns its input unchanged, so the max PM stays at 8.
    public void testModifyMaxPmByMoveKindLoad() {
        // Configure our modifiers
        IAgvMaxPmModifier modifier = new IAgvMaxPmModifier() {
            @Override
            public Long apply(final IMoveKind inMoveKind, final Long inPowMaxPm) {
                // Adjust the max pm by half in case a DSCH exists in the queue; assume LOAD and RLOD do not affect max PM
                return "DSCH".equals(inMoveKind.getNameKey()) ? Math.round(inPowMaxPm * 0.5) : inPowMaxPm;
            }
        };
        createMocksAndAssertForMaxPm("LOAD", 8, modifier);
    }

    // With DSCH first, the modifier gives Math.round(8 * 0.5) = 4.
    public void testModifyMaxPmByMoveKindDsch() {
        // Configure our modifiers
        IAgvMaxPmModifier modifier = new IAgvMaxPmModifier() {
            @Override
            public Long apply(final IMoveKind inMoveKind, final Long inPowMaxPm) {
                // Adjust the max pm by half in case a DSCH exists in the queue; assume LOAD and RLOD do not affect max PM
                return "DSCH".equals(inMoveKind.getNameKey()) ? Math.round(inPowMaxPm * 0.5) : inPowMaxPm;
            }
        };
        createMocksAndAssertForMaxPm("DSCH", 4, modifier);
    }

    // The arguments are allowAdjust, moveKind, waIncomplete, hasIntendedChe and expectAdjust. A
    // clear is expected only when the configuration allows it and either the work assignment is
    // complete or no intended CHE is set. With the flag off, or with an incomplete assignment plus
    // an intended CHE, the time is kept, for LOAD and RLOD alike. YARD with no intended CHE is
    // cleared.
    public void testAdjustEstimatedFetchCraneMoveTime() {
        checkAdjustEstimatedFetchCraneMoveTime(false, "LOAD", true, true, false);
        checkAdjustEstimatedFetchCraneMoveTime(true, "RLOD", true, true, false);
        checkAdjustEstimatedFetchCraneMoveTime(true, "LOAD", true, true, false);
        checkAdjustEstimatedFetchCraneMoveTime(true, "LOAD", false, true, true);
        checkAdjustEstimatedFetchCraneMoveTime(true, "LOAD", true, false, true);
        checkAdjustEstimatedFetchCraneMoveTime(true, "YARD", true, false, true);
    }
    
    // The arguments are scheduler type, push-rate flag, move stage, move kind and expected answer.
    // Without push rate, or for RDSC after the carry is complete, the answer is false.
    public void testShouldUpdateMoveEmt() {
        //Without push rate, the move EMT is not updated
        checkShouldUpdateMoveEmt(AhtSchedulerTypeEnum.AGV_ADVANCED, false, WiMoveStageEnum.CARRY_COMPLETE,  new MoveKind("DSCH"), false);
        
        checkShouldUpdateMoveEmt(AhtSchedulerTypeEnum.AGV_ADVANCED, true, WiMoveStageEnum.CARRY_COMPLETE,  new MoveKind("RDSC"), false);
        
        //Planned and fetch underway moves are updated for both DSCH and LOAD
        checkShouldUpdateMoveEmt(AhtSchedulerTypeEnum.AGV_ADVANCED, true, WiMoveStageEnum.PLANNED,  new MoveKind("DSCH"), true);
        checkShouldUpdateMoveEmt(AhtSchedulerTypeEnum.AGV_ADVANCED, true, WiMoveStageEnum.PLANNED,  new MoveKind("LOAD"), true);
        checkShouldUpdateMoveEmt(AhtSchedulerTypeEnum.AGV_ADVANCED, true, WiMoveStageEnum.FETCH_UNDERWAY,  new MoveKind("DSCH"), true);
        checkShouldUpdateMoveEmt(AhtSchedulerTypeEnum.AGV_ADVANCED, true, WiMoveStageEnum.FETCH_UNDERWAY,  new MoveKind("LOAD"), true);
        
        //While carrying only LOAD is updated; once the carry is complete neither is
        checkShouldUpdateMoveEmt(AhtSchedulerTypeEnum.AGV_ADVANCED, true, WiMoveStageEnum.CARRY_UNDERWAY,  new MoveKind("DSCH"), false);
        checkShouldUpdateMoveEmt(AhtSchedulerTypeEnum.AGV_ADVANCED, true, WiMoveStageEnum.CARRY_UNDERWAY,  new MoveKind("LOAD"), true);
        checkShouldUpdateMoveEmt(AhtSchedulerTypeEnum.AGV_ADVANCED, true, WiMoveStageEnum.CARRY_COMPLETE,  new MoveKind("DSCH"), false);
        checkShouldUpdateMoveEmt(AhtSchedulerTypeEnum.AGV_ADVANCED, true, WiMoveStageEnum.CARRY_COMPLETE,  new MoveKind("LOAD"), false);
    }

    // Builds a plain provider and compares its answer with the expected boolean.
    private void checkShouldUpdateMoveEmt(AhtSchedulerTypeEnum inSchedulerTypeEnum, boolean inUsePushRate, WiMoveStageEnum inWiMoveStageEnum, IMoveKind inMoveKind, boolean inExpection){
        AhtZoneProvider zoneProvider = new AhtZoneProvider();
        assertTrue(inExpection == zoneProvider.shouldUpdateMoveEmt(inSchedulerTypeEnum, inUsePushRate, inWiMoveStageEnum, inMoveKind));
    }

    // Nice mocks return defaults for any call not stubbed, so only the calls set up here steer the
    // provider.
    private void checkAdjustEstimatedFetchCraneMoveTime(boolean inAllowAdjust, String inMoveKind, boolean inWAIncomplete, boolean inHasIntendedChe, boolean inExpectAdjust) {
        IAhtMove move = createNiceMock(IAhtMove.class);
        WorkInstruction wi = createNiceMock(WorkInstruction.class);
        WorkAssignment wa = createNiceMock(WorkAssignment.class);
        IAhtSchedulerConfigurationProvider configProvider = createNiceMock(IAhtSchedulerConfigurationProvider.class);

        // EasyMock matches arguments with equals, so a newly built "Fetch" stage matches only if
        // it equals the one the provider passes.
        expect(move.getEstimatedCraneMoveTime(new AhtDriveStage("Fetch"))).andReturn(new Date()).anyTimes();
        expect(move.getMoveKind()).andReturn(new MoveKind(inMoveKind)).anyTimes();
        expect(wi.getWiIntendedChe()).andReturn(inHasIntendedChe ? new Che() : null).anyTimes();
        expect(wa.isWorkAssignmentIncomplete()).andReturn(inWAIncomplete).anyTimes();
        expect(wi.getWiItvWorkAssignment()).andReturn(wa).anyTimes();
        expect(configProvider.ignoreAscFetchTimeBeforeAhtAssignment()).andReturn(inAllowAdjust).anyTimes();
        // Records the clearing call setEstimatedCraneMoveTime(Fetch, null). When a clear is
        // expected it must happen exactly once, which verify checks. Otherwise any such call
        // throws AssertionFailedError and fails the test.
        move.setEstimatedCraneMoveTime(new AhtDriveStage("Fetch"), null);
        if (inExpectAdjust) {
            expectLastCall();
        } else {
            expectLastCall().andThrow(new AssertionFailedError()).anyTimes();
        }
        replay(move, wi, wa, configProvider);

        AhtZoneProvider zoneProvider = new AhtZoneProvider();
        zoneProvider.adjustEstimatedFetchCraneMoveTime(move, wi, configProvider);

        // Fails if an expected clearing call never happened.
        verify(move, wi, wa, configProvider);
    }

    // The recorded arguments must equal those the provider passes to createAhtMove; on a mismatch
    // the static mock does not throw the violation under test.
    private void configureExpectConditionsOnThrowingMethod(@NotNull PropertyKey inPropertyKey) throws BizViolation {
        expect(AgvModelHelper.createAhtMove(_wiMock, Boolean.TRUE, null, null, Boolean.TRUE, true, null))
                .andThrow(BizViolation.create(inPropertyKey, null, ""));
    }

    // Called before every replayAll, because each pass needs a new strict work instruction mock
    // and a new static mock. The work instruction answers only getPrimaryKey (1) and describeWi.
    private void createMocks() {
        _ahtZoneProviderStub = new AhtZoneProviderStub();

        _wiMock = PowerMock.createMock(WorkInstruction.class);
        expect(_wiMock.getPrimaryKey()).andReturn(1L).anyTimes();
        expect(_wiMock.describeWi()).andReturn(TEST_WI_DESCRIPTION).anyTimes();

        // After mockStatic, only the createAhtMove call recorded in
        // configureExpectConditionsOnThrowingMethod has an answer.
        PowerMock.mockStatic(AgvModelHelper.class);
        _snapshot = new AhtProblemSnapshot();
        // The snapshot is real rather than mocked, and its scheduler type is set to AGV_ADVANCED.
        _snapshot.setSchedulerTypeEnum(AhtSchedulerTypeEnum.AGV_ADVANCED);
    }

    // Replaces the package-private recording hook so that it only raises the shared flag, letting
    // the test observe whether the failure was recorded.
    class AhtZoneProviderStub extends AhtZoneProvider {
        @Override
        void recordServiceEventForMoveCreationFailure(@NotNull final WorkInstruction inWorkInstruction, @NotNull final String inMsg) {
            _serviceEventRecorded = true;
        }
    }

    // A location that is not valid for the move kind is the one violation that is expected to be
    // recorded as a service event.
    private final PropertyKey _keyThatShouldResultInRecordingServiceEvent = ControlPropertyKeys.ERROR_LOCATION_NOT_VALID_FOR_MOVE_KIND;
    // These violations are expected to be skipped silently, with no service event.
    private final PropertyKey[] _keysThatShouldNotResultInRecordingServiceEvent = {ControlPropertyKeys.ERROR_WORK_INSTRUCTION_IS_NOT_SUITABLE_FOR_AGV, ControlPropertyKeys.WI_FROM_POSITION_NULL,
            ControlPropertyKeys.NO_BIN_FOUND_FOR_WI_TO_POSITION, ControlPropertyKeys.NO_POW_FOR_VESSEL_MOVE};

    WorkInstruction _wiMock;
    AhtZoneProviderStub _ahtZoneProviderStub;
    AhtProblemSnapshot _snapshot;

    // Written by AhtZoneProviderStub and read by testFindOrCreateMove. It defaults to false and is
    // reset before each key in the loop.
    boolean _serviceEventRecorded;
    private static final String TEST_WI_DESCRIPTION = "TEST_WI_DESCRIPTION";

}
