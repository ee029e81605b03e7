/*
 * Writes WiModel setups through the test harness and checks in a session that the stored work
 * instructions match the builders. Each test builds a model, calls harness().writeModel, then
 * loads entities by the gkeys the builders report, so those reads must come after the write.
 */
package com.talbero.control.testharness.model;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.testharness.inventory.InventoryFixture;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

public class WiModelSaTestSuite extends BaseN4Test {

	@Override
	protected Collection<TestFixture> getFixtures() {
		// Loads the inventory and work instruction fixtures for every test in the suite.
		return Arrays.asList(InventoryFixture.INSTANCE, WorkInstructionFixture.INSTANCE);
	}

	@Test
	public void testInterBlockWiPlan(){
		WiModel wiModel = WiModelFactory.interBlockWiModelWithRacks();
		// No current position is set, so only the destination and unit link are checked.
		WiModel.WiBuilder wiBuilder = wiModel.createInterBlockMove()
				.withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));

		harness().writeModel(wiModel);

		assertInterBlockWiPlan(wiModel, wiBuilder);
	}

	@Test
	public void testInterBlockTwinWiPlan(){
		WiModel wiModel = WiModelFactory.interBlockWiModelWithRacks();
		// Both partners target A2 and differ only in the third coordinate argument.
		WiModel.WiBuilder move1 = wiModel.createInterBlockMove20()
				.withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));

		WiModel.WiBuilder move2 = wiModel.createInterBlockMove20()
				.withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 2, 1));

		move1.twinWith(move2);

		harness().writeModel(wiModel);

		assertInterBlockWiPlan(wiModel, move1);
		assertInterBlockWiPlan(wiModel, move2);

		session().openAndRun(() -> {
			// Only move1 carries the twin link, so the companion is looked up from move1's WI and
			// compared with move2's gkey.
			WorkInstruction wi = getEntity(WorkInstruction.class, move1.getWiGkey());
			WorkInstruction twin = wi.getTwinCompanion();
			Assert.assertNotNull(twin);
			Assert.assertEquals(move2.getWiGkey(), twin.getPrimaryKey());
		});
	}

	private void assertInterBlockWiPlan(@NotNull WiModel inModel, @NotNull WiModel.WiBuilder inWi) {
		session().openAndRun(() -> {
			WorkInstruction wi = getEntity(WorkInstruction.class, inWi.getWiGkey());
			Assert.assertNotNull(wi);
			// YardMove holds for builders from both createInterBlockMove and
			// createInterBlockMove20, the two this helper is used with.
			Assert.assertEquals(WiMoveKindEnum.YardMove, wi.getWiMoveKind());
			Assert.assertTrue(inModel.getYard().containsRange(inWi.getYardDestination()));
			// The unit is loaded by its own gkey and must be the same entity the WI points to.
			UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inWi.getUfv().getUfvGkey());
			Assert.assertNotNull(ufv);
			Assert.assertEquals(wi.getWiUfv(), ufv);
		});
	}

}
