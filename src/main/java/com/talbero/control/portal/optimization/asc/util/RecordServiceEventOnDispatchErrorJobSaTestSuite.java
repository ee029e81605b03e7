/*
 * Integration test for RecordServiceEventOnDispatchErrorJob.recordServiceEvent. It clears any
 * earlier unit, creates an AGV CHE and a unit in the yard, and then records a dispatch error
 * against them. Each step runs in its own yard session, and throwIfError fails the test on any
 * error. The WI gkey passed is 220, and the check expects the event to be tied to the unit's UFV.
 * So the test relies on no work instruction with that gkey existing, which forces the fallback
 * from WI to UFV.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;

import java.util.List;

import org.apache.log4j.Logger;

public class RecordServiceEventOnDispatchErrorJobSaTestSuite extends BaseAscDataTestCase {

    public RecordServiceEventOnDispatchErrorJobSaTestSuite(final String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testRecordServiceEventForDispatchErrors() {
        LogUtils.setShowSql(true);
        // Single-element arrays let the lambdas assign results, since captured locals must be
        // effectively final.
        final Che[] che = new Che[1];
        final UnitYardVisit[] uyv = new UnitYardVisit[1];
        // Purging first removes a unit left over from an earlier run, so the count checked below
        // starts at zero.
        sessionForYard1111().invokeRunnable(() -> ControlTestUtils.purgeUnit("TEST00001")).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            che[0] = ControlTestUtils.initAgvChe("AGV01");
            uyv[0] = ControlTestUtils.createUnitInYard("TEST00001", "2200", "010201.3");
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            RecordServiceEventOnDispatchErrorJob recordServiceEventOnDispatchErrorJob = new RecordServiceEventOnDispatchErrorJob();
            // Passes the thread's user context straight in, which skips the job data map checks in
            // executeInternal.
            recordServiceEventOnDispatchErrorJob.recordServiceEvent(che[0].getCheGkey(), uyv[0].getUyvUfv().getUfvGkey(), 220L, "CHE_DISPATCH_ERROR", ContextHelper.getThreadUserContext());
        }).throwIfError();

        assertCheServiceEvent(1, false, che[0], uyv[0].getUyvUfv());
    }

    /**
     * When inIsAcknowledged is true it expects no unacknowledged events and ignores
     * inExpectedCount; otherwise it expects exactly that many.
     */
    private void assertCheServiceEvent(int inExpectedCount, final boolean inIsAcknowledged, final Che inChe, final Entity inRelatedEntity) {

        sessionForYard1111().invokeRunnable(() -> {
            // Looks up unacknowledged CHE_DISPATCH_ERROR events whose subject is the CHE and whose
            // related entity is inRelatedEntity.
            List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(
                    inChe.getEntityName(),
                    inChe.getCheGkey(),
                    inRelatedEntity.getEntityName(),
                    inRelatedEntity.getPrimaryKey(),
                    EventType.resolveIEventType(EventEnum.CHE_DISPATCH_ERROR));

            if (inIsAcknowledged) {
                assertTrue(events.isEmpty());
            } else {
                assertEquals("Incorrect alarm count", inExpectedCount, events.size());
            }
        }).throwIfError();
    }

    private static final Logger LOGGER = Logger.getLogger(RecordServiceEventOnDispatchErrorJobSaTestSuite.class);
}
