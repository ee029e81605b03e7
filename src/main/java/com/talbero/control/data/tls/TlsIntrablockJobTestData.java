/*
 * Builds the fixture for moving one unit between two rows of the same ASC block, so a single crane
 * fetches, carries and puts it. initYardAndChes builds that block with both transfer zones and
 * stores the crane's gkey in all three che slots. It then sets block code characters before
 * preparing the layout.
 */
package com.talbero.control.data.tls;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.YardField;
import com.talbero.yard.business.model.StackBlock;

import java.util.Map;

import junit.framework.Assert;

/**
 * Test data for a TLS container move within a single ASC block
 */
public class TlsIntrablockJobTestData extends BasicIntraBlockJobTestData {

	@Override
	public void initYardAndChes() throws BizViolation {
		// Runs once per fresh instance; gkeys that are already set fail these checks.
		Assert.assertNull(_fetchCheGkey);
		Assert.assertNull(_carryCheGkey);
		Assert.assertNull(_putCheGkey);

		// Che is for fetch, carry, and put
		final AscBlockData fetchBlockSet = new AscBlockData(
				getAscBlock(),
				getWsBlockTz(),
				getLsBlockTz(),
				getFetchCheName()
		);
		AscBlockBuilder builder = new AscBlockBuilder()
				.addBlock(fetchBlockSet)
				.setStowageBlockProperties(TlsControlTestUtils.getDefaultAscBlockProperties())
				.setWsTzBlockProperties(TlsControlTestUtils.getDefaultWsTzBlockProperties())
				.setLsTzBlockProperties(TlsControlTestUtils.getDefaultLsTzBlockProperties());

		Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();

		// Che gkeys for ASC cranes
		_fetchCheGkey = detail.get(fetchBlockSet).getAscCheGkey();
		// One crane does all three roles, so the carry and put gkeys repeat the fetch gkey.
		_carryCheGkey = _fetchCheGkey;
		_putCheGkey = _fetchCheGkey;

		final StackBlock wsTzBlock = StackBlock.hydrate(detail.get(fetchBlockSet).getWsTzBlockGkey());
		final StackBlock ascBlock = StackBlock.hydrate(detail.get(fetchBlockSet).getStowageBlockGkey());
		// Code characters W and K are set on the waterside zone and the stowage block before the
		// rack status and layout steps below.
		wsTzBlock.setFieldValue(YardField.AYBLK_CODE_CHARS, "W");
		ascBlock.setFieldValue(YardField.AYBLK_CODE_CHARS, "K");

		ControlTestUtils.updateTzBlockRackStatus(wsTzBlock, true);

		prepareYardLayout(false);
	}

	@Override
	public void initUnits() throws BizViolation {
		// Only delegates to the parent; no door directions are set here.
		super.initUnits();
	}

	/**
	 * @return default data
	 */
	public static TlsIntrablockJobTestData getTestData() {
		TlsIntrablockJobTestData testData = new TlsIntrablockJobTestData();
		testData.setUnitId("TEST4000011");
		testData.setFetchCheName("ASC09W");
		testData.setCarryCheName("ASC09W");
		testData.setPutCheName("ASC09W");
		testData.setCarryCheKind(CheKindEnum.ASH);

		testData.setWsBlockTz("W09");
		testData.setLsBlockTz("L09");

		testData.setAscBlock("A09");
		testData.setOriginParts(new PositionParts(new String[]{testData.getAscBlock(), "A", "01", "A"}));
		// Same block, bay and tier as the origin, with only the row changing from A to B.
		testData.setDestinationParts(new PositionParts(new String[]{testData.getAscBlock(), "B", "01", "A"}));

		return testData;
	}

}
