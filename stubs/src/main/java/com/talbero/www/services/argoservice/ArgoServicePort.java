package com.talbero.www.services.argoservice;

import com.talbero.argo.webservice.types.v1_0.GenericInvokeResponseWsType;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** Stand-in for the host platform's web service port: only what this module calls. */
public interface ArgoServicePort extends Remote {

    /** Invokes a request on the host in the given scope. */
    GenericInvokeResponseWsType genericInvoke(ScopeCoordinateIdsWsType inScope, String inXmlDoc) throws RemoteException;
}
