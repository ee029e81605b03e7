/*
 * Checks that an over-the-road truck status row inserted into the autodb back channel updates the
 * N4 truck visit, exchange lane and unit positions. createRoadTruckTestData builds a small
 * transtainer yard with one in-transit receival move and records the truck id, truck visit gkey
 * and UFV gkey. It then clears the fields the status should later fill and resets the checklist.
 * The test inserts a status for that truck at the CLTP position and waits for the bus listener to
 * see the truck visit updated to slot T0041.1. It then asserts the lane, visit and UFV state in a
 * fresh yard-scope session.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.N4TestAdapter;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.argo.testharness.TestHarness;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgFixture;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.RoadField;
import com.talbero.road.business.api.RoadCompoundField;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Integration test for OTR status ECI work.
 */
public class AutoDbOtrTruckStatusIntegrationSaTestSuite extends BaseAutoJobExecutionTestCase {

    /**
     * Set inside createRoadTruckTestData and used as the che short name in the status insert.
     */
    private String _truckId;
    /**
     * Stays null until the test data is created, so the listener ignores truck visit updates that
     * arrive earlier.
     */
    private Long _tvdtlsGkey;
    /**
     * Captured during setup and re-hydrated in assertOtrStatusProcessed to check the UFV's last
     * known position.
     */
    private Long _ufvGkey;
    /**
     * Created lazily in setUp and scoped to the OPR1/CPX11/FCY111/YRD1111 hierarchy.
     */
    private TestHarness _testHarness;

    /**
     * Wait limit passed to waitForCheckListItem for the status update.
     */
    private static final int TIMEOUT = 30;
    /**
     * The status insert uses this position, while the listener and assertions expect
     * OTR_N4_POS_SLOT on the N4 side.
     */
    private static final String OTR_AUTODB_CLTP_POS = "CLTP.T.1.003";
    private static final String OTR_N4_POS_SLOT = "T0041.1";
    private static final String EXCHANGE_LANE_ID = "T0031";

    public AutoDbOtrTruckStatusIntegrationSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        if (_testHarness == null) {
            _testHarness = N4TestAdapter.create(new TestFixture[]{CheFixture.INSTANCE, RtgFixture.INSTANCE}).harness();
            _testHarness.setScopeCoordinate("OPR1", "CPX11", "FCY111", "YRD1111");
        }
        // Enabled after super.setUp and disabled again in tearDown.
        useMuleTestComponent(this, true);
        LOGGER.setLevel(Level.DEBUG);
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        useMuleTestComponent(this, false);
    }

    /**
     * This method creates a trucktransaction and waits for otr status message to be processed.
     */
    public void testUpdateOtrStatus() throws Exception {
        // The autodb/Teams ECI check runs first, before the test decides whether to skip.
        failIfNoAutoDbOrTeamsEci();

        // If no ecis are configured, we can skip this test.
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb")) {
            return;
        }

        // This must run before the insert, because it sets _truckId and the gkeys and resets the
        // checklist.
        createRoadTruckTestData();

        insertTruckStatus(_truckId, OTR_AUTODB_CLTP_POS);
        waitForCheckListItem(CheckListItem.OTR_STATUS_UPDATED, TIMEOUT);
        assertOtrStatusProcessed();
    }

    /**
     * Insert backchannel test data to initiate the otr status message
     */
    private static void insertTruckStatus(@NotNull String inCheShortName, @NotNull String inLocation) {
        // The second argument of the insert is passed as null.
        new AutoDbEcsTestMethods().insertTruckStatus(inCheShortName, null, inLocation);
    }

    private void assertOtrStatusProcessed() throws InterruptedException {
        _testHarness.session().atYardScope().openAndRun(() -> {
            ExchangeLane lane = getExchangeLane();
            assertNotNull("Exchange lane laneInTime is set ", lane.getLaneInLaneTime());

            // The expected position is built the same way as in createRoadTruckTestData: BASIC20
            // length with the final flag true.
            LocPosition pos = LocPosition.createYardPosition(
                    ContextHelper.getThreadYard(), OTR_N4_POS_SLOT, null, EquipBasicLengthEnum.BASIC20, true);

            TruckVisitDetails tvdtls = TruckVisitDetails.findTruckVisitByGkey(_tvdtlsGkey);
            assertNotNull(tvdtls);

            // Setup cleared this lane's carrier visit and the visit's lane, so matching values
            // here can only come from processing the status.
            assertEquals("truck visit details exchange lane not updated", tvdtls.getTruckExchangeLane(), lane);
            assertEquals("truck visit details information in ExchangeLane is incorrect",
                    lane.getLaneCarrierVisit().getCvGkey(), tvdtls.getCvdCv().getCvGkey());
            // The truck visit position was cleared to null in setup, so a match means the update
            // happened.
            assertTrue("truck visit details position not updated",
                    pos.isSamePosition(tvdtls.getTvdtlsPosition()));

            UnitFacilityVisit unitFacilityVisit = UnitFacilityVisit.hydrate(_ufvGkey);

            assertTrue("ufv position not updated", pos.isSamePosition(unitFacilityVisit.getUfvLastKnownPosition()));
        });
    }

    private static ExchangeLane getExchangeLane() {
        // The assertion means callers always receive a non-null lane.
        ExchangeLane lane = ExchangeLane.findById(EXCHANGE_LANE_ID);
        assertNotNull(lane);
        return lane;
    }

    private void createRoadTruckTestData() throws Exception {
        // One inbound receival move is built to coordinate A,2,1,1 with its truck in transit, then
        // written through the harness before the session opens.
        YardModel yardModel = YardModelFactory.smallTranstainerBlock();

        RtgModelBuilder rtgModelBuilder = new RtgModelBuilder(yardModel);
        rtgModelBuilder.createInboundMove()
                .withMoveKind(WiMoveKindEnum.Receival)
                .to(yardModel.coordinate("A", 2, 1, 1)).setTruckInTransit();
        _testHarness.writeModels(yardModel, new N4SetupModel[]{rtgModelBuilder});

        // Run business logic
        _testHarness.session().atYardScope().openAndRun(() -> {

            LocPosition pos = LocPosition.createYardPosition(
                    ContextHelper.getThreadYard(), OTR_N4_POS_SLOT, null, EquipBasicLengthEnum.BASIC20, true);

            // The builder holds exactly the one move created above.
            IRtgMove move = rtgModelBuilder.getMoves().get(0);
            WorkInstruction wi = WorkInstruction.hydrate(move.getCarryWiGkey());
            assertNotNull(wi);
            UnitFacilityVisit ufv = wi.getWiUfv();
            assertNotNull(ufv);
            _ufvGkey = ufv.getUfvGkey();

            // The UFV must not start in the target bin, so the later same-position check shows an
            // actual change.
            assertFalse("Expecting UFV position to be not the same position bin",
                    pos.isSameBin(ufv.getUfvLastKnownPosition()));

            TruckTransaction tran = TruckTransaction.hydrate(wi.getWiTranGkey());
            TruckVisitDetails tvdtls = tran.getTranTruckVisit();

            // The truck id is checked against the license number before it is sent as the che
            // short name.
            assertEquals("Expecting the truck visit truck license nbr and truckId to be same ",
                    tvdtls.getTvdtlsTruckLicenseNbr(), tvdtls.getTvdtlsTruckId());

            _truckId = tvdtls.getTvdtlsTruckId();
            _tvdtlsGkey = tvdtls.getCvdGkey();

            assertNotNull(_tvdtlsGkey);

            // Clearing these fields lets the later assertions pass only if status processing sets
            // them again.
            tvdtls.setTvdtlsPosition(null);
            tvdtls.setTvdtlsExchangeLane(null);

            ExchangeLane lane = getExchangeLane();
            lane.setLaneInLaneTime(null);
            lane.setLaneCarrierVisit(null);
        });
        // Any marks made during setup are cleared, so the wait only succeeds on later events.
        resetCheckList();
    }

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }

    @SuppressWarnings({"squid:S3776"})
    @Override
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
        final BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() +
                "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        // Only entity-update events are considered; everything else returns straight away.
        if (!BusEventTypeEnum.DB_ENTITY_UPDATED.getKey().equals(inEvent.getEventType())) {
            return;
        }
        if ("TruckVisitDetails".equals(inEvent.getPrimaryEntityName())) {
            // Updates to any truck visit other than the one from setup are ignored.
            if (_tvdtlsGkey != null && _tvdtlsGkey.equals(inEvent.getEntityPrimaryKey())) {
                // The position arrives as a map keyed by field node names, and its slot is looked
                // up by the right-most node of the compound slot field.
                Map<Object, Object> tvdtlsPosition = (Map<Object, Object>) inEvent.getFieldValue(RoadField.TVDTLS_POSITION);
                if (tvdtlsPosition != null &&
                        OTR_N4_POS_SLOT.equals(tvdtlsPosition.get(RoadCompoundField.TVDTLS_POSITION_SLOT.getMfidRightMostNode()))) {
                    markCheckListItem(CheckListItem.OTR_STATUS_UPDATED);
                }
            }
        }
    }

    protected enum CheckListItem implements ICheckListItem {
        OTR_STATUS_UPDATED
    }

    private static final Logger LOGGER = Logger.getLogger(AutoDbOtrTruckStatusIntegrationSaTestSuite.class);
}
