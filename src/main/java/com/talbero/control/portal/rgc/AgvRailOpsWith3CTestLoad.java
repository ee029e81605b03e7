/*
 * Drives a stepwise test scenario in which a container in an ASC yard block is loaded onto a
 * railcar: an ASC lifts it to a transfer point, an AGV carries it to the rail transfer zone, and
 * the final RGC put step follows. Each call to execute runs one step and writes the name of the
 * next step into the returned parameters, so a caller must call repeatedly and feed that value
 * back. The single shared instance keeps the CHE, unit, work instruction and work assignment gkeys
 * between calls. Later steps read those gkeys, so the steps only work in the order the chain sets.
 */
package com.talbero.control.portal.rgc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IBizUnitManager;
import com.talbero.argo.business.atoms.BizRoleEnum;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.argo.business.reference.ScopedBizUnit;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Routing;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.rail.business.api.RailManager;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Assert;

public class AgvRailOpsWith3CTestLoad extends AgvRailOpsWith3CTestBase {

    /**
     * Lazily created by getInstance and then reused. Keeping one instance lets gkeys stored by one
     * step be read by the next call.
     */
    private static AgvRailOpsWith3CTestLoad _instance = null;

    /**
     * Railcar and slot are handed to the base class through getRailcar and getRailcarSlot. The
     * track spot is where setupYardAndChe places the railcar's active visit.
     */
    private static final String RAILCAR = "3CBE6001";
    private static final String RAILCAR_SLOT = "1B1";
    private static final String RAILCAR_TRACKSPOT = "T11-1";

    private static final String TRACK_PLAN = "RAIL";
    private static final String TRACK_PLAN_TZ = "RA1";
    private static final String FROM_POSITION = "M007G40.A";
    private static final String ASC_POSITION = "M007G40.A";
    private static final String AGV_POSITION = "L007A04.A";
    private static final String RGC_POSITION = "RA04402.A";

    /**
     * The inbound vessel visit is the unit's arrival carrier. The outbound train visit is both its
     * departure carrier and its declared routing carrier, and its id also prefixes the load work
     * queue name.
     */
    private static final String INBOUND_CV = "ADAM_11";
    private static final String OUTBOUND_CV = "3CAE2";

    private static final String UNIT_NUMBER = "NAVI0000011";
    private static final String EQUIP_TYPE = "22G1";
    private static final String LINE_OPERATOR = "APL";
    private static final String POL = "KRPUS";
    private static final String POD = "NLAMS";
    private static final String LOAD_WQ_NAME = OUTBOUND_CV + "-LOAD";

    /**
     * The AGV carries the unit, the ASC fetches it from the block, and the RGC puts it on the
     * railcar. Each is looked up by short name in setupYardAndChe.
     */
    private static final String CARRY_CHE = "AGV501";
    private static final String FETCH_CHE = "AS407L";
    private static final String PUT_CHE = "RC301";

    /**
     * Not synchronized; two threads calling this at the same moment could each see null and build
     * separate instances.
     */
    public static AgvRailOpsWith3CTestLoad getInstance() {
        if (_instance == null) {
            _instance = new AgvRailOpsWith3CTestLoad();
        }
        return _instance;
    }

    private AgvRailOpsWith3CTestLoad() {
    }

    @Override
    public String execute(Map<String, String> inParams) {
        // The default is set before resolveParams, so a request that leaves the step unset starts
        // at CLEANUP.
        _execute = "CLEANUP";
        resolveParams(inParams);

        // Steps are matched with equalsIgnoreCase, so the mixed-case names written by putParam,
        // such as "setupYardAndChe", still match the upper-case literals. The order is CLEANUP,
        // setupYardAndChe, setupUnit, setupWorkInstruction, DISPATCH, MOVETOASCTZ,
        // AGVRECEIVEFROMASC, AGVDELIVERTORGC, RGCDELIVERTORAIL, DONE.
        if ("CLEANUP".equalsIgnoreCase(_execute)) {
            LOGGER.debug("Cleaning up test data");
            cleanUp();
            putParam("execute", "setupYardAndChe");
        } else if ("SETUPYARDANDCHE".equalsIgnoreCase(_execute)) {

            LOGGER.debug("Setting up Yard and Che");
            try {
                setupYardAndChe();
                putParam("execute", "setupUnit");
            } catch (BizViolation bizViolation) {
                putParam("execute", "ERROR");
            }

        } else if ("SETUPUNIT".equalsIgnoreCase(_execute)) {

            LOGGER.debug("Setting up Unit, Ufv, Uyv");
            try {
                setupUnit();
                putParam("execute", "setupWorkInstruction");
            } catch (BizViolation bizViolation) {
                putParam("execute", "ERROR");
            }
        } else if ("SETUPWORKINSTRUCTION".equalsIgnoreCase(_execute)) {

            LOGGER.debug("Setting up WI");
            setupWorkInstruction();
            putParam("execute", "DISPATCH");

        } else if ("DISPATCH".equalsIgnoreCase(_execute)) {

            LOGGER.debug("Dispatching Carry WI");
            try {

                dispatchCarryWi();
                putParam("execute", "MOVETOASCTZ");
            } catch (BizViolation bizViolation) {
                putParam("execute", "ERROR");
            }
        } else if ("MOVETOASCTZ".equalsIgnoreCase(_execute)) {

            LOGGER.debug("Manually moving container from ASC Block to Transfer Zone");
            try {
                moveContainerToAscTZ();
                putParam("execute", "AGVRECEIVEFROMASC");
            } catch (BizViolation bizViolation) {
                putParam("execute", "ERROR");
            }

        } else if ("AGVRECEIVEFROMASC".equalsIgnoreCase(_execute)) {

            LOGGER.debug("Agv Receiving Container from Asc TZ");
            agvReceiveFromAsc();
            putParam("execute", "AGVDELIVERTORGC");

        } else if ("AGVDELIVERTORGC".equalsIgnoreCase(_execute)) {

            LOGGER.debug("Agv Delivering Container to Rail TZ");
            agvDeliverToRgc();
            putParam("execute", "RGCDELIVERTORAIL");

        } else if ("RGCDELIVERTORAIL".equalsIgnoreCase(_execute)) {

            LOGGER.debug("Rgc Delivering Container to Railcar");
            rgcDeliverToRailcar();
            putParam("execute", "DONE");
        } else {
            putParam("execute", "DONE");
        }

        return convertParamsToDelimitedString(_params);
    }

    /**
     * Both guards test non-null constants, so both blocks always run. The railcar visit is moved
     * to the track spot first. The RAIL track plan is then tied to the RA1 transfer zone block at
     * ROWHIGH and allowed rail moves, so the rail WI's destination can be reached through that
     * zone.
     */
    private void setupYardAndChe() throws BizViolation {

        if (RAILCAR_TRACKSPOT != null) {
            LocPosition trackSpotPosition = LocPosition.createYardRailTrackPosition(ContextHelper.getThreadYard(), RAILCAR_TRACKSPOT, true);
            Assert.assertNotNull(trackSpotPosition);
            Assert.assertNotNull(trackSpotPosition.getPosBin());
            RailManager rm = (RailManager) Roastery.getBean("railManager");
            // Assumes an active visit for the railcar already exists; a null result would throw on
            // the next line.
            RailcarVisit rCarVisit = rm.findActiveRailcarVisit(ContextHelper.getThreadFacility(), RAILCAR);
            rCarVisit.updateRcarvPosition(trackSpotPosition);
        }

        if (TRACK_PLAN != null) {
            YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
            TrackPlan trackPlan = TrackPlan.findTrackPlanFromParentBinAndName(model, TRACK_PLAN);

            //Find the transfer zone block and associate it with the track plan
            AbstractBin transferZone = YardTestUtils.findStackBlock(TRACK_PLAN_TZ);
            TransferZoneAssociation association =
                    YardTestUtils.findOrCreateTransferZoneAssociation(
                            trackPlan, transferZone, TZBlockAssociationEnum.ROWHIGH);
            Assert.assertNotNull(association);
            YardTestUtils.createOrUpdateMoveKindsAllowed(transferZone,
                    WiMoveKindEnum.RailDisch,
                    WiMoveKindEnum.RailLoad); // should allow deliver to/from rail
        }

        // Each CHE is set WORKING and IDLE before its gkey is stored. The gkey is stored before
        // purgeAllWorkAssignments because that call reads the stored gkey field, not the local
        // object.
        Che fetchChe = Che.findCheByShortNameProxy(FETCH_CHE);
        fetchChe.setCheStatusEnum(CheStatusEnum.WORKING);
        fetchChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        setFetchCheGkey(fetchChe.getCheGkey());
        resetCheLastKnownLocPos(fetchChe, FROM_POSITION);
        purgeAllWorkAssignments(_fetchCheGkey);
        HibernateApi.getInstance().update(fetchChe);

        Che carryChe = Che.findCheByShortNameProxy(CARRY_CHE);
        carryChe.setCheStatusEnum(CheStatusEnum.WORKING);
        carryChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        setCarryCheGkey(carryChe.getCheGkey());
        resetCheLastKnownLocPos(carryChe, AGV_POSITION);
        purgeAllWorkAssignments(_carryCheGkey);
        HibernateApi.getInstance().update(carryChe);

        Che putChe = Che.findCheByShortNameProxy(PUT_CHE);
        putChe.setCheStatusEnum(CheStatusEnum.WORKING);
        putChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        setPutCheGkey(putChe.getCheGkey());
        resetCheLastKnownLocPos(putChe, RGC_POSITION);
        purgeAllWorkAssignments(_putCheGkey);
        HibernateApi.getInstance().update(putChe);
    }

    /**
     * Creates the unit already in the yard at the S40_YARD transit state, arriving by vessel and
     * leaving by train. setUfvGkey must run before getUfv, which the routing step then uses to
     * reach the unit.
     */
    private void setupUnit() throws BizViolation {
        // Create unit at M007G40.A
        CarrierVisit vesselVisit = CarrierVisit.findVesselVisit(ContextHelper.getThreadFacility(), INBOUND_CV);
        CarrierVisit trainVisit = CarrierVisit.findTrainVisit(ContextHelper.getThreadComplex(), ContextHelper.getThreadFacility(), OUTBOUND_CV);
        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(UNIT_NUMBER, EQUIP_TYPE, FROM_POSITION, UfvTransitStateEnum.S40_YARD, vesselVisit, trainVisit);

        //Set the last known position of the unit in the yard
        UnitFacilityVisit ufv = uyv.getUyvUfv();
        // The position is built with a 40-foot basic length to match the 22G1 equipment type. It
        // is saved as the last known cargo position so yard moves start from FROM_POSITION.
        LocPosition yardPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                FROM_POSITION, null, EquipBasicLengthEnum.BASIC40, true);
        ufv.updateLastKnownPositionForCargo(yardPos);
        HibernateApi.getInstance().saveOrUpdate(ufv);

        setUyvGkey(uyv.getUyvGkey());
        setUfvGkey(ufv.getUfvGkey());

        // Set the unit's POL, POD, routing etc.
        Unit unit = getUfv().getUfvUnit();
        // The routing's declared carrier is the same train visit passed to createUnitInYard, which
        // keeps the unit's outbound carrier and routing in agreement.
        Routing routing = new Routing();
        routing.setRtgDeclaredCv(trainVisit);
        routing.setRtgPOL(RoutingPoint.findRoutingPoint(POL));
        routing.setRtgPOD1(RoutingPoint.findRoutingPoint(POD));
        unit.setUnitRouting(routing);
        IBizUnitManager bizUnitManager = (IBizUnitManager) Roastery.getBean("bizUnitManager");
        ScopedBizUnit lineOp = bizUnitManager.findOrCreateScopedBizUnit(LINE_OPERATOR, BizRoleEnum.LINEOP);
        Assert.assertNotNull(lineOp);
        unit.updateLineOperator(lineOp);
        HibernateApi.getInstance().saveOrUpdate(unit);
    }

    /**
     * The WI is created in the PLANNED stage with the railcar slot as its destination and the
     * carry AGV as its intended CHE. Its gkey becomes the carry WI that dispatchCarryWi,
     * agvReceiveFromAsc and agvDeliverToRgc read through getCarryWi.
     */
    private void setupWorkInstruction() {
        // Create a rail load Work Instruction to the railcar position in the load work queue of the train CV.
        WorkQueue railLoadWQ = InventoryTestUtils.findOrCreateWorkQueue(LOAD_WQ_NAME, WqTypeEnum.LOAD);
        LocPosition destinationRailcarPos = getPosOnRailCar();
        WorkInstruction wi = InventoryTestUtils.createWorkInstruction(getUyv(), railLoadWQ, WiMoveKindEnum.RailLoad, WiMoveStageEnum.PLANNED, destinationRailcarPos);
        setCarryWiGkey(wi.getWiGkey());
        wi.setFieldValue(MovesField.WI_INTENDED_CHE, getCarryChe());
        HibernateApi.getInstance().saveOrUpdate(wi);
    }

    /**
     * Replays the ECI messages for the AGV's first leg and asserts the work assignment, WI and CHE
     * state after each one. The last message is not checked here; agvDeliverToRgc asserts its
     * outcome at the start.
     */
    private void agvReceiveFromAsc() {

        //Simulate PublishCarryRequest
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_carryWaGkey);

        assertCarryWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        //Simulate Eci Order Entered
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        // Flushes so the SENT status written while handling the order-entered event is persisted
        // before it is asserted.
        HibernateApi.getInstance().flush();

        assertCarryWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        //Simulate Eci Order Accepted
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        // Acceptance moves the CHE to travelling to collect. The WI stays PLANNED because the
        // container has not yet been picked up.
        assertCarryWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

        //Simulate Eci Order AtDestination
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        assertCarryWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        //Simulate Eci Order Completed
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);

    }

    /**
     * The starting assertion expects a new SENDING assignment with the WI already CARRY_UNDERWAY.
     * That state comes from the completion event published at the end of agvReceiveFromAsc.
     */
    private void agvDeliverToRgc() {

        //Prepare for Processing Next Carry WI
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_carryWaGkey);
        assertCarryWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        // The map is rebuilt after the assertion, so the events below use the assignment state as
        // it is at that point.
        eventMap = handlerInputMap(_carryWaGkey);

        //Simulate Eci Order Entered
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        HibernateApi.getInstance().flush();

        assertCarryWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        //Simulate Eci Order Accepted
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertCarryWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TORAILTODROPCNTR);

        //Simulate Eci Order AtDestination
        String eciPosition = generateEciPosition(getCarryWi().getWiToPosition());
        UserContext userContext = ContextHelper.getThreadUserContext();
        eventMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, ControlTestUtils.getEciPositionFromPos(userContext, eciPosition));
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        assertCarryWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.ATRAILTODROPCNTR);

        //Simulate Eci Order Completed
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    }

    private void rgcDeliverToRailcar() {

        /**
         * Todo Dispatch Work Instruction & WorkAssignment to put Che to place unit in tz to rail car & make it PUT
         */

    }


    /**
     * Simulates the ASC moving the unit from its block to the first transfer point. The lift and
     * land calls share one timestamp, so the container is recorded as landing at the moment it was
     * lifted.
     */
    private void moveContainerToAscTZ() throws BizViolation {
        //Try to execute the first work instruction and associated work assignment
        WorkInstruction wiTotTz = getUyv().getNextWorkInstruction();
        Assert.assertNotNull(wiTotTz);

        LocPosition wiToPosition = wiTotTz.getWiToPosition();
        // The unit's next WI must end at a transfer point, not at the railcar; otherwise the
        // assertion stops the step before any work assignment is made.
        ControlTestUtils.assertPosIsTp(wiToPosition);
        // The assignment to the fetch CHE is marked TRANSFER_OUT, for a move out of the block.
        WorkAssignment waTo1stTz = ControlTestUtils.findOrCreateWorkAssignment(getFetchChe(), wiTotTz, WaMovePurposeEnum.TRANSFER_OUT);
        Assert.assertNotNull(waTo1stTz);
        _ascTasks.processAscMovingToLiftContainer(waTo1stTz, new Date());
        Date date = Calendar.getInstance().getTime();
        _ascTasks.processAscContainerLifted(wiTotTz.getWiCheWorkAssignment(), null, null, date);
        _ascTasks.processAscContainerLanded(wiTotTz.getWiCheWorkAssignment(), null, date);
    }

    /**
     * Assigns the planned carry WI to the carry AGV and stores the new assignment's gkey for the
     * ECI event steps.
     */
    private void dispatchCarryWi() throws BizViolation {
        // Start the work assignment and work instruction for AGV Carry move with specified Che.

        Assert.assertNull(_carryWaGkey);
        WorkInstruction carryWi = getCarryWi();
        Assert.assertNotNull(carryWi);
        Che carryChe = getCarryChe();
        // The CHE's last known position is reset here, replacing the AGV_POSITION set during
        // setup.
        ControlTestUtils.resetCheLastKnownLocPos(carryChe);
        WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(carryChe, carryWi);
        Assert.assertNotNull(wa);
        setCarryWaGkey(wa.getWorkassignmentGkey());
    }


    @Override
    protected String getUnitNumber() {
        return UNIT_NUMBER;
    }

    /**
     * FROM_POSITION serves as both the unit's starting yard slot and the position the base class
     * uses for yard moves.
     */
    @Override
    protected String getYardMovePosition() {
        return FROM_POSITION;
    }

    @Override
    protected String getRailcar() {
        return RAILCAR;
    }

    @Override
    protected String getRailcarSlot() {
        return RAILCAR_SLOT;
    }

    /**
     * Shared ASC task handler whose processing calls are driven directly by moveContainerToAscTZ
     * to fake ASC progress.
     */
    private final AscTasks _ascTasks = new AscTasks();

    private static final Logger LOGGER = Logger.getLogger(AgvRailOpsWith3CTestLoad.class);


}
