/*
 * Tests ControlManagerPea.dispatchToOtherCheIncompatibleWithTzDecking with EasyMock mocks of an
 * ASC crane, an AGV, three work instructions, a yard visit and an ITV work assignment. Each mock
 * records scripted return sequences and is then replayed, so each call made by the tested method
 * uses up the next scripted value. The assertions therefore depend on their own order and on how
 * many times the tested method reads each value, because calls on the same mocks share these
 * sequences.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;

public class TransferZoneDeckingMockSaTestSuite extends TestCase {

	public void testDispatchToOtherCheIncompatibleWithTzDecking() throws BizViolation {
		Che ascChe = (Che) createMock("ASC1", Che.class);
		expect(ascChe.getCheKindEnum()).andReturn(CheKindEnum.ASC).anyTimes();
		expect(ascChe.isAutomatedYardCrane()).andReturn(true).anyTimes();

		CheJobStepStateEnum notLaden = CheJobStepStateEnum.LADENATROW;
		CheJobStepStateEnum laden = CheJobStepStateEnum.LADENTOROW;

		// These four expectations are used in order: the first read returns LADENATROW, the second
		// LADENTOROW, the third LADENATROW, and every later read LADENTOROW.
		expect(ascChe.getCheJobStepStateEnum()).andReturn(notLaden).times(1);
		expect(ascChe.getCheJobStepStateEnum()).andReturn(laden).times(1);
		expect(ascChe.getCheJobStepStateEnum()).andReturn(notLaden).times(1);
		expect(ascChe.getCheJobStepStateEnum()).andReturn(laden).anyTimes();
		// Every expectation must be recorded before replay, and after it an unexpected call on
		// this mock fails the test.
		replay(ascChe);
		Che agvChe = (Che) createMock("AGV1", Che.class);
		expect(agvChe.getCheKindEnum()).andReturn(CheKindEnum.AGV).anyTimes();
		expect(agvChe.isAutomatedYardCrane()).andReturn(false).anyTimes();
		replay(agvChe);

		// WI1 is on ASC1 and dispatched twice, then no longer dispatched
		final WorkInstruction wi1 = (WorkInstruction) createMock("WorkInstruction1", WorkInstruction.class); 
		// The flag is true for the first two reads and false after that, so changing how often the
		// tested method reads it shifts the true-then-false results below.
		expect(wi1.getWiEcStateDispatch()).andReturn(true).times(2);
		expect(wi1.getWiEcStateDispatch()).andReturn(false).anyTimes();
		expect(wi1.getWiChe()).andReturn(ascChe).anyTimes();
		replay(wi1);
		// The AGV is checked against a WI held by the ASC while that WI's dispatch flag still
		// reads true.
		assertTrue(ControlManagerPea.dispatchToOtherCheIncompatibleWithTzDecking(agvChe, wi1));
		assertFalse(ControlManagerPea.dispatchToOtherCheIncompatibleWithTzDecking(agvChe, wi1));

		// WI2 is on ASC1 as well and is checked together with WI1
		final WorkInstruction wi2 = (WorkInstruction) createMock("WorkInstruction2", WorkInstruction.class);
		expect(wi2.getWiEcStateDispatch()).andReturn(true).times(2);
		expect(wi2.getWiEcStateDispatch()).andReturn(false).anyTimes();
		expect(wi2.getWiChe()).andReturn(ascChe).anyTimes();
		replay(wi2);
		// wi1 now reads false on every call, while wi2 still has its two true reads.
		assertTrue(ControlManagerPea.dispatchToOtherCheIncompatibleWithTzDecking(agvChe, wi1, wi2));
		assertFalse(ControlManagerPea.dispatchToOtherCheIncompatibleWithTzDecking(agvChe, wi1, wi2));

		// WI3 is the WI checked against the ASC in the assertions below
		final WorkInstruction wi3 = (WorkInstruction) createMock("WorkInstruction3", WorkInstruction.class);
		final UnitYardVisit uyv1 = (UnitYardVisit) createMock("UYV1", UnitYardVisit.class);
		// The first read of the move chain returns an empty list, and later reads return a chain
		// holding only wi3.
		expect(uyv1.getSortedMoveChain()).andReturn(Collections.<WorkInstruction>emptyList()).times(1);
		expect(uyv1.getSortedMoveChain()).andReturn(Arrays.asList(wi3)).anyTimes();
		replay(uyv1);

		// ITV work assignment without a CHE
		final WorkAssignment agvWa3 = (WorkAssignment) createMock("WA3", WorkAssignment.class);
		// The assignment reports no CHE on every read.
		expect(agvWa3.getWorkassignmentChe()).andReturn(null).anyTimes();
		replay(agvWa3);
		
		expect(wi3.describeWi()).andReturn("WI3").anyTimes();
		expect(wi3.getWiUyv()).andReturn(uyv1).anyTimes();
		expect(wi3.getWiUfv()).andReturn(null).anyTimes();
		// The chassis id is "CHASSIS" only on the first read and null after that.
		expect(wi3.getWiAssignedChassId()).andReturn("CHASSIS").times(1);
		expect(wi3.getWiAssignedChassId()).andReturn(null).anyTimes();
		expect(wi3.getWiItvWorkAssignment()).andReturn(agvWa3).anyTimes();
		// The ITV dispatch flag reads true once, then false.
		expect(wi3.getWiEcStateItvDispatch()).andReturn(true).times(1);
		expect(wi3.getWiEcStateItvDispatch()).andReturn(false).anyTimes();
		expect(wi3.findAndUpdateItvWaFromGkeyOrPkey()).andReturn(agvWa3).anyTimes();
		replay(wi3);
		// The expected false, true, true, false come from the combined sequences of the ASC's job
		// step state, uyv1's move chain, wi3's chassis id and its ITV dispatch flag, so these four
		// calls cannot be reordered on their own.
		assertFalse(ControlManagerPea.dispatchToOtherCheIncompatibleWithTzDecking(ascChe, wi3));
		assertTrue(ControlManagerPea.dispatchToOtherCheIncompatibleWithTzDecking(ascChe, wi3));
		assertTrue(ControlManagerPea.dispatchToOtherCheIncompatibleWithTzDecking(ascChe, wi3));
		assertFalse(ControlManagerPea.dispatchToOtherCheIncompatibleWithTzDecking(ascChe, wi3));

	}

}
