/*
 * Integration test for the dynamic drive time processor at yard 1111. The test pre-dispatches the
 * shared carry work instance to the carry che for ITV_RECEIVE. It then builds a drive time event
 * whose arrival is two minutes after the current unladen drive end and feeds it to the processor
 * bean from the application context. Afterwards it reloads the work assignment and checks both
 * that the unladen drive step ends at the event's time and that all projections still form an
 * unbroken time chain. Each helper opens and closes its own Hibernate session, so every step reads
 * what the previous one committed.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.jsm.JsmUtils;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DynamicDriveTimeEventProcessorSaTestSuite extends  BaseControlTestCase{

    public DynamicDriveTimeEventProcessorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
        // Both this test's logger and the processor's logger are set to DEBUG, so the processor's
        // debug output shows during the run.
        LOGGER.setLevel(Level.DEBUG);
        LogUtils.setLogLevel(DynamicDriveTimeEventBusProcessor.class, Level.DEBUG);
    }

    public void testProcessDriveTimeResponseEvent() throws BizViolation {
        // resetTestData creates the pending assignment that the processor later finds through the
        // carry che.
        Serializable waGkey = resetTestData();
        IBusEvent driveTimeEvent = getTestDynamicDriveTimeEvent(waGkey);

        // Called between Hibernate sessions; the verification below runs in a fresh session
        // started afterwards.
        processDynamicDriveTimeEvent(driveTimeEvent);
        startHibernateAtYard1111();
        // The expected end time is read back from the event itself, so it matches the value the
        // processor received.
        Date newArrivalTime = (Date) driveTimeEvent.getFieldValue(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME);
        WorkAssignment wa = WorkAssignment.hydrate(waGkey);
        JobStepProjection unladenDrivingStepProjection =  JsmUtils.resolveUnladenDrivingStepProjection(wa);
        // A null projection here would throw a NullPointerException before the assertion could
        // report anything.
        assertEquals("End time of the unladen driving step is not revised", newArrivalTime, unladenDrivingStepProjection.getEndTime());
        assertProjectionsOrder(wa);

        endHibernate();

    }

    private void assertProjectionsOrder(WorkAssignment inWa) {
        // Relies on this query returning at least one projection in time order, since get(0) seeds
        // the chain check.
        List<JobStepProjection> projections = JobStepProjection.findAllProjections(inWa.getWorkassignmentGkey());
        // Seeding with the first start time makes the first comparison pass trivially.
        Date prevTime = projections.get(0).getStartTime();
        for (JobStepProjection p: projections) {
            Date startTime = p.getStartTime();
            assertNotNull("null start time: "+p, startTime);
            // Each projection must start exactly where the previous one ended, which catches the
            // TZ wait not being shifted along with the unladen drive end.
            assertEquals("start time should match previous end time", startTime, prevTime);
            Date endTime = p.getEndTime();
            assertNotNull("null end time: "+p, endTime);
            // Zero-length steps are allowed, because compareTo returning 0 still satisfies the
            // check.
            assertTrue("end time comes after start time", startTime.compareTo(endTime) <= 0);
            prevTime = endTime;
        }
    }

    @NotNull
    private IBusEvent getTestDynamicDriveTimeEvent(@NotNull Serializable inWaGkey) {
        startHibernateAtYard1111();
        WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
        JobStepProjection unladenDrivingStepProjection =  JsmUtils.resolveUnladenDrivingStepProjection(wa);
        assertNotNull(unladenDrivingStepProjection);
        // Two minutes later makes the transport late by 120000 ms, so the TZ wait must move by the
        // same amount for the chain check to hold.
        Date newArrivalTime = ControlTestUtils.incrementByMinute(unladenDrivingStepProjection.getEndTime(), 2);
        endHibernate();
        Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>(3);
        // This is the same che that resetTestData pre-dispatched to, so the processor resolves the
        // pending ITV_RECEIVE assignment created there.
        eventAttributes.put(ArgoField.CHE_GKEY, _data.getCarryCheGkey());
        eventAttributes.put(ArgoField.CHE_SHORT_NAME, _data.getCarryCheName());
        eventAttributes.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME, newArrivalTime);
        // The event is typed as a dynamic drive time update on the Che entity, keyed by CHE_GKEY,
        // in yard 1111's user context.
        return new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.ECI_DYNAMIC_DRIVE_TIME_UPDATED.getKey(),
                "Che", ArgoField.CHE_GKEY, eventAttributes);

    }

    private void processDynamicDriveTimeEvent(@NotNull IBusEvent inIBusEvent) {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("processing event(%s)", inIBusEvent));
            }
            // The bean is fetched from the application context, so its job step manager is already
            // wired in.
            DynamicDriveTimeEventBusProcessor processor = (DynamicDriveTimeEventBusProcessor) PortalApplicationContext.getBean("dynamicDriveTimeEventProcessor");
            // No properties are passed, and the fresh message collector is not inspected
            // afterwards.
            processor.process(inIBusEvent, null, MessageCollectorFactory.createMessageCollector());
        } catch (Exception e) {
            // Any exception, including a failed che kind check, fails the test with the caught
            // throwable's message.
            fail(ExceptionUtils.getCaughtThrowableMessage(e, "processing generated exception"));
        }
    }

    private Serializable resetTestData() throws BizViolation {
        startHibernateAtYard1111();
        _data.reset();

        // Pre-dispatches with ITV_RECEIVE purpose, ROWLOW at both transfer points, the
        // asynchronous transfer type and the current time, which produces the projections the
        // processor revises.
        final WorkAssignment pendingWa =
                getControlDispatcher().
                        preDispatchUnitMove(_data.getCarryWi(), _data.getCarryCheGkey(), WaMovePurposeEnum.ITV_RECEIVE,
                                TransferLocationEnum.ROWLOW, QueueServerClass.getAsynchronousTransferType(),
                                TransferLocationEnum.ROWLOW, QueueServerClass.getAsynchronousTransferType(), new Date());

        // Only the key is returned, so later sessions rehydrate the assignment instead of reusing
        // a detached object.
        Serializable waGkey = pendingWa.getPrimaryKey();
        endHibernate();
        return waGkey;
    }


    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    private static final Logger LOGGER = Logger.getLogger(DynamicDriveTimeEventProcessorSaTestSuite.class);
    private static final int MAX_TEST_WAIT_TIME_SEC = 240;

    private Serializable _cheGkey;
    /**
     * Obtained from TlsInterblockJobTestData.getTestData and reset at the start of each test
     * through resetTestData.
     */
    private final TlsInterblockJobTestData _data = TlsInterblockJobTestData.getTestData();
}
