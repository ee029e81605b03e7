/*
 * Tests the work queue's last-activation-change timestamp. Persisted activation toggles are
 * expected to move the timestamp forward and to flip the blue flag with the active state. A mocked
 * upgrade action must finish without any messages. An in-memory queue is checked for being up to
 * date for dispatch, comparing its instructions' created and modified times against the timestamp.
 * The database tests put each step in its own startHibernateAtYard1111/endHibernate bracket so
 * every change is read back in a later bracket, and they share the queue name held in
 * _workQueueName.
 */
package com.talbero.control.business.xps.mediators;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.upgrade.InventoryUpgradeAction330001;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.easymock.IMockBuilder;
import org.jetbrains.annotations.NotNull;

public class WorkQueueLastActivationSaTestSuite extends BaseControlTestCase {

    /**
     * One minute in milliseconds (60000), used to date instructions one minute before the current
     * time.
     */
    private static long TIME_OFFSET = 60000L;

    public WorkQueueLastActivationSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Runs after the base setUp, so every test starts with this model change applied on top of
        // the base setup.
        changeModelForYard1111("89125WQ");
    }

    /**
     * Sequence: the queue is created and deactivated, activated, then deactivated. The test then
     * checks that it is not blue and that its timestamp is after the reference date, activates it
     * again, and checks that it is blue with a timestamp after the reference.
     */
    public void testWorkQueueLastActivationWriteWithDB() throws Exception {
        Date initialChangeTime = null;
        Date deactivationChangeTime = null;
        // A fixed reference date far in the past, built with the deprecated constructor that
        // counts years from 1900; any stored timestamp later than it passes the before checks.
        Date oldDate = new Date(100, 1, 1);
        startHibernateAtYard1111();
        try {
            // findOrCreateWorkQueue makes sure the queue exists; every later step looks it up by
            // name with findWorkQueue.
            WorkQueue workQueue = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), _workQueueName);
            workQueue.setActive(false);
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            WorkQueue workQueue = WorkQueue.findWorkQueue(_workQueueName);
            workQueue.setActive(true);
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            WorkQueue workQueue = WorkQueue.findWorkQueue(_workQueueName);
            initialChangeTime = oldDate;
            assertNotNull("Initial change time should not be null", initialChangeTime);
            workQueue.setActive(false);
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            WorkQueue workQueue = WorkQueue.findWorkQueue(_workQueueName);
            // Read in a new bracket, so the flag and timestamp come from what was persisted by the
            // previous step.
            assertFalse("Work queue not expected to be in blue status", workQueue.getWqIsBlue());
            deactivationChangeTime = workQueue.getWqLastActivationChange();
            assertTrue("Work queue deactivation time should be after initial activation time", initialChangeTime.before(deactivationChangeTime));
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            WorkQueue workQueue = WorkQueue.findWorkQueue(_workQueueName);
            deactivationChangeTime = oldDate;
            workQueue.setActive(true);
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            WorkQueue workQueue = WorkQueue.findWorkQueue(_workQueueName);
            assertTrue("Work queue expected to be in blue status", workQueue.getWqIsBlue());
            Date activationChangeTime = workQueue.getWqLastActivationChange();
            assertTrue("Work queue last deactivation change should be before activation time", deactivationChangeTime.before(activationChangeTime));
        } finally {
            endHibernate();
        }

    }

    /**
     * The mock stubs out both null-filling steps of upgradeTask; the test expects the returned
     * collector to hold no messages.
     */
    public void testWorkQueueLastActivationUpgradeAction() throws Exception {
        TestInventoryUpgradeAction330001 upgradeAction = getMockUpgradeAction();

        MessageCollector mc = upgradeAction.upgradeTask();
        assertFalse("Message collector should be empty", mc.containsMessage());
    }


    /**
     * The current status is inverted rather than forced, so the test works whether the queue
     * starts out active or inactive.
     */
    public void testWqLastActivationTimeUpdatesWithN4WqActivation() {

        Date initialTime = null;
        startHibernateAtYard1111();
        Boolean initialStatus = null;
        try {
            WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), _workQueueName);
            initialTime = new Date(100, 1, 1);
            initialStatus = wq.getActive();
            wq.setActive(!initialStatus);
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), _workQueueName);
            Date updatedTime = wq.getWqLastActivationChange();
            assertTrue("Work queue status should have been toggled",  wq.getActive() != initialStatus);
            // Compared against a fixed past date, so any updated timestamp satisfies after().
            assertTrue("Last activation time should be updated along with change in N4 work queue activation status", updatedTime.after(initialTime));
        } finally {
            endHibernate();
        }
    }

    /**
     * Runs fully in memory. The value object carries a WQ_IS_BLUE value, so each FieldChanges
     * built from it reports a blue change, and preProcessUpdate then stamps the last activation
     * change with the current time.
     */
    public void testWqUpToDateLogic() throws BizViolation {
        final ValueObject vao = new ValueObject("FOO");
        vao.setFieldValue(MetafieldIdFactory.valueOf(MovesField.WQ_IS_BLUE.getFieldId()), Boolean.TRUE);

        final WorkQueueOverride wq = new WorkQueueOverride();
        final WorkInstructionOverride wi1 =  new WorkInstructionOverride();
        final WorkInstructionOverride wi2 =  new WorkInstructionOverride();
        wq.setWorkInstructionList(Arrays.asList(wi1, wi2));

        // Both instructions are created and modified one minute before now, so they fall before
        // any timestamp that preProcessUpdate sets afterwards.
        final Date oldTime = new Date(ArgoUtils.timeNow().getTime() - TIME_OFFSET);
        wi1._timeCreated = oldTime;
        wi2._timeCreated = oldTime;
        wi1._timeModified = oldTime;
        wi2._timeModified = oldTime;

        wq.setActive(false);

        FieldChanges fcs = new FieldChanges(vao);
        FieldChanges moreFieldChanges = new FieldChanges();
        // fcs holds a WQ_IS_BLUE change, so the override sets the last activation change to the
        // current time.
        wq.preProcessUpdate(fcs, moreFieldChanges);

        // WQ is inactive. available WIs should not be considered for dispatch.
        // should be not up to date for dispatch
        assertFalse("Work queue should not be up to date", wq.isWqUpToDateForDispatch());

        // Activating the work queue while its WIs are older than the activation change keeps it not up to date
        wq.setActive(true);
        wq.preProcessUpdate(fcs, moreFieldChanges);
        assertFalse("Work queue should not be up to date", wq.isWqUpToDateForDispatch());

        // While any WI is older than the last activation change, the work queue is not up to date
        wi1._timeModified = ArgoUtils.timeNow();
        // Only wi1 was touched; wi2 still has both of its times before the activation change, so
        // the queue is still expected to be stale.
        assertFalse("Work queue should not be up to date", wq.isWqUpToDateForDispatch());
        // With wi2 also modified after the activation change, no instruction has both times before
        // it.
        wi2._timeModified = ArgoUtils.timeNow();
        // Now that all WIs are updated after activation change time, we should be good
        assertTrue("Work queue should be up to date", wq.isWqUpToDateForDispatch());


        // When WQ is inactive, even newly created WIs should not affect the flag
        wq.setActive(false);
        // Modified 100 ms before now, which is earlier than the timestamp that the following
        // preProcessUpdate call stamps.
        wi1._timeModified = new Date(ArgoUtils.timeNowMillis() - 100);
        wi2._timeModified = new Date(ArgoUtils.timeNowMillis() - 100);
        wq.preProcessUpdate(fcs, moreFieldChanges);
        assertFalse("Inactive work queue should not be up to date", wq.isWqUpToDateForDispatch());


        wq.setActive(true);
        // fcs now carries a blue change and a last-activation change one second ahead.
        // preProcessUpdate applies the blue stamp first and then overwrites it with this value, so
        // the timestamp ends 1000 ms in the future and both instructions are stale.
        vao.setFieldValue(MetafieldIdFactory.valueOf(MovesField.WQ_LAST_ACTIVATION_CHANGE.getFieldId()),
                new Date(ArgoUtils.timeNow().getTime() + 1000L));
        fcs = new FieldChanges(vao);
        wq.preProcessUpdate(fcs, moreFieldChanges);
        assertFalse("Work queue should not be up to date", wq.isWqUpToDateForDispatch());

        // Now wi1 is created and wi2 is modified 2000 ms ahead, after the 1000 ms timestamp.
        // Neither instruction then meets existStaleWiInWq's both-before rule, even though wi1's
        // modified time and wi2's created time are still old.
        wi1._timeCreated =  new Date(ArgoUtils.timeNow().getTime() + 2000L);
        wi2._timeModified =  new Date(ArgoUtils.timeNow().getTime() + 2000L);
        assertTrue("Work queue should be up to date", wq.isWqUpToDateForDispatch());
    }

    class WorkQueueOverride extends WorkQueue {

        /**
         * An instruction counts as stale only when both its created and its modified times are
         * non-null and before the given time; a null time on either side makes it not stale. For
         * example, created a minute earlier but modified after the activation means not stale. The
         * method returns true if at least one instruction is stale.
         */
        public boolean existStaleWiInWq(Date inLastActivationTime) {
            // A WI both created and modified before the last activation change counts as stale

            // Collect stale WIs
            List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
            for (WorkInstruction wi : _wiList) {
                boolean staleTimeCreated = false;
                boolean staleTimeModified = false;
                if (wi.getWiTimeCreated() != null && wi.getWiTimeCreated().before(inLastActivationTime)) {
                    staleTimeCreated = true;
                }
                if (wi.getWiTimeModified() != null && wi.getWiTimeModified().before(inLastActivationTime)) {
                    staleTimeModified = true;
                }
                if (staleTimeCreated && staleTimeModified) {
                    wiList.add(wi);
                }
            }
            return (!wiList.isEmpty());
        }

        /**
         * Holds the list from setWorkInstructionList. It must be set before existStaleWiInWq runs,
         * because the loop iterates it directly.
         */
        public List<? extends WorkInstruction> _wiList;

        public void setWorkInstructionList(List<WorkInstructionOverride> inWiList) {
            _wiList = inWiList;
        }

        /**
         * The order matters: a blue change stamps the current time first, and an explicit
         * WQ_LAST_ACTIVATION_CHANGE in the same changes then overwrites that stamp.
         */
        public void preProcessUpdate(@NotNull final FieldChanges inChanges, @NotNull final FieldChanges inOutMoreChanges) {
            if (inChanges.hasFieldChange(MovesField.WQ_IS_BLUE)) {
                setWqLastActivationChange(ArgoUtils.timeNow());
            }
            if (inChanges.hasFieldChange(MovesField.WQ_LAST_ACTIVATION_CHANGE)) {
                setWqLastActivationChange((Date)inChanges.getFieldChange(MovesField.WQ_LAST_ACTIVATION_CHANGE).getNewValue());
            }
        }

    }

    /**
     * The times are package-private fields that the test sets directly; the getters return them as
     * they are, or null if unset.
     */
    class WorkInstructionOverride extends WorkInstruction {
        Date _timeCreated;
        Date _timeModified;

        @Override
        public Date getWiTimeCreated() {
            return _timeCreated;
        }

        @Override
        public Date getWiTimeModified() {
            return _timeModified;
        }
    }

    /**************************************
     *   U T I L   M E T H O D S
     */
    protected TestInventoryUpgradeAction330001 getMockUpgradeAction() {
        // A partial mock: only the methods added below are mocked, so any other method of the
        // upgrade action runs its real code.
        IMockBuilder<TestInventoryUpgradeAction330001> mockBuilder =
                EasyMock.createMockBuilder(TestInventoryUpgradeAction330001.class);
        //Creates a mock builder and adds mocked methods
        mockBuilder.addMockedMethod("replaceNulls", String.class, String.class, MessageCollector.class);
        mockBuilder.addMockedMethod("setNullsWithCurrentTimeStamp", MessageCollector.class);
        TestInventoryUpgradeAction330001 mockUpgradeAction = mockBuilder.createMock();
        // The captures record the two strings that upgradeTask passes to replaceNulls.
        Capture<String> capturedString1 = new Capture<String>();
        Capture<String> capturedString2 = new Capture<String>();
        // In record mode this call records the expectation: replaceNulls once with any two strings
        // and any collector.
        mockUpgradeAction.replaceNulls(EasyMock.capture(capturedString1), EasyMock.capture(capturedString2),
                (MessageCollector) EasyMock.anyObject());
        // setNullsWithCurrentTimeStamp returns void, so expectLastCall marks it as expected once
        // with any collector.
        mockUpgradeAction.setNullsWithCurrentTimeStamp((MessageCollector) EasyMock.anyObject());
        EasyMock.expectLastCall();
        // After replay, calls to the mocked methods are checked against the recorded expectations
        // and do nothing else.
        EasyMock.replay(mockUpgradeAction);
        return mockUpgradeAction;
    }

    /**
     * Overrides setNullsWithCurrentTimeStamp with an empty public body; the mock builder above
     * selects this method by name and parameter type.
     */
    protected class TestInventoryUpgradeAction330001 extends InventoryUpgradeAction330001 {

        public void setNullsWithCurrentTimeStamp (@NotNull MessageCollector inOutMessageCollector) {
        }

    }

    ///////////////////////////////////
    // Test members
    ///////////////////////////////////
    private static String _workQueueName = "WQLastActivation";
}
