/*
 * Feeds hand-built equipment-control XML strings to one RdtMessageConverter and checks the che,
 * target-package and job-list objects it builds, plus the errors it reports. The che, job, POOL
 * and SHIFT builders let each test vary one attribute or element while the rest stays valid. A
 * failure therefore points at that one part. Every unreadable payload must give null together with
 * an error carrying INVALID_ECN4_RESPONSE_MSG. Each payload gets its own MessageCollectorFake, so
 * an error from one payload cannot be counted for another.
 */
package com.talbero.control.portal.ec;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFake;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Conversion of equipment-control XML payloads into the module's EC objects.
 */
public class RdtMessageConverterTest {

    private final RdtMessageConverter _converter = new RdtMessageConverter();

    /**
     * Wraps a che with id RTG01 and location CA23120.1 in a message element. The pool and body
     * strings are inserted verbatim, so passing an empty pool leaves out the pool element.
     */
    private static String che(final String inEquipType, final String inPool, final String inBody) {
        return "<message formId='FORM_DISPATCH' ack='Y' MSID='1'>"
               + "<che CHID='RTG01' equipType='" + inEquipType + "' location='CA23120.1'>"
               + inPool + inBody + "</che></message>";
    }

    /**
     * The shift attribute becomes the job's rehandle count. The to position and the two transports
     * T81 and T82 are fixed. The from position and shifts element come from the caller, and an
     * empty string leaves them out.
     */
    private static String job(final String inShift, final String inFrom, final String inShifts) {
        return "<job MVKD='LOAD' shift='" + inShift + "' twinPut='TSTU1101020'>"
               + "<container EQID='TSTU1101014' EQTP='2200' LNTH='20'/>"
               + inFrom
               + "<position PPOS='F01K.1' refID='Y.MAIN:F.K.01.1' type='to'/>"
               + "<transport><che CHID='T81'/><che CHID='T82'/></transport>"
               + inShifts + "</job>";
    }

    private static final String POOL = "<pool name='YARD'/>";
    /**
     * A shift job with a container and a from position. Two copies make the two rehandle jobs that
     * a shift of 2 expects.
     */
    private static final String SHIFT = "<job MVKD='SHFT'><container EQID='TSTU1200315'/>"
                                        + "<position PPOS='5B50701.5' refID='Y.OAK:5B.507.01.5' type='from'/></job>";

    /**
     * An invalid payload needs both the error flag and this specific message key.
     */
    private static void assertInvalid(final MessageCollector inCollector) {
        assertTrue(inCollector.hasError());
        assertTrue(inCollector.containsMessage(ControlPropertyKeys.INVALID_ECN4_RESPONSE_MSG));
    }

    @Test
    public void cheIsReadWithItsKindPoolAndMessage() {
        final MessageCollector collector = new MessageCollectorFake();
        final IEcChe che = _converter.getEcChe(collector,
                che("STRAD", POOL, "<displayMsg msgID='7'>Stop</displayMsg>"));
        assertNotNull(che);
        assertEquals("RTG01", che.getCheId());
        // Equipment type STRAD is read as CheKindEnum.SC.
        assertEquals(CheKindEnum.SC, che.getEquipmentType());
        assertEquals("YARD", che.getPool());
        assertEquals("CA23120.1", che.getLastPosition());
        // msgID 7 becomes the Long message id, and the element text becomes its description.
        assertEquals(Long.valueOf(7L), che.getDisplayMessageId());
        assertEquals("Stop", che.getDisplayMessageDescription());
        assertFalse(collector.hasError());
        // Message id 0 means no message, whatever the text.
        assertEquals("", _converter.getEcChe(collector,
                che("RTG", POOL, "<displayMsg msgID='0'>No Error</displayMsg>")).getDisplayMessageDescription());
    }

    @Test
    public void unreadablePayloadsGiveNullAndAnInvalidResponseMessage() {
        // The cases, in order: an empty payload, unterminated XML, an unknown equipment type, an
        // empty pool name, no pool element, and a che without a CHID.
        for (String payload : Arrays.asList("", "<message><che CHID='R1'", che("BOAT", POOL, ""),
                                            che("RTG", "<pool name=''/>", ""), che("RTG", "", ""),
                                            "<message><che equipType='RTG'>" + POOL + "</che></message>")) {
            final MessageCollector collector = new MessageCollectorFake();
            assertNull(payload, _converter.getEcChe(collector, payload));
            assertInvalid(collector);
        }
    }

    @Test
    public void targetPackageReadsJobsShiftsTransportsAndPositions() {
        final String from = "<position PPOS='5B50706.5' refID='Y.OAK:5B.507.06.5' type='from' transport='701' TKPS='3'/>";
        final MessageCollector collector = new MessageCollectorFake();
        final IEcTargetPackage pkg = _converter.getEcTargetPackage(collector,
                che("RTG", POOL, "<work>" + job("2", from, "<shifts>" + SHIFT + SHIFT + "</shifts>") + "</work>"));
        assertNotNull(pkg);
        assertFalse(collector.hasError());
        final IEcTargetJob target = pkg.getTargetJobs().get(0);
        assertEquals("TSTU1101014", target.getEquipmentId());
        assertEquals("2200", target.getEquipmentType());
        // A rehandle count of 2 comes from shift='2', which matches the two shift jobs supplied.
        assertEquals(2, target.getRehandleCount());
        assertEquals("LOAD", target.getMoveKind());
        // A position on a transport is named by the transport.
        assertEquals("701", target.getFromPosition().getPositionId());
        // The transport position gets qualifier I, and TKPS supplies the slot on the carriage, 3.
        assertEquals("I", target.getFromPosition().getPositionQualifier());
        assertEquals("3", target.getFromPosition().getLocSlotOnCarriage());
        assertEquals("Y.OAK:5B.507.06.5", target.getFromPosition().getPositionRefId());
        // A position naming no area type is in the yard.
        assertEquals("F01K.1", target.getToPosition().getPositionId());
        assertEquals("Y", target.getToPosition().getPositionQualifier());
        assertEquals(2, pkg.getRehandleJobs().size());
        // The ids of the transport ches, in document order.
        assertEquals(Arrays.asList("T81", "T82"), pkg.getAvailableTtsInArea());
        assertNull(pkg.getDispatchedTtOtherLadenContainer());
    }

    @Test
    public void truckPositionsAreNamedByTheTruck() {
        final String from = "<position PPOS='TIP' refID='T.TIP' AREA_TYPE='Grid' TRKL='TRK01' TKPS='1' type='from'/>";
        final IEcTargetPackage pkg = _converter.getEcTargetPackage(new MessageCollectorFake(),
                che("RTG", POOL, "<work>" + job("0", from, "") + "</work>"));
        // TRKL takes precedence over the Grid area type, so the id is TRK01 with qualifier T.
        assertEquals("TRK01", pkg.getTargetJobs().get(0).getFromPosition().getPositionId());
        assertEquals("T", pkg.getTargetJobs().get(0).getFromPosition().getPositionQualifier());
    }

    @Test
    public void targetPackageRejectsMissingJobsPositionsAndShiftMismatch() {
        final String from = "<position PPOS='D90B.1' AREA_TYPE='YardRow' type='from'/>";
        // The three rejected bodies are a work element with no job, a job without a from position,
        // and shift='1' with an empty shifts element, where the count does not match the zero
        // shift jobs.
        for (String body : Arrays.asList("<work/>",
                                         "<work>" + job("0", "", "") + "</work>",
                                         "<work>" + job("1", from, "<shifts/>") + "</work>")) {
            final MessageCollector collector = new MessageCollectorFake();
            assertNull(body, _converter.getEcTargetPackage(collector, che("RTG", POOL, body)));
            assertInvalid(collector);
        }
    }

    @Test
    public void jobListKeepsGoodJobsAndReportsBadOnes() {
        final String from = "<position PPOS='D90B.1' AREA_TYPE='YardRow' type='from'/>";
        final String payload = che("ITV", POOL, "<joblist sortType='priority' filterType='default'>"
                + job("x", from, "").replace("<job ", "<job waitForCrane='RTG99' ") + job("0", "", "") + "</joblist>");
        final MessageCollector collector = new MessageCollectorFake();
        final IEcJobList list = _converter.getEcJobsList(collector, payload);
        assertNotNull(list);
        assertEquals("RTG99", list.getWaitForCrane());
        assertEquals(1, list.getJobs().size());
        // A shift count that is not a number is taken as 0.
        assertEquals(0, list.getJobs().get(0).getRehandleCount());
        // The list is still returned, but the dropped job left its error in the collector.
        assertInvalid(collector);
        // The filter type comes before the sort type in the returned list.
        assertEquals(Arrays.asList("default", "priority"),
                     _converter.getJobListFilterAndSorter(new MessageCollectorFake(), payload));
        // A che without a job list has neither jobs nor filter and sorter.
        final MessageCollector noList = new MessageCollectorFake();
        assertNull(_converter.getEcJobsList(noList, che("ITV", POOL, "")));
        assertInvalid(noList);
        assertTrue(_converter.getJobListFilterAndSorter(new MessageCollectorFake(), che("ITV", POOL, "")).isEmpty());
    }
}
