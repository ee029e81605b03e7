/*
 * Abstract base for TLS tests whose events may arrive in any order. setUp applies the yard model
 * code each subclass supplies. resetTestData loads the shared unordered-job data under the
 * automation data source, resets it, and stores it once through setTestData. call() runs the
 * scenario and then the verification, and it removes the event callback even when either step
 * throws.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.control.data.tls.TlsUnorderedJobTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.BizViolation;

import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class TlsBaseUnorderedEventExecutionTestCase extends BaseAutoJobExecutionTestCase
        implements Callable<Object> {
  private static final Logger LOGGER = Logger.getLogger(TlsBaseUnorderedEventExecutionTestCase.class);

  static {
    LOGGER.setLevel(Level.INFO);
  }

  /**
   * The timeout is protected so that subclasses can use the same bound when they wait for
   * checklist items.
   */
  protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

  private TlsUnorderedJobTestData _data;

  public TlsBaseUnorderedEventExecutionTestCase(@NotNull String inTestName) {
    super(inTestName);
  }

  protected abstract String getUniqueYardModelCode();

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    if (isEciInitialized()) {
    }
    changeModelForYard1111(getUniqueYardModelCode());
  }

  protected void checkEciRequests() {

  }

  protected void resetTestData() throws BizViolation {
    startHibernateWithEciUser();
    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

    TlsUnorderedJobTestData data = getLocalTestData();
    data.reset();

    setTestData(data);
    endHibernate();
  }

  /**
   * Subclasses can override this hook to give resetTestData different data.
   */
  protected TlsUnorderedJobTestData getLocalTestData() {
    return TlsUnorderedJobTestData.getTestData();
  }

  /**
   * Accepts data only once per instance, because _data must be null. It also clears _standAlone,
   * resets the checklist and starts the timer.
   */
  public void setTestData(@NotNull TlsUnorderedJobTestData inData) {
    assertNull(_data);
    _data = inData;
    _standAlone = false;
    resetCheckList();
    _timer.reportInterval("Start Execution Timer", true);
  }


  @Override
  public Object call() throws Exception {
    MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();

    LOGGER.info("Moving " + _data.getUnitId());
    try {
      performTestScenario();
      verifyTestOutcome();
    } finally {
      testComponent.removeEventCallback(this);
    }

    return new Object();
  }

  public TlsUnorderedJobTestData getTestData() {
    return _data;
  }

}
