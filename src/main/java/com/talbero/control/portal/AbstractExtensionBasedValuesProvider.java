package com.talbero.control.portal;

import com.talbero.argo.extension.ArgoExtensionTypes;
import com.talbero.extension.handler.GeneralN4CodeExtensionResponse;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.external.framework.EExtensionCallback;
import com.talbero.external.util.ArgoExtensionUtils;
import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.metafields.Metafield;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Abstract class to facilitate converting
 * {@link com.talbero.framework.util.ValueObject} retrieved directly from the database into organised, displayable data.
 */
public abstract class AbstractExtensionBasedValuesProvider {

  public static final String BEAN_EXTENSION_BIZ_FACADE = "extensionBizFacade";

  protected static final Logger LOGGER = Logger.getLogger(AbstractExtensionBasedValuesProvider.class);

  protected final UserContext _userContext;
  protected final String _fieldCalculatorExtensionName;

  protected MetafieldIdList _dbFields = new MetafieldIdList();
  protected MetafieldIdList _calculatedFields = new MetafieldIdList();
  protected IExtension _fieldCalculator;

  /**
   * @param inUserContext                 Non-null userContext
   * @param inFieldCalculatorExtensionName Non-null name of the field calculator code extension
   * @param inMfdDictionary               Non-null CD Metafield dictionary
   * @param inMetafieldIdList             Non-null Ordered list of field to display. Must correspond to the
   *                                      ValueObject retrieved from database.
   */
  public AbstractExtensionBasedValuesProvider(@NotNull UserContext inUserContext,
                                              @NotNull String inFieldCalculatorExtensionName,
                                              @NotNull IMetafieldDictionary inMfdDictionary, @NotNull MetafieldIdList inMetafieldIdList) {
    _userContext = inUserContext;
    _fieldCalculatorExtensionName = inFieldCalculatorExtensionName;
    // Ids that the dictionary cannot resolve are dropped from both lists. The input order is kept
    // within each list.
    for (MetafieldId metafieldId : inMetafieldIdList) {
      Metafield metafield = inMfdDictionary.findMetafield(metafieldId);
      if (metafield != null) {
        // Synthetic and chart fields are not stored columns, so they are left for the field
        // calculator extension to fill in.
        if (metafield.isSyntheticField() || metafield.isChartField()) {
          _calculatedFields.add(metafieldId);
        } else {
          _dbFields.add(metafieldId);
        }
      }
    }

    IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse> extensionService = (IExtensionService) PortalApplicationContext.getBean("extensionService");

    // Lookup problems are collected here rather than thrown, so the error check below has to come
    // before the null check.
    MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
    _fieldCalculator = extensionService.findEffectiveScopedCodeExtensionByNameAndType(_userContext, messageCollector, _fieldCalculatorExtensionName,
            ArgoExtensionTypes.FIELD_CALCULATOR_CODE_EXTENSION, null);

    // Lookup errors are rethrown with their own messages, before the generic "not found" failure
    // can hide them.
    if (messageCollector.hasError()) {
      throw new MessageCollectorWrapperException(messageCollector);
    }

    // A constructed provider therefore always starts with a calculator, although the field itself
    // is not final.
    if (_fieldCalculator == null) {
      String message = "No code extension [name=" + _fieldCalculatorExtensionName + "] found.";
      LOGGER.error(message);
      throw BizFailure.createProgrammingFailure(message);
    }
  }

  /**
   * Should implemented by subclasses
   *
   * @return Ordered List of valueObjects for which the calculated field will be concatenated
   */
  public abstract List<ValueObject> getValueObjects();

  /**
   * Utility method to call configured extension for calculating runtime fields for each of the valueObjects passed
   * in inOutValueObjects.
   * The values are calculated in place, i.e the valueObjects will be updated directly, with the original valueObject
   * itself being passed to the extension. Make sure that subclasses are in agreement with this practice.
   *
   * @param inFieldsToBeCalculated fields to be calculated by the extension
   * @param inOutValueObjects      value objects to be updated in place
   */
  protected final void calculateFields(@NotNull MetafieldIdList inFieldsToBeCalculated, @NotNull Collection<ValueObject> inOutValueObjects) {

    if (_fieldCalculator != null) {
      Map<String, Object> parameterMap = new HashMap<>();
      parameterMap.put("paramMetafieldIdList", inFieldsToBeCalculated);
      // The collection itself is passed, not a copy. The extension is expected to write calculated
      // values into these same objects.
      parameterMap.put("paramValueObjects", inOutValueObjects);

      GeneralN4CodeExtensionResponse resp = ArgoExtensionUtils.invokeGeneralN4CodeExtension(_fieldCalculator, parameterMap);
      MessageCollector codeExtensionMc = resp.getMessageCollector();
      // The assert only runs when assertions are enabled. Without them, a null collector fails
      // with NullPointerException on the next line.
      assert (codeExtensionMc != null);
      // Extension errors are only logged, never thrown, so callers may receive value objects that
      // are only partly calculated.
      if (codeExtensionMc.hasError()) {
        LOGGER.error("calculateFields: Error while retrieving the results from code extension");
        LOGGER.error("calculateFields: " + codeExtensionMc.toLoggableString(_userContext));
      }
    }
  }
}
