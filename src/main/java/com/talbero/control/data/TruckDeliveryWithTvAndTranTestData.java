/*
 * Builds test data for delivering an import container, creating the truck visit and its
 * transaction directly through the road test utilities. initUnits is the entry point. It
 * auto-closes visits, purges the unit and creates the chassis. It then sets up a test gate with
 * its tasks, a truck visit, and a delivery transaction for a unit placed in the yard, and finally
 * submits the ingate stage. Values from BasicTruckDeliveryTestData, such as unit id, origin
 * positions and truck id, drive every step. The gkeys of the created visit, unit visits and fetch
 * work instruction go into inherited fields. arriveTruckAtTp sends a notify-arrival gate message
 * to the web service as the admin user.
 */
package com.talbero.control.data;

import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.ArgoWebServicesFacade;
import com.talbero.argo.webservice.IArgoWebService;
import com.talbero.argo.webservice.types.v1_0.GenericInvokeResponseWsType;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.road.RoadField;
import com.talbero.road.business.RoadTestUtils;
import com.talbero.road.business.api.RoadManager;
import com.talbero.road.business.atoms.GateTaskTimingEnum;
import com.talbero.road.business.atoms.TranSubTypeEnum;
import com.talbero.road.business.model.ChassisProfile;
import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.GateConfigStage;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.security.test.AuthenticationUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

public class TruckDeliveryWithTvAndTranTestData extends BasicTruckDeliveryTestData {

    @Override
    public void initUnits() throws BizViolation {
        // Auto-closes truck visits through the road manager bean before anything is created.
        RoadManager rm = (RoadManager) Roastery.getBean("roadManager");
        rm.autoCloseTruckVisits(5L);
        // The unit is purged before createTransaction creates it again in the yard, so every run
        // starts from one fresh unit.
        ControlTestUtils.purgeUnit(getUnitId());
        createChassisEquipment();
        initTruckVisitAndTransaction();
    }

    /**
     * The order matters. The gate and its tasks must exist before the visit is created at
     * "TEST_GATE", and the transaction, with sequence number 1, must exist before the ingate stage
     * is submitted.
     */
    private void initTruckVisitAndTransaction() throws BizViolation {
        Gate gate = createTestGate();
        includeExcludeNecessaryTasks(gate);
        TruckVisitDetails tvdtls = createTruckVisit();
        TruckTransaction tran = createTransaction(tvdtls, 1);
        submitTransactionDoneForGate(tvdtls, tran);
    }

    /**
     * Registers the TC subtype on every stage of the test gate's configuration. It then makes sure
     * the exchange area named by the origin LS/TZ name has a lane at the origin LS/TZ position.
     */
    public Gate createTestGate() {
        Gate gate = RoadTestUtils.findOrCreateTestGate();
        for (Object obj : gate.getGateConfig().getGateConfigStages()) {
            GateConfigStage stage = (GateConfigStage) obj;
            RoadTestUtils.addTranType(stage.getStageId(), TranSubTypeEnum.TC);
        }
        ExchangeArea area = ExchangeArea.findOrCreate(getOriginAscLsTzName());
        ExchangeLane lane = ExchangeLane.findOrCreate(getOriginLsTzPos(), area);
        Set exchangeAreaLanes = area.getXchareaLanes();
        // A new area may return null lanes, so an empty set is started; adding a lane that is
        // already present leaves the set unchanged.
        if (exchangeAreaLanes == null) exchangeAreaLanes = new HashSet();
        exchangeAreaLanes.add(lane);
        area.setXchareaLanes(exchangeAreaLanes);
        // Flushes so the area and lane are written before the visit and the transaction that
        // refers to this area are created.
        HibernateApi.getInstance().flush();

        return gate;
    }

    /**
     * Static, so any gate can be set up this way. The first three calls add DI-subtype tasks to
     * the "ingate" stage: select the import container, confirm delivery, and position the truck
     * visit with truckPosition "TQ".
     */
    public static void includeExcludeNecessaryTasks(@NotNull Gate inGate) {

        String[][] paramTQ = new String[][]{{"truckPosition", "TQ"}};
        String[][] paramTIP = new String[][]{{"truckPosition", "TIP"}};

        RoadTestUtils.includeTask(inGate,
                                  false,
                                  "ingate",
                                  TranSubTypeEnum.DI,
                                  "SelectImportContainer",
                                  (String[][]) null);
        RoadTestUtils.includeTask(inGate,
                                  false,
                                  "ingate",
                                  TranSubTypeEnum.DI,
                                  "ConfirmDelivery",
                                  (String[][]) null);
        RoadTestUtils.includeTask(inGate,
                                  false,
                                  "ingate",
                                  TranSubTypeEnum.DI,
                                  "PositionTruckVisit",
                                  paramTQ);

        // These calls name no transaction subtype and take a timing instead. Here, lane assignment
        // and a second positioning with truckPosition "TIP" run ON_SUBMIT of "ingate".
        RoadTestUtils.includeTask(inGate,
                                  false,
                                  "ingate",
                                  "AssignExchangeLane",
                                  (String[][]) null,
                                  GateTaskTimingEnum.ON_SUBMIT);
        RoadTestUtils.includeTask(inGate,
                                  false,
                                  "ingate",
                                  "PositionTruckVisit",
                                  paramTIP,
                                  GateTaskTimingEnum.ON_SUBMIT);

        // The "yard" stage tasks run ON_ARRIVAL, and arriveTruckAtTp sends its notify-arrival
        // message for stage "yard".
        RoadTestUtils.includeTask(inGate,
                                  false,
                                  "yard",
                                  "NotifyXpsOfExchangeLane",
                                  (String[][]) null,
                                  GateTaskTimingEnum.ON_ARRIVAL);
        RoadTestUtils.includeTask(inGate,
                                  false,
                                  "yard",
                                  "ActivateWorkInstructionsForArea",
                                  (String[][]) null,
                                  GateTaskTimingEnum.ON_ARRIVAL);

        // Removes truck visit document creation from the ingate submit.
        RoadTestUtils.excludeTask(inGate,
                                  false,
                                  "ingate",
                                  "CreateTruckVisitDocument",
                                  GateTaskTimingEnum.ON_SUBMIT);

    }

    /**
     * Follows the same steps as TestTruckVisit.createTruckVisit, but the truck id comes from
     * getTruckIdOrLicenseNbr. The chassis profile uses TRANS_UNIT_EQUIP_TYPE as its id and 2 as
     * the first chassis length.
     */
    public TruckVisitDetails createTruckVisit() {
        TruckVisitDetails tvdtls = null;
        try {
            FieldChanges fcs = new FieldChanges();
            fcs.setFieldChange(RoadField.GATE_ID, "TEST_GATE");
            fcs.setFieldChange(RoadField.TVDTLS_NEXT_STAGE_ID, "ingate");
            fcs.setFieldChange(RoadField.TVDTLS_TRUCK_ID, getTruckIdOrLicenseNbr());
            tvdtls = RoadTestUtils.createTruckVisit(getTruckIdOrLicenseNbr(), null, fcs);
            Assert.assertNotNull(tvdtls);
            _tvGkey = tvdtls.getCvdGkey();

        } catch (Exception inEx) {
            Assert.fail("Error Creating Truck Visit [" + inEx.toString() + " ]");
        }
        ChassisProfile chassisProfile = ChassisProfile.findOrCreate(TRANS_UNIT_EQUIP_TYPE, 2, null, null, null, null);
        Assert.assertNotNull(tvdtls);
        tvdtls.setTvdtlsChassisProfile(chassisProfile);
        return tvdtls;
    }

    /**
     * Places the unit in the yard at the origin, records its facility and yard visit gkeys, sets
     * its position orientation and door direction to NORTH, then creates a deliver-import
     * transaction at "ingate". It checks that a work instruction was produced and that the
     * transaction's exchange area is the origin area. An AssertionError raised inside the try is
     * an Error, not an Exception, so it passes through the catch unchanged; other exceptions
     * become Assert.fail.
     */
    @NotNull
    public TruckTransaction createTransaction(@NotNull TruckVisitDetails inTruckVisitDetails,
                                              @Nullable Integer inSequenceNo) throws BizViolation {

        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(getUnitId(), TRANS_UNIT_EQUIP_TYPE, getOrigin());

        UnitFacilityVisit ufv = uyv.getUyvUfv();
        _ufvGkey = ufv.getUfvGkey();
        _uyvGkey = uyv.getUyvGkey();

        LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
        // Keeps the location type, id, gkey and slot, and replaces only the orientation with
        // NORTH's key.
        LocPosition ufvPositionWithPosOrientation = LocPosition.createLocPosition(ufvPosition.getPosLocType(),
                                                                                  ufvPosition.getPosLocId(),
                                                                                  ufvPosition.getPosLocGkey(),
                                                                                  ufvPosition.getPosSlot(),
                                                                                  DoorDirectionEnum.NORTH.getKey());
        ufv.correctPosition(ufvPositionWithPosOrientation, true);
        ufv.updateCurrentDoorDir(DoorDirectionEnum.NORTH);
        // Saves the unit visit so the corrected position is persisted before the transaction is
        // created.
        HibernateApi.getInstance().saveOrUpdate(ufv);


        TruckTransaction tran = null;
        try {
            FieldChanges fcs = new FieldChanges();
            fcs.setFieldChange(RoadField.TRAN_CTR_NBR_ASSIGNED, getUnitId());
            fcs.setFieldChange(RoadField.TRAN_STAGE_ID, "ingate");
            fcs.setFieldChange(RoadField.TRAN_CTR_TRUCK_POSITION, getPositionOnTruck());
            fcs.setFieldChange(RoadField.TRAN_CTR_DOOR_DIRECTION, getDoorDir());
            // The distance is wrapped as a Long.
            fcs.setFieldChange(RoadField.TRAN_CTR_CENTER_TO_CHASSIS_BACK_MM, Long.valueOf(getCtrCenterToChassisBackMm()));
            // Set the instructions as part of the transaction
            fcs.setFieldChange(RoadField.TRAN_NOTES, "CREATEWI#;QAXAREA#" + getOriginAscLsTzName() + ";");

            // With a null sequence number no TRAN_SEQ_NBR change is set.
            if (inSequenceNo != null) {
                fcs.setFieldChange(RoadField.TRAN_SEQ_NBR, inSequenceNo);
            }
            tran = RoadTestUtils.createDeliverImportTruckTransaction(inTruckVisitDetails, null, fcs);

            Assert.assertNotNull(uyv.getNextWorkInstruction());
            WorkInstruction workInstruction = uyv.getNextWorkInstruction();
            // This check runs only when Java assertions are enabled; the JUnit assertion above
            // always runs.
            assert (workInstruction != null);

            // Stored for later steps in a field this class does not declare.
            _fetchWiGkey = workInstruction.getWiGkey();
            Assert.assertNotNull(_fetchWiGkey);
            Assert.assertEquals(tran.getTranExchangeAreaId(), getOriginAscLsTzName());

        } catch (Exception inException) {
            Assert.fail("Error Creating Transaction [" + inException.toString() + " ]");
        }
        Assert.assertNotNull(tran);
        return tran;
    }

    /***********************************
     * Creates a through transaction for a given container and container type.
     */
    @NotNull
    public TruckTransaction createThroughTransaction(@NotNull TruckVisitDetails inTruckVisitDetails,
                                                     @Nullable String inCtrId,
                                                     @Nullable String inCtrTypeId) throws BizViolation {

        // Unlike createTransaction, no unit or work instruction gkeys are recorded. The
        // transaction uses a fixed position on the truck of 5, a center-to-back distance of 3048
        // mm passed as an int, and line "DLVLINE".
        ControlTestUtils.createUnitInYard(inCtrId, inCtrTypeId, getOrigin());

        TruckTransaction tran = null;
        try {
            FieldChanges fcs = new FieldChanges();
            fcs.setFieldChange(RoadField.TRAN_CTR_NBR, inCtrId);
            fcs.setFieldChange(RoadField.TRAN_CTR_TYPE_ID, inCtrTypeId);
            fcs.setFieldChange(RoadField.TRAN_STAGE_ID, "ingate");
            fcs.setFieldChange(RoadField.TRAN_CTR_TRUCK_POSITION, 5);
            fcs.setFieldChange(RoadField.TRAN_CTR_DOOR_DIRECTION, getDoorDir());
            fcs.setFieldChange(RoadField.TRAN_CTR_CENTER_TO_CHASSIS_BACK_MM, 3048);
            fcs.setFieldChange(RoadField.TRAN_LINE_ID, "DLVLINE");

            tran = RoadTestUtils.createThroughTruckTransaction(inTruckVisitDetails, fcs);
        } catch (Exception inException) {
            Assert.fail("Error Creating Through Transaction [" + inException.toString() + " ]");
        }
        Assert.assertNotNull(tran);
        return tran;
    }


    /**
     * Marks the "ingate" stage done for the transaction; any exception fails the test.
     */
    public void submitTransactionDoneForGate(@NotNull TruckVisitDetails inTruckVisitDetails,
                                             @NotNull TruckTransaction inTran) {
        try {
            RoadTestUtils.submitStageDone(inTruckVisitDetails, inTran, "ingate");
        } catch (Exception inException) {
            Assert.fail("Error submitting Transaction as done [" + inException.toString() + " ]");
        }
    }

    /**
     * Sends the message straight to the web service facade as "admin", with fixed scope
     * coordinates. Unlike TestTruckVisit.arriveTruckAtTp, the lane id here is the origin LS/TZ
     * position on its own.
     */
    @Override
    public void arriveTruckAtTp() throws BizViolation {
        String notifyArrivalMsg = NOTIFY_ARRIVAL_MESSAGE.replace("%gateId%", "TEST_GATE")
                                                        .replace("%stageId%", "yard")
                                                        .replace("%exchAreaId%", this.getOriginAscLsTzName())
                                                        .replace("%laneId%", this.getOriginLsTzPos())
                                                        .replace("%truckId%", getTruckIdOrLicenseNbr());


        UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext(
                "admin",
                "admin", new ScopeCoordinates());
        IArgoWebService ws = new ArgoWebServicesFacade(adminUserContext);
        ScopeCoordinateIdsWsType scopeCoordinatesWSType =
                ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
        GenericInvokeResponseWsType wsResponse;
        wsResponse = ws.genericInvoke(scopeCoordinatesWSType, notifyArrivalMsg);
        wsResponse.getCommonResponse();
    }

    //------------------------
    // Data
    //------------------------
    public void createChassisEquipment() throws BizViolation {
        InventoryTestUtils.purgeUnitsByEqId(getChassisId());
        Chassis.findOrCreateChassis(getChassisId(), "CH20", DataSourceEnum.TESTING);
    }


    /**
     * Starts from the defaults and overrides only the position on the truck and the center-to-back
     * distance, both taken from the given position.
     */
    public static TruckDeliveryWithTvAndTranTestData getTestDataForTruckPosition(@NotNull ITruckContainerPosition inTruckContainerPosition) {
        TruckDeliveryWithTvAndTranTestData testData = new TruckDeliveryWithTvAndTranTestData();
        testData.populateWitDefaultValues();
        testData.setPositionOnTruck(inTruckContainerPosition.getPositionOnTruck());
        testData.setCtrCenterToChassisBackMm(inTruckContainerPosition.getCtrCenterToChassisBackMm());
        return testData;

    }

    /**
     * Calls the superclass first so these values override its defaults. The origin LS/TZ name
     * "01LS" is also the exchange area used by createTestGate and checked in createTransaction.
     */
    @Override
    public void populateWitDefaultValues() {
        super.populateWitDefaultValues();
        setUnitId("TEST0000001");
        setChassisId("CHSZ0000001");
        setFetchCheName("ASC01");       // TODO These should be set in each TC
        setCarryCheName("ASC01");       // TODO These should be set in each TC
        setPutCheName("ASC01");        // TODO These should be set in each TC

        setTruckIdOrLicenseNbr("T100");
        setOriginAscBlock("01ASC");
        setOriginAscLsTzName("01LS");
        setOrigin("010161.1");
        setOriginPositionEcsFormat("YARD.01ASC.1.016.1");
        setOriginLsTzPosition("010021.1");
        setAutoDbPosOriginAscLsTz("LSTP.01LS.1.002.1");
    }


    //------------------------
    // DATA
    //------------------------
    public static final String TRANS_UNIT_EQUIP_TYPE = "4200";

    //------------------------
    // CONSTANTS
    //------------------------
    private static final String NOTIFY_ARRIVAL_MESSAGE =
            "<gate> \n" +
            " <notify-arrival> \n" +
            "<gate-id>%gateId%</gate-id> \n" +
            "<stage-id>%stageId%</stage-id> \n" +
            "<exchange-area-id>%exchAreaId%</exchange-area-id> \n" +
            "<lane-id>%laneId%</lane-id> \n" +
            "<truck id=\"%truckId%\"/>" +
            "</notify-arrival> \n" +
            "</gate>";

}
