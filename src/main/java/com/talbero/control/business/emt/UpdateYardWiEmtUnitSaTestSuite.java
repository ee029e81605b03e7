/*
 * Tests three routines of a Groovy script loaded from GROOVY_PATH: a comparator for work
 * instructions, a search for the earliest time to use as an EMT horizon, and a check for a
 * following outbound move that is not a yard move. The test holds the script only as an Object, so
 * it calls each routine by name through InvokerHelper. Mock subclasses of WorkInstruction,
 * WorkQueue and AscMove let each test set the horizon, sequence, queue order, move kind and
 * next-instruction links directly. The constructor stores the script in a static field that every
 * helper reads, so it must run before any helper is called.
 */
package com.talbero.control.business.emt;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.asc.AscMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import junit.framework.TestCase;

import org.apache.commons.lang.time.DateUtils;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateYardWiEmtUnitSaTestSuite extends TestCase {

    //--------------------------------------------------------------------------
    //
    //                              TESTS
    //
    //--------------------------------------------------------------------------
    public UpdateYardWiEmtUnitSaTestSuite(final String inName) {
        super(inName);
        // Reloads the script for each test-case instance JUnit builds and stores it in the static
        // field the helpers share. The assert stops the run early if loading produced nothing.
        GROOVY_CLASS_INSTANCE = getGroovyClassInstance();
        assertNotNull(GROOVY_CLASS_INSTANCE);
    }

    /**
     * Only the horizons differ here, each a fixed number of minutes after one shared start.
     * Sorting 1, 5, 10, 45 and 120 minutes gives wi5, wi2, wi4, wi3, wi1. A TreeSet keeps only one
     * of any elements its comparator ranks equal, so five successful next() calls also show that
     * the horizons alone keep all five apart.
     */
    public void testComparatorOrdersByHorizon() {
        // Make a set of WIs under a single WQ.
        final MockWorkQueue wq1 = new MockWorkQueue();
        wq1.setWqOrder(1.0d);
        // Each WI has a different horizon.
        // Sorted order is: wi5 wi2 wi4 wi3 wi1
        final Date timeCreated = ArgoUtils.timeNow();

        MockWorkInstruction wi1 = new MockWorkInstruction();
        wi1.updateWiWorkQueue(wq1);
        wi1.setValidateTimeHorizon(DateUtils.addMinutes(timeCreated, 120));

        MockWorkInstruction wi2 = new MockWorkInstruction();
        wi2.updateWiWorkQueue(wq1);
        wi2.setValidateTimeHorizon(DateUtils.addMinutes(timeCreated, 5));

        MockWorkInstruction wi3 = new MockWorkInstruction();
        wi3.updateWiWorkQueue(wq1);
        wi3.setValidateTimeHorizon(DateUtils.addMinutes(timeCreated, 45));

        MockWorkInstruction wi4 = new MockWorkInstruction();
        wi4.updateWiWorkQueue(wq1);
        wi4.setValidateTimeHorizon(DateUtils.addMinutes(timeCreated, 10));

        MockWorkInstruction wi5 = new MockWorkInstruction();
        wi5.updateWiWorkQueue(wq1);
        wi5.setValidateTimeHorizon(DateUtils.addMinutes(timeCreated, 1));

        Iterator<WorkInstruction> sortedByWiSequence = getWiSet(wi1, wi2, wi3, wi4, wi5).iterator();
        assertEquals(wi5, sortedByWiSequence.next());
        assertEquals(wi2, sortedByWiSequence.next());
        assertEquals(wi4, sortedByWiSequence.next());
        assertEquals(wi3, sortedByWiSequence.next());
        assertEquals(wi1, sortedByWiSequence.next());
    }

    /**
     * Horizon and queue are the same for all five, so the sequence decides the order. Sequences 4,
     * 1, 2, 5, 3 on wi1 to wi5 sort to wi2, wi3, wi5, wi1, wi4.
     */
    public void testComparatorOrdersByWiSeq() {
        // Make a set of WIs under a single WQ.
        final MockWorkQueue wq1 = new MockWorkQueue();
        wq1.setWqOrder(1.0d);
        final Date timeCreated = ArgoUtils.timeNow();
        // All WIs have the same horizon. But the wi sequences are scrambled.
        MockWorkInstruction wi1 = new MockWorkInstruction();
        wi1.setValidateTimeHorizon(timeCreated);
        wi1.setWiSequence(4L);

        MockWorkInstruction wi2 = new MockWorkInstruction();
        wi2.setValidateTimeHorizon(timeCreated);
        wi2.setWiSequence(1L);

        MockWorkInstruction wi3 = new MockWorkInstruction();
        wi3.setValidateTimeHorizon(timeCreated);
        wi3.setWiSequence(2L);

        MockWorkInstruction wi4 = new MockWorkInstruction();
        wi4.setValidateTimeHorizon(timeCreated);
        wi4.setWiSequence(5L);

        MockWorkInstruction wi5 = new MockWorkInstruction();
        wi5.setValidateTimeHorizon(timeCreated);
        wi5.setWiSequence(3L);

        wi1.updateWiWorkQueue(wq1);
        wi2.updateWiWorkQueue(wq1);
        wi3.updateWiWorkQueue(wq1);
        wi4.updateWiWorkQueue(wq1);
        wi5.updateWiWorkQueue(wq1);

        Iterator<WorkInstruction> sortedByWiSequence = getWiSet(wi1, wi2, wi3, wi4, wi5).iterator();
        assertEquals(wi2, sortedByWiSequence.next());
        assertEquals(wi3, sortedByWiSequence.next());
        assertEquals(wi5, sortedByWiSequence.next());
        assertEquals(wi1, sortedByWiSequence.next());
        assertEquals(wi4, sortedByWiSequence.next());
    }

    /**
     * wq2 has the lower order (1.0 against 2.0), so its three instructions come first, and each
     * queue is then sorted by sequence. Sequences 1 and 2 appear on both queues, for example on
     * wi5 and on wi4. The expected order wi5, wi3, wi2, wi4, wi1 therefore holds only if queue
     * order is compared before sequence.
     */
    public void testComparatorOrdersByWqOrderAndSeq() {
        // Make a set of WIs under two WQs.
        final MockWorkQueue wq1 = new MockWorkQueue();
        wq1.setWqOrder(2.0d);
        final MockWorkQueue wq2 = new MockWorkQueue();
        wq2.setWqOrder(1.0d);
        final Date timeCreated = ArgoUtils.timeNow();
        // All have the same horizon. Wi sequences are scrambled. Wis on wq2 are sorted before wq1.
        MockWorkInstruction wi5 = new MockWorkInstruction();
        wi5.setValidateTimeHorizon(timeCreated);
        wi5.setWiSequence(1L);
        wi5.updateWiWorkQueue(wq2);

        MockWorkInstruction wi3 = new MockWorkInstruction();
        wi3.setValidateTimeHorizon(timeCreated);
        wi3.setWiSequence(2L);
        wi3.updateWiWorkQueue(wq2);

        MockWorkInstruction wi2 = new MockWorkInstruction();
        wi2.setValidateTimeHorizon(timeCreated);
        wi2.setWiSequence(3L);
        wi2.updateWiWorkQueue(wq2);

        MockWorkInstruction wi4 = new MockWorkInstruction();
        wi4.setValidateTimeHorizon(timeCreated);
        wi4.setWiSequence(1L);
        wi4.updateWiWorkQueue(wq1);

        MockWorkInstruction wi1 = new MockWorkInstruction();
        wi1.setValidateTimeHorizon(timeCreated);
        wi1.setWiSequence(2L);
        wi1.updateWiWorkQueue(wq1);

        Iterator<WorkInstruction> sortedByWiSequence = getWiSet(wi1, wi2, wi3, wi4, wi5).iterator();
        assertEquals(wi5, sortedByWiSequence.next());
        assertEquals(wi3, sortedByWiSequence.next());
        assertEquals(wi2, sortedByWiSequence.next());
        assertEquals(wi4, sortedByWiSequence.next());
        assertEquals(wi1, sortedByWiSequence.next());
    }

    /**
     * Steps one move through three states: no next instruction, a next yard move, and then the
     * same next instruction turned into a vessel load. Only the last state must count as a
     * follow-on outbound move.
     */
    public void testHasFollowOnOutboundNonYardMove() {
        MockWorkInstruction wi1 = new MockWorkInstruction();

        wi1.setWiMoveKind(WiMoveKindEnum.YardMove);

        MockAscMove move1 = new MockAscMove(wi1);

        assertFalse(hasFollowOnOutboundMove(move1));

        MockWorkInstruction wi2 = new MockWorkInstruction();
        wi2.setWiMoveKind(WiMoveKindEnum.YardMove);
        // wi1 holds a reference to wi2, so changing wi2's move kind below changes what the script
        // sees through move1 without relinking.
        wi1.setNextWorkInstruction(wi2);

        assertFalse(hasFollowOnOutboundMove(move1));

        wi2.setWiMoveKind(WiMoveKindEnum.VeslLoad);

        assertTrue(hasFollowOnOutboundMove(move1));
    }

    /**
     * With no next instruction, the result is the instruction's own validated horizon, which is
     * null while unset.
     */
    public void testEarliestHorizonTimeNoNextWi() {
        MockWorkInstruction wi1 = new MockWorkInstruction();
        assertNull("Expecting a null date for earliest time", getEarliestTimeToUseAsHorizon(wi1));
        Date timeNow = ArgoUtils.timeNow();
        wi1.setValidateTimeHorizon(timeNow);
        assertEquals("Expected Earliest time as horizon time is", timeNow, getEarliestTimeToUseAsHorizon(wi1));
    }

    /**
     * Walks the choice between the instruction's own horizon and a vessel-load successor's EMT:
     * the earlier of the two wins, a missing value is skipped, and a yard-move successor is not
     * considered.
     */
    public void testEarliestHorizonWithNextWi() {
        MockWorkInstruction wi1 = new MockWorkInstruction();
        MockWorkInstruction nextWi = new MockWorkInstruction();
        Date timeNow = ArgoUtils.timeNow();
        // Takes its own timeNow reading, so it is at least five minutes after timeNow and never
        // equal to it.
        Date fiveMinsFromNow = DateUtils.addMinutes(ArgoUtils.timeNow(), 5);
        wi1.setValidateTimeHorizon(timeNow);
        wi1.setNextWorkInstruction(nextWi);
        nextWi.setWiMoveKind(WiMoveKindEnum.VeslLoad);
        nextWi.setWiEstimatedMoveTime(null);
        // A vessel-load successor with no EMT leaves the instruction's own horizon as the answer.
        assertEquals("Expected horizon time as earliest", timeNow, getEarliestTimeToUseAsHorizon(wi1));
        //Set estimated move time on next wi
        nextWi.setWiMoveKind(WiMoveKindEnum.VeslLoad);
        nextWi.setWiEstimatedMoveTime(fiveMinsFromNow);
        // The successor's EMT is five minutes later than the horizon, so the horizon is still the
        // earliest time.
        assertEquals("Expected horizon time as earliest ", timeNow, getEarliestTimeToUseAsHorizon(wi1));
        //Set next wi EMT to timeNow. Also set horizon time on current wi to be greater then next wi EMT, to test if the next wi emt is being picked up as earliest time..
        nextWi.setWiMoveKind(WiMoveKindEnum.VeslLoad);
        nextWi.setWiEstimatedMoveTime(timeNow);
        wi1.setValidateTimeHorizon(fiveMinsFromNow);

        // The horizon is now five minutes out while the successor's EMT is now, so the successor's
        // EMT is returned.
        assertEquals("Expected next move's EMT as earliest time ", timeNow, getEarliestTimeToUseAsHorizon(wi1));
        nextWi.setWiMoveKind(WiMoveKindEnum.VeslLoad);
        nextWi.setWiEstimatedMoveTime(fiveMinsFromNow);
        wi1.setValidateTimeHorizon(null);
        // With no horizon of its own, the successor's EMT is returned even though it lies five
        // minutes in the future.
        assertEquals("Expected next move's EMT as earliest time ", fiveMinsFromNow, getEarliestTimeToUseAsHorizon(wi1));
        //Set estimated move time for the next wi and check if it gets ignored and horizon time is set as the earliest time
        nextWi.setWiMoveKind(WiMoveKindEnum.YardMove);
        nextWi.setWiEstimatedMoveTime(timeNow);
        wi1.setValidateTimeHorizon(fiveMinsFromNow);
        // A yard-move successor is ignored even though its EMT is earlier than the horizon, so the
        // horizon comes back.
        assertEquals("Expected horizon time as earliest time ", fiveMinsFromNow, getEarliestTimeToUseAsHorizon(wi1));
    }


    //--------------------------------------------------------------------------
    //
    //                              HELPERS
    //
    //--------------------------------------------------------------------------
    private Set<WorkInstruction> getWiSet(@NotNull final WorkInstruction... inWis) {
        // Iteration follows the script's comparator. An element ranked equal to one already added
        // is not added, so the set can hold fewer elements than were passed in.
        Set<WorkInstruction> workInstructionSet = new TreeSet<>(getWiHorizonWqOrderSeqComparator());
        Collections.addAll(workInstructionSet, inWis);
        return workInstructionSet;
    }

    @SuppressWarnings("unchecked")
    private Comparator<WorkInstruction> getWiHorizonWqOrderSeqComparator() {
        // A null argument list calls the script method with no arguments. The cast is unchecked
        // because the invoker returns a plain Object.
        return (Comparator<WorkInstruction>)InvokerHelper.invokeMethod(GROOVY_CLASS_INSTANCE, "getWiHorizonWqOrderSeqComparator", null);
    }

    private Date getEarliestTimeToUseAsHorizon(@NotNull final WorkInstruction inWi) {
        // The single instruction is passed directly as the argument.
        return (Date) InvokerHelper.invokeMethod(GROOVY_CLASS_INSTANCE, "getEarliestTimeToUseAsHorizon", inWi);
    }

    private boolean hasFollowOnOutboundMove(@NotNull final AscMove inAscMove) {
        Object[] args = new Object[]{inAscMove};
        // The array carries the move as the only argument to the script's
        // hasFollowOnNonYardOutboundMove. The Boolean is unboxed on return, so a null result would
        // throw a NullPointerException.
        return (Boolean) InvokerHelper.invokeMethod(GROOVY_CLASS_INSTANCE, "hasFollowOnNonYardOutboundMove", args);
    }

    private Object getGroovyClassInstance() {
        Object classInstance = null;
        try {
            // Any exception while loading the script fails the test, and the failure message names
            // the path and the exception.
            classInstance = ArgoTestUtil.createGroovyClassInstanceInMemClassCache(GROOVY_PATH);
        } catch (Exception inException) {
            fail("Cannot get class instance " + GROOVY_PATH + ", received " + inException);
        }
        assertNotNull(classInstance);
        return classInstance;
    }

    //-----------------------------------------------------------------------
    //
    //                    HELPER CLASSES
    //
    //-----------------------------------------------------------------------
    private static class MockWorkInstruction extends WorkInstruction {
        /**
         * This is the single link to the following instruction. getNextWorkInstruction returns it,
         * and getNextWorkInstructions starts its walk from it.
         */
        private MockWorkInstruction _nextWi;
        /**
         * getValidatedEmtTimeHorizon returns this value as-is, which lets the tests set the
         * horizon directly. A null value means there is no horizon.
         */
        private Date _validateTimeHorizon;

        /**
         * The setter overrides only call super. Declared protected in this package, they become
         * callable from the enclosing test class.
         */
        @Override
        protected void setWiSequence(final Long inWiSequence) { super.setWiSequence(inWiSequence); }

        @Override
        protected void setWiMoveKind(final WiMoveKindEnum inWiMoveKind) { super.setWiMoveKind(inWiMoveKind); }

        @Override
        protected void setWiEstimatedMoveTime(final Date inWiEstimatedMoveTime) { super.setWiEstimatedMoveTime(inWiEstimatedMoveTime); }

        @Override
        public String toString() {
            // Includes the sequence so that a failed assertEquals on a sorted set shows which
            // instruction was out of place.
            return "WorkInstruction [ sequence " + getWiSequence() + "]";
        }

        protected void setNextWorkInstruction(final MockWorkInstruction inNextWi) {
            _nextWi = inNextWi;
        }

        @Override
        public Date getValidatedEmtTimeHorizon() {
            return _validateTimeHorizon;
        }

        protected void setValidateTimeHorizon(final Date inValidateTimeHorizon) {
            _validateTimeHorizon = inValidateTimeHorizon;
        }

        @NotNull
        @Override
        public List<WorkInstruction> getNextWorkInstructions() {
            if (_nextWi == null) {
                // With no successor, returns an empty list rather than null, which keeps the
                // NotNull contract.
                return Collections.emptyList();
            }
            List<WorkInstruction> nextWis = new ArrayList<>();
            WorkInstruction nextWi = _nextWi;
            // Starts at the direct successor, so the list excludes this instruction. The walk
            // stops at the first null link, so the chain has to end.
            while (nextWi != null) {
                nextWis.add(nextWi);
                nextWi = nextWi.getNextWorkInstruction();
            }
            return nextWis;
        }

        @Override
        @Nullable
        public WorkInstruction getNextWorkInstruction() {
            return _nextWi;
        }
    }

    private static class MockWorkQueue extends WorkQueue {
        @Override
        protected void setWqOrder(final Double inWqOrder) {
            // Exposes the protected queue-order setter that the comparator tests call.
            super.setWqOrder(inWqOrder);
        }
    }

    private static class MockAscMove extends AscMove {

        /**
         * getAscmoveWorkInstruction returns this instruction, so the script reaches exactly the
         * instruction chain the test built.
         */
        private final WorkInstruction _wi;

        MockAscMove(@NotNull final WorkInstruction inWi) {
            _wi = inWi;
        }

        @Override
        @Nullable
        public WorkInstruction getAscmoveWorkInstruction() {
            return _wi;
        }
    }
    /**
     * Static, so every helper reaches it. It is replaced each time a test instance is constructed.
     */
    private static Object GROOVY_CLASS_INSTANCE = null;
    /**
     * Script location passed to ArgoTestUtil for loading. It also appears in the message when
     * loading fails.
     */
    private static final String GROOVY_PATH = "extension/system/emt/UpdateYardWIEstimatedMoveTime.groovy";
}
