/*
 * Tests the Groovy dispatcher method shouldValidateIfAgvIsEnroute, which decides from an ASC move
 * and an optional ITV work assignment whether to check that an AGV is on its way. The Groovy
 * instance is obtained once per test and called by name through InvokerHelper. Each test builds
 * EasyMock nice mocks of the CHE, work assignment, move, work instruction and unit facility visit,
 * replays them, asserts the boolean, then calls verify so the test also fails if the method
 * skipped a getter that was recorded. Tests that build yard positions open a Hibernate session at
 * yard 1111 and close it at the end.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.UnitVisitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;

import org.apache.log4j.Level;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class IsAgvEnrouteUnitSaTestSuite extends BaseControlTestCase {

	/**
	 * Static but reassigned in every constructor; JUnit 3 creates one instance per test method, so
	 * each test fetches the dispatcher instance again.
	 */
	private static Object GROOVY_CLASS_INSTANCE;
	/**
	 * Static so the one-time ASC block and CHE setup below runs only for the first test instance
	 * in the JVM.
	 */
	private static boolean _initialized = false;

	public IsAgvEnrouteUnitSaTestSuite(String inName) {
		super(inName);
		GROOVY_CLASS_INSTANCE = getCheDispatcherGroovyInstance();
		// Fails at construction if the Groovy dispatcher cannot be obtained, before any test calls
		// into it.
		assertNotNull(GROOVY_CLASS_INSTANCE);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		changeModelForYard1111("94359");
		// One-time block and CHE setup runs in its own session, which is closed before the
		// per-test reset below.
		if (!_initialized) {
			startHibernateAtYard1111();
			ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", null, "ASC01");
			endHibernate();
			_initialized = true;
		}
        // Runs before every test: the stack status of block 01WS is purged and rebuilt, so each
        // test starts from the same initial stack status whatever an earlier test wrote.
        startHibernateAtYard1111();
        YardTestUtils.purgeStackStatusForBlock("01WS");
        ControlTestUtils.initializeStackStatusForBlock("01WS");
        endHibernate();
		// Trace logging on the automated dispatch package shows the decision path taken inside the
		// Groovy method.
		LogUtils.setLogLevel("com.talbero.extension.dispatch.auto", Level.TRACE);
	}

	/**
	 * shouldValidateIfAgvIsEnroute should be false when ITV WA is null
	 */
	public void testForNullItvWa(){
		// With a null work assignment the result must be false; a bare AscMove with nothing
		// recorded is enough.
		assertFalse("shouldValidateIfAgvIsEnroute should be false when ITV WA is null",
				shouldValidateIfAgvIsEnroute(new AscMove(), null));
	}

	/**
	 * shouldValidateIfAgvIsEnroute should be false for non AGV ITV WAs
	 */
	public void testForAshWa(){
		Che che = getChe(CheKindEnum.ASH);
		WorkAssignment wa = getWorkAssignment(che);
		// The WA is active and returns the ASH CHE; verify then requires both the active check and
		// the CHE lookup to have happened before the method rejects a non-AGV kind.
		replay(che, wa);
		assertFalse("shouldValidateIfAgvIsEnroute should be false for non AGV moves",
				shouldValidateIfAgvIsEnroute(new AscMove(), wa));
		verify(che, wa);
	}

	/**
	 * shouldValidateIfAgvIsEnroute should be false for inactive ITV WAs
	 */
	public void testForInactiveWa(){
		// Only hasSomeActiveStatus is recorded, so the test proves the inactive check is reached;
		// getWorkassignmentChe would return null on this nice mock.
		WorkAssignment wa = createNiceMock(WorkAssignment.class);
		expect(wa.hasSomeActiveStatus()).andReturn(false);
		replay(wa);
		assertFalse("shouldValidateIfAgvIsEnroute should be false for non AGV moves",
				shouldValidateIfAgvIsEnroute(new AscMove(), wa));
		verify(wa);
	}

	/**
	 * shouldValidateIfAgvIsEnroute should be false for non inbound/outbound moves
	 */
	public void testForNonInboundAndOutboundMoves(){
		Che che = getChe(CheKindEnum.AGV);
		WorkAssignment wa = getWorkAssignment(che);

		// Neither flag is recorded, so isInbound and isOutbound both return false from the nice
		// mock.
		AscMove move = getAscMove(false, false);
		replay(che, wa, move);
		assertFalse("shouldValidateIfAgvIsEnroute should be false for non inbound/outbound moves",
				shouldValidateIfAgvIsEnroute(move, wa));
		verify(che, wa, move);
	}

	/**
	 * shouldValidateIfAgvIsEnroute should be true for an inbound AGV move
	 */
	public void testForInboundMove() throws BizViolation{
		startHibernateAtYard1111();

		// Slot 010441.1 in block 01WS serves as the transfer point; the tests further down assert
		// whether it counts as a rack.
		LocPosition fromPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010441.1", null, EquipBasicLengthEnum.BASIC40, true);

		Che che = getChe(CheKindEnum.AGV);
		WorkAssignment wa = getWorkAssignment(che);
		// The to-position is null and left unrecorded, so only the from-position is available.
		WorkInstruction wi = getWorkInstruction(fromPos, null);
		// No last known position is recorded, so the UFV reports null and the unit is not at the
		// from-position, which gives true.
		UnitFacilityVisit ufv = getUnitFacilityVisit();
		
		AscMove move = getAscMove(true, false);
		// Each of these is expected once, so verify proves the method read both the work
		// instruction and the UFV.
		expect(move.getAscmoveWorkInstruction()).andReturn(wi);
		expect(move.getUfv()).andReturn(ufv);
		replay(che, wa, move, wi, ufv);
		assertTrue("shouldValidateIfAgvIsEnroute should be false when the inbound move is from a rack",
				shouldValidateIfAgvIsEnroute(move, wa));
		verify(che, wa, move, wi, ufv);
		endHibernate();
	}

	/**
	 * shouldValidateIfAgvIsEnroute should be false when the unit is already at the TP
	 */
	public void testForInboundMoveUfvAlreadyAtTp() throws BizViolation{
		startHibernateAtYard1111();

		LocPosition fromPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010441.1", null, EquipBasicLengthEnum.BASIC40, true);
		LocPosition toPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010241.1", null, EquipBasicLengthEnum.BASIC40, true);

		Che che = getChe(CheKindEnum.AGV);
		WorkAssignment wa = getWorkAssignment(che);
		WorkInstruction wi = getWorkInstruction(fromPos, toPos);
		UnitFacilityVisit ufv = getUnitFacilityVisit();
		// The unit's last known position equals the from-position, the TP, so the method must
		// return false.
		expect(ufv.getUfvLastKnownPosition()).andReturn(fromPos).anyTimes();

		AscMove move = getAscMove(true, false);
		expect(move.getAscmoveWorkInstruction()).andReturn(wi);
		expect(move.getUfv()).andReturn(ufv);
		replay(che, wa, move, wi, ufv);
		assertFalse("shouldValidateIfAgvIsEnroute should be false when the unit is already at the TP",
				shouldValidateIfAgvIsEnroute(move, wa));
		verify(che, wa, move, wi, ufv);
		endHibernate();
	}

	
	/**
	 * shouldValidateIfAgvIsEnroute should be false when CHE is already at the tp
	 */
	public void testForInboundMoveCheAlreadyAtTp() throws BizViolation{
		startHibernateAtYard1111();

		LocPosition tpPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010441.1", null, EquipBasicLengthEnum.BASIC40, true);
		LocPosition toPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010241.1", null, EquipBasicLengthEnum.BASIC40, true);
		// Guards the premise: if racks were configured here the test would be checking a different
		// rule.
		assertFalse("Position should not be a rack position", tpPos.isRack());

		Che che = getChe(CheKindEnum.AGV);
		// The AGV's last known position equals the TP it collects from. getUfv is not recorded on
		// the move, so the method must answer false without needing the unit's position.
		expect(che.getCheLastKnownLocPos()).andReturn(tpPos);
		WorkAssignment wa = getWorkAssignment(che);
		WorkInstruction wi = getWorkInstruction(tpPos, toPos);

		AscMove move = getAscMove(true, false);
		expect(move.getAscmoveWorkInstruction()).andReturn(wi);
		replay(che, wa, wi, move);
		assertFalse("shouldValidateIfAgvIsEnroute should be false when CHE is already at the tp",
				shouldValidateIfAgvIsEnroute(move, wa));
		verify(che, wa, wi, move);
		endHibernate();
	}

	/**
	 * shouldValidateIfAgvIsEnroute should be true when the outbound move is to a direct TP
	 */
	public void testForOutboundMoveToDirectTp() throws BizViolation{
		startHibernateAtYard1111();

		LocPosition toPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010441.1", null, EquipBasicLengthEnum.BASIC40, true);
		assertFalse("Position should not be a rack position", toPos.isRack());

		Che che = getChe(CheKindEnum.AGV);
		WorkAssignment wa = getWorkAssignment(che);
		// Outbound: no from-position, and the to-position is a direct, non-rack TP.
		WorkInstruction wi = getWorkInstruction(null, toPos);

		AscMove move = getAscMove(false, true);
		expect(move.getAscmoveWorkInstruction()).andReturn(wi);
		replay(che, wa, wi, move);
		assertTrue("shouldValidateIfAgvIsEnroute should be true when the outbound move is to a direct TP",
				shouldValidateIfAgvIsEnroute(move, wa));
		verify(che, wa, wi, move);
		endHibernate();
	}

	/**
	 * shouldValidateIfAgvIsEnroute should be false when the outbound move is to a rack
	 */
	public void testForOutboundMoveToRack() throws BizViolation{
		startHibernateAtYard1111();
		// Racks for 01WS are set up in their own session, which is closed and reopened before the
		// position is built with the racks in place.
		ControlTestUtils.setupRacks("01WS");
		endHibernate();
		startHibernateAtYard1111();

		LocPosition toPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010441.1", null, EquipBasicLengthEnum.BASIC40, true);
		// Confirms the same slot that is a direct TP in other tests is now a rack, which makes the
		// result false.
		assertTrue("Position should be a rack position", toPos.isRack());

		Che che = getChe(CheKindEnum.AGV);
		WorkAssignment wa = getWorkAssignment(che);
		WorkInstruction wi = getWorkInstruction(null, toPos);

		AscMove move = getAscMove(false, true);
		expect(move.getAscmoveWorkInstruction()).andReturn(wi);
		replay(che, wa, wi, move);
		assertFalse("shouldValidateIfAgvIsEnroute should be false when the outbound move is to a rack",
				shouldValidateIfAgvIsEnroute(move, wa));
		verify(che, wa, wi, move);
		endHibernate();
	}

	/**
	 * shouldValidateIfAgvIsEnroute should be false when CHE is already at the tp
	 */
	public void testForOutboundMoveCheAlreadyAtTp() throws BizViolation{
		startHibernateAtYard1111();

		LocPosition tpPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010441.1", null, EquipBasicLengthEnum.BASIC40, true);
		assertFalse("Position should not be a rack position", tpPos.isRack());

		Che che = getChe(CheKindEnum.AGV);
		// The AGV already stands at the outbound TP (the WI's to-position), so no enroute check is
		// needed.
		expect(che.getCheLastKnownLocPos()).andReturn(tpPos);
		WorkAssignment wa = getWorkAssignment(che);
		WorkInstruction wi = getWorkInstruction(null, tpPos);

		AscMove move = getAscMove(false, true);
		expect(move.getAscmoveWorkInstruction()).andReturn(wi);
		replay(che, wa, wi, move);
		assertFalse("shouldValidateIfAgvIsEnroute should be false when CHE is already at the tp",
				shouldValidateIfAgvIsEnroute(move, wa));
		verify(che, wa, wi, move);
		endHibernate();
	}

	/**
	 * Passes both arguments by name to the Groovy method, so a renamed or re-signed Groovy method
	 * fails only at runtime; the returned Boolean is unboxed here.
	 */
	private boolean shouldValidateIfAgvIsEnroute(@NotNull AscMove inAscMove, @Nullable WorkAssignment inItvWa){
		final Object[] args = new Object[]{inAscMove, inItvWa};
		return (Boolean) InvokerHelper.invokeMethod(GROOVY_CLASS_INSTANCE, "shouldValidateIfAgvIsEnroute", args);
	}

	/**
	 * Kind is recorded anyTimes so verify never requires it; the caller must still replay the
	 * mock.
	 */
	private static Che getChe(CheKindEnum inCheKindEnum){
		Che che = createNiceMock(Che.class);
		expect(che.getCheKindEnum()).andReturn(inCheKindEnum).anyTimes();
		return che;
	}

	/**
	 * Both calls are recorded once with no anyTimes, so a test that replays and verifies this WA
	 * requires the method to read the CHE and the active status.
	 */
	private static WorkAssignment getWorkAssignment(Che inChe){
		WorkAssignment wa = createNiceMock(WorkAssignment.class);
		expect(wa.getWorkassignmentChe()).andReturn(inChe);
		expect(wa.hasSomeActiveStatus()).andReturn(true);
		return wa;
	}

	/**
	 * Only the requested flag is recorded, once; the other returns false through nice-mock
	 * defaults, and verify requires each recorded flag to be read.
	 */
	private static AscMove getAscMove(boolean inIsInbound, boolean inIsOutbound){
		AscMove move = createNiceMock(AscMove.class);
		if (inIsInbound){
			expect(move.isInbound()).andReturn(true);
		}
		if (inIsOutbound){
			expect(move.isOutbound()).andReturn(true);
		}
		return move;
	}
	
	/**
	 * A null position leaves its getter unrecorded, so it returns null; recorded ones are anyTimes
	 * and are never required by verify.
	 */
	private static WorkInstruction getWorkInstruction(@Nullable LocPosition inFromPos, @Nullable LocPosition inToPos){
		WorkInstruction wi = createNiceMock(WorkInstruction.class);
		if(inFromPos != null){
			expect(wi.getWiFromPosition()).andReturn(inFromPos).anyTimes();
		}
		if(inToPos != null) {
			expect(wi.getWiToPosition()).andReturn(inToPos).anyTimes();			
		}
		return wi;
	}

	/**
	 * An ACTIVE UFV with a fresh Unit and Facility, all anyTimes, so the method can read them
	 * freely without verify requiring it.
	 */
	private static UnitFacilityVisit getUnitFacilityVisit(){
		UnitFacilityVisit ufv = createNiceMock(UnitFacilityVisit.class);
		expect(ufv.getUfvUnit()).andReturn(new Unit()).anyTimes();
		expect(ufv.getUfvVisitState()).andReturn(UnitVisitStateEnum.ACTIVE).anyTimes();
		expect(ufv.getUfvFacility()).andReturn(new Facility()).anyTimes();
		return ufv;
	}
}
