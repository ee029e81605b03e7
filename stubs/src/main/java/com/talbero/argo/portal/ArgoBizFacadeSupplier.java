package com.talbero.argo.portal;

import java.util.function.Supplier;

/** Stand-in for the host platform's supplier of the business facade. */
public interface ArgoBizFacadeSupplier extends Supplier<IArgoBizFacade> {
}
