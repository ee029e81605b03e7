package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.eventbus.processors.AgvRackTpArrivalEventBusProcessor;
import com.talbero.control.eventbus.processors.AgvStatusBatteryEventBusProcessor;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardSection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;

/**
 * No scheduling or checklist tracking is used: the scheduler hooks return null, the checklist is
 * empty and bus messages are ignored.
 */
public class AgvDestinationTimeUpdateForDestinationRackSaTestSuite extends SchedulerIntegrationTestCase {

    public AgvDestinationTimeUpdateForDestinationRackSaTestSuite(String inS) {
        super(inS);
    }

    static {
        // Runs at class load so that both event-bus processors log at DEBUG for every test in the
        // suite.
        LogUtils.setLogLevel(AgvStatusBatteryEventBusProcessor.class, Level.DEBUG);
        LogUtils.setLogLevel(AgvRackTpArrivalEventBusProcessor.class, Level.DEBUG);
    }

    /**
     * The name does not start with "test", so JUnit 3 reflection skips this method.
     */
    @SuppressWarnings({"UnusedEvent"})
    public void fixmetestTimeAtDestinationEventCreation() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        BasicInterBlockJobTestData testData  = BasicInterBlockJobTestData.getTestData();
        startHibernateAtYard1111();
        setupData(testData);
        ControlTestUtils.layoutYardWithBollards();
        // The carry CHE is marked as carrying a full lift load before dispatch.
        testData.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        endHibernate();

        _timer.reportInterval("Start Execution Timer", true);
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        // The callback is removed and the component deactivated in the finally block even if the
        // scenario fails.
        muleComponent.setEventCallback(this);
        try {
            runAgvAtDestinationTestScenario(testData);
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
        _timer.reportInterval("End Execution Timer", true);
    }

    @SuppressWarnings({"UnusedEvent"})
    public void testAhtNoEventCreation() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        BasicInterBlockJobTestData testData  = BasicInterBlockJobTestData.getTestData();
        startHibernateAtYard1111();
        setupData(testData);
        ControlTestUtils.layoutYardWithBollards();
        testData.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        // Turning the carry CHE into kind ASH is what makes the later assertion expect no
        // at-destination event.
        testData.getCarryChe().updateCheKindEnum(CheKindEnum.ASH);
        endHibernate();

        _timer.reportInterval("Start Execution Timer", true);
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);
        try {
            startHibernateAtYard1111();
            LocPosition tzLocation = testData.getCarryWi().getWiFromPosition();
            assertNotNull(tzLocation);
            // The CHE gkey identifies the event entity, and the last known position is set to the
            // origin of the carry work instruction.
            Map<MetafieldId, Serializable> cheEventAttributes = new HashMap<MetafieldId, Serializable>(16);
            cheEventAttributes.put(ArgoField.CHE_GKEY, testData.getCarryCheGkey());
            ((Map) cheEventAttributes).put(ArgoField.CHE_LAST_KNOWN_LOC_POS, tzLocation);
            IBusEvent agvStatusUpdatedEvent = new BaseBusEvent(getEciUserContext(),
                    BusEventTypeEnum.ECI_AGV_STATUS_UPDATED.getKey(), "Che",
                    ArgoField.CHE_GKEY, cheEventAttributes);
            // The listener is registered before publishing so that an event raised during the
            // publish is still caught.
            ControlTestUtils.listenForCheEvent(testData.getCarryCheName(), BusEventTypeEnum.ECI_AGV_AT_DESTINATION.getName(),
                    ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
            IEventBusClient publisher = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
            try {
                // A publish exception fails the test with a message built from the caught
                // throwable.
                publisher.publish(agvStatusUpdatedEvent, null, getAssertNoErrorsTimingEventHandler());
            } catch (Exception e) {
                fail(ExceptionUtils.getCaughtThrowableMessage(e, "publish could not be completed"));
            }
            endHibernate();
            // waitForCheEvent returns false when no matching event arrives within a wait argument
            // of 3, which is the outcome this test requires.
            boolean result = ControlTestUtils.waitForCheEvent(testData.getCarryCheName(),
                    BusEventTypeEnum.ECI_AGV_AT_DESTINATION.getName(),
                    3, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
            assertFalse("Expected to receive no event", result);
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
        _timer.reportInterval("End Execution Timer", true);
    }

    @Override
    @Nullable
    protected List<Serializable> getAscBlocksToSchedule() {
        // Null means no ASC blocks are scheduled.
        return null;
    }

    @Override
    @Nullable
    protected Serializable getAhtPoolToSchedule() {
        // Null means no AHT pool is scheduled.
        return null;
    }

    @Override
    protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
        // An empty checklist, because these tests assert directly on CHE state and events.
        return new BaseAutoJobExecutionTestCase.ICheckListItem[0];
    }

    @Override
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
    }

    /**
     * The origin ASC block TZ name is cleared during reset and restored afterward. The origin
     * block's TZ is then set up as a straddle workstation for the fetch CHE.
     */
    private void setupData(@NotNull BasicInterBlockJobTestData inLoadData) throws BizViolation {
        String oldCode = inLoadData.getOriginTzName();
        inLoadData.setOriginAscBlockTzName(null);
        inLoadData.reset();
        inLoadData.setOriginAscBlockTzName(oldCode);
        ControlTestUtils.setupWsTzAsStraddle(inLoadData.getOriginAscBlockName(), inLoadData.getOriginTzName(), inLoadData.getFetchChe());
    }

    private static final Logger LOGGER = Logger.getLogger(AgvDestinationTimeUpdateForDestinationRackSaTestSuite.class);

    /**
     * Drives a carry job in stages: dispatch, an accepted AGV order event, and then a status
     * update at a direct interchange stack. After each stage a sleep(10) pause follows, and the
     * CHE job step is checked.
     */
    private void  runAgvAtDestinationTestScenario(@NotNull final BaseSingleCntrMoveTestData inTestData ) throws BizViolation {
        //Need to turn off the CHE!!!
        EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();
        // Automatic enabling of automation features is switched off before the emulation helper is
        // torn down, and the features are then enabled directly.
        eciEmulationTestHelper.unsetTestingOptions(TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
        eciEmulationTestHelper.tearDown();
        AutomationTestUtils.enableAutomationFeatures();

        startHibernateAtYard1111();
        inTestData.getCarryChe().getCheShortName();
        inTestData.dispatchCarryWi();
        endHibernate();

        sleep(10);

        Map<MetafieldId, Serializable> cheEventAttributes = new HashMap<MetafieldId, Serializable>(16);
        cheEventAttributes.put(ArgoField.CHE_GKEY, inTestData.getCarryCheGkey());
        Map<MetafieldId, Serializable> waEventAttributes = new HashMap<MetafieldId, Serializable>(16);
        waEventAttributes.put(ArgoField.WORKASSIGNMENT_GKEY, inTestData.getCarryWaGkey());

        // The commands-updated time is stamped with the current time on the work assignment event.
        waEventAttributes.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, ArgoUtils.timeNow());

        String eventType = BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED.getKey();

        // The accepted order event is keyed by the work assignment gkey, not the CHE gkey.
        IBusEvent agvStatusUpdatedEvent = new BaseBusEvent(getEciUserContext(),
                eventType, "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY,
                waEventAttributes);

        IEventBusClient publisher = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
        try {
            publisher.publish(agvStatusUpdatedEvent, null, getAssertNoErrorsTimingEventHandler());
        } catch (RuntimeException e) {
            fail(ExceptionUtils.getCaughtThrowableMessage(e, "publish could not be completed"));
        }

        sleep(10);

        startHibernateAtYard1111();
        Che agv = inTestData.getCarryChe();
        // Once the order is accepted, the AGV must be travelling to the row to collect the
        // container.
        assertTrue(
                "AGV job step is not TOROWTOCOLLECT, but it is " + agv.getCheJobStepStateEnum(),
                CheJobStepStateEnum.TOROWTOCOLLECTCNTR.equals(agv.getCheJobStepStateEnum()));
        endHibernate();

        startHibernateAtYard1111();
        LocPosition tzLocation = inTestData.getCarryWi().getWiFromPosition();
        AbstractBin origin = tzLocation.getPosBin();
        assertNotNull(origin);
        // The direct interchange is searched for only when the origin's parent bin is a
        // YardSection. The first ABM_STACK descendant whose transfer point is not asynchronous is
        // chosen.
        AbstractBin section = origin.getAbnParentBin();
        AbstractBin dic = null;
        if (AbstractBin.isBinInstanceOf(section, YardSection.class)) {
            List<AbstractBin> tps = section.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
            for (AbstractBin stack : tps) {
                if (!StackStatusUtils.isTpTransferTypeAsync(stack)) {
                    dic = stack;
                    break;
                }
            }
        }
        assertNotNull("there is not any direct interchange", dic);
        // The AGV's new position is resolved as a yard position named after the chosen stack, with
        // a BASIC20 length.
        LocPosition dicTpLocation = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD,
                ContextHelper.getThreadYard().getYrdId(), dic.getAbnName(), null, EquipBasicLengthEnum.BASIC20);

        ((Map) cheEventAttributes).put(ArgoField.CHE_LAST_KNOWN_LOC_POS, dicTpLocation);
        // The CHE attribute map built earlier is reused, now holding the interchange position as
        // the last known location.
        eventType = BusEventTypeEnum.ECI_AGV_STATUS_UPDATED.getKey();

        agvStatusUpdatedEvent = new BaseBusEvent(getEciUserContext(),
                eventType, "Che", ArgoField.CHE_GKEY,
                cheEventAttributes);
        try {
            publisher.publish(agvStatusUpdatedEvent, null, getAssertNoErrorsTimingEventHandler());
        } catch (Exception e) {
            fail(ExceptionUtils.getCaughtThrowableMessage(e, "publish could not be completed"));
        }
        endHibernate();

        sleep(10);

        startHibernateAtYard1111();
        Che che = inTestData.getCarryChe();
        // Reaching the synchronous stack should move the job step to ATROWTOCOLLECTCNTR.
        assertEquals(String.format("che job step enum should be %s, but it is %s ",
                CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getName(), che.getCheJobStepStateEnum()), CheJobStepStateEnum.ATROWTOCOLLECTCNTR, che.getCheJobStepStateEnum());

        endHibernate();
    }
}
