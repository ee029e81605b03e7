/*
 * Tests the component in three ways. The first checks that no cancellation runs when the search
 * finds nothing. The second checks that the database search returns a suspended AGV. The third
 * checks that a pending work assignment of such an AGV ends up rejected. The first test stubs the
 * two protected steps, while the others write models through the harness and run real queries and
 * a real ControlDispatcherPea inside sessions.
 */
package com.talbero.control.portal.dispatch;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.framework.portal.UserContext;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class CancelPendingWaForSuspendedItvComponentSaTestSuite extends BaseN4Test {

	@Override
	protected Collection<TestFixture> getFixtures(){
		// These fixtures supply the machine, work instruction and crane inventory data that the
		// model builders below write.
		return ImmutableList.of(
				CheFixture.INSTANCE,
				WorkInstructionFixture.INSTANCE,
				CraneInventoryFixture.INSTANCE);
	}

	/////////////////////////////////////////////cancelPendingWaForSuspendedItvComponent work flow test cases///////////////////////////////////////////////////////////////////////////

	@Test
	public void testNoSuspendedAgvsFound(){
		// Both protected steps are overridden: the search returns an empty list, and any call to
		// cancelWorkAssignments fails the test, which proves the early return.
		CancelPendingWaForSuspendedItvComponent component = new CancelPendingWaForSuspendedItvComponent() {
			@Override
			protected List<Serializable> collectAllSuspendedItvs(Long inChePoolGkey){
				return new ArrayList<>();
			}
			@Override
			protected void cancelWorkAssignments(Collection<Serializable> inCheGkeys, String inCallerProcess,
												 int inNumOfThreadsForExecutorService, UserContext inUserContext){
				Assert.fail("cancelWorkAssignments should not be called when no auto dispatch suspended AGVs are found");
			}
		};
		// Plain mocks are enough because, once the search comes back empty, nothing calls them.
		IControlDispatcher controlDispatcher = EasyMock.createMock(IControlDispatcher.class);
		UserContext userContext = EasyMock.createMock(UserContext.class);
		Long chePoolGkey = 1L;
		int numOfThreadsForExecutorService = 1;

		component.cancelPendingWaForSuspendedItvs(controlDispatcher, "TEST", userContext, chePoolGkey, 1);
	}

	@Test
	public void testSuspendedAgvsFound(){
		CheModel model = new CheModel();
		// The AGV is written with auto dispatch suspended, so it matches the component's query.
		CheBuilder agv = model.createAgv().suspendAutoDispatch();
		harness().writeModels(model);

		session().openAndRun(()->{
			CancelPendingWaForSuspendedItvComponent component = new CancelPendingWaForSuspendedItvComponent();
			// A null pool key adds no pool filter, so the AGV is found whatever pool it has.
			List<Serializable> suspendedAgvs = component.collectAllSuspendedItvs(null);
			Assert.assertFalse("Suspended AGVs collected should not be null", suspendedAgvs.isEmpty());
			Assert.assertTrue("Expected suspended AGVs should be found", suspendedAgvs.contains(agv.getCheGkey()));
		});
	}

	@Test
	public void testSuspendedAgvWaCancelled(){

		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
		YardModel yardModel = modelBuilder.getYardModel();
		// The AGV is placed in pool AGV_POOL, while the run below passes a null pool, so no pool
		// filter is applied.
		CheBuilder agv = modelBuilder.getCheModel().createAgv().suspendAutoDispatch().withPool("AGV_POOL");
		// A load move whose unit sits at yard position A, 1, 1, 1 supplies the work instruction
		// for the assignment.
		QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
		harness().writeModels(modelBuilder);
		// The assignment is created and marked PENDING_DISPATCH in a first session, and only its
		// key is carried into the next session.
		Long waGkey = (Long) session().openAndGet(() -> {
			WorkInstruction wi1 = getEntity(WorkInstruction.class, loadMove1.getWiGkey());
			Che che = getEntity(Che.class, agv.getCheGkey());
			WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(che, wi1);
			wa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
			return wa.getWorkassignmentGkey();
		});
		session().openAndRun(()->{
			CancelPendingWaForSuspendedItvComponent component = new CancelPendingWaForSuspendedItvComponent();
			// One executor thread with the real dispatcher; the assertion below reloads the
			// assignment after the component returns.
			component.cancelPendingWaForSuspendedItvs(new ControlDispatcherPea(), "TEST", ContextHelper.getThreadUserContext(), null, 1);
			WorkAssignment wa = getEntity(WorkAssignment.class, waGkey);
			Assert.assertEquals("First work assignment should be rejected", WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
		});
	}
}
