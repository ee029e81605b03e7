/*
 * Exercises CancelPendingWaForChargingAgvComponent at three levels. The tests cover the early
 * return when no AGV qualifies, the query that collects offline low-battery AGVs at a recharge
 * location, and the full path ending with a rejected work assignment. Models are written through
 * harness(), and each later step runs in its own session, so data changed in one session is
 * visible to the next.
 */
package com.talbero.control.portal.dispatch;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlFinderPea;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.framework.portal.UserContext;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.YardField;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class CancelPendingWaForChargingAgvComponentSaTestSuite extends BaseN4Test {
	@Override
	protected Collection<TestFixture> getFixtures() {
		return ImmutableList.of(
				CheFixture.INSTANCE,
				WorkInstructionFixture.INSTANCE,
				CraneInventoryFixture.INSTANCE,
				YardFixture.INSTANCE

		);
	}

	@Test
	public void testNoOfflineAgvsFound() {
		// Create an instance of the component
		CancelPendingWaForChargingAgvComponent component = new CancelPendingWaForChargingAgvComponent() {

			@Override
			protected List<Long> collectChargingAgvsAtBatteryStation(Long inChePoolGkey) {
				//Return an empty list as there are no offline AGVs
				return new ArrayList<>();
			}

			@Override
			protected void cancelWorkAssignments(Collection<Long> inCheGkeys, String inCallerProcess, int inNumOfThreadsForExecutorService, UserContext inUserContext) {
				// This should not be called as there are no AGVs to cancel work assignments for
				Assert.fail("cancelWorkAssignments should not be called when no offline Yellow/Red AGVs are found");
			}
		};

		// Mock up the necessary parameters
		IControlDispatcher controlDispatcher = EasyMock.createMock(IControlDispatcher.class);
		// The mocks get no expectations and are never replayed. They are only passed through,
		// because on this path the entry point stores them without calling them.
		UserContext userContext = EasyMock.createMock(UserContext.class);
		IControlFinder controlFinder = EasyMock.createMock(IControlFinder.class);
		// Prepare other parameters as needed
		Long chePoolGkey = 1L;
		// The overridden collector ignores the pool gkey of 1, so only the empty-list branch is
		// exercised.
		int numOfThreadsForExecutorService = 1;

		// Call the method under test
		component.cancelPendingWaForOfflineAgvs(controlDispatcher, controlFinder, "TEST", userContext, chePoolGkey, 1);
	}

	@Test
	public void testOfflineYellowAgvsFound() {
		YardModel yardModel = YardModelFactory.smallAscBlock();
		CheModel model = new CheModel(yardModel);
		// An AGV at bin T 1 1 1 with YELLOW battery and UNAVAIL status matches every query
		// predicate. Only the recharge position is still missing.
		CheBuilder agv = model.createAgv().
				withLastKnownPosition(yardModel.coordinate("T", 1, 1, 1));
		agv.withProperty(CheBuilder.BATTERY_STATE_ENUM, BatteryStateEnum.YELLOW).withProperty(CheBuilder.CHE_STATUS,CheStatusEnum.UNAVAIL);
		harness().writeModels(yardModel, model);

		session().openAndRun(() -> {
			IBlock blockT = yardModel.findBlockByName("T");
			List<TransferZoneAssociation> transferZoneAssociationList =
					TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(blockT.getBlockGkey());
			// Naming the first transfer zone association of block T "RECHARGE" makes the AGV's
			// position a recharge location. This session is separate from the query session that
			// follows.
			transferZoneAssociationList.get(0).setFieldValue(YardField.TZA_GROUP_NAME, "RECHARGE");
		});

		session().openAndRun(() -> {
			// Instantiate the component
			CancelPendingWaForChargingAgvComponent component = new CancelPendingWaForChargingAgvComponent();
			// A null pool gkey adds no pool predicate, so the AGV is found whatever pool it
			// belongs to.
			List<Long> offlineAgvs = component.collectChargingAgvsAtBatteryStation(null);

			// Assertions
			Assert.assertFalse("Offline AGVs collected should not be null", offlineAgvs.isEmpty());
			Assert.assertTrue("Expected offline AGVs should be found", offlineAgvs.contains(agv.getCheGkey()));

		});
	}

	@Test
	public void testOfflineAgvWaCancelled() {

		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
		YardModel yardModel = modelBuilder.getYardModel();

		// Unlike the previous test, status is not set on the builder. The AGV is put offline
		// inside the session below, after its work assignment exists.
		CheBuilder agv = modelBuilder.getCheModel().createAgv()
				.withPool("AGV_POOL")
				.withLastKnownPosition(yardModel.coordinate("T", 1, 1, 1));
		agv.withProperty(CheBuilder.BATTERY_STATE_ENUM, BatteryStateEnum.YELLOW);

		// A load move from yard bin A 1 1 1 provides the work instruction the AGV's work
		// assignment is built on.
		QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.createLoadMove().
				withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));

		harness().writeModels(modelBuilder);

		final Long waGkey = (Long) session().openAndGet(() -> {
			WorkInstruction wi1 = (WorkInstruction) getEntity(WorkInstruction.class, loadMove1.getWiGkey());

			// Retrieve the Che
			Che che = (Che) getEntity(Che.class, agv.getCheGkey());


			// Find or create the work assignment for the agv and set it to PENDING_DISPATCH
			WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(che, wi1);

			// The assertion at the end checks that this PENDING_DISPATCH assignment ends up
			// REJECTED.
			wa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);

			// Mark the transfer zone of block T as a recharge location
			IBlock blockT = yardModel.findBlockByName("T");
			List<TransferZoneAssociation> transferZoneAssociationList =
					TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(blockT.getBlockGkey());
			transferZoneAssociationList.get(0).setFieldValue(YardField.TZA_GROUP_NAME, "RECHARGE");

			// Put the agv offline
			che.setCheStatusEnum(CheStatusEnum.UNAVAIL);

			// Return the work assignment GKey for later validation
			return wa.getWorkassignmentGkey();
		});

		session().openAndRun(() -> {
			// Instantiate the component
			CancelPendingWaForChargingAgvComponent component = new CancelPendingWaForChargingAgvComponent();

			// Call the method under test
			component.cancelPendingWaForOfflineAgvs(new ControlDispatcherPea(), new ControlFinderPea(), "TEST", ContextHelper.getThreadUserContext(), null, 1);

			// The assignment is reloaded by the gkey captured in the earlier session to read the
			// status the cancellation wrote.
			WorkAssignment wa = (WorkAssignment) getEntity(WorkAssignment.class, waGkey);
			Assert.assertEquals("First work assignment should be rejected", WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
		});
	}
}
