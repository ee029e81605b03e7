package com.talbero.control.business.pushrate.reader;

import com.talbero.control.business.pushrate.IPushRateTimeGeneratorConfigProvider;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.portal.ISolveContext;

/**
 * The values that the data provider components of the push rate time generator share while they build its model.
 */
public interface IPushRateTimeGeneratorDataProviderContext extends HasTypedMap {

  /** The solve context of the run. */
  TypedKey<ISolveContext> SOLVE_CONTEXT = TypedKey.forClass(ISolveContext.class);

  /** The push rate time generator model being built. */
  TypedKey<IPushRateTimeGeneratorModel> PRTG_MODEL = TypedKey.forClass(IPushRateTimeGeneratorModel.class);

  /** The configuration of the run. */
  TypedKey<IPushRateTimeGeneratorConfigProvider> CONFIG_PROVIDER =
      TypedKey.forClass(IPushRateTimeGeneratorConfigProvider.class);
}
