/*
 * Captures outbound TLS ECI messages and asserts on their XML content. getNewInstance keeps a
 * single static instance: it turns the timed request beans off, stops any earlier capture,
 * excludes drive time requests and starts capturing. The overridden assert methods move to the
 * Job, JobSteps or a typed JobStep element and return this instance, so calls can be chained.
 */
package com.talbero.control.integration.tls;

import com.talbero.control.beans.tls.DriveTimeMatrixRequest;
import com.talbero.control.beans.tls.DriveTimeRequest;
import com.talbero.control.beans.tls.Job;
import com.talbero.control.beans.tls.JobStep;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.integration.basetls.BaseTlsAssertRequests;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.test.MuleTestComponent;

import java.util.List;

import junit.framework.Assert;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class TlsAssertRequests extends BaseTlsAssertRequests {
  // The beans that run the timed requests should be here
  public static final String TIMED_CHE_STATUS_REQUEST_BEAN_NAME = "processTimedCHEStatusRequestFlowFilter";
  public static final String TIMED_STS_CYCLE_EVENT_BEAN_NAME = "processTimedSTSCycleEventFlowFilter";
  public static final String TIMED_DRIVE_TIME_REQUEST_BEAN_NAME = "processTimedDriveTimeMatrixRequestFlowFilter";

  // Timed bean names should be put in there
  public static final String[] TIMED_BEAN_NAMES = {TIMED_CHE_STATUS_REQUEST_BEAN_NAME, TIMED_STS_CYCLE_EVENT_BEAN_NAME,
                                                   TIMED_DRIVE_TIME_REQUEST_BEAN_NAME};

  /**
   * Private, so instances come only from getNewInstance.
   */
  private TlsAssertRequests() {
  }

  /**
   * Initializes an instance of TlsAssertRequests.
   * The wrapper starts capturing the ECI outbound messages as soon as it is instantiated.
   *
   * @return the wrapper.
   */
  public static TlsAssertRequests getNewInstance() {
    // No timed requests are wanted for unit tests
    activateTimedRequests(false);
    // The earlier instance stops capturing, so only one capture is active at a time.
    if (_instance != null) {
      _instance.stopCapture();
    }
    _instance = new TlsAssertRequests();
    // Drive time requests are excluded before capture starts, so they do not count toward request
    // indexes or totals.
    _instance.doNotCapture(DriveTimeRequest.class, DriveTimeMatrixRequest.class);
    _instance.startCapture();
    return _instance;
  }

  /**
   * Activate or inactivate system triggered requests.
   *
   * @param inActivate flag.
   */
  public static void activateTimedRequests(final boolean inActivate) {
    for (String beanName : TIMED_BEAN_NAMES) {
      activateTimedRequest(inActivate, beanName);
    }
  }

  @Override
  public TlsAssertRequests assertJob() {
    return (TlsAssertRequests) assertElement(Job.class.getSimpleName());
  }

  @Override
  public TlsAssertRequests assertJobSteps() {
    return (TlsAssertRequests) assertElement(Job.JobSteps.class.getSimpleName());
  }

  @Override
  public TlsAssertRequests assertJobStep(@NotNull final String inJobType, final boolean inThere) {
    // Finds the first JobStep child whose Type attribute matches. When inThere is true, the step
    // must exist and becomes the current element. When it is false, the step must be absent and
    // the current element stays the same.
    List<Element> elements = getChildren(JobStep.class.getSimpleName());
    Element found = null;
    for (Element elm : elements) {
      if (inJobType.equals(elm.getAttributeValue("Type"))) {
        found = elm;
        break;
      }
    }
    if (inThere) {
      Assert.assertNotNull(String.format("assertJobStep(%s) expected", inJobType), found);
      setCurrent(found);
    } else {
      Assert.assertNull(String.format("assertJobStep(%s) not expected", inJobType), found);
    }
    return this;
  }

  @Override
  protected MuleTestComponent getMuleSendMessageTestComponent() {
    return EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL, TLS_SEND_MESSAGE_TEST_COMPONENT);
  }

  private static final String TLS_SEND_MESSAGE_TEST_COMPONENT = "tlsSendMessageTestComponent";
  /**
   * Replaced on each getNewInstance call; it holds the instance whose capture is currently
   * running.
   */
  private static TlsAssertRequests _instance = null;
}
