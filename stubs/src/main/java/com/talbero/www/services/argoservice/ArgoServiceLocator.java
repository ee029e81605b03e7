package com.talbero.www.services.argoservice;

import javax.xml.rpc.ServiceException;
import java.net.URL;

/** Stand-in for the host platform's web service locator; the host's web service client is not part of this build. */
public class ArgoServiceLocator {

    /** @return the port of the web service at the given address */
    public ArgoServicePort getArgoServicePort(final URL inPortAddress) throws ServiceException {
        throw new ServiceException("host web service client is not available");
    }
}
