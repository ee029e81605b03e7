/*
 * Builds a truck receival scenario in which a single ASC-named CHE holds the fetch, carry and put
 * roles. The static factory fills a new instance with fixed unit, chassis, truck, block and
 * position values, and copies the truck placement from the given position. initYardAndChes then
 * builds one stowage block with a land-side TZ through AscBlockBuilder. It stores the resulting
 * CHE gkey in all three CHE gkey fields and then prepares the yard layout. initYardAndChes reads
 * the block, TZ and CHE names from the instance, so the factory values must be set before it runs.
 */
package com.talbero.control.data.yc;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.TruckReceivalWithTvAndTranTestData;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.AscBlockProperties;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.util.Map;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * Truck receival test data for a transtainer (ASC) block with a land side TZ.
 */
@SuppressWarnings("unused")

public class YcTranstainerReceivalWithTvAndTranTestData extends TruckReceivalWithTvAndTranTestData {

	/**
	 * init yard
	 *
	 * @throws com.talbero.framework.util.BizViolation
	 */
	@Override
	public void initYardAndChes() throws BizViolation {
		// All three gkeys must still be null, so this setup can run only once per instance; a
		// second call fails here before any block is built.
		Assert.assertNull(_fetchCheGkey);
		Assert.assertNull(_carryCheGkey);
		Assert.assertNull(_putCheGkey);

		// The second argument is null and the land-side TZ name is the third, which matches the
		// land-side TZ properties set on the builder below.
		AscBlockData fetchBlockSet = new AscBlockData(getDestinationAscBlock(),
				null, getDestinationAscLsTzName(), getFetchCheName());
		AscBlockBuilder builder = new AscBlockBuilder()
				.addBlock(fetchBlockSet)
				.setStowageBlockProperties(getAscBlockProperties())
				.setLsTzBlockProperties(getDefaultLsTzBlockProperties());
		// build returns one detail per added block, keyed by the AscBlockData passed to addBlock,
		// so the lookup must use the same fetchBlockSet instance.
		Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();
		_fetchCheGkey = detail.get(fetchBlockSet).getAscCheGkey();

		// Carry and put reuse the fetch CHE gkey because the factory gives all three roles the
		// same CHE name.
		_carryCheGkey = _fetchCheGkey;
		_putCheGkey = _fetchCheGkey;
		prepareYardLayout(false);

	}

	/**
	 * Apart from the truck placement, every value is a fixed literal, so tests that use this
	 * factory differ only in where the container sits on the truck.
	 */
	@NotNull
	public static TruckReceivalWithTvAndTranTestData getTestDataForTruckPosition(@NotNull ITruckContainerPosition inTruckContainerPosition) {
		TruckReceivalWithTvAndTranTestData testData = new YcTranstainerReceivalWithTvAndTranTestData();
		testData.setUnitId("TEST0000001");
		testData.setChassisId("CHSZ0000001");

		testData.setFetchCheName("ASC01");
		testData.setCarryCheName("ASC01");
		testData.setPutCheName("ASC01");

		testData.setTruckIdOrLicenseNbr("T100");

		testData.setDestinationAscBlock("01ASC");
		testData.setDestinationAscLsTzName("01LS");

		testData.setDestination("010062.1");
		testData.setDestinationPositionEcsFormat("YARD.01ASC.1.0062.1");

		testData.setDestinationLsTzPosition("010061.1");
		testData.setAutoDbPosDestinationAscLsTz("LSTP.01LS.1.10061.1");

		testData.setPositionOnTruck(inTruckContainerPosition.getPositionOnTruck());
		testData.setCtrCenterToChassisBackMm(inTruckContainerPosition.getCtrCenterToChassisBackMm());

		return testData;
	}

	/**
	 * These are the same block field changes and four integer settings that the vessel discharge
	 * and load data use for their stowage block.
	 */
	private static AscBlockProperties getAscBlockProperties() {
		return new AscBlockProperties(
				YardTestUtils.getDefaultAscBlockFieldChanges(),
				YardTestUtils.getDefaultAscSectionFieldChanges(),
				2, 20, 2, 9); 
	}

		/**
		 * The move-kind array lists receival, delivery and yard move for this land-side TZ.
		 */
		private static TzBlockProperties getDefaultLsTzBlockProperties() {
			return new TzBlockProperties(
					YardTestUtils.getDefaultTranstainerTZBlockFieldChanges(),
					YardTestUtils.getDefaultTranstainerTZSectionFieldChanges(),
					2, 20, 1, 1,
					TZBlockAssociationEnum.COLLOW, //this should be based on LS block name
					new WiMoveKindEnum[]{WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery, WiMoveKindEnum.YardMove},
					false);
		}
}
