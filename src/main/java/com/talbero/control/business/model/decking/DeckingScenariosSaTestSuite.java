/*
 * Runs scenario tests of the decker on the small transtainer block from YardModelFactory. Each
 * test builds a yard model and an inventory model in memory, optionally blocks areas, fills slots
 * or changes a stack, and writes the models through the harness. It then sends an intrablock
 * DeckingRequest for one container via the DeckingMixin invokeDecker call. Results are checked as
 * the chosen slot, a failure to deck, or the stow requests and data the decker gathered. Some
 * tests switch the live data cache on or off before deciding, to run the decker against cached or
 * database data.
 */
package com.talbero.control.business.model.decking;

import com.talbero.argo.business.atoms.TankRailTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.business.stow2.YardStowValidatorMixin;
import com.talbero.yard.business.stow2.validator.IYardStowRequest;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.decking.DeckingMixin;
import com.talbero.yard.testharness.decking.DeckingRequest;
import com.talbero.yard.testharness.decking.DeckingResponse;
import com.talbero.yard.testharness.inventory.InventoryModel;
import com.talbero.yard.testharness.inventory.UfvBuilder;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Scenario-based tests that exercise complex situations and combinations of the decker's various parameters.
 */
public class DeckingScenariosSaTestSuite extends BaseN4Test implements DeckingMixin, YardStowValidatorMixin {

	/**
	 * Logs the yard packages at DEBUG for every test so the decker's choices show up in test
	 * output.
	 */
	@Before
	public void setLogs() {
		_loggers.setLevel("com.talbero.yard", Level.DEBUG);
	}

	/**
	 * With every slot of the range from tiers("A", 1, 1) already holding a container, the decker
	 * is expected to stack the new unit on tier 2.
	 */
	@Test
	public void testSmallBlock() {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		InventoryModel invModel = new InventoryModel(yardModel);
		fillRangeWithContainers(invModel, yardModel.tiers("A", 1, 1));
		UfvBuilder deckingUnit = invModel.createContainer();
		harness().writeModel(invModel);

		IBlock targetBlock = yardModel.block("A");
		DeckingRequest request = DeckingRequest.intrablock().withUfv(deckingUnit).withBlock(targetBlock);
		DeckingResponse response = invokeDecker(request).assertSuccess();

		Assert.assertEquals("unexpected tier selected by decker", 2, (long)response.getChosenSlot().getTier());
	}

	@Test
	public void testTempBlocked() {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		yardModel.withTempBlocked(yardModel.block("A"));
		// This inventory model is built without the yard model, so writeModels writes both models
		// together.
		InventoryModel invModel = new InventoryModel();
		UfvBuilder deckingUnit = invModel.createContainer();
		harness().writeModels(yardModel, invModel);

		// With the live data cache disabled, the decker reads the blocked state without the cache.
		setLiveDataCacheEnabled(false);
		DeckingRequest request = DeckingRequest.intrablock().withUfv(deckingUnit).withBlock(yardModel.block("A"));
		invokeDecker(request).assertFailToDeck();
	}

	@Test
	public void testAllocationGroup() {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		InventoryModel invModel = new InventoryModel(yardModel);
		UfvBuilder unit = invModel.createContainer()
				.withAllocationRanges(yardModel.row("A", 4));
		harness().writeModel(invModel);

		DeckingRequest request = DeckingRequest.intrablock().withUfv(unit)
				.withBlock(yardModel.block("A"))
				.withConsiderAllocations(true);
		DeckingResponse response = invokeDecker(request).assertSuccess();

		Assert.assertEquals("unexpected row selected by decker", 4, (long)response.getChosenSlot().getRowIndex());
	}

	@Test
	public void testDeckingOnTopOfTankContainer() {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		InventoryModel invModel = new InventoryModel(yardModel);
		invModel.createContainer().withTankRails(TankRailTypeEnum.BOTTOM)
				.withCurrentPosition(yardModel.coordinate("A", 1, 1, 1));
		invModel.createContainer().withTankRails(TankRailTypeEnum.BOTTOM)
				.withCurrentPosition(yardModel.coordinate("A", 1, 2, 1));
		yardModel.withTempBlocked(yardModel.rows("A", 2, 5));
		UfvBuilder deckingUnit = invModel.createContainer();
		harness().writeModel(invModel);

		DeckingRequest request = DeckingRequest.intrablock().withUfv(deckingUnit).withBlock(yardModel.block("A"));
		// The test expects a failure, so the decker must not accept a slot on top of the two tank
		// containers in the stacks left open.
		invokeDecker(request).assertFailToDeck();
	}

	@Test
	public void testAbnZIndexMin() {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		// Uses a unique bin code so the stack changed below does not clash with stacks written by
		// other tests.
		yardModel.useUniqueBinCodeForThisTest();

		InventoryModel invModel = new InventoryModel(yardModel);
		UfvBuilder deckingUnit = invModel.createContainer();
		harness().writeModel(invModel);

		Long stackGkey = yardModel.getStackGkey("A", 2, 2);
		// The stack is updated in its own session after the models are written, so the decker
		// reads the changed minimum from stored data.
		session().openAndRun(() -> {
			YardStack yardStack = (YardStack)getEntity(YardStack.class, stackGkey);
			yardStack.updateZIndexMin(2L);
		});
		// The cache is enabled only after the update, so the decker must see the raised minimum
		// through the live data cache.
		setLiveDataCacheEnabled(true);

		DeckingRequest request = DeckingRequest.intrablock().withUfv(deckingUnit).withBlock(yardModel.block("A"));
		DeckingResponse response = invokeDecker(request).assertSuccess();

		List<IYardStowRequest> allStowRequests = response.getStowValidator().getPreviousRequests();
		// One stow request is expected for each of the block's 10 stacks; the stack info count
		// checked in testDeckingDataProvider is also 10.
		Assert.assertEquals(10, allStowRequests.size());
		for (IYardStowRequest r : allStowRequests) {
			// Example: for the request on stack A 2,2 the expected tier is 2; for the other 9
			// requests it is 1.
			int expectedTier = stackGkey.equals(r.getStowStack().getStackGkey())? 2 : 1;
			Assert.assertEquals("decker attempted to deck to the wrong tier " + r, expectedTier, r.getTier());
		}
	}

	@Test
	public void testDeckingStowValidationWithLiveDataCache() {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		InventoryModel invModel = new InventoryModel(yardModel);
		UfvBuilder ufvBuilder = invModel.createContainer();
		// One placed container gives the cache yard contents to load before the first run.
		invModel.createContainer().withCurrentPosition(yardModel.coordinate("A", 1, 1, 1)); // load up the cache
		harness().writeModel(invModel);

		// first run with LDC enabled
		setLiveDataCacheEnabled(true);
		DeckingRequest request = DeckingRequest.intrablock().withUfv(ufvBuilder).withBlock(yardModel.block("A"));
		invokeDecker(request).assertSuccess();

		// second run, logging SQL
		_loggers.setLevel("org.hibernate.SQL", Level.DEBUG);
		request = DeckingRequest.intrablock().withUfv(ufvBuilder).withBlock(yardModel.block("A"));
		invokeDecker(request).assertSuccess();
	}

	@Test
	public void testDeckingDataProvider() {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		InventoryModel invModel = new InventoryModel(yardModel);
		UfvBuilder deckingUnit = invModel.createContainer();
		harness().writeModel(invModel);

		DeckingRequest request = DeckingRequest.intrablock().withUfv(deckingUnit).withBlock(yardModel.block("A"));
		DeckingResponse response = invokeDecker(request).assertSuccess();
		Assert.assertEquals("unexpected number of stack info objects", 10, response.getStackInfo().size());
		Assert.assertEquals("unexpected number of decking containers", 1, response.getDeckingContainers().size());
	}

	@Test
	public void testDeckingUnknownPositionWithDbAccesssor() {
		runDeckingUnknownPosition(false);
	}

	@Test
	public void testDeckingUnknownPositionWithCacheAccesssor() {
		runDeckingUnknownPosition(true);
	}

	/**
	 * Moves the unit to the unknown position before decking and expects success; the flag selects
	 * the live data cache or direct database reads.
	 */
	private void runDeckingUnknownPosition(boolean inLDCEnabled) {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		InventoryModel invModel = new InventoryModel(yardModel);
		UfvBuilder deckingUnit = invModel.createContainer();
		harness().writeModel(invModel);
		setLiveDataCacheEnabled(inLDCEnabled);

		// correctPosition runs in its own session after the models are written, so the decker
		// starts from the stored unknown position.
		session().openAndRun(() -> {
			UnitFacilityVisit ufv = (UnitFacilityVisit)getEntity(UnitFacilityVisit.class, deckingUnit.getUfvGkey());
			ufv.correctPosition(LocPosition.getUnknownPosition(), false);
		});

		IBlock targetBlock = yardModel.block("A");
		DeckingRequest request = DeckingRequest.intrablock().withUfv(deckingUnit).withBlock(targetBlock);
		invokeDecker(request).assertSuccess();
	}

	/**
	 * Creates one container at every coordinate of the range, bounds inclusive, walking bay index
	 * as row, cell index as column and tier. For example, a range of one bay, cells 1 to 2 and
	 * tier 1 only creates two containers.
	 */
	public void fillRangeWithContainers(InventoryModel inModel, IBlockRange inRange) {
		for (int row = inRange.getFirstBayIndex(); row <= inRange.getLastBayIndex(); row++) {
			for (int col = inRange.getFirstCellIndex(); col <= inRange.getLastCellIndex(); col++) {
				for (int tier = inRange.getFirstTierIndex(); tier <= inRange.getLastTierIndex(); tier++) {
					ICoordinate coord = inModel.coordinate(inRange.getBlockName(), row, col, tier);
					inModel.createContainer().withCurrentPosition(coord);
				}
			}
		}
	}

	private static final Logger LOGGER = Logger.getLogger(DeckingScenariosSaTestSuite.class);
}
