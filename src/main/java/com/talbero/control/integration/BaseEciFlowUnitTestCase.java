/*
 * Prepares the ECI environment before each test. setUp first either starts the ECI client
 * lifecycle service or waits for the ESB contexts, depending on the eciClientPropertyReader bean.
 * It then resolves the one enabled non-base adapter type and its adapter id, reads scope
 * coordinates only when the ECI service is enabled, resets that adapter and loads system-provided
 * code extensions. The resolved type, id, scope and enabled flag are kept in fields that
 * subclasses read through the protected getters, so those getters hold values only after setUp has
 * run.
 */
package com.talbero.control.integration;

import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationAccessor;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.util.EciTestConfiguration;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.JmsPollingThreadInitializer;
import com.talbero.control.portal.service.EciClientLifecycleService;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.portal.context.PortalApplicationContext;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class BaseEciFlowUnitTestCase extends BaseArgoTestCase {
  private static final Logger LOGGER = Logger.getLogger(BaseEciFlowUnitTestCase.class);

  private String _eciAdapterId;
  private String _eciAdapterType;
  private String _scope;
  private boolean _isEciServiceEnabled;


  public BaseEciFlowUnitTestCase(String inS) {
    super(inS);
  }


  @Override
  public void setUp() throws Exception {
    super.setUp();
    // Runs before any configuration lookup or adapter reset below.
    startLifecycleService();

    IEciConfiguration eciConfig = EciConfigurationHelper.getEciConfiguration();
    IEciClientPropertyReader propertyReader = (IEciClientPropertyReader) PortalApplicationContext.getBean("eciClientPropertyReader");

    // getEnabledEciAdapterType yields null unless exactly two enabled types exist. The
    // assertNotNull on the adapter id is the check that stops setup when no id resolves.
    _eciAdapterType = getEnabledEciAdapterType();
    _eciAdapterId = new EciConfigurationAccessor(eciConfig).getOptionalUniqueAdapterIdForType(_eciAdapterType);
    assertNotNull(_eciAdapterId);
    _isEciServiceEnabled = propertyReader.isEciServiceEnabled();
    // When the ECI service is disabled, _scope is never assigned, so getScopeCoordinates gives
    // null in that mode.
    if (_isEciServiceEnabled) {
      _scope = propertyReader.getEciCoordinates(_eciAdapterId);
    }

    IEciAdapterFactory adapterFactory = EciAdapterHelper.getEciAdapterFactory();
    EciTestConfiguration eciTestConfiguration = new EciTestConfiguration(eciConfig, adapterFactory);
    eciTestConfiguration.resetEciAdapters(_eciAdapterId);

    ControlTestUtils.loadSystemProvidedCodeExtensions();
  }

  protected void startLifecycleService() throws Exception {
    IEciClientPropertyReader propertyReader = (IEciClientPropertyReader)PortalApplicationContext.getBean("eciClientPropertyReader");
    // Set to false before either start path so JmsPollingThreadInitializer does not wait for
    // system readiness.
    JmsPollingThreadInitializer.setIsWaitForSystemReady(false);
    if (propertyReader.isEciServiceEnabled()) {
      startEciLifecycleService();
    } else {
      startMuleLifecycleService();
    }
  }

  protected void startEciLifecycleService() throws Exception {
    EciClientLifecycleService lifecycleService = (EciClientLifecycleService) PortalApplicationContext.getBean("eciClientLifecycleService");
    lifecycleService.initialize(null);
  }

  protected void startMuleLifecycleService() throws Exception {
    // Each wait is bounded by 240 seconds, converted to 240000 milliseconds, and the event bus
    // context is awaited before the control context.
    ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.EVENT_BUS, TimeUnit.SECONDS.toMillis(240));
    ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL, TimeUnit.SECONDS.toMillis(240));
  }

  protected String getScopeCoordinates() {
    return _scope;
  }

  protected String getEciAdapterType() {
    return _eciAdapterType;
  }

  protected boolean getEciServiceEnabled() {
    return _isEciServiceEnabled;
  }

  protected String getEciAdapterId() {
    return _eciAdapterId;
  }


  /**
   * Expects exactly two enabled types, base plus one other, and returns the first that is not
   * base; for example both [base, X] and [X, base] give X. Any other count logs an error and
   * returns null, and two base entries also end in null.
   */
  protected String getEnabledEciAdapterType() {
    List<String> adapterTypes = new EciConfigurationAccessor(EciConfigurationHelper.getEciConfiguration()).getEnabledEciAdapterTypes();
    if (adapterTypes.size() != 2) {
      LOGGER.error("expected number of eci adapters is 2 (base and enabled adapter)");
      return null;
    }
    for (String eciAdapterType : adapterTypes) {
      if ("base".equals(eciAdapterType)) {
        continue;
      }
      return eciAdapterType;
    }
    return null;
  }


}
