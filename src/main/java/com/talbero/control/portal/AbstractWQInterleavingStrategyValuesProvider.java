/*
 * Turns two barge work ratios into a work-queue interleaving strategy by calling a scoped code
 * extension of the WQ interleaving strategy type. The constructor finds the extension through the
 * "extensionService" bean, fails if the lookup reported errors or found nothing, and then calls
 * the extension once. It keeps the result in _resultingInterleavingStrategy, which subclasses
 * return from getResultingInterleavingStrategy. getInterleavingStrategy can be called again later
 * with other ratios, using the same extension.
 */
package com.talbero.control.portal;

import com.talbero.control.extension.ControlExtensionTypes;
import com.talbero.extension.handler.GeneralN4CodeExtensionResponse;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.external.framework.EExtensionCallback;
import com.talbero.external.util.ArgoExtensionUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract class to facilitate checking for the work queue ratios and retrieving its effective interleaving strategy
 */
public abstract class AbstractWQInterleavingStrategyValuesProvider {

  public static final String BEAN_EXTENSION_BIZ_FACADE = "extensionBizFacade";

  protected static final Logger LOGGER = Logger.getLogger(AbstractWQInterleavingStrategyValuesProvider.class);

  protected final UserContext _userContext;
  protected final String _workQueueInterleavingStrategyExtensionName;
  protected final IExtension _workQueueInterleavingExtension;

  protected final Integer _firstBargeRatio;
  protected final Integer _secondBargeRatio;
  /**
   * Left non-final only so the last step of the constructor can fill it from the extension's
   * result.
   */
  protected String _resultingInterleavingStrategy;

  /**
   * @param inUserContext                Non-null userContext
   * @param inWQInterleavingStrategyExtensionName  Non-null Work Queue Interleaving Strategy extension name
   * @param inFirstBargeRatio            Non-null first barge work ratio
   * @param inSecondBargeRatio           Non-null second barge work ratio
   */
  public AbstractWQInterleavingStrategyValuesProvider(@NotNull UserContext inUserContext,
                                              @NotNull String inWQInterleavingStrategyExtensionName,
                                              @NotNull Integer inFirstBargeRatio,
                                              @NotNull Integer inSecondBargeRatio) {
    _userContext = inUserContext;
    _workQueueInterleavingStrategyExtensionName = inWQInterleavingStrategyExtensionName;

    _firstBargeRatio = inFirstBargeRatio;
    _secondBargeRatio = inSecondBargeRatio;

    // The service comes from the portal context by bean id, and the raw cast leaves its generic
    // types unchecked.
    IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse> extensionService = (IExtensionService) PortalApplicationContext.getBean("extensionService");

    // A fresh collector for this lookup only, so its errors can be checked right after the call.
    MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
    _workQueueInterleavingExtension = extensionService.findEffectiveScopedCodeExtensionByNameAndType(_userContext, messageCollector, _workQueueInterleavingStrategyExtensionName,
            ControlExtensionTypes.WQ_INTERLEAVING_STRATEGY_CODE_EXTENSION, null);

    // Lookup errors are thrown with their messages before the null check, so a failed lookup is
    // not reported as a plain "not found".
    if (messageCollector.hasError()) {
      throw new MessageCollectorWrapperException(messageCollector);
    }

    // No errors but no extension means none matched this name and type, which is logged and then
    // thrown as a programming failure.
    if (_workQueueInterleavingExtension == null) {
      String message = "No code extension [name=" + _workQueueInterleavingStrategyExtensionName + "] found.";
      LOGGER.error(message);
      throw BizFailure.createProgrammingFailure(message);
    }

    // This must run after the extension field is set, because getInterleavingStrategy returns null
    // while that field is null.
    _resultingInterleavingStrategy = getInterleavingStrategy(_firstBargeRatio,_secondBargeRatio);
  }

  /**
   * Should implemented by subclasses
   *
   * @return Resulting interleaving strategy to present to the UI
   */
  public abstract String getResultingInterleavingStrategy();

  /**
   * Null only when no extension is held, which the constructor rules out, so a fully built
   * instance gets a string.
   */
  @Nullable
  public String getInterleavingStrategy(@NotNull Integer inFirstBargeRatio, @NotNull Integer inSecondBargeRatio) {

    if (_workQueueInterleavingExtension != null) {
      // The extension reads its inputs by these keys, so a renamed key must also be renamed in the
      // extension code.
      Map<String, Object> parameterMap = new HashMap<>();
      parameterMap.put("paramFirstBargeRatio", inFirstBargeRatio);
      parameterMap.put("paramSecondBargeRatio", inSecondBargeRatio);

      GeneralN4CodeExtensionResponse resp = ArgoExtensionUtils.invokeGeneralN4CodeExtension(_workQueueInterleavingExtension, parameterMap);
      MessageCollector codeExtensionMc = resp.getMessageCollector();
      // This assert is checked only when the JVM runs with assertions enabled.
      assert (codeExtensionMc != null);
      // Extension errors are only logged, not thrown, and the result is still returned below.
      if (codeExtensionMc.hasError()) {
        LOGGER.error("getInterleavingStrategy: Error while retrieving the results from code extension");
        LOGGER.error("getInterleavingStrategy: " + codeExtensionMc.toLoggableString(_userContext));
      }
      // The result object is returned as its string form, so a null result here would throw a
      // NullPointerException.
      return resp.getResult().toString();
    }
    return null;
  }
}
