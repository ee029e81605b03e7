/*
 * Builds fixtures for a truck delivery handled by an automated straddle carrier dispatched through
 * ECS messages, where one ASTR does the fetch, carry and put. initYardAndChes creates that ASTR on
 * ROAD_POW, its road work queue, the truck exchange area named by the LS transfer zone and the
 * automated origin block. initUnits defers to the superclass and then sets the unit's ECS
 * reference. dispatchCarryWi copies the fetch instruction key into the carry key before
 * dispatching, so a fetch instruction must exist by then. populateWitDefaultValues must run before
 * initYardAndChes, since the origin block and transfer zone names come from it.
 */
package com.talbero.control.data.dtls;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.TruckDeliveryWithTvAndTranTestData;
import com.talbero.framework.util.BizViolation;

import java.util.Date;

import junit.framework.Assert;

/**
 * A TruckDeliveryWithTvAndTranTestData extension class for test-data specific to processing of DTLS (stradCarrier) ECS messages.
 */
public class DtlsTruckDeliveryTestData extends TruckDeliveryWithTvAndTranTestData {

    @Override
    public void initYardAndChes() throws BizViolation {
        // Every CHE gkey must still be null, so repeating setup without clearing them fails the
        // assertion.
        Assert.assertNull(_fetchCheGkey);
        Assert.assertNull(_carryCheGkey);
        Assert.assertNull(_putCheGkey);

        // Remove test CHEs, if they exist
        ControlTestUtils.purgeChes(getCarryCheName(),
                getCarryCheName(),
                getCarryCheName());

        // The ASTR is created on the "ROAD_POW" point of work, unlike resetCheStates, which calls
        // initAstrChe without one.
        Che astr = ControlTestUtils.initAstrChe(getCarryCheName(), "ROAD_POW");
        _carryCheGkey = astr.getCheGkey();
        _fetchCheGkey = _carryCheGkey;
        // One CHE fills all three roles, matching the three CHE name constants, which are all
        // "ASTR001".
        _putCheGkey = _carryCheGkey;
        DtlsControlTestUtils.setupAutoStradRoadWorkQueue(astr);

        // The origin LS transfer zone name is passed for both name arguments; with the defaults
        // these are block "A" and zone "LS".
        DtlsControlTestUtils.setupTruckExchangeArea(getOriginBlockName(), getOriginAscLsTzName(), getOriginAscLsTzName(), true);
        DtlsControlTestUtils.setBlockAutomated(getOriginBlockName(), true);
    }

    @Override
    public void initUnits() throws BizViolation {
        super.initUnits();
        // With the defaults the ECS reference is "EXISTING_TEST40FT001_REF"; it is set after
        // super.initUnits, from which getUfv is read.
        getUfv().updateEcsUnitReference(ECS_REF_ID);
    }


    @Override
    public void resetCheStates() throws BizViolation {
        // Re-initialises the ASTR without the "ROAD_POW" argument used at setup.
        ControlTestUtils.initAstrChe(getCarryCheName());
    }

    @Override
    public WorkAssignment dispatchCarryWi() throws BizViolation {
        // Requires that no carry assignment exists yet and that a fetch instruction has been
        // created.
        Assert.assertNull(getCarryWaGkey());
        Assert.assertNotNull(getFetchWiGkey());
        setCarryWiGkey((Long)getFetchWiGkey()); // Carry uses the fetch work instruction
        resetCarryChe();

        // The carry key, now equal to the fetch key, is cast to Long and dispatched with the
        // current time; the resulting assignment's gkey is stored, so a second call fails the
        // first assertion.
        WorkAssignment wa = DtlsControlTestUtils.createWaOnDispatchByEcs(
                getCarryCheName(), new Date(), (Long)getCarryWiGkey(), getUnitId(), null, null);
        setCarryWaGkey(wa.getWorkassignmentGkey());
        return wa;
    }

    /**
     * The origin parts "A","002","006","1" match ORIGIN_ECI_POS, and the destination parts
     * "A","003","008","1" match DESTINATION_ECI_POS.
     */
    public static final String[] ORIGIN_FIXED_STACK_POS_PARTS = {"A", "002", "006", "1"};
    public static final String ORIGIN_ECI_POS = "YARD.A.002.006.1";
    public static final String[] DEST_FIXED_STACK_POS_PARTS = {"A", "003", "008", "1"};
    public static final String DESTINATION_ECI_POS = "YARD.A.003.008.1";

    /**
     * The name and lane are combined with "01" and "A" into the LS transfer zone position parts
     * under the "%s%s" pattern.
     */
    public static final String LS_TZ_NAME = "LS";
    public static final String LS_TZ_LANE = "003";

    public static final String TRUCK_LICENSE_NBR = "DTLS100";
    public static final String TRUCK_CHASSIS_ID = "CHSZ0000001";
    /**
     * Truck-side placement defaults: the position-on-truck value 2 and a
     * container-center-to-chassis-back distance of 1234 mm.
     */
    public static final int TRUCK_POT = 2;
    public static final long TRUCK_CTR_CENTER_TO_BACK_MM = 1234L;

    // Default test-data values
    public static final String UNIT_ID = "TEST40FT001";
    public static final String FETCH_CHE_NAME = "ASTR001";
    public static final String CARRY_CHE_NAME = "ASTR001";
    public static final String PUT_CHE_NAME = "ASTR001";
    public static final String ORIGIN = "A002006.1";
    public static final String ORIGIN_BLOCK_NAME = "A";
    public static final String DESTINATION = "A003008.1";

    public static final String ECS_REF_ID = "EXISTING_" + UNIT_ID + "_REF";


    /**
     * Stay null until populateWitDefaultValues or their setters fill them.
     */
    private String _originBlock;
    private String _liftEciPos;
    private String _groundingEciPos;

    public String getOriginBlockName() {
        return _originBlock;
    }

    public void setOriginBlockName(String inOriginBlockName) {
        _originBlock = inOriginBlockName;
    }

    public String getLiftEciPos() {
        return _liftEciPos;
    }

    public void setLiftEciPos(String inLiftEciPos) {
        _liftEciPos = inLiftEciPos;
    }

    public String getGroundingEciPos() {
        return _groundingEciPos;
    }

    public void setGroundingEciPos(String inGroundingEciPos) {
        _groundingEciPos = inGroundingEciPos;
    }

    /**
     * @return a DtlsTruckDeliveryTestData, populated with default values
     */
    public static DtlsTruckDeliveryTestData getTestData() {
        // Returns an instance with the defaults already filled in, ready for initYardAndChes.
        DtlsTruckDeliveryTestData testData = new DtlsTruckDeliveryTestData();
        testData.populateWitDefaultValues();
        return testData;
    }

    /**
     * Fills in the default test-data values.
     */
    @Override
    public void populateWitDefaultValues() {
        // The origin is set through its block, ECI form and parts, and the destination through its
        // ECS format, grounding ECI and parts; the LS zone and truck values follow.
        setUnitId(UNIT_ID);
        setFetchCheName(FETCH_CHE_NAME);
        setCarryCheName(CARRY_CHE_NAME);
        setPutCheName(PUT_CHE_NAME);
        setCarryCheKind(CheKindEnum.SC);
        setOriginBlockName(ORIGIN_BLOCK_NAME);
        setLiftEciPos(ORIGIN_ECI_POS);
        setOriginParts(new PositionParts(ORIGIN_FIXED_STACK_POS_PARTS));
        setDestinationPositionEcsFormat(DESTINATION_ECI_POS);
        setGroundingEciPos(DESTINATION_ECI_POS);
        setDestinationParts(new PositionParts(DEST_FIXED_STACK_POS_PARTS));
        setOriginAscLsTzName(LS_TZ_NAME);
        setOriginLsTzPosParts(new PositionParts("%s%s", new String[]{LS_TZ_NAME, LS_TZ_LANE, "01", "A"}));
        setTruckIdOrLicenseNbr(TRUCK_LICENSE_NBR);
        setChassisId(TRUCK_CHASSIS_ID);
        setPositionOnTruck(TRUCK_POT);
        setCtrCenterToChassisBackMm(TRUCK_CTR_CENTER_TO_BACK_MM);
    }

}
