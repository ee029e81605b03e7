/*
 * Builds test data for a truck delivery in which one automated stacking crane fetches, carries and
 * puts the container. initYardAndChes builds a single block with its landside transfer zone and
 * takes the crane key from the build result. It then lays out the yard.
 * getTestDataForTruckPosition fills fixed ids and positions, and takes only the truck placement
 * from its argument.
 */
package com.talbero.control.data.yc;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.TruckDeliveryWithTvAndTranTestData;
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

public class YcTranstainerDeliveryWithTvAndTranTestData extends TruckDeliveryWithTvAndTranTestData {

    @Override
    public void initYardAndChes() throws BizViolation {
        // The three keys must still be null, so a second call on the same instance fails here
        // instead of building another block.
        Assert.assertNull(_fetchCheGkey);
        Assert.assertNull(_carryCheGkey);
        Assert.assertNull(_putCheGkey);
        final AscBlockData fetchBlockSet = new AscBlockData(getOriginAscBlock(), null, getOriginAscLsTzName(), getFetchCheName());
        final AscBlockBuilder builder = new AscBlockBuilder().addBlock(fetchBlockSet)
                .setStowageBlockProperties(getAscBlockProperties()).setLsTzBlockProperties(getDefaultLsTzBlockProperties());
        // The result map is keyed by the block data object, so the lookup below must use this same
        // fetchBlockSet instance.
        final Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();
        _fetchCheGkey = detail.get(fetchBlockSet).getAscCheGkey();
        // The single ASC fetches, carries and puts the container.
        _carryCheGkey = _fetchCheGkey;
        _putCheGkey = _fetchCheGkey;

        // Runs only after all three crane keys are set.
        prepareYardLayout(false);

    }

    @NotNull
    public static TruckDeliveryWithTvAndTranTestData getTestDataForTruckPosition(@NotNull ITruckContainerPosition inTruckContainerPosition) {
        TruckDeliveryWithTvAndTranTestData testData = new YcTranstainerDeliveryWithTvAndTranTestData();

        testData.setUnitId("TEST0000001");

        // All three names must match, because initYardAndChes builds only the crane named by
        // getFetchCheName.
        testData.setFetchCheName("ASC01");
        testData.setCarryCheName("ASC01");
        testData.setPutCheName("ASC01");

        testData.setTruckIdOrLicenseNbr("T100");
        testData.setOriginAscBlock("01ASC");
        testData.setOriginAscLsTzName("01LS");
        // Each slot is given in two notations that share block, row and tier parts, so edit each
        // pair together.
        testData.setOrigin("010042.1");
        testData.setOriginPositionEcsFormat("YARD.01ASC.1.0042.1");
        testData.setOriginLsTzPosition("010041.1");
        testData.setAutoDbPosOriginAscLsTz("LSTP.01LS.1.0041.1");
        // Only these two values vary with the argument.
        testData.setPositionOnTruck(inTruckContainerPosition.getPositionOnTruck());
        testData.setCtrCenterToChassisBackMm(inTruckContainerPosition.getCtrCenterToChassisBackMm());

        return testData;
    }

    private static AscBlockProperties getAscBlockProperties() {
        return new AscBlockProperties(YardTestUtils.getDefaultAscBlockFieldChanges(), YardTestUtils.getDefaultAscSectionFieldChanges(), 2, 20, 2, 9);
    }

    private static TzBlockProperties getDefaultLsTzBlockProperties() {
        // This transfer zone accepts receival, delivery and yard-move work kinds.
        return new TzBlockProperties(YardTestUtils.getDefaultTranstainerTZBlockFieldChanges(), YardTestUtils.getDefaultTranstainerTZSectionFieldChanges(), 2, 20, 1, 1, TZBlockAssociationEnum.COLLOW,
                new WiMoveKindEnum[]{WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery, WiMoveKindEnum.YardMove}, false);
    }
}
