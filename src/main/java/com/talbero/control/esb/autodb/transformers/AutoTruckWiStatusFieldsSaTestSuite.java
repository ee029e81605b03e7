/*
 * Tests the work instruction status fields that AutoDbWorkInstructionUtil writes into an ECI
 * message map. Each test builds a quay crane inventory model with a single trolley and a single
 * RTG block. It adds a length-20 discharge move whose destination is yard coordinate A/1/1/1,
 * writes the model through the harness, and then reads the map for that move's work instruction
 * through getWiEciMessageMap. The fixtures returned by getFixtures supply the RTG, yard,
 * equipment, crane inventory and mock AutoDb ECI setup that the builders and the map loading rely
 * on.
 */
package com.talbero.control.esb.autodb.transformers;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.rtg.harness.RtgFixture;
import com.talbero.control.eci.MockEciFixture;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

public class AutoTruckWiStatusFieldsSaTestSuite extends BaseN4Test {
	@SuppressWarnings("unchecked")
	protected Collection<TestFixture> getFixtures() {
		return ImmutableList.of(
				RtgFixture.INSTANCE,
				YardFixture.INSTANCE, CheFixture.INSTANCE,
				CraneInventoryFixture.INSTANCE,
				MockEciFixture.AUTODB_FIXTURE
		);
	}

	/**
	 * Sets up an RTG in pool RTG covering block A with CHE_IS_AUTOMATED set to true. The QC
	 * location type is expected to stay VESSEL, while the next QC location type is expected to
	 * become AGV.
	 */
	@Test
	public void testContainerNextQcLocTypeIsAgvForAutoRtg() throws BizViolation {

		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndSingleRtgBlock();
		YardModel yardModel = modelBuilder.getYardModel();
		CheBuilder rtgModel = modelBuilder.getCheModel().createChe(CheKindEnum.RTG).withPool("RTG").coveringBlock("A").withPropertyUnmodifiable(CheBuilder.CHE_IS_AUTOMATED, true);

		QuayCraneInventoryModelBuilder.QcMoveBuilder qcMove = modelBuilder.createDischargeMoveLength20().withDestinationYardPosition(yardModel.coordinate("A", 1, 1, 1));

		harness().writeModels(modelBuilder, new N4SetupModel[0]);

		Map<String, Object> eciMessageMap = getWiEciMessageMap(qcMove.getWiGkey());
		TestCase.assertEquals("VESSEL", eciMessageMap.get("WIS_CONTAINERQCLOCTYPE"));
		TestCase.assertEquals("AGV", eciMessageMap.get("WIS_CONTAINERNEXTQCLOCTYPE"));
	}

	/**
	 * Same setup as the automated case except that CHE_IS_AUTOMATED is false. Only the next QC
	 * location type changes in the expectations, now to TRUCK.
	 */
	@Test
	public void testContainerNextQcLocTypeIsTruckForManualRtg() throws BizViolation {

		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndSingleRtgBlock();
		YardModel yardModel = modelBuilder.getYardModel();
		CheBuilder rtgModel = modelBuilder.getCheModel().createChe(CheKindEnum.RTG).withPool("RTG").coveringBlock("A").withPropertyUnmodifiable(CheBuilder.CHE_IS_AUTOMATED, false);

		QuayCraneInventoryModelBuilder.QcMoveBuilder qcMove = modelBuilder.createDischargeMoveLength20().withDestinationYardPosition(yardModel.coordinate("A", 1, 1, 1));

		harness().writeModels(modelBuilder, new N4SetupModel[0]);

		Map<String, Object> eciMessageMap = getWiEciMessageMap(qcMove.getWiGkey());
		TestCase.assertEquals("VESSEL", eciMessageMap.get("WIS_CONTAINERQCLOCTYPE"));
		TestCase.assertEquals("TRUCK", eciMessageMap.get("WIS_CONTAINERNEXTQCLOCTYPE"));
	}

	/**
	 * Uses the seven-character vessel position "0102011". The expected slot
	 * "VESSEL.CIVV.010.20.11" carries its first three characters, the next two and the last two as
	 * dot-separated groups.
	 */
	@Test
	public void testVesselDischWiOriginCarrierSlotWith7Chars() throws BizViolation {

		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndSingleRtgBlock();
		YardModel yardModel = modelBuilder.getYardModel();

		QuayCraneInventoryModelBuilder.QcMoveBuilder qcMove = modelBuilder.createDischargeMoveLength20().withPosOnVessel("0102011").withDestinationYardPosition(yardModel.coordinate("A", 1, 1, 1));

		harness().writeModels(modelBuilder, new N4SetupModel[0]);

		Map<String, Object> eciMessageMap = getWiEciMessageMap(qcMove.getWiGkey());
		TestCase.assertEquals("VESSEL.CIVV.010.20.11", eciMessageMap.get("WIS_ORIGINCARRIERSLOT"));
	}

	/**
	 * Opens a session so that the work instruction and its work queue can be loaded as entities.
	 * It asserts that both exist and lets the utility fill the map. The map is created before the
	 * lambda so that the lambda can capture it as a final local, and it is returned once the
	 * session run has finished.
	 */
	protected Map<String, Object> getWiEciMessageMap(@NotNull final Long inWiGkey) {
		final Map<String, Object> eciMessageMap = new HashMap<String, Object>();
		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, inWiGkey);
			TestCase.assertNotNull(wi);

			WorkQueue wq = wi.getWiWorkQueue();
			TestCase.assertNotNull(wq);

			AutoDbWorkInstructionUtil.loadWisUpdateEciMessageMap(eciMessageMap, wi, wq, true);
		});

		return eciMessageMap;
	}

}
