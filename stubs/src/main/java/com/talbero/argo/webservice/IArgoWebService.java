package com.talbero.argo.webservice;

import com.talbero.argo.webservice.types.v1_0.GenericInvokeResponseWsType;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;

/** Stand-in for the host platform's web service port: only what this module calls. */
public interface IArgoWebService {

    /**
     * Runs a request and returns the response text.
     *
     * @param inScopeCoordinates the scope the request runs at (the ids joined with '/')
     * @param inXmlRequest the request
     * @return the response
     */
    String basicInvoke(String inScopeCoordinates, String inXmlRequest);

    /**
     * Runs a request and returns the structured response.
     *
     * @param inScopeCoordinates the scope the request runs at
     * @param inXmlRequest the request
     * @return the response
     */
    GenericInvokeResponseWsType genericInvoke(ScopeCoordinateIdsWsType inScopeCoordinates, String inXmlRequest);
}
