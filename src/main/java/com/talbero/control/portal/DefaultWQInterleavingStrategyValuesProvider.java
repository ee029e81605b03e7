package com.talbero.control.portal;

import com.talbero.framework.portal.UserContext;

import org.jetbrains.annotations.NotNull;

/**
 * Class to facilitate translating barge work ratios to their equivalent work queue-level interleaving strategy.
 * This provider uses the code extension named `DefaultWQInterleavingStrategy`.
 */
public class DefaultWQInterleavingStrategyValuesProvider extends AbstractWQInterleavingStrategyValuesProvider {

  public static final String DEFAULT_WQ_INTERLEAVING_STRATEGY_EXTENSION = "DefaultWQInterleavingStrategy";

  /**
   * Initializes values provider
   *
   * @param inUserContext                  Non-null userContext
   * @param inFirstBargeRatio  First Barge work ratio
   * @param inSecondBargeRatio  Second Barge work ratio
   */
  public DefaultWQInterleavingStrategyValuesProvider(@NotNull UserContext inUserContext,
                                                     @NotNull Integer inFirstBargeRatio,
                                                     @NotNull Integer inSecondBargeRatio ) {
    // The extension name is fixed. Construction fails with a BizFailure when no extension of that
    // name is effective for the user's scope.
    super(inUserContext, DEFAULT_WQ_INTERLEAVING_STRATEGY_EXTENSION, inFirstBargeRatio, inSecondBargeRatio);
  }

  @Override
  public String getResultingInterleavingStrategy() {
    // This returns the value computed once in the base constructor. Changing the ratios afterwards
    // needs a new provider.
    return _resultingInterleavingStrategy;
  }
}
