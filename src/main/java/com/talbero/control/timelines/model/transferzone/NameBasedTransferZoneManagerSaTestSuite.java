/*
 * Builds the component over a recorded event set and checks how many distinct transfer point names
 * each type has, both unfiltered and limited to racks. In this data only WSTPs are ever seen as
 * racks, so the rack-only counts for LSTP and CLTP are zero.
 */
package com.talbero.control.timelines.model.transferzone;

import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.control.TimelineController;

import java.util.Collection;

public class NameBasedTransferZoneManagerSaTestSuite extends BaseTimelineTest {

  public void testGetTpNames() {

    final TimelineTester tester = TimelineTestFactory.getRwg20160907()
        .with(TimelineController.CREATE_OUTPUT_FILES, false)
        .with(TimelineController.SRV_EVENT_PATH, null)
        .build();
    final NameBasedTransferZoneManager manager = (NameBasedTransferZoneManager) tester.findResource(ITransferZoneManager.KEY);

    checkTpCount(manager, AscTransferPointType.WSTP, false, 259);
    checkTpCount(manager, AscTransferPointType.WSTP, true, 140);

    checkTpCount(manager, AscTransferPointType.LSTP, false, 138);
    checkTpCount(manager, AscTransferPointType.LSTP, true, 0);

    checkTpCount(manager, AscTransferPointType.CLTP, false, 105);
    checkTpCount(manager, AscTransferPointType.CLTP, true, 0);

  }

  protected void checkTpCount(NameBasedTransferZoneManager inManager, AscTransferPointType inType,
                              boolean inRackOnly, int inExpectedCount) {
    final Collection<String> tps = inManager.getTpNames(inType, inRackOnly);
    // Only the size is compared; the message also lists the returned names to help trace a
    // mismatch.
    assertTrue(String.format("Expected %d TPs when %d retrieved %s", inExpectedCount, tps.size(), tps),
               inExpectedCount == tps.size()
    );

  }

}
