package com.talbero.argo.webservice;

import com.talbero.argo.webservice.types.v1_0.GenericInvokeResponseWsType;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.framework.portal.UserContext;

/**
 * Stand-in for the host platform's in-process web services facade: only what this module calls.
 * The host's request dispatch is not part of this stand-in, so a call fails instead of answering.
 */
public class ArgoWebServicesFacade implements IArgoWebService {

    private final UserContext _userContext;

    /**
     * @param inUserContext the user the requests run as
     */
    public ArgoWebServicesFacade(final UserContext inUserContext) {
        _userContext = inUserContext;
    }

    /** {@inheritDoc} */
    @Override
    public String basicInvoke(final String inScopeCoordinates, final String inXmlRequest) {
        throw new UnsupportedOperationException("web service requests need the host platform");
    }

    /** {@inheritDoc} */
    @Override
    public GenericInvokeResponseWsType genericInvoke(final ScopeCoordinateIdsWsType inScopeCoordinates, final String inXmlRequest) {
        throw new UnsupportedOperationException("web service requests need the host platform");
    }
}
