/*
 * Exercises NameBasedCheKindManager twice: once by classifying single names against the patterns
 * from the timeline properties, and once by running the full component over a recorded event set.
 * The second test checks the per-kind name sets, the per-kind event totals, and that every event's
 * kind agrees with the manager's kind-to-name multimap.
 */
package com.talbero.control.timelines.model.chekind;

import com.google.common.collect.EnumMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multiset;
import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;

public class NameBasedCheKindManagerSaTestSuite extends BaseTimelineTest {

  public void testFindCheKind() throws Exception {
    TimelineTester tester = new TimelineTester();
    tester.readTimelineProperties(null);
    NameBasedCheKindManager m = new NameBasedCheKindManager();
    m.setController(tester);
    // Only createPatterns is called, not init, so no events are read and the multimap stays empty;
    // the patterns come from the properties loaded above.
    m.createPatterns();

    assertEquals(CheKind.ASC, m.findCheKind("ASC390"));
    assertEquals(CheKind.ASC, m.findCheKind("ASC"));
    assertEquals(CheKind.ASC, m.findCheKind("AS"));
    assertEquals(CheKind.UNKNOWN, m.findCheKind("A"));
    assertEquals(CheKind.ASC, m.findCheKind("ARMG309"));
    assertEquals(CheKind.UNKNOWN, m.findCheKind("aRmg4"));
    // Patterns are tried in EnumMap order (AGV, ASC, QC_SINGLE, QC_MAIN, ...), so the first match
    // wins; "SQC390" yielding QC_MAIN therefore means it must not match the single-trolley
    // pattern.
    assertEquals(CheKind.QC_SINGLE, m.findCheKind("QC390"));
    assertEquals(CheKind.QC_SINGLE, m.findCheKind("BC"));
    assertEquals(CheKind.QC_SINGLE, m.findCheKind("STS093"));
    assertEquals(CheKind.AGV, m.findCheKind("AGVX903"));
    assertEquals(CheKind.QC_MAIN, m.findCheKind("SQC390"));
  }

  public void testCheKindAssignments() {
    final TimelineTester tester = TimelineTestFactory.getRwg20160907()
        .with(TimelineController.CREATE_OUTPUT_FILES, false)
        .with(TimelineController.SRV_EVENT_PATH, null)
        .build();

    final NameBasedCheKindManager m = (NameBasedCheKindManager) tester.findResource(ICheKindManager.KEY);

    assertEquals("unexpected number of ches", 123, m.getCheNames().size());
    assertEquals("unexpected number of ASCs", 46, m.getCheNames(CheKind.ASC).size());
    assertEquals("unexpected number of AGVs", 58, m.getCheNames(CheKind.AGV).size());
    assertEquals("unexpected number of QC_SINGLE", 2, m.getCheNames(CheKind.QC_SINGLE).size());
    assertEquals("unexpected number of QC_MAIN", 10, m.getCheNames(CheKind.QC_MAIN).size());
    // This equals the QC_MAIN count because init copies every main crane name into the portal set
    // as well.
    assertEquals("unexpected number of QC_PORTAL", 10, m.getCheNames(CheKind.QC_PORTAL).size());

    Multiset<CheKind> counts = EnumMultiset.create(CheKind.class);
    for (IEvent e : Iterables.filter(tester.getEvents(), Timelines.predEventHasCheName())) {
      assertNotNull("event is missing che kind", e.getCheKind());
      // Portal events pass this check only because of that copy: their CHE is stored as QC_MAIN,
      // yet the event kind is QC_PORTAL.
      assertTrue("event has incorrect che kind" +e+e.getCheKind(), m._cheKindMultimap.containsEntry(e.getCheKind(), e.getEventChe()));
      assertTrue("event references unknown che", m._cheNames.contains(e.getEventChe()));
      counts.add(e.getCheKind());
    }

    // Events are counted by their own kind, so the 5563 portal-subtype events of main cranes
    // appear under QC_PORTAL and not under QC_MAIN.
    assertCount(CheKind.ASC, 38344, counts);
    assertCount(CheKind.AGV, 71594, counts);
    assertCount(CheKind.QC_MAIN, 30658, counts);
    assertCount(CheKind.QC_PORTAL, 5563, counts);
    assertCount(CheKind.QC_SINGLE, 4705, counts);


  }
}
