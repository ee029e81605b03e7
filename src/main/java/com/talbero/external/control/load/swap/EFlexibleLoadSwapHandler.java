/*
 * Declares an interceptor contract with one operation that carries out a load swap for a non-null
 * request, plus four fixed string names.
 */
package com.talbero.external.control.load.swap;

import com.talbero.external.argo.EArgoInterceptor;
import com.talbero.control.business.swap.ILoadSwapRequest;

import org.jetbrains.annotations.NotNull;

public interface EFlexibleLoadSwapHandler extends EArgoInterceptor {
    String LOAD_SWAP_REQUEST = "LoadSwapRequest";
    String LOAD_SWAP_VALIDATOR = "FlexibleLoadSwapValidator";
    String LOAD_SWAP_CONFIG = "FlexibleLoadSwapConfiguration";
    String LOAD_SWAP_HANDLER = "FlexibleLoadSwapHandler";

    void executeLoadSwap(@NotNull ILoadSwapRequest inRequest);
}
