package com.talbero.host;

import com.talbero.argo.portal.ArgoBizFacadeSupplier;
import com.talbero.argo.portal.IArgoBizFacade;
import com.talbero.framework.portal.context.PortalApplicationContext;

/**
 * Stand-in for the host platform's supplier of the business facade: supplies the host's bean {@code argoBizFacade},
 * looked up when it is asked for.
 */
public class ArgoBizFacadeSupplierStandIn implements ArgoBizFacadeSupplier {

    @Override
    public IArgoBizFacade get() {
        return (IArgoBizFacade) PortalApplicationContext.getBean("argoBizFacade");
    }
}
