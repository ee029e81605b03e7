package com.talbero.control.integration.dtls;

import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.integration.basetls.BaseTlsAssertRequests;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.test.MuleTestComponent;

/**
 * Acceptance test class supporting DTLS unit validation
 */
public class DtlsAssertRequests extends BaseTlsAssertRequests {

  /**
   * Private, so instances come only from getNewInstance(), which also starts the capture.
   */
  private DtlsAssertRequests() {
  }

  /**
   * Create and start a capture of DTLS XML requests
   *
   * @return new instance capturing DTLS XML requests
   */
  public static DtlsAssertRequests getNewInstance() {
    // Timed request monitors are deactivated before any capture starts, so only requests triggered
    // by the test are captured.
    activateTimedRequests(false);

    // Only one instance captures at a time; a new instance stops the previous instance's capture
    // before replacing it.
    if (_instance != null) {
      _instance.stopCapture();
    }
    _instance = new DtlsAssertRequests();
    _instance.startCapture();

    return _instance;
  }

  /**
   * Activate/Inactivate the timed request monitor for all timed DTLS requests.
   *
   * @param inActivate if true will activate timed requests monitor, deactivate if false
   */
  public static void activateTimedRequests(boolean inActivate) {
    for (String beanName : TIMED_BEAN_NAMES) {
      activateTimedRequest(inActivate, beanName);
    }
  }

  @Override
  protected MuleTestComponent getMuleSendMessageTestComponent() {
    return EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL, DTLS_SEND_MESSAGE_TEST_COMPONENT);
  }

  private static DtlsAssertRequests _instance = null;

  private final static String[] TIMED_BEAN_NAMES = {
  };

  private static final String DTLS_SEND_MESSAGE_TEST_COMPONENT = "dtlsSendMessageTestComponent";
}
