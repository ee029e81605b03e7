/*
 * Runs a rail discharge test as a chain of steps, one step per call to execute. A fetch CHE moves
 * the container from a railcar to the rail transfer zone, an AGV carries it to an ASC transfer
 * zone, and the ASC puts it into the yard stack. Each step reads the step name from the incoming
 * parameters, does its work and writes the next step name back under "execute", so the caller must
 * keep calling with the returned parameters until it sees DONE or ERROR. Work instruction, work
 * assignment and CHE keys are kept in inherited fields between steps. The slot of the rail
 * transfer zone travels between steps as the "RAILTP" parameter.
 */
package com.talbero.control.portal.rgc;

import com.talbero.argo.ArgoField;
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
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.XmlRdtTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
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
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Assert;

/**
 * Test Rail AGV discharge moves with 3C.
 */
public class AgvRailOpsWith3CTestDischarge extends AgvRailOpsWith3CTestBase {

    private static final Logger LOGGER = Logger.getLogger(AgvRailOpsWith3CTestDischarge.class);
    /**
     * Single shared instance, created on the first call to getInstance; the step state kept in
     * inherited fields lives on this object across execute calls.
     */
    private static AgvRailOpsWith3CTestDischarge _instance = null;

    /**
     * Lazily creates the instance on the first call and returns that same object on every later
     * call.
     */
    public static AgvRailOpsWith3CTestDischarge getInstance(){
        if (_instance == null) {
            _instance = new AgvRailOpsWith3CTestDischarge();
        }
        return _instance;
    }

    // specific to this test case
    private static final String RAILCAR = "3CBE6002";
    /**
     * Slot on the railcar where setupUnit stows the container; getRailcarSlot returns the same
     * value.
     */
    private static final String RAILCAR_SLOT = "1B1";
    /**
     * Track spot that setupYardAndChe assigns to the active railcar visit before any unit is
     * stowed.
     */
    private static final String RAILCAR_TRACKSPOT = "T12-1";
    /**
     * Track plan linked to the TRACK_PLAN_TZ transfer zone in setupYardAndChe.
     */
    private static final String TRACK_PLAN = "RAIL";
    private static final String TRACK_PLAN_TZ = "RA1";
    /**
     * Yard destination of the discharge work instruction, created as a 40-foot basic-length
     * position; getYardMovePosition returns the same value.
     */
    private static final String TO_POSITION = "M007G39.A";
    /**
     * Starting last-known positions for the put, carry and fetch CHEs, set in setupYardAndChe.
     */
    private static final String ASC_POSITION = "M007G40.A";
    private static final String AGV_POSITION = "L007A04.A";
    private static final String RGC_POSITION = "RA04402.A";
    /**
     * Inbound train visit that carries the railcar; it also becomes the declared carrier in the
     * unit's routing.
     */
    private static final String INBOUND_CV = "3CAE1";
    /**
     * Vessel visit set as the unit's outbound carrier.
     */
    private static final String OUTBOUND_CV = "ADAM_11";
    private static final String UNIT_NUMBER = "NAVI0000022";
    private static final String EQUIP_TYPE = "22G1";
    private static final String LINE_OPERATOR = "APL";
    private static final String POL = "NLAMS";
    private static final String POD = "NLDOR";
    /**
     * Discharge work queue found or created by name in setupWorkInstruction.
     */
    private static final String DISCHARGE_WQ_NAME = "3CAE2-DISCH";

    /**
     * The carry CHE is the AGV, the fetch CHE is driven through the XML RDT messages below, and
     * the put CHE is the ASC used once dispatchPutWi runs.
     */
    private static final String CARRY_CHE = "AGV502";
    private static final String FETCH_CHE = "RC302";
    private static final String PUT_CHE = "AS407L";
    private static final String ECN4_USERNAME = "test";

    /**
     * These messages are posted in order by moveContainerToRailTZ. The CHID "RC302" and EQID
     * "NAVI0000022" are written into the strings and equal FETCH_CHE and UNIT_NUMBER, so changing
     * either constant means editing these strings as well. The login user is the same value as
     * ECN4_USERNAME.
     */
    private static final String XMLRDT_LOGOFF = "<message MSID=\"8\" type=\"2632\">\n" +
            "\t<che CHID=\"RC302\">\n" +
            "\t\t<user AVAL=\"X\"/>\n" +
            "\t</che>\n" +
            "</message>\n";
    private static final String XMLRDT_LOGIN_DISPLAY = "<message type=\"2609\" MSID=\"11\">\n" +
            "\t<che CHID=\"RC302\" locale=\"en_US\"/>\n" +
            "</message>";
    private static final String XMLRDT_LOGIN_DONE = "<message type=\"2632\" MSID=\"11\" formId=\"FORM_LOGIN\">\n" +
            "\t<che CHID=\"RC302\" locale=\"en_US\">\n" +
            "\t\t<user AVAL=\"L\" LOGN=\"test\" PGRM=\"CHE\"/>\n" +
            "\t</che>\n" +
            "</message>\n";
    private static final String XMLRDT_GOTO_HOME = "<message type=\"2632\" MSID=\"14\" formId=\"FORM_UNAVAILABLE\">\n" +
            "\t<che CHID=\"RC302\">\n" +
            "\t\t<user AVAL=\"A\"/>\n" +
            "\t</che>\n" +
            "</message>\n";
    private static final String XMLRDT_LIST_JOBS = "<message type=\"2724\" MSID=\"28\" formId=\"FORM_IDLE\">\n" +
            "\t<che CHID=\"RC302\">\n" +
            "\t\t<joblist fromEQID=\"\" size=\"6\"/>\n" +
            "\t</che>\n" +
            "</message>\n";
    private static final String XMLRDT_SELECT_JOB = "<message MSID=\"29\" type=\"2630\" formId=\"FORM_JOB_LIST\">\n" +
            "\t<che CHID=\"RC302\" action=\"A\">\n" +
            "\t\t<container EQID=\"NAVI0000022\"/>\n" +
            "\t</che>\n" +
            "</message>\n";
    /**
     * The "[RAILTP]" placeholder is replaced at run time with the rail transfer zone slot that
     * driveAgvToRailTZ stored, and JPOS stays CTR.
     */
    private static final String XMLRDT_COMPLETE_JOB = "<message type=\"2630\" MSID=\"30\" formId=\"FORM_DISPATCH\">\n" +
            "\t<che CHID=\"RC302\" action=\"C\">\n" +
            "\t\t<container EQID=\"NAVI0000022\">\n" +
            "\t\t\t<position PPOS=\"[RAILTP]\" JPOS=\"CTR\"/>\n" +
            "\t\t</container>\n" +
            "\t</che>\n" +
            "</message>\n";

    /**
     * Dispatches on _execute with case-insensitive matching, so "setupYardAndChe" written by one
     * step matches "SETUPYARDANDCHE" here. The full order is CLEANUP, setupYardAndChe, setupUnit,
     * setupWorkInstruction, DISPATCH, DRIVEAGVTORAILTZ, MOVETORAILTZ, AGVRECEIVEFROMRAILTZ,
     * AGVDELIVERTOASCTZ, DISPATCHPUTWI, ASCDELIVERTOASCSTACK and then DONE.
     */
    @Override
    public String execute(Map<String, String> inParams) {
        // Presetting the value means CLEANUP runs whenever resolveParams does not assign another
        // step name.
        _execute = "CLEANUP";
        resolveParams(inParams);

        if ("CLEANUP".equalsIgnoreCase(_execute)) {
            LOGGER.debug("Cleaning up test data");
            cleanUp();
            putParam("execute", "setupYardAndChe");

        } else if ("SETUPYARDANDCHE".equalsIgnoreCase(_execute)) {
            LOGGER.debug("Setting up Yard and Che");
            try {
                setupYardAndChe();
                putParam("execute", "setupUnit");
            } catch (BizViolation inBizViolation) {
                // A BizViolation moves the chain to ERROR. An Assert failure is an AssertionError,
                // which these catch blocks do not catch, so it propagates out of execute.
                putParam("execute", "ERROR");
            }

        } else if ("SETUPUNIT".equalsIgnoreCase(_execute)) {
            LOGGER.debug("Setting up Unit, Ufv, Uyv");
            try {
                setupUnit();
                putParam("execute", "setupWorkInstruction");
            } catch (BizViolation inBizViolation) {
                putParam("execute", "ERROR");
            }

        } else if ("SETUPWORKINSTRUCTION".equalsIgnoreCase(_execute)) {
            LOGGER.debug("Setting up WI");
            try {
                setupWorkInstruction();
                putParam("execute", "DISPATCH");
            } catch (BizViolation inBizViolation) {
                putParam("execute", "ERROR");
            }

        } else if ("DISPATCH".equalsIgnoreCase(_execute)) {
            LOGGER.debug("Dispatching Carry WI");
            try {
                // dispatch the carry WI
                dispatchCarryWi();
                putParam("execute", "DRIVEAGVTORAILTZ");
            } catch (BizViolation inBizViolation) {
                putParam("execute", "ERROR");
            }

        } else if ("DRIVEAGVTORAILTZ".equalsIgnoreCase(_execute)) {
            LOGGER.debug("Driving Agv to Rail Transfer Zone");
            // The steps from here to the AGV delivery have no catch block, so any failure
            // propagates to the caller instead of setting ERROR.
            driveAgvToRailTZ();
            putParam("execute", "MOVETORAILTZ");

        } else if ("MOVETORAILTZ".equalsIgnoreCase(_execute)) {
            LOGGER.debug("Moving container from Railcar to Rail Transfer Zone");
            try {
                moveContainerToRailTZ();
                putParam("execute", "AGVRECEIVEFROMRAILTZ");
            } catch (Exception e) {
                putParam("execute", "ERROR");
            }

        } else if ("AGVRECEIVEFROMRAILTZ".equalsIgnoreCase(_execute)) {
            LOGGER.debug("Agv Receiving Container from Asc TZ");
            agvReceiveFromRailTz();
            putParam("execute", "AGVDELIVERTOASCTZ");

        } else if ("AGVDELIVERTOASCTZ".equalsIgnoreCase(_execute)) {
            LOGGER.debug("Agv Delivering Container to Asc TZ");
            agvDeliverToAscTz();
            putParam("execute", "DISPATCHPUTWI");

        } else if ("DISPATCHPUTWI".equalsIgnoreCase(_execute)) {
            LOGGER.debug("Asc is being dispatched");
            try {
                // dispatch the put WI
                dispatchPutWi();
                putParam("execute", "ASCDELIVERTOASCSTACK");
            } catch (BizViolation inBizViolation) {
                putParam("execute", "ERROR");
            }

        } else if ("ASCDELIVERTOASCSTACK".equalsIgnoreCase(_execute)) {
            LOGGER.debug("Asc Delivering Container to Asc Stack");
            ascDeliverToAscStack();
            putParam("execute", "DONE");

        } else {
            // Any unrecognised step name, including DONE and ERROR, ends the chain with DONE.
            putParam("execute", "DONE");
        }

        // The returned string carries the next step name and any values put during this step, such
        // as RAILTP.
        return convertParamsToDelimitedString(_params);
    }

    /**
     * Prepares the railcar, the transfer zone and all three CHEs. Each CHE is left WORKING and
     * IDLE at a known position with no work assignments, so the later state assertions start from
     * IDLE.
     */
    private void setupYardAndChe() throws BizViolation {
        if (RAILCAR_TRACKSPOT != null) {
            LocPosition trackSpotPosition = LocPosition.createYardRailTrackPosition(ContextHelper.getThreadYard(),
                    RAILCAR_TRACKSPOT, true);
            Assert.assertNotNull(trackSpotPosition);
            Assert.assertNotNull(trackSpotPosition.getPosBin());

            RailManager rm = (RailManager) Roastery.getBean("railManager");

            // update the track spot of the railcar
            RailcarVisit rCarVisit = rm.findActiveRailcarVisit(ContextHelper.getThreadFacility(), RAILCAR);
            // Moves the active visit of RAILCAR onto the track spot; if no active visit is found,
            // rCarVisit is null and this call throws.
            rCarVisit.updateRcarvPosition(trackSpotPosition);
        }

        if (TRACK_PLAN != null) {
            YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
            TrackPlan trackPlan = TrackPlan.findTrackPlanFromParentBinAndName(model, TRACK_PLAN);
            AbstractBin transferZone = YardTestUtils.findStackBlock(TRACK_PLAN_TZ);
            // Links the track plan to the transfer zone with a ROWHIGH association, then allows
            // both rail discharge and rail load moves in that zone.
            TransferZoneAssociation association = YardTestUtils.findOrCreateTransferZoneAssociation(trackPlan, transferZone, TZBlockAssociationEnum.ROWHIGH);
            Assert.assertNotNull(association);
            YardTestUtils.createOrUpdateMoveKindsAllowed(transferZone,
                    new WiMoveKindEnum[] {WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad});
        }

        Che fetchChe = Che.findCheByShortNameProxy(FETCH_CHE);
        fetchChe.setCheStatusEnum(CheStatusEnum.WORKING);
        fetchChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        // The key is stored before the purge because purgeAllWorkAssignments is passed the stored
        // _fetchCheGkey field, not the local CHE. The same order holds for the carry and put CHEs
        // below.
        setFetchCheGkey(fetchChe.getCheGkey());
        resetCheLastKnownLocPos(fetchChe, RGC_POSITION);
        purgeAllWorkAssignments(_fetchCheGkey);
        // The CHE changes are persisted explicitly after the status, job step and position
        // updates.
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
        resetCheLastKnownLocPos(putChe, ASC_POSITION);
        purgeAllWorkAssignments(_putCheGkey);
        HibernateApi.getInstance().update(putChe);
    }

    /**
     * Creates the container on the inbound railcar, points its facility visit at the outbound
     * vessel, and gives the unit a routing and a line operator. setupWorkInstruction relies on the
     * yard visit key stored here.
     */
    private void setupUnit() throws BizViolation {
        // If either carrier visit is not found, tvd or vesselVisit is dereferenced as null further
        // down and the step throws.
        CarrierVisit vesselVisit = CarrierVisit.findVesselVisit(ContextHelper.getThreadFacility(), OUTBOUND_CV);
        CarrierVisit cv = CarrierVisit.findTrainVisit(ContextHelper.getThreadComplex()
                , ContextHelper.getThreadFacility(), INBOUND_CV);
        TrainVisitDetails tvd = TrainVisitDetails.resolveTvdFromCv(cv);
        RailManager rm = (RailManager) Roastery.getBean("railManager");
        RailcarVisit rCarVisit = rm.findActiveRailcarVisit(ContextHelper.getThreadFacility(), RAILCAR);

        // create a unit on the railcar
        UnitYardVisit uyv = ControlRailTestUtils.stowCtrOnInboundRailcar(
                UNIT_NUMBER, tvd.getPrimaryKey(), rCarVisit.getPrimaryKey(), EQUIP_TYPE, RAILCAR_SLOT);
        UnitFacilityVisit ufv = uyv.getUyvUfv();
        // The outbound carrier is stored on the facility visit as the vessel visit's gkey.
        ufv.setUfvObCv(vesselVisit.getCvGkey());

        // The last known position is reset to the slot on the railcar, so the discharge starts
        // from the railcar.
        LocPosition destinationRailcarPos = getPosOnRailCar();
        ufv.updateLastKnownPositionForCargo(destinationRailcarPos);
        HibernateApi.getInstance().saveOrUpdate(ufv);
        // getUyv and getUfv in later steps resolve these stored keys.
        setUyvGkey(uyv.getUyvGkey());
        setUfvGkey(ufv.getUfvGkey());

        Unit unit = getUfv().getUfvUnit();
        Routing routing = new Routing();
        // The routing declares the inbound train as carrier, with POL and POD looked up as routing
        // points.
        routing.setRtgDeclaredCv(cv);
        routing.setRtgPOL(RoutingPoint.findRoutingPoint(POL));
        routing.setRtgPOD1(RoutingPoint.findRoutingPoint(POD));
        unit.setUnitRouting(routing);
        IBizUnitManager bizUnitManager = (IBizUnitManager) Roastery.getBean("bizUnitManager");
        // The line operator is found or created, so repeated runs reuse it.
        ScopedBizUnit lineOp = bizUnitManager.findOrCreateScopedBizUnit(LINE_OPERATOR, BizRoleEnum.LINEOP);
        Assert.assertNotNull(lineOp);
        unit.updateLineOperator(lineOp);
        HibernateApi.getInstance().saveOrUpdate(unit);
    }

    /**
     * Creates the planned rail discharge work instruction from the railcar to the yard position,
     * stores its key as the carry WI, and marks the AGV as the intended CHE.
     */
    private void setupWorkInstruction() throws BizViolation {
        WorkQueue railDischargeWQ = InventoryTestUtils.findOrCreateWorkQueue(DISCHARGE_WQ_NAME, WqTypeEnum.DISCH);

        // The trailing true is passed through as given, and the position is built with 40-foot
        // basic length.
        LocPosition destinationYardPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), TO_POSITION, null,
                EquipBasicLengthEnum.BASIC40, true);

        WorkInstruction wi = InventoryTestUtils.createWorkInstruction(getUyv(), railDischargeWQ, WiMoveKindEnum.RailDisch,
                WiMoveStageEnum.PLANNED, destinationYardPos);
        setCarryWiGkey(wi.getWiGkey());
        // The intended CHE is set as a field value before saving, so dispatch can match this WI to
        // the AGV.
        wi.setFieldValue(MovesField.WI_INTENDED_CHE, getCarryChe());
        HibernateApi.getInstance().saveOrUpdate(wi);
    }

    /**
     * Assigns the carry WI to the AGV and records the next work instruction of the unit as the
     * fetch WI, which the fetch CHE handles through XML RDT.
     */
    private void dispatchCarryWi() throws BizViolation {
        // The carry work assignment key must still be null here; a value left from an earlier run
        // fails this assertion.
        Assert.assertNull(_carryWaGkey);
        WorkInstruction carryWi = getCarryWi();
        Assert.assertNotNull(carryWi);
        Che carryChe = getCarryChe();
        // The AGV's last known position is reset again before a work assignment is created for it.
        ControlTestUtils.resetCheLastKnownLocPos(carryChe);

        WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(carryChe, carryWi);
        Assert.assertNotNull(wa);

        // get the linked fetch wi
        WorkInstruction fetchWi = getUyv().getNextWorkInstruction();
        // getUyv().getNextWorkInstruction() must not be null here, or fetchWi.getWiGkey() throws;
        // its to-position is later used as the rail transfer zone.
        setFetchWiGkey(fetchWi.getWiGkey());

        // The flush writes the new work assignment and work instruction before the next step
        // publishes events that read them.
        HibernateApi.getInstance().flush();
    }

    /**
     * Switches the test over to the ASC leg. The carry WI, carry CHE and carry WA keys are
     * overwritten with the put move, so assertCarryWaWiCheStates checks the ASC from here on.
     */
    private void dispatchPutWi() throws BizViolation {
        // The WI after the AGV's carry WI is the put WI that the ASC performs.
        WorkInstruction carryWi = getCarryWi().getNextWorkInstruction();
        Assert.assertNotNull(carryWi);
        setCarryWiGkey(carryWi.getWiGkey());

        // get the put che
        Che carryChe = getPutChe();
        setCarryCheGkey(carryChe.getCheGkey());
        ControlTestUtils.resetCheLastKnownLocPos(carryChe);

        // create WA to the put WI
        WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(carryChe, carryWi);
        Assert.assertNotNull(wa);
        // The work assignment is marked TRANSFER_IN, saved, and its key stored so
        // ascDeliverToAscStack publishes events for this assignment.
        wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.TRANSFER_IN);
        HibernateApi.getInstance().saveOrUpdate(wa);
        setCarryWaGkey(wa.getWorkassignmentGkey());
        HibernateApi.getInstance().flush();
    }

    /**
     * Walks the AGV order through created, entered, accepted and at-destination events at the rail
     * transfer zone. Each event is checked against the expected WA, WI and CHE states, and the WI
     * stays PLANNED until the container is picked up.
     */
    private void driveAgvToRailTZ() {
        // dispatchCarryWi left _carryWaGkey unset, so refreshCarryWa is called before the key is
        // put into the event map.
        refreshCarryWa();
        Map<MetafieldId, Serializable> eventMap = new HashMap<MetafieldId, Serializable>();
        eventMap.put(ArgoField.WORKASSIGNMENT_GKEY, _carryWaGkey);
        // A created event for the assignment moves the WA to SENDING.
        publishEvent(BusEventTypeEnum.DB_ENTITY_CREATED, eventMap);
        assertCarryWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        eventMap.put(ArgoField.WORKASSIGNMENT_GKEY, _carryWaGkey);
        // The entered event moves the WA to SENT, and the flush comes before the check. The
        // accepted event then moves it to ACCEPTED and the AGV to TORAILTOCOLLECTCNTR.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        HibernateApi.getInstance().flush();
        assertCarryWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertCarryWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TORAILTOCOLLECTCNTR);

        // The AGV's reported position is built from the fetch WI's destination, which is the rail
        // transfer zone.
        String eciPosition = generateEciPosition(getFetchWi().getWiToPosition());
        // Saves the transfer zone slot so moveContainerToRailTZ can write it into the complete-job
        // message; this step must therefore run first.
        putParam("RAILTP", getFetchWi().getWiToPosition().getPosSlot());
        eventMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION,
                ControlTestUtils.getEciPositionFromPos(ContextHelper.getThreadUserContext(), eciPosition));
        // Arriving there changes only the CHE job step, to ATRAILTOCOLLECTCNTR.
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);

        assertCarryWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);
    }

    /**
     * Reports the AGV's order completed at the carry WI's from-position. Nothing is asserted here;
     * agvDeliverToAscTz checks the result at its start.
     */
    private void agvReceiveFromRailTz() {
        // A fresh event map is built for the same work assignment.
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_carryWaGkey);

        String eciPosition = generateEciPosition(getCarryWi().getWiFromPosition());
        eventMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION,
                ControlTestUtils.getEciPositionFromPos(ContextHelper.getThreadUserContext(), eciPosition));
        HibernateApi.getInstance().flush();

        // The flush and the pause come before the completion event.
        sleepLittleBit();
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    }

    /**
     * Runs the AGV's second order, from the rail transfer zone to the ASC transfer zone.
     */
    private void agvDeliverToAscTz() {
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_carryWaGkey);
        HibernateApi.getInstance().flush();
        sleepLittleBit();
        // After the first completion, the same assignment is back in SENDING with the WI in
        // CARRY_UNDERWAY, and the CHE still at the rail transfer zone.
        assertCarryWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);

        // The map is rebuilt before the entered event.
        eventMap = handlerInputMap(_carryWaGkey);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        HibernateApi.getInstance().flush();
        assertCarryWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);

        // Acceptance sets the AGV to TOROWTODROPCNTR.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertCarryWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

        // The destination reported to the AGV is the carry WI's to-position, the ASC transfer
        // zone.
        String eciPosition = generateEciPosition(getCarryWi().getWiToPosition());
        UserContext userContext = ContextHelper.getThreadUserContext();
        eventMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION,
                ControlTestUtils.getEciPositionFromPos(userContext, eciPosition));
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        // Arrival completes the carry stage and sets ATROWTODROPCNTR; the following completion
        // event is not asserted, and dispatchPutWi runs next.
        assertCarryWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.ATROWTODROPCNTR);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    }

    /**
     * Drives the ASC order from its transfer zone to the stack. _carryWaGkey now holds the put
     * assignment from dispatchPutWi, and every check here is against the ASC.
     */
    private void ascDeliverToAscStack() {
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_carryWaGkey);
        HibernateApi.getInstance().flush();
        sleepLittleBit();
        // The new ASC assignment starts as SENDING, PLANNED and IDLE.
        assertCarryWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);
        assertCarryWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // Acceptance sets the WI to CARRY_READY and the ASC to EMPTYTOROW.
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);
        assertCarryWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);

        // The same transfer-zone event type is sent twice, for pickup and for drop. Only the ECI
        // position in the map tells them apart: first the WI's from-position, later its
        // to-position.
        String eciPosition = generateEciPosition(getCarryWi().getWiFromPosition());
        UserContext userContext = ContextHelper.getThreadUserContext();
        eventMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION,
                ControlTestUtils.getEciPositionFromPos(userContext, eciPosition));
        // Arriving at the pickup position sets EMPTYATROW; the flush and pause come before the
        // check.
        publishEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, eventMap);
        HibernateApi.getInstance().flush();
        sleepLittleBit();
        assertCarryWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYATROW);

        // Lifting the container moves the WI to CARRY_UNDERWAY and the ASC to LADENTOROW.
        publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, eventMap);
        assertCarryWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

        // This overwrites the position entry in the same map with the stack position for the
        // second arrival.
        eciPosition = generateEciPosition(getCarryWi().getWiToPosition());
        eventMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION,
                ControlTestUtils.getEciPositionFromPos(userContext, eciPosition));
        publishEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, eventMap);
        HibernateApi.getInstance().flush();
        sleepLittleBit();

        // Completion at the stack is expected to leave the assignment COMPLETED, the WI COMPLETE
        // and the ASC IDLE.
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, eventMap);
        HibernateApi.getInstance().flush();
        sleepLittleBit();
        assertCarryWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
    }

    /**
     * Posts the XML RDT messages in order, with the fetch CHE logged off, logged in, sent home,
     * listed, then selecting and completing the job. This moves the container from the railcar to
     * the rail transfer zone.
     */
    private void moveContainerToRailTZ() throws IOException {
        // Log off the CHE
        String response = null;
        // The logoff reply is not checked. Every later reply must contain "No Error", or an
        // assertion fails.
        response = XmlRdtTestUtils.postXmlRdt("http://localhost:13100/debug/query", XMLRDT_LOGOFF);

        // Log on the CHE
        response = XmlRdtTestUtils.postXmlRdt("http://localhost:13100/debug/query", XMLRDT_LOGIN_DISPLAY);
        Assert.assertTrue("XMLRDT:Login Display debug query error!", response.contains("No Error"));
        response = XmlRdtTestUtils.postXmlRdt("http://localhost:13100/debug/query", XMLRDT_LOGIN_DONE);
        Assert.assertTrue("XMLRDT:Login Complete debug query error!", response.contains("No Error"));

        // Goto Home the CHE
        response = XmlRdtTestUtils.postXmlRdt("http://localhost:13100/debug/query", XMLRDT_GOTO_HOME);
        Assert.assertTrue("XMLRDT:Goto Home debug query error!", response.contains("No Error"));

        // List Jobs
        response = XmlRdtTestUtils.postXmlRdt("http://localhost:13100/debug/query", XMLRDT_LIST_JOBS);
        Assert.assertTrue("XMLRDT:List Jobs debug query error!", response.contains("No Error"));

        // Select Job
        response = XmlRdtTestUtils.postXmlRdt("http://localhost:13100/debug/query", XMLRDT_SELECT_JOB);
        Assert.assertTrue("XMLRDT:Select Job debug query error!", response.contains("No Error"));

        // Complete Job
        String completeJob = XMLRDT_COMPLETE_JOB;
        // RAILTP comes from driveAgvToRailTZ. If it is absent, the replace call throws a
        // NullPointerException, which execute turns into ERROR.
        String railTp = getParam("RAILTP");
        completeJob = completeJob.replace("[RAILTP]", railTp);
        // The completion message carries the transfer zone slot as PPOS, for example "[RAILTP]"
        // becomes the fetch WI's slot.
        response = XmlRdtTestUtils.postXmlRdt("http://localhost:13100/debug/query", completeJob);
        Assert.assertTrue("XMLRDT:Complete Job debug query error!", response.contains("No Error"));
    }

    @Override
    protected String getUnitNumber() {
        // The hooks below return this test's constants to the inherited base code.
        return UNIT_NUMBER;
    }

    @Override
    protected String getYardMovePosition() {
        return TO_POSITION;
    }

    @Override
    protected String getRailcar() {
        return RAILCAR;
    }

    @Override
    protected String getRailcarSlot() {
        return RAILCAR_SLOT;
    }
}
