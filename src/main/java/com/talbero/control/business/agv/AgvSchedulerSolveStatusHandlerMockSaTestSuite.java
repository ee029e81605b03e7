package com.talbero.control.business.agv;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.util.GroovyHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.easymock.EasyMock;

public class AgvSchedulerSolveStatusHandlerMockSaTestSuite extends BaseArgoTestCase {

	public AgvSchedulerSolveStatusHandlerMockSaTestSuite(String inS) {
		super(inS);
	}
	
	/**
	 * Script path passed to GroovyHelper.create by both script-based tests, so each test gets its
	 * own freshly loaded script instance.
	 */
	public static final String AGV_SCHEDULER_SOLVE_STATUS_HANDLER = "extension/system/agv/AgvSchedulerSolveStatusHandler.groovy";
	
	/**
	 * Runs the null-zone check against the script's getQcPowId method.
	 */
	public void testGetQcPowId(){
		final GroovyHelper helper = GroovyHelper.create(AGV_SCHEDULER_SOLVE_STATUS_HANDLER);
		checkNoExceptionIfNoAssociatedZone1(helper);
	}
	
	/**
	 * moveKind is a strict mock, so any call other than getNameKey fails at once. move is a nice
	 * mock, so calls that are not stubbed return null, zero or false. The atLeastOnce on
	 * getAssociatedZone makes the verify at the end fail unless the script actually asked for the
	 * zone.
	 */
	protected void checkNoExceptionIfNoAssociatedZone1(GroovyHelper inHelper) {
		IMoveKind moveKind = EasyMock.createMock(IMoveKind.class);
		EasyMock.expect(moveKind.getNameKey()).andReturn("DSCH").anyTimes();
		
		IAhtMove move = EasyMock.createNiceMock(IAhtMove.class);
		EasyMock.expect(move.getMoveKind()).andReturn(moveKind).anyTimes();
		EasyMock.expect(move.getAssociatedZone((IAhtDriveStage) EasyMock.anyObject())).andReturn(null).atLeastOnce();
		EasyMock.replay(moveKind, move);
		
		// With no associated zone, the script must return an empty string rather than throw.
		assertEquals("Expect empty powId and no exception", "", (String) inHelper.invokeMethod("getQcPowId", new Object[] {move}));
		EasyMock.verify(moveKind, move);
	}
	
	/**
	 * Runs the null-zone check against the script's createD2bEventFields method.
	 */
	public void testCreateD2bEventFields(){
		final GroovyHelper helper = GroovyHelper.create(AGV_SCHEDULER_SOLVE_STATUS_HANDLER);
		checkNoExceptionIfNoAssociatedZone2(helper);
	}
	
	// A Keep action is processed for an ITV_RECEIVE move but not for an ITV_DELIVER move
	public void testKeepControlActionNotProcessedForItvDelvierMove() throws Exception {

		// Nice mock: only the key, name and time used by AhtControlAction and the handler are
		// stubbed, and every other call returns a default.
		IAhtWorker worker = EasyMock.createNiceMock(IAhtWorker.class);
		EasyMock.expect(worker.getGkey()).andReturn(1L).anyTimes();
		EasyMock.expect(worker.getNameKey()).andReturn("AGV011").anyTimes();
		EasyMock.expect(worker.getLastKnownTime()).andReturn(ArgoUtils.timeNow()).anyTimes();

		IMoveKind moveKind = EasyMock.createMock(IMoveKind.class);
		EasyMock.expect(moveKind.getNameKey()).andReturn("DSCH").anyTimes();

		IAhtMove move1 = EasyMock.createNiceMock(IAhtMove.class);
		EasyMock.expect(move1.getGkey()).andReturn(1L).anyTimes();
		EasyMock.expect(move1.getMoveKind()).andReturn(moveKind).anyTimes();
		EasyMock.expect(move1.getNameKey()).andReturn("TEST000001").anyTimes();
		EasyMock.expect(move1.getEligibleTransferZonesAtOrigin()).andReturn(new HashMap<>()).anyTimes();
		EasyMock.expect(move1.getEligibleTransferZonesAtDestination()).andReturn(new HashMap<>()).anyTimes();

		IAhtMove move2 = EasyMock.createNiceMock(IAhtMove.class);
		EasyMock.expect(move2.getGkey()).andReturn(2L).anyTimes();
		EasyMock.expect(move2.getMoveKind()).andReturn(moveKind).anyTimes();
		EasyMock.expect(move2.getNameKey()).andReturn("TEST000002").anyTimes();
		EasyMock.expect(move2.getEligibleTransferZonesAtOrigin()).andReturn(new HashMap<>()).anyTimes();
		EasyMock.expect(move2.getEligibleTransferZonesAtDestination()).andReturn(new HashMap<>()).anyTimes();

		// Work assignments can only be created inside a session. Their gkeys exist only after
		// creation, so the getJobGKey expectations are recorded here. This is still allowed
		// because replay happens after the lambda. throwIfError rethrows any failure raised inside
		// the session.
		sessionForYard1111().invokeRunnable(() -> {

			Che che = ControlTestUtils.initAgvChe("AHT01");
			assertNotNull(che);
			WorkAssignment wa1 = WorkAssignment.create(che, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_DELIVER);
			WorkAssignment wa2 = WorkAssignment.create(che, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);
			assertNotNull(wa1);
			assertNotNull(wa2);

			EasyMock.expect(move1.getJobGKey()).andReturn(wa1.getWorkassignmentGkey()).anyTimes();
			EasyMock.expect(move2.getJobGKey()).andReturn(wa2.getWorkassignmentGkey()).anyTimes();
		}).throwIfError();

		EasyMock.replay(worker, moveKind, move1, move2);

		IAhtControlAction action1 = new AhtControlAction(worker, move1, new AhtControlActionType("Keep"));
		IAhtControlAction action2 = new AhtControlAction(worker, move2, new AhtControlActionType("Keep"));

		// Partial mock: only getConfigProvider is replaced, and processControlActionKeep runs its
		// real code against the mocked moves.
		AbstractAgvSchedulerSolveStatusHandler abrComponent = (AbstractAgvSchedulerSolveStatusHandler) EasyMock.createMockBuilder(AbstractAgvSchedulerSolveStatusHandler.class)
				.addMockedMethod("getConfigProvider").createMock();

		// Handed back from getConfigProvider any number of times, including zero.
		IAhtSchedulerConfigurationProvider configProvider = EasyMock.createMock(IAhtSchedulerConfigurationProvider.class);
		EasyMock.expect(abrComponent.getConfigProvider()).andReturn(configProvider).anyTimes();
		EasyMock.replay(abrComponent);

		sessionForYard1111().invokeRunnable(() -> {
			// The receive move is expected to yield a non-null result, while the deliver move,
			// built the same way, yields null.
			assertNotNull("ITV_RECEIVE move should be processed", abrComponent.processControlActionKeep(action2));
			assertNull("ITV_DELIVER move should not be processed", abrComponent.processControlActionKeep(action1));
		}).throwIfError();

		// Only the partial handler is verified. Because its one expectation is anyTimes, this
		// verify passes whether or not the config provider was requested.
		EasyMock.verify(abrComponent);
	}

	/**
	 * Builds a worker whose job step type and single assigned move are stubbed. getAssignedMoves
	 * has no times modifier, so it is expected exactly once, and the verify at the end fails if
	 * the script never lists the worker's moves.
	 */
	protected void checkNoExceptionIfNoAssociatedZone2(GroovyHelper inHelper) {
		IAhtControlAction action = (IAhtControlAction) EasyMock.createNiceMock(IAhtControlAction.class);
		IAhtWorker worker = (IAhtWorker) EasyMock.createNiceMock(IAhtWorker.class);
		IAhtJobStepType jspType = EasyMock.createNiceMock(IAhtJobStepType.class);
		EasyMock.expect(jspType.getNameKey()).andReturn("ATROWTOCOLLECTCNTR").anyTimes();
		EasyMock.expect(worker.getJobStepType()).andReturn(jspType).anyTimes();
		EasyMock.expect(worker.getNameKey()).andReturn("AGV011").anyTimes();
		EasyMock.expect(worker.getLastKnownTime()).andReturn(ArgoUtils.timeNow()).anyTimes();
		EasyMock.expect(action.getWorker()).andReturn(worker).anyTimes();
		
		IMoveKind moveKind = EasyMock.createMock(IMoveKind.class);
		EasyMock.expect(moveKind.getNameKey()).andReturn("DSCH").anyTimes();
		
		IAhtMove move = EasyMock.createNiceMock(IAhtMove.class);
		EasyMock.expect(move.getMoveKind()).andReturn(moveKind).anyTimes();		
		EasyMock.expect(move.getNameKey()).andReturn("TEST000001").anyTimes();
		EasyMock.expect(move.getAssociatedZone((IAhtDriveStage) EasyMock.anyObject())).andReturn(null).atLeastOnce();
		EasyMock.expect(worker.getAssignedMoves()).andReturn(Arrays.asList(new IAhtMove[] {move}));
		EasyMock.replay(action, worker, jspType, moveKind, move);

		// Calls the script's method with the action, the move and the number 1. The cast is
		// unchecked, so the element types are not checked here.
		List<Tuple<String, String>> tuples = (List) inHelper.invokeMethod("createD2bEventFields", new Object[] {action, move, 1});
		// A non-empty list shows the fields were built even though the zone lookup returned null.
		assertTrue("Expect no exception", !tuples.isEmpty());
		
		EasyMock.verify(action, worker, jspType, moveKind, move);
	}
	
}
