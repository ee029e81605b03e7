/*
 * Checks that a standard area status response for block 04A, bay 019, cell 1 with status 1
 * produces an ECI_AREA_STATUS_UPDATED bus event.
 */
package com.talbero.control.esb.yardcrane.transformers.inbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.esb.yardcrane.YardCraneEventGeneratorTestBase;
import com.talbero.control.eventbus.MockBusEvent;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class YardCraneAreaStatusEventGeneratorSaTestSuite extends YardCraneEventGeneratorTestBase {
  public YardCraneAreaStatusEventGeneratorSaTestSuite(@NotNull final String inName) {
    super(inName);
  }

  public void testYardCraneAreaStatusUpdated() {
    // Block, bay and cell must resolve to a YardStack position; otherwise the generator logs an
    // error and adds no event.
    assertEventGeneration(
        getStandardYardCraneAreaStatusResponseMutator()
            .setEciMessageField("YCARS_BLOCK", "04A")
            .setEciMessageField("YCARS_BAY", "019")
            .setEciMessageField("YCARS_BAY_TYPE", "RMG")
            .setEciMessageField("YCARS_CELL", "1")
            .setEciMessageField("YCARS_STATUS", STATUS_AVAILABLE)
            .setEciMessageField("YCARS_CREATED", new Date())
            .setEciMessageField("YCARS_UPDATED", new Date())
            .setEciMessageField("YCARS_ACTIVE", "1"),
        new MockBusEvent(
            BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus"
        )
    );
  }

  /**
   * Sent as YCARS_STATUS, which the generator reads as an Integer and maps through
   * AvailableStatus.valueOf.
   */
  private static final Integer STATUS_AVAILABLE = 1;
  private static final String LOC_BAY_TYPE = "RMG";
  private static final String LOC_BAY = "019";
  private static final String LOC_CELL = "1";
  private static final String ACTIVE = "1";
}
