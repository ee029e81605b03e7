package com.talbero.control.data.tls;

import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.TruckDeliveryWithTvAndTranTestData;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.framework.util.BizViolation;

import java.util.Map;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * Test data for a truck delivery from a TLS ASC block through its land side transfer zone.
 */
public class TlsDeliveryWithTvAndTranTestData extends TruckDeliveryWithTvAndTranTestData {

	@Override
	public void initYardAndChes() throws BizViolation {
		// All three gkeys must still be null, so this setup fails if it runs twice on one
		// instance; only this method assigns them.
		Assert.assertNull(_fetchCheGkey);
		Assert.assertNull(_carryCheGkey);
		Assert.assertNull(_putCheGkey);

		// Che is for fetch, carry, and put
		final AscBlockData fetchBlockSet = new AscBlockData(
				getOriginAscBlock(),
				null,
				getOriginAscLsTzName(),
				getFetchCheName()
		);
		// The block gets only a land side transfer zone, because the waterside zone name is passed
		// as null above.
		AscBlockBuilder builder = new AscBlockBuilder()
				.addBlock(fetchBlockSet)
				.setStowageBlockProperties(TlsControlTestUtils.getDefaultAscBlockProperties())
				.setWsTzBlockProperties(TlsControlTestUtils.getDefaultWsTzBlockProperties())
				.setLsTzBlockProperties(TlsControlTestUtils.getDefaultLsTzBlockProperties());

		// Build the ASC block with its crane
		Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();

		// Che gkeys for ASC cranes
		_fetchCheGkey = detail.get(fetchBlockSet).getAscCheGkey();
		// One crane does the fetch, carry and put, so all three gkeys point to the same ASC.
		_carryCheGkey = _fetchCheGkey;
		_putCheGkey = _fetchCheGkey;

		prepareYardLayout(false);
	}

	/**
	 * Gets test data for the given container position on the truck
	 *
	 * @param inTruckContainerPosition the position on truck
	 * @return data
	 */
	public static TruckDeliveryWithTvAndTranTestData getTestDataForTruckPosition(
			@NotNull ITruckContainerPosition inTruckContainerPosition) {
		// Only the truck position and the container-to-chassis distance come from the argument;
		// every other value is the same on each call.
		TruckDeliveryWithTvAndTranTestData testData = new TlsDeliveryWithTvAndTranTestData();
		testData.setUnitId("TEST0000001");
		testData.setFetchCheName("ASC09W");
		testData.setCarryCheName("ASC09W");
		testData.setPutCheName("ASC09W");
		testData.setTruckIdOrLicenseNbr("T100");

		testData.setOriginAscBlock("A09");
		// Parts are the block name followed by three position fields, and the transfer zone slot
		// uses the same three as the origin.
		testData.setOriginParts(new PositionParts(new String[]{testData.getOriginAscBlock(), "A", "01", "A"}));
		testData.setOriginAscLsTzName("L09");
		testData.setOriginLsTzPosParts(new PositionParts(new String[]{testData.getOriginAscLsTzName(), "A", "01", "A"}));
		testData.setPositionOnTruck(inTruckContainerPosition.getPositionOnTruck());
		testData.setCtrCenterToChassisBackMm(inTruckContainerPosition.getCtrCenterToChassisBackMm());
		return testData;
	}

}
