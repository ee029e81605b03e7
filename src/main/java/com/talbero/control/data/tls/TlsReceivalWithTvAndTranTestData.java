/*
 * Builds test data for a truck receival in which one ASC does the fetch, the carry and the put.
 * The static factory fills in the unit, chassis, truck, block A09 and landside transfer zone L09,
 * and copies the container's placement from a truck-position object. initYardAndChes then builds
 * that single block, records one CHE gkey for all three roles and lays out the yard. It must run
 * on a fresh instance, because it asserts that no CHE gkey is set yet.
 */
package com.talbero.control.data.tls;

import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.TruckReceivalWithTvAndTranTestData;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.framework.util.BizViolation;

import java.util.Map;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

public class TlsReceivalWithTvAndTranTestData extends TruckReceivalWithTvAndTranTestData {

    @Override
    public void initYardAndChes() throws BizViolation {
        // The gkeys must still be null, so initYardAndChes can run only once per instance.
        Assert.assertNull(_fetchCheGkey); Assert.assertNull(_carryCheGkey); Assert.assertNull(_putCheGkey);
        // The second slot is null and the landside transfer-zone name fills the third, so this
        // block is given only a landside transfer zone.
        AscBlockData fetchBlockSet = new AscBlockData(getDestinationAscBlock(), null,
                getDestinationAscLsTzName(), getFetchCheName());
        AscBlockBuilder builder = new AscBlockBuilder()
                .addBlock(fetchBlockSet)
                .setStowageBlockProperties(TlsControlTestUtils.getDefaultAscBlockProperties())
                .setWsTzBlockProperties(TlsControlTestUtils.getDefaultWsTzBlockProperties())
                .setLsTzBlockProperties(TlsControlTestUtils.getDefaultLsTzBlockProperties());
        Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();
        _fetchCheGkey = detail.get(fetchBlockSet).getAscCheGkey();
        // All three roles share the one ASC's gkey, which matches the single name ASC09W that the
        // factory sets for fetch, carry and put.
        _carryCheGkey = _fetchCheGkey; _putCheGkey = _fetchCheGkey;

        prepareYardLayout(false);
    }

    @NotNull
    public static TruckReceivalWithTvAndTranTestData getTestDataForTruckPosition(@NotNull ITruckContainerPosition
                                                                                         inTruckContainerPosition) {
        TruckReceivalWithTvAndTranTestData testData = new TlsReceivalWithTvAndTranTestData();
        testData.setUnitId("TEST0000001");
        testData.setChassisId("CHSZ0000001");
        testData.setFetchCheName("ASC09W"); testData.setCarryCheName("ASC09W"); testData.setPutCheName("ASC09W");
        testData.setTruckIdOrLicenseNbr("T100");
        testData.setDestinationAscBlock("A09");
        // The destination is block A09 at A 01 A, and the landside transfer-zone slot below uses
        // the same A 01 A parts under L09.
        testData.setDestinationParts(new PositionParts(new String[] {testData.getDestinationAscBlock(), "A", "01", "A"}));
        testData.setDestinationAscLsTzName("L09");
        testData.setDestinationLsTzPosParts(new PositionParts(new String[]{testData.getDestinationAscLsTzName(),
                "A", "01", "A"}));
        // The position on the truck and the distance from the container centre to the chassis back
        // come from the argument, so each truck position yields its own data set.
        testData.setPositionOnTruck(inTruckContainerPosition.getPositionOnTruck());
        testData.setCtrCenterToChassisBackMm(inTruckContainerPosition.getCtrCenterToChassisBackMm());
        return testData;
    }

}
