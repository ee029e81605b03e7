/*
 * Tests the component that plans evictions during dispatch. One test puts an idle AGV at the
 * origin transfer zone of an inter-block job and gives every transfer-zone association the same
 * group. It then runs dispatchEvictionAssignments with partial mocks and captures the arguments
 * passed to findParkingSolution, checking that the idle AGV is the one parked and that the
 * destination TZ block is among the preferred TZs. The other three tests call resolveTpForEviction
 * on persisted models: it should return the WI's from-position for a null WA or an ITV receive
 * assignment, and its to-position for an ITV deliver assignment. Models are written through the
 * harness first, and entities are then rehydrated by gkey inside separate sessions.
 */
package com.talbero.control.portal.dispatch;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.control.WorkAssignmentManagerPea;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.argo.testharness.TestHarness;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.control.testharness.model.WiModel;
import com.talbero.control.testharness.model.WiModelFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.yard.YardField;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.CaptureType.FIRST;
import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;

public class DispatchEvictionAssignmentComponentSaTestSuite extends BaseN4Test implements HtWorkflowMixin {

	private TestHarness _harness;
	private final List<TestFixture> _fixtures = new ArrayList<TestFixture>();

	@Test
	public void testParkingDeckerInvokedToEvictIdleAgv() {
		YardModel model = YardModelFactory.smallAscBlock();
		harness().writeModels(model);
		final BasicInterBlockJobTestData interBlockJobTestData = BasicInterBlockJobTestData.getTestData();
		// A lambda cannot assign a local variable, so the AGV's gkey is carried from the first
		// session to the last in this holder.
		final AtomicLong idleAgvGkey = new AtomicLong();
		harness().session().openAndRun(() -> {
			interBlockJobTestData.reset();
			Che idleAgv = ControlTestUtils.initAgvChe("AGV229534");
			idleAgvGkey.set(idleAgv.getCheGkey());
			// Parks the idle AGV at the origin block's transfer zone, where it can stand in the
			// way of the inter-block job.
			AgvTestUtils.positionAhtAtTz(idleAgv, interBlockJobTestData.getOriginAscBlockTzName());
		});
		harness().session().openAndRun(() -> {
			// Gives every transfer-zone association in the context yard model the same group name,
			// so all of them fall in one group.
			List<TransferZoneAssociation> tzaList = TransferZoneAssociation
					.findAllTransferZoneAssociationsForYardModel(YardBinModel.getContextYardBinModel());
			for (TransferZoneAssociation tza : tzaList) {
				tza.setFieldValue(YardField.TZA_GROUP_NAME, "229534");
			}
		});
		// The AGV is hydrated again in a new session because the entity from the first session
		// cannot be used here; the destination TZ block gkey is cast to Long to match the
		// parameter.
		harness().session().openAndRun(() -> assertParkingDeckerInvokedToEvictIdleAgv(Che.hydrate(idleAgvGkey.get()),
				(Long) interBlockJobTestData.getDestinationTzBlockGkey()));
	}

	/**
	 * Nice mocks return default values (null, false, zero) for calls that have no expectation, so
	 * only the calls the eviction path must see are stubbed.
	 */
	public void assertParkingDeckerInvokedToEvictIdleAgv(@NotNull Che inIdleItv,
														 @NotNull Long inParkAtTzBlockGkey) throws BizViolation {
		IControlFinder mockControlFinder = createNiceMock(IControlFinder.class);
		ICheDispatchDataProvider mockCheDispatchDataProvider = createNiceMock(ICheDispatchDataProvider.class);
		WorkInstruction ladenWi = createNiceMock(WorkInstruction.class);
		WorkAssignment ladenWa = createNiceMock(WorkAssignment.class);

		// The laden WI's target is the idle AGV's last known position, which makes that AGV block
		// the laden move.
		expect(ladenWi.getWiToPosition()).andReturn(inIdleItv.getCheLastKnownLocPos()).anyTimes();
		expect(mockControlFinder.findWiForWa(ladenWa)).andReturn(ladenWi).anyTimes();
		// Whatever argument is passed, the data provider reports exactly one idle AGV with no
		// pending or active WA: the one under test.
		expect(mockCheDispatchDataProvider.getIdleAgvsWithNoPendingOrActiveWa(EasyMock.anyObject()))
				.andReturn(new Serializable[]{inIdleItv.getCheGkey()}).anyTimes();
		//Parking decker must be called on the destination TZ
		IControlManager mockControlManager = createNiceMock(IControlManager.class);
		// FIRST keeps only the first captured value of each argument, which is what the assertions
		// below read.
		Capture<Serializable> idleItvGkeyCapture = new Capture<>(FIRST);
		Capture<List<Serializable>> preferredTzListCapture = new Capture<>(FIRST);
		Capture<IOptionalProperties> propertiesCapture = new Capture<>(FIRST);
		// once() combined with the later verify requires exactly one call to findParkingSolution;
		// the stub returns the AGV's current position as the parking solution.
		expect(mockControlManager.findParkingSolution(capture(idleItvGkeyCapture),
				capture(preferredTzListCapture), capture(propertiesCapture)))
				.andReturn(inIdleItv.getCheLastKnownLocPos()).once();
		// Mocks must be switched to replay mode before the component calls them, or their recorded
		// expectations are not used.
		EasyMock.replay(mockControlFinder, ladenWi, ladenWa, mockControlManager, mockCheDispatchDataProvider);

		// Partial mock: only the four named methods are stubbed, while dispatchEvictionAssignments
		// and every other method run as real code.
		DispatchEvictionAssignmentComponent component = createMockBuilder(DispatchEvictionAssignmentComponent.class)
				.addMockedMethod("getControlFinder")
				.addMockedMethod("getControlDispatcher")
				.addMockedMethod("getCheDispatchDataProvider")
				.addMockedMethod("parkingMoveExistsAlreadyForBlockingAgv")
				.createMock();
		expect(component.getControlFinder()).andReturn(mockControlFinder).anyTimes();
		// Each call returns a new dispatcher override that forwards to the same mock control
		// manager.
		expect(component.getControlDispatcher()).andReturn(new ControlDispatcherOverride(mockControlManager)).anyTimes();
		expect(component.getCheDispatchDataProvider()).andReturn(mockCheDispatchDataProvider).anyTimes();
		// With false here, no existing parking move is reported for the blocking AGV.
		expect(component.parkingMoveExistsAlreadyForBlockingAgv(EasyMock.anyObject())).andReturn(false).anyTimes();
		EasyMock.replay(component);

		component.dispatchEvictionAssignments(ladenWa);
		// Verifying the control manager enforces the single findParkingSolution call; the
		// component's anyTimes expectations set no minimum count.
		EasyMock.verify(mockControlManager, component);
		//Assert parking decker invoked for the idle agv.
		Assert.assertEquals("Parking decker must be invoked for ITV: ",
				inIdleItv.getCheGkey(), idleItvGkeyCapture.getValue());
		// The preferred list may hold more than one gkey; it only has to include the destination
		// TZ block.
		Assert.assertTrue("Parking decker is invoked with different TZ",
				preferredTzListCapture.getValue().contains(inParkAtTzBlockGkey));
	}

	/**
	 * Dispatcher whose getControlManager returns the injected mock, so the dispatcher's calls made
	 * through that method reach the mock.
	 */
	private static class ControlDispatcherOverride extends ControlDispatcherPea {

		private IControlManager _controlManager;

		private ControlDispatcherOverride(IControlManager inControlManager) {
			_controlManager = inControlManager;
		}

		@Override
		@NotNull
		protected IControlManager getControlManager() {
			return _controlManager;
		}
	}

	@Test
	public void testResolveTpForEvictionFromPosition() {
		// Builds a single load move at a quay crane; the AGV is created in the same model so both
		// are written together.
		QuayCraneInventoryModelBuilder qcModel = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		CheBuilder agv = qcModel.getCheModel().createAgv();
		harness().writeModels(qcModel);
		// Dispatches an ITV receive for the last move's WI to the AGV before the component is
		// queried.
		dispatchItvReceive(qcModel.lastMove().getWiGkey(), agv.getCheGkey());
		harness().session().openAndRun(() -> {
			DispatchEvictionAssignmentComponent component = new DispatchEvictionAssignmentComponent();
			WorkInstruction wi = WorkInstruction.hydrate(qcModel.lastMove().getWiGkey());
			// A null WA is passed on purpose; the expected result is the WI's from-position.
			LocPosition actual = component.resolveTpForEviction(null, wi);
			Assert.assertEquals("LocPosition not equal to expected which is FromPosition", wi.getWiFromPosition(), actual);
		});
	}

	@Test
	public void testResolveTpForEvictionYardItvReceive() {
		// Uses a yard model with synchronous transfer only; the move below runs from block A1 to
		// block A2.
		WiModel wiModel = WiModelFactory.interBlockWiModelWithSynchronousTransferOnly();
		CheBuilder agv = wiModel.getCheModel().createAgv().withPool("AGV_POOL");
		wiModel.createInterBlockMove().
				withCurrentYardPosition(wiModel.getYard().coordinate("A1", 1, 1, 1)).
				withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));
		harness().writeModels(wiModel);
		// Lays out the yard with bollards before dispatch, in its own session.
		session().openAndRun(ControlTestUtils::layoutYardWithBollards);
		dispatchItvReceive(wiModel.lastMove().getWiGkey(), agv.getCheGkey());
		harness().session().openAndRun(() -> {
			DispatchEvictionAssignmentComponent component = new DispatchEvictionAssignmentComponent();
			WorkInstruction wi = WorkInstruction.hydrate(wiModel.lastMove().getWiGkey());
			// The WA is the one created by the ITV receive dispatch and read back from the WI.
			WorkAssignment wa = wi.getWiItvWorkAssignment();
			LocPosition actual = component.resolveTpForEviction(wa, wi);
			Assert.assertEquals("LocPosition not equal to expected which is FromPosition", wi.getWiFromPosition(), actual);
		});
	}

	@Test
	public void testResolveTpForEvictionYardItvDeliver() {
		// Uses a yard model with racks; the move runs from A1 to T2.
		WiModel wiModel = WiModelFactory.interBlockWiModelWithRacks();
		CheBuilder agv = wiModel.getCheModel().createAgv().withPool("AGV_POOL");
		wiModel.createInterBlockMove().
				withCurrentYardPosition(wiModel.getYard().coordinate("A1", 1, 1, 1)).
				withDestinationYardPosition(wiModel.getYard().coordinate("T2", 1, 1, 1));
		harness().writeModels(wiModel);
		harness().session().openAndRun(() -> {
			DispatchEvictionAssignmentComponent component = new DispatchEvictionAssignmentComponent();
			WorkInstruction wi = WorkInstruction.hydrate(wiModel.lastMove().getWiGkey());
			Che itv = Che.hydrate(agv.getCheGkey());
			// No dispatch is run here: an ITV_DELIVER WA is created directly and attached to the
			// WI, and with it the expected result switches to the to-position.
			WorkAssignment wa = new WorkAssignmentManagerPea().createWorkAssignment(itv, WaMovePurposeEnum.ITV_DELIVER);
			wi.updateWiItvWorkAssignment(wa);
			LocPosition actual = component.resolveTpForEviction(wa, wi);
			Assert.assertEquals("LocPosition not equal to expected which is ToPosition", wi.getWiToPosition(), actual);
		});
	}

	/**
	 * The harness needs these fixtures for CHEs, crane inventory, work instructions and the yard.
	 */
	protected Collection<TestFixture> getFixtures() {
		return ImmutableList.of(CheFixture.INSTANCE, CraneInventoryFixture.INSTANCE, WorkInstructionFixture.INSTANCE,
								YardFixture.INSTANCE);
	}
}
