/*
 * Checks that the ECS application status generator turns a standard status response carrying the
 * fields below into an ECI_ECS_APPLICATION_STATUS bus event.
 */
package com.talbero.control.esb.yardcrane.transformers.inbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.esb.yardcrane.YardCraneEventGeneratorTestBase;
import com.talbero.control.eventbus.MockBusEvent;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class EcsApplicationStatusEventGeneratorSaTestSuite extends YardCraneEventGeneratorTestBase {
  public EcsApplicationStatusEventGeneratorSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  public void testEcsApplicationStatusUpdated() {
       // All three timestamps are set to the current time, so the test does not depend on fixed
       // dates; STARTING is the status value sent.
       assertEventGeneration(
          getStandardEcsApplicationStatusResponseMutator()
              .setEciMessageField("YCEAS_SYSTEM_ID", "ECS")
              .setEciMessageField("YCEAS_START_TIME", new Date())
              .setEciMessageField("YCEAS_REFERENCE_TIME", new Date())
              .setEciMessageField("YCEAS_STATUS", "STARTING")
              .setEciMessageField("YCEAS_UPDATED", new Date()),
          new MockBusEvent(
              BusEventTypeEnum.ECI_ECS_APPLICATION_STATUS,
              "Yard"
          )
      );

  }
}
