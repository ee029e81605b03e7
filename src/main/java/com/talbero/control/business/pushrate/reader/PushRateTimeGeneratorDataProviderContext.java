/*
 * Holds one TypedMap, created with the context and returned as the same instance on every call.
 */
package com.talbero.control.business.pushrate.reader;

import com.talbero.framework.util.typedkey.TypedMap;

public class PushRateTimeGeneratorDataProviderContext implements IPushRateTimeGeneratorDataProviderContext {
  private final TypedMap _map = TypedMap.create();

  @Override
  public TypedMap getTypedMap() {
    return _map;
  }
}
