/*
 * Tests ControlDispatcherPea.manualDispatch through EasyMock partial mocks, where only dispatch
 * and hydrate are stubbed so the real manualDispatch logic runs against stubbed cranes, work
 * instructions and work assignments. The first two tests check that the work assignment returned
 * by dispatch is given the MANUAL dispatch type, once for a single WI and once for a twin pair.
 * The third checks that an automated RTG is refused a WI that carries an ITV work assignment. Each
 * test records expectations, calls replay before exercising the dispatcher, and ends with verify
 * so that unmet call counts fail the test.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.easymock.Capture;
import org.junit.Test;

import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class ControlDispatcherPeaMockSaTestSuite extends TestCase {

    public void testWaDispatchTypeAfterManualDispatch() throws BizViolation {
        //Mocks
        Long cheGkey = 1L;
        Che mockChe = createMock(Che.class);
        expect(mockChe.getCheGkey()).andReturn(cheGkey).anyTimes();
        expect(mockChe.getCheKindEnum()).andReturn(CheKindEnum.AGV).anyTimes();
        // Expected exactly once here, so verify fails if manualDispatch checks the automated-crane
        // flag zero times or more than once; the twin test relaxes this to anyTimes.
        expect(mockChe.isAutomatedYardCrane()).andReturn(false).once();

        WorkAssignment mockWa = createMock(WorkAssignment.class);
        // The capture records the argument passed to the setter, and the answer asserts it is
        // MANUAL at the moment of the call; once() also requires that the setter is called exactly
        // one time.
        Capture<WaDispatchTypeEnum> dispatchTypeCapture = new Capture();
        mockWa.setWorkassignmentDispatchTypeEnum(capture(dispatchTypeCapture));
        expectLastCall().andAnswer(() -> {
        	assertEquals("The dispatch type should be MANUAL", WaDispatchTypeEnum.MANUAL, dispatchTypeCapture.getValue());
            return null; }).once();

        long wiGkey = 2;
        WorkInstruction mockWi = createMock(WorkInstruction.class);
        // Reporting no twin lets the single-WI path be taken; anyTimes allows manualDispatch to
        // read it repeatedly.
        expect(mockWi.getWiTwinWith()).andReturn(TwinWithEnum.NONE).anyTimes();
        expect(mockWi.getWiGkey()).andReturn(wiGkey).anyTimes();

        //Stub the dispatch and hydrate methods; manualDispatch runs for real.
        ControlDispatcherPea mockDispatcher = createMockBuilder(ControlDispatcherPea.class)
                .addMockedMethod("dispatch", String.class, WorkInstruction.class)
                .addMockedMethods("hydrate")
                .createMock();

        // The expectation matches only when manualDispatch passes the crane gkey as the string "1"
        // and the very WI returned by the stubbed hydrate.
        expect(mockDispatcher.dispatch(String.valueOf(cheGkey), mockWi)).andReturn(mockWa).anyTimes();

        //Stub hydrate methods
        expect(mockDispatcher.hydrate(Che.class, cheGkey)).andReturn(mockChe).once();
        // manualDispatch receives "2" and must turn it into the Long 2 for this stub to match; a
        // different key type would not equal it.
        expect(mockDispatcher.hydrate(WorkInstruction.class, wiGkey)).andReturn(mockWi).once();

        replay(mockChe, mockWa, mockWi, mockDispatcher);

        mockDispatcher.manualDispatch(String.valueOf(cheGkey), String.valueOf(wiGkey));

        //Verify
        verify(mockChe, mockWa, mockWi, mockDispatcher);
    }

    public void testWaDispatchTypeAfterManualDispatchOfTwins() throws BizViolation {
        //Mocks
        Long cheGkey = 1L;
        Che mockChe = createMock(Che.class);
        expect(mockChe.getCheGkey()).andReturn(cheGkey).anyTimes();
        expect(mockChe.getCheKindEnum()).andReturn(CheKindEnum.AGV).anyTimes();
        expect(mockChe.isAutomatedYardCrane()).andReturn(false).anyTimes();

        WorkAssignment mockWa = createMock(WorkAssignment.class);
        Capture<WaDispatchTypeEnum> dispatchTypeCapture = new Capture();
        mockWa.setWorkassignmentDispatchTypeEnum(capture(dispatchTypeCapture));
        expectLastCall().andAnswer(() -> {
        	assertEquals("The dispatch type should be MANUAL", WaDispatchTypeEnum.MANUAL, dispatchTypeCapture.getValue());
            return null; }).once();

        long wiGkey1 = 2;
        WorkInstruction mockWi1 = createMock(WorkInstruction.class);
        expect(mockWi1.getWiGkey()).andReturn(wiGkey1).anyTimes();
        // Only the first WI stubs its move kind; mockWi2 is a strict default mock, so any call not
        // recorded on it throws during the test.
        expect(mockWi1.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).anyTimes();

        long wiGkey2 = 3;
        WorkInstruction mockWi2 = createMock(WorkInstruction.class);
        expect(mockWi2.getWiGkey()).andReturn(wiGkey2).anyTimes();


        //Stub the dispatch and hydrate methods; manualDispatch runs for real.
        ControlDispatcherPea mockDispatcher = createMockBuilder(ControlDispatcherPea.class)
                .addMockedMethod("dispatch", String.class, WorkInstruction.class, WorkInstruction.class)
                .addMockedMethods("hydrate")
                .createMock();

        // The three-argument dispatch overload is the one mocked here, so the twin pair must be
        // dispatched together in this order.
        expect(mockDispatcher.dispatch(String.valueOf(cheGkey), mockWi1, mockWi2)).andReturn(mockWa).anyTimes();

        //Stub hydrate methods
        expect(mockDispatcher.hydrate(Che.class, cheGkey)).andReturn(mockChe).once();
        expect(mockDispatcher.hydrate(WorkInstruction.class, wiGkey1)).andReturn(mockWi1).once();
        expect(mockDispatcher.hydrate(WorkInstruction.class, wiGkey2)).andReturn(mockWi2).once();

        replay(mockChe, mockWa, mockWi1, mockWi2, mockDispatcher);

        // Two WI gkeys are passed, "2" then "3", each resolved through its own hydrate
        // expectation.
        mockDispatcher.manualDispatch(String.valueOf(cheGkey), String.valueOf(wiGkey1), String.valueOf(wiGkey2));

        //Verify
        verify(mockChe, mockWa, mockWi1, mockWi2, mockDispatcher);
    }

    @Test
    public void testManualDispatchAutomatedCraneCannotUseCarryWi() {
        //Validate that an automated crane cannot be manually dispatched to a WI with an ITV work assignment
        Che che = new Che();
        che.setCheKindEnum(CheKindEnum.RTG);
        che.setCheIsAutomated(Boolean.TRUE);
        che.setCheGkey(1l);

        WorkAssignment itvWa = new WorkAssignment();
        WorkInstruction wi = new WorkInstruction();
        // Linking an ITV work assignment to the WI is the condition this test expects the
        // automated crane to be rejected for.
        wi.updateWiItvWorkAssignment(itvWa);

        ControlDispatcherPea dispatcher = createMockBuilder(ControlDispatcherPea.class)
                .addMockedMethods( "hydrate")
                .createMock();

        // Without a count these hydrate expectations default to once each.
        expect(dispatcher.hydrate(Che.class, 1l)).andReturn(che);
        expect(dispatcher.hydrate(WorkInstruction.class, 2l)).andReturn(wi);

        replay(dispatcher);
        try {
            dispatcher.manualDispatch("1", "2");
            fail("expecting exception");
        } catch (BizViolation inBizViolation) {
            // The check is on the message key, so it still passes if the wording of the message
            // changes.
            assertEquals(ControlPropertyKeys.DISPATCH_AUTOMATED_CRANE_CANNOT_USE_CARRY_WI, inBizViolation.getMessageKey());
            LOGGER.warn(inBizViolation.toString());
        }
        // verify fails unless both hydrate calls happened, showing the crane and WI were loaded
        // before the violation was raised.
        verify(dispatcher);
    }

    private static final Logger LOGGER = Logger.getLogger(ControlDispatcherPeaMockSaTestSuite.class);

}
