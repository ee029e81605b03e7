/*
 * Tests DelegatingDtlsEventGenerator.logUnsupportedMessage directly, feeding it message beans and
 * checking that the returned text names the message class and carries the identifying fields of
 * each type. Each bean is first logged empty, which exercises the null checks in the helpers. It
 * is then logged again after its request ID, timestamp and nested status or error are set.
 */
package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.control.beans.dtls.CHEModeEnum;
import com.talbero.control.beans.dtls.CHEOperationalStatusEnum;
import com.talbero.control.beans.dtls.CHEStatus;
import com.talbero.control.beans.dtls.CHEStatusResponse;
import com.talbero.control.beans.dtls.ContainerErrorEnum;
import com.talbero.control.beans.dtls.ContainerGUID;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerMapSynchRequest;
import com.talbero.control.beans.dtls.ContainerMoveResponse;
import com.talbero.control.beans.dtls.ContainerMoveStatus;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.beans.dtls.ErrorContainer;
import com.talbero.control.beans.dtls.ErrorGeneric;
import com.talbero.control.beans.dtls.InvalidRequestResponse;
import com.talbero.control.beans.dtls.JobStepEvent;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.framework.test.BaseTestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DelegatingEventGeneratorSaTestSuite extends BaseTestCase
{
  public DelegatingEventGeneratorSaTestSuite(@NotNull String inTestName)
  {
    super(inTestName);
  }

  /**
   * Overrides with an empty body and no super call, so the base class setup does not run for this
   * suite.
   */
  @Override
  protected void setUp() throws Exception
  {
  }

  public void testUnsupportedMessages()
  {
    // A null message yields no log text at all.
    assertNull(DelegatingDtlsEventGenerator.logUnsupportedMessage(null));

    final JobStepEvent event0 = new JobStepEvent();
    // The bean is unpopulated; the test only requires that its class name appears.
    String log = DelegatingDtlsEventGenerator.logUnsupportedMessage(event0);
    assertNotNull("Expect a log", log);
    assertTrue("Message mentioned", log.contains(JobStepEvent.class.getSimpleName()));

    final ContainerMapSynchRequest request = new ContainerMapSynchRequest();
    log = DelegatingDtlsEventGenerator.logUnsupportedMessage(request);
    assertNotNull("Expect a log", log);
    assertTrue("Message mentioned", log.contains(ContainerMapSynchRequest.class.getSimpleName()));


    // In this first pass no CHEStatus is set, so addCheStatusLog returns early and only the class
    // name is checked.
    final CHEStatusResponse cheStatus = new CHEStatusResponse();
    log = DelegatingDtlsEventGenerator.logUnsupportedMessage(cheStatus);
    assertNotNull("Expect a log", log);
    assertTrue("Message mentioned", log.contains(CHEStatusResponse.class.getSimpleName()));

    cheStatus.setRequestID("test-1");
    cheStatus.setTimestamp(BaseTlsTransformerUtils.getTimestamp());

    CHEStatus cs = new CHEStatus();
    cs.setCHEID("che-1");

    CHEStatus stat = new CHEStatus();
    stat.setCHEID("che-1");
    stat.setMode(CHEModeEnum.AUTOMATIC);
    stat.setOperational(CHEOperationalStatusEnum.OPERATIONAL);
    // Only stat is attached to the response, so the assertions below check the CHE id, mode and
    // operational state that addCheStatusLog writes from it.
    cheStatus.setCHEStatus(stat);

    log = DelegatingDtlsEventGenerator.logUnsupportedMessage(cheStatus);
    assertNotNull("Expect a log", log);
    assertTrue("Request id found", log.contains("test-1"));
    assertTrue("CHE id found", log.contains("che-1"));
    assertTrue("Mode found", log.contains(CHEModeEnum.AUTOMATIC.name()));
    assertTrue("Operational found", log.contains(CHEOperationalStatusEnum.OPERATIONAL.name()));

    final ContainerMoveResponse cmr = new ContainerMoveResponse();
    log = DelegatingDtlsEventGenerator.logUnsupportedMessage(cmr);
    assertNotNull("Expect a log", log);
    assertTrue("Message mentioned", log.contains(ContainerMoveResponse.class.getSimpleName()));

    cmr.setRequestID("test-2");
    cmr.setTimestamp(BaseTlsTransformerUtils.getTimestamp());

    final ContainerMoveStatus cms = new ContainerMoveStatus();
    // The status is attached before it is filled in, so the later setters still reach the log
    // through the same object.
    cmr.setMoveStatus(cms);

    cms.setStatus(ContainerMoveStatusEnum.CANCELLED);
    cms.setCHEID("che-2");

    final ContainerID cid = new ContainerID();
    cid.setISOID("cont-2");

    final ContainerGUID guid = new ContainerGUID();
    guid.setGUID("guid-2");

    // Both ids go into the list returned by getContainerID, and the assertions on cont-2 and
    // guid-2 rely on that list belonging to the status.
    cms.getContainerID().add(cid);
    cms.getContainerID().add(guid);

    log = DelegatingDtlsEventGenerator.logUnsupportedMessage(cmr);
    assertNotNull("Expect a log", log);
    assertTrue("Request id found", log.contains("test-2"));
    assertTrue("CHE id found", log.contains("che-2"));
    assertTrue("ContId found", log.contains("cont-2"));
    assertTrue("GUID found", log.contains("guid-2"));
    // Checks for the status enum name, which the log writes after ", status=".
    assertTrue("CANCELLED found", log.contains(ContainerMoveStatusEnum.CANCELLED.name()));


    final InvalidRequestResponse irr = new InvalidRequestResponse();
    log = DelegatingDtlsEventGenerator.logUnsupportedMessage(irr);
    assertNotNull("Expect a log", log);
    assertTrue("Message mentioned", log.contains(InvalidRequestResponse.class.getSimpleName()));

    irr.setRequestID("test-3");
    irr.setTimestamp(BaseTlsTransformerUtils.getTimestamp());

    final ErrorGeneric error = new ErrorGeneric();
    error.setMessage("This is a generic error message");

    irr.setError(error);
    log = DelegatingDtlsEventGenerator.logUnsupportedMessage(irr);
    assertNotNull("Expect a log", log);
    // Matches a substring of the generic error message set above.
    assertTrue("error message found", log.contains("error message"));


    final ErrorContainer error1 = new ErrorContainer();
    error1.setReasonCode(ContainerErrorEnum
        .UNKNOWN_CONTAINER);

    // Replacing the error with a container error moves addErrorLog to its reason code branch, and
    // the enum name is expected in the text.
    irr.setError(error1);
    log = DelegatingDtlsEventGenerator.logUnsupportedMessage(irr);
    assertNotNull("Expect a log", log);
    assertTrue("error message found", log.contains(ContainerErrorEnum.UNKNOWN_CONTAINER.name()));
  }

  private static final Logger LOGGER = Logger.getLogger(DelegatingEventGeneratorSaTestSuite.class);

}
