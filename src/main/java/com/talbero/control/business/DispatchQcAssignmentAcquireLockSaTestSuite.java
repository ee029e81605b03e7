/*
 * Unit tests for the lock flag of ControlBizFacadeImpl.dispatchQcAssignment, built with EasyMock
 * around a partial mock of the facade. Each test stubs the facade's yard, finder and dispatcher
 * getters, records an acquireLock call with a capture of its argument, and lets the real
 * dispatchQcAssignment run against those stubs. With the flag true, the test requires the lock to
 * be taken under the QC's short name; with the flag false, it requires that no lock call is made.
 * Both tests require the gkey of the dispatcher's work assignment to be returned.
 */
package com.talbero.control.business;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

import java.io.Serializable;
import java.util.Date;

import junit.framework.TestCase;

import org.easymock.Capture;

import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * Extends plain TestCase, so no Hibernate session or database is involved; every collaborator is
 * an EasyMock mock.
 */
public class DispatchQcAssignmentAcquireLockSaTestSuite extends TestCase {
    public DispatchQcAssignmentAcquireLockSaTestSuite(String inS) {
        super(inS);
    }

    public void testDispatchQcAssignmentAcquireLock() throws Exception {
        final MessageCollector mockMsgCollector = createMock(MessageCollector.class);

        final Date dispatchTime = ArgoUtils.timeNow();
        final Che mockChe = getChe();
        final WorkAssignment mockWa = getWorkAssignment(mockChe);
        // Only the four named methods are mocked; every other method, including
        // dispatchQcAssignment, runs its real code against these stubs.
        final ControlBizFacadeImpl bizFacade =
            (ControlBizFacadeImpl) createMockBuilder(ControlBizFacadeImpl.class)
            .addMockedMethods("getContextThreadYard",
                              "getControlDispatcher",
                              "getControlFinder",
                              "acquireLock")
            .createMock();

        // Get the yard
        Yard mockYard = createMock(Yard.class);
        expect(bizFacade.getContextThreadYard()).andReturn(mockYard).atLeastOnce();

        // Get mockChe
        IControlFinder mockControlFinder = createMock(IControlFinder.class);
        // The finder must be asked for the che by the QC id passed to the facade and by the yard
        // that getContextThreadYard returns.
        expect(mockControlFinder.findCheByShortName(QC_ID, mockYard)).andReturn(mockChe).atLeastOnce();
        expect(bizFacade.getControlFinder()).andReturn(mockControlFinder).atLeastOnce();

        // Check UnitYardVisit dispatch
        expect(mockControlFinder.findWaFromEcEvents(UNIT_CAPTURE_ID_REF,WaMovePurposeEnum.QC_MOVE)).andReturn(null).atLeastOnce();

        // Dispatch
        ControlDispatcherPea mockDispatcher = createMock(ControlDispatcherPea.class);
        // Arguments are matched by equals, so the facade must pass on the same dispatch time and
        // the same identifiers it received.
        expect(mockDispatcher.dispatchQcAssignment(mockChe,
                                                   UNIT_CAPTURE_ID_REF,
                                                   TRANSACTION_ID,
                                                   PRESUMED_UNIT_ID,
                                                   QC_COMMAND_ID,
                                                   LOC_POSITION,
                                                   dispatchTime)).andReturn(mockWa).atLeastOnce();

        expect(bizFacade.getControlDispatcher()).andReturn(mockDispatcher).atLeastOnce();
        // The capture records the argument that acquireLock receives, if it is called at all.
        Capture<String> capturedLockName = new Capture<String>();
        bizFacade.acquireLock(capture(capturedLockName));
        // With no count given, EasyMock expects this call exactly once.
        expectLastCall();

        // Set all mocks for replay
        replay(mockChe,
               mockWa,
               mockDispatcher,
               mockMsgCollector,
               bizFacade,
               mockYard,
               mockControlFinder);

        // Make the call.
        Serializable waGkey = bizFacade.dispatchQcAssignment(USER_CONTEXT,
                                                             mockMsgCollector,
                                                             QC_ID,
                                                             UNIT_CAPTURE_ID_REF,
                                                             TRANSACTION_ID,
                                                             PRESUMED_UNIT_ID,
                                                             QC_COMMAND_ID,
                                                             LOC_POSITION,
                                                             true, //should be locking, check what lock was aquired.
                                                             dispatchTime);

        // Verify
        assertEquals("The returned wa gkey is not expected", EXPECTED_WA_GKEY, waGkey);
        // Together these checks show that acquireLock ran and received the QC id, which is also
        // the mocked che's short name.
        assertTrue("Che short name should have been captured", capturedLockName.hasCaptured());
        assertEquals("acquireLock() was invoked with the correct id", QC_ID, capturedLockName.getValue());

        // verify fails if any atLeastOnce expectation, or the single expected acquireLock call,
        // was not met.
        verify(mockChe,
               mockWa,
               mockDispatcher,
               mockMsgCollector,
               bizFacade,
               mockYard,
               mockControlFinder);
    }

    /**
     * Same setup as the locking test, except that the facade is called with the lock flag false.
     */
    public void testDispatchQcAssignmentDoesNotAcquireLock() throws Exception {
        final MessageCollector mockMsgCollector = createMock(MessageCollector.class);

        final Date dispatchTime = ArgoUtils.timeNow();
        final Che mockChe = getChe();
        final WorkAssignment mockWa = getWorkAssignment(mockChe);
        final ControlBizFacadeImpl bizFacade =
            (ControlBizFacadeImpl) createMockBuilder(ControlBizFacadeImpl.class)
            .addMockedMethods("getContextThreadYard",
                              "getControlDispatcher",
                              "getControlFinder",
                              "acquireLock")
            .createMock();

        // Get the yard
        Yard mockYard = createMock(Yard.class);
        expect(bizFacade.getContextThreadYard()).andReturn(mockYard).atLeastOnce();

        // Get mockChe
        IControlFinder mockControlFinder = createMock(IControlFinder.class);
        expect(mockControlFinder.findCheByShortName(QC_ID, mockYard)).andReturn(mockChe).atLeastOnce();
        expect(bizFacade.getControlFinder()).andReturn(mockControlFinder).atLeastOnce();

        // Check UnitYardVisit dispatch
        expect(mockControlFinder.findWaFromEcEvents(UNIT_CAPTURE_ID_REF,WaMovePurposeEnum.QC_MOVE)).andReturn(null).atLeastOnce();

        // Dispatch
        ControlDispatcherPea mockDispatcher = createMock(ControlDispatcherPea.class);
        expect(mockDispatcher.dispatchQcAssignment(mockChe,
                                                   UNIT_CAPTURE_ID_REF,
                                                   TRANSACTION_ID,
                                                   PRESUMED_UNIT_ID,
                                                   QC_COMMAND_ID,
                                                   LOC_POSITION,
                                                   dispatchTime)).andReturn(mockWa).atLeastOnce();

        expect(bizFacade.getControlDispatcher()).andReturn(mockDispatcher).atLeastOnce();
        Capture<String> capturedLockName = new Capture<String>();
        bizFacade.acquireLock(capture(capturedLockName));
        expectLastCall();

        // Set all mocks for replay
        replay(mockChe,
               mockWa,
               mockDispatcher,
               mockMsgCollector,
               bizFacade,
               mockYard,
               mockControlFinder);

        // Make the call.
        Serializable waGkey = bizFacade.dispatchQcAssignment(USER_CONTEXT,
                                                             mockMsgCollector,
                                                             QC_ID,
                                                             UNIT_CAPTURE_ID_REF,
                                                             TRANSACTION_ID,
                                                             PRESUMED_UNIT_ID,
                                                             QC_COMMAND_ID,
                                                             LOC_POSITION,
                                                             false,
                                                             dispatchTime);

        // Verify
        assertEquals("The returned wa gkey is not expected", EXPECTED_WA_GKEY, waGkey);
        // The missing lock call is shown by the empty capture rather than by verify.
        assertFalse("Nothing should have been captured", capturedLockName.hasCaptured());

        // bizFacade is left out of this verify, so the recorded acquireLock expectation going
        // unmet does not fail the test.
        verify(mockChe,
               mockWa,
               mockDispatcher,
               mockMsgCollector,
               mockYard,
               mockControlFinder);
    }

    /**
     * Builds a che mock whose key and short name may be read any number of times, including none;
     * it stays in record state until the test replays it.
     */
    private Che getChe() {
        Che mockChe = createMock(Che.class);
        expect(mockChe.getPrimaryKey()).andReturn(1L).anyTimes();
        expect(mockChe.getCheShortName()).andReturn(QC_ID).anyTimes();
        return mockChe;
    }

    /**
     * getWorkassignmentGkey must be called at least once, so verify fails if the facade obtains
     * the returned key some other way; the other two stubs are optional.
     */
    private WorkAssignment getWorkAssignment(Che inChe) {
        WorkAssignment mockWa = createMock(WorkAssignment.class);
        expect(mockWa.getWorkassignmentChe()).andReturn(inChe).anyTimes();
        expect(mockWa.getPrimaryKey()).andReturn(EXPECTED_WA_GKEY).anyTimes();
        expect(mockWa.getWorkassignmentGkey()).andReturn(EXPECTED_WA_GKEY).atLeastOnce();

        return mockWa;
    }

    
    // Test constants
    private static final String QC_ID = "QC101";
    /**
     * The dispatcher's mocked assignment reports this key, and each test expects
     * dispatchQcAssignment to return it.
     */
    private static final Long   EXPECTED_WA_GKEY     = 2L;
    private static final String UNIT_CAPTURE_ID_REF  = "unitcaptureidref";
    private static final String TRANSACTION_ID       = "transactionid";
    private static final String PRESUMED_UNIT_ID     = "presumedunitid";
    private static final String QC_COMMAND_ID        = "qccommandid";
    /**
     * A default LocPosition, passed through to the dispatcher and matched there by EasyMock's
     * default equals matcher.
     */
    private static final LocPosition LOC_POSITION    = new LocPosition();
    private static final UserContext USER_CONTEXT    = new UserContext(1L, "TEST");
}
