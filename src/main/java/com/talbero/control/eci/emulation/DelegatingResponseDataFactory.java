/*
 * Composite function that asks its configured ResponseDataFactory delegates, in iteration order,
 * for response data. It returns the first non-null result, or null when none produce one.
 * setResponseDataFactories must be called before apply.
 */
package com.talbero.control.eci.emulation;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import org.jetbrains.annotations.Nullable;

/**
 * Composite factory that returns the first non-null response data produced by its configured delegate factories.
 */
public class DelegatingResponseDataFactory implements Function<Object, IResponseData> {

  @SuppressWarnings("UnusedDeclaration")
  public void setResponseDataFactories(@Nullable Iterable<ResponseDataFactory> inResponseDataFactories) {
    _responseDataFactories = inResponseDataFactories;
  }

  @Nullable
  @Override
  public IResponseData apply(@Nullable Object inRequest) {
    assert inRequest != null;
    // The assert only runs with assertions enabled. An unset factory list fails with a
    // NullPointerException carrying the "component not initialized" message.
    Preconditions.checkNotNull(_responseDataFactories, COMPONENT_NOT_INITIALIZED);

    // Later factories are not consulted once one matches, so the iteration order sets their
    // priority.
    for (final ResponseDataFactory responseDataFactory : _responseDataFactories) {
      final IResponseData responseData = responseDataFactory.apply(inRequest);
      if (responseData != null) {
        return responseData;
      }
    }

    return null;
  }


  private static final String COMPONENT_NOT_INITIALIZED = "component not initialized";
  private Iterable<ResponseDataFactory> _responseDataFactories;

}
