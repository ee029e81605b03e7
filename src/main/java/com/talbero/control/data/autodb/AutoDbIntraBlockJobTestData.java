/*
 * Supplies intra-block move test data in which one ASC in block A09 fetches, carries and puts unit
 * TEST4000011. getTestData fills in the names and positions; initYardAndChes then builds the block
 * with its W09 and L09 transfer zones and records one CHE gkey for all three roles; initUnits
 * defers to the base class. initYardAndChes can run once per instance, since it asserts the gkeys
 * are still null.
 */
package com.talbero.control.data.autodb;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.model.StackBlock;

import java.util.Map;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

public class AutoDbIntraBlockJobTestData extends BasicIntraBlockJobTestData {


    @NotNull
    public static AutoDbIntraBlockJobTestData getTestData() {

        AutoDbIntraBlockJobTestData testData = new AutoDbIntraBlockJobTestData();

        testData.setUnitId("TEST4000011");

        testData.setFetchCheName("ASC09W");
        testData.setCarryCheName("ASC09W");
        testData.setPutCheName("ASC09W");
        testData.setCarryCheKind(CheKindEnum.ASH);

        testData.setWsBlockTz("W09");
        testData.setLsBlockTz("L09");

        testData.setAscBlock("A09");
        // Each position is the block name followed by three parts; origin and destination differ
        // only in the second part, A versus B.
        testData.setOriginParts(new PositionParts(new String[]{testData.getAscBlock(), "A", "01", "A"}));
        testData.setDestinationParts(new PositionParts(new String[]{testData.getAscBlock(), "B", "01", "A"}));
        return testData;
    }


    /**
     * Initialize stowage block configuration for test: the ASC block with its WS and LS
     * transfer zones, using one ASC as fetch, carry and put CHE, and racks the WS transfer zone.
     */
    @Override
    public void initYardAndChes() throws BizViolation {
        // A second call on the same instance fails here, because the first call has already set
        // the gkeys.
        Assert.assertNull(_fetchCheGkey);
        Assert.assertNull(_carryCheGkey);
        Assert.assertNull(_putCheGkey);

        AscBlockData fetchBlockSet = new AscBlockData(getAscBlock(),getWsBlockTz(), getLsBlockTz() , getFetchCheName());

        AscBlockBuilder builder = new AscBlockBuilder().
                                                    addBlock(fetchBlockSet).
                                                    setStowageBlockProperties(TlsControlTestUtils.getDefaultAscBlockProperties()).
                                                    setWsTzBlockProperties(TlsControlTestUtils.getDefaultWsTzBlockProperties()).
                                                    setLsTzBlockProperties( TlsControlTestUtils.getDefaultLsTzBlockProperties());

        Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();
        // The block's single ASC gkey is copied to the carry and put roles, matching the one CHE
        // name used for all three.
        _fetchCheGkey = detail.get(fetchBlockSet).getAscCheGkey();
        _carryCheGkey = _fetchCheGkey;
        _putCheGkey = _fetchCheGkey;

        StackBlock wsTzBlock = StackBlock.hydrate( detail.get(fetchBlockSet).getWsTzBlockGkey());
        // The WS transfer zone block is marked as racked before the yard layout is prepared with
        // false.
        ControlTestUtils.updateTzBlockRackStatus(wsTzBlock, true);
        prepareYardLayout(false);

    }

    /**
     * Only delegates to the base class; no extra units are set up here.
     */
    @Override
    public void initUnits() throws BizViolation {
        super.initUnits();
    }

}
