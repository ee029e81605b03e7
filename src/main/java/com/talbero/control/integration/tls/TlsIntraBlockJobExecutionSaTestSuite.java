/*
 * Integration test that runs an intra-block container move in an ASC block and checks the TLS
 * requests the move produces. getLocalTestData sets the carrier, origin, destination, block and
 * unit. performTestScenario waits for the lift and landing checkpoints, and in the update variant
 * it rewrites the carry work instruction's destination between them. checkEciRequests then expects
 * one add-job request, plus an update request when _testUpdate is set. Each test method sets
 * _testUpdate before running the inherited execution, and _tlsRequests is fetched anew before each
 * scenario.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.SingleTarget;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.beans.tls.UpdateJobOrderRequest;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.integration.BaseIntraBlockJobExecutionTestCase;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.tck.functional.EventCallback;

public class TlsIntraBlockJobExecutionSaTestSuite extends BaseIntraBlockJobExecutionTestCase implements TlsXmlNames {

    /**
     * Request recorder that checkEciRequests asserts against; it is replaced in
     * useMuleTestComponent and again at the start of performTestScenario.
     */
    private TlsAssertRequests _tlsRequests;

    @SuppressWarnings("UnusedDeclaration")
    public TlsIntraBlockJobExecutionSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected BasicIntraBlockJobTestData getLocalTestData() {
        BasicIntraBlockJobTestData localTestData = super.getLocalTestData();
        localTestData.setCarryCheName("ASC10W");
        localTestData.setOriginParts(new PositionParts(new String[]{"10", "004", "1", "1"}));
        // The original destination (bay 004, lane 3, tier 1, read via getPart(1..3)) is kept apart
        // because the update scenario later overwrites the test data's destination, but the GROUND
        // step of the add-job request must still match this first slot.
        _orgDestinationParts = new PositionParts(new String[]{"10", "004", "3", "1"});
        localTestData.setDestinationParts(_orgDestinationParts);
        localTestData.setAscBlock("10ASC");
        localTestData.setWsBlockTz("10WS");
        localTestData.setUnitId("TEST4000011");
        localTestData.setContainerLength(40);
        return localTestData;
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Runs after the base setup, then switches to the yard model given by YARD_MODEL_CODE.
        changeModelForYard1111(YARD_MODEL_CODE);
    }

    @Override
    protected void useMuleTestComponent(@NotNull EventCallback inCallback, boolean inActivate) {
        super.useMuleTestComponent(inCallback, inActivate);
        // The recorder is fetched after the base class registers the callback, so the test starts
        // from a fresh instance.
        _tlsRequests = TlsAssertRequests.getNewInstance();
    }

    @Override
    public void testIntraBlockJobExecution() throws BizViolation {
        // execution test
        _testUpdate = false;
        // With _testUpdate false, the destination is left unchanged and checkEciRequests expects
        // exactly one request.
        super.testIntraBlockJobExecution();
    }

    /**
     * The same as testIntraBlockJobExecution except that we are changing
     * the destination after the container is lifted and expecting an update request to be sent.
     */
    public void testIntraBlockJobWithPositionUpdateExecution() throws BizViolation {
        _testUpdate = true;
        super.testIntraBlockJobExecution();
    }

    @Override
    protected void performTestScenario() throws Exception {
        // reset mock params each scenario for next use
        _tlsRequests = TlsAssertRequests.getNewInstance();

        // wait for container pickup
        waitForCheckListItem(CheckListItem.CONTAINER_LIFTED, 60L);
        // The destination changes only after CONTAINER_LIFTED, once the pick is under way, so the
        // expected result is an update request rather than a second add-job order.
        if (_testUpdate) {
            LogUtils.forceLogAtInfo(LOGGER, "Reached->CONTAINER_LIFTED, changing destination");
            // Opens a session at yard 1111 so the position lookup and the work instruction save
            // run inside it; endHibernate closes it before the landing wait.
            startHibernateAtYard1111();
            // here we change transfer destination for the second request in order to test the update part
            getTestData().setDestinationParts(new PositionParts(new String[]{"10", "006", "5", "1"}));

            // pull new position
            LocPosition newPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), getTestData().getDestination(),
                    null, EquipBasicLengthEnum.BASIC40, true);

            // update wi position
            WorkInstruction wi = getTestData().getCarryWi();
            // Persisting the carry work instruction's new slot (bay 006, lane 5, tier 1) is the
            // change the test expects to produce the UpdateJobOrderRequest.
            wi.updateWiPosition(newPos);
            HibernateApi.getInstance().saveOrUpdate(wi);
            endHibernate();
        }

        // wait for the landing
        waitForCheckListItem(CheckListItem.CONTAINER_LANDED, 60L);

        if (_testUpdate) {
            LogUtils.forceLogAtInfo(LOGGER, "Reached->CONTAINER_LANDED, changed destination");
        }

        // The base scenario runs only after landing, so its checks see the completed move.
        super.performTestScenario();
    }

    @Override
    protected void checkEciRequests() {
        BasicIntraBlockJobTestData testData = getTestData();

        // Two requests are expected in the update case (AddJobOrderRequest then
        // UpdateJobOrderRequest); otherwise one.
        _tlsRequests.log().assertRequestCount(_testUpdate ? 2 : 1);
        // save() and restore() bracket the PICK step so that the GROUND step is searched from the
        // job-steps level again; up() moves back to the parent element, and the double up() after
        // LaneID leaves the stack so that Tier and DoorOrientation are checked on the slot.
        _tlsRequests.assertRequestSent(0)
                .assertRootType(AddJobOrderRequest.class)
                .assertJob().assertElement("CHEID").assertValue(testData.getCarryCheName()).up()
                .assertJobSteps().save()
                .assertJobStep(JobTypeEnum.PICK.value(), true)
                .assertTypeInstance("Target", SingleTarget.class)
                .assertTypeInstance("HandlingPosition", SlotPosition.class)
                .assertTypeInstance("Stack", FixedStack.class)
                .assertElement("AreaID").assertValue(testData.getAscBlock()).up()
                .assertElement("BayID").assertValue(testData.getOriginPart(1)).up()
                .assertElement("LaneID").assertValue(testData.getOriginPart(2)).up().up()
                .assertElement("Tier").assertValue(testData.getOriginPart(3)).up()
                .assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up()
                .up().assertElement("ContainerID")
                    .assertAttribute("Name", testData.getUnitId()).up()
                .restore()

                .assertJobStep(JobTypeEnum.GROUND.value(), true)
                .assertTypeInstance("Target", SingleTarget.class)
                .assertTypeInstance("HandlingPosition", SlotPosition.class)
                .assertTypeInstance("Stack", FixedStack.class)
                .assertElement("AreaID").assertValue(testData.getAscBlock()).up()
                .assertElement("BayID").assertValue(_orgDestinationParts.getPart(1)).up()
                .assertElement("LaneID").assertValue(_orgDestinationParts.getPart(2)).up().up()
                .assertElement("Tier").assertValue(_orgDestinationParts.getPart(3)).up()
                .assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up()
                .up().assertElement("ContainerID").assertAttribute("Name", testData.getUnitId()).up();

        // In the plain scenario there is no update request to check.
        if(!_testUpdate) {
            return;
        }
        // The update step must carry the current test-data destination, the changed one, while the
        // add-job check above uses _orgDestinationParts.
        _tlsRequests.assertRequestSent(1)
                .assertRootType(UpdateJobOrderRequest.class)
                .assertElement("CHEID").assertValue(testData.getCarryCheName()).up()
                .assertElement(ELM_UPDATE_JOBSTEPS)
                .assertElement(ELM_JOBSTEP)
                    .assertTypeInstance("Target", SingleTarget.class)
                    .assertTypeInstance("HandlingPosition", SlotPosition.class)
                    .assertTypeInstance("Stack", FixedStack.class)
                    .assertElement("AreaID").assertValue(testData.getAscBlock()).up()
                    .assertElement("BayID").assertValue(testData.getDestinationPart(1)).up()
                    .assertElement("LaneID").assertValue(testData.getDestinationPart(2)).up().up()
                    .assertElement("Tier").assertValue(testData.getDestinationPart(3)).up()
                    .assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up()
                    .up().assertElement("ContainerID").assertAttribute("Name", testData.getUnitId()).up();


    }

    @Override
    protected void checkUnitFacilityVisit() {
        super.checkUnitFacilityVisit();
        startHibernateWithEciUser();

        UnitFacilityVisit ufv = getTestData().getUfv();
        // The unit's yard-measured weight must equal EMULATION_MEASURED_WT (1018.0 kg).
        assertEquals("Measured weight does not match", EMULATION_MEASURED_WT, ufv.getUfvUnit().getUnitGoodsAndCtrWtKgYardMeasured());

        endHibernate();
    }


    /**
     * Set by each test method before the inherited run; read by performTestScenario and
     * checkEciRequests.
     */
    private boolean _testUpdate = false; // property indicating if testing the destination change update scenario
    private PositionParts _orgDestinationParts;
    private static final double EMULATION_MEASURED_WT = 1018.0;
    private static final String YARD_MODEL_CODE = "71830";
    private static final Logger LOGGER = Logger.getLogger(TlsIntraBlockJobExecutionSaTestSuite.class);
}
