package com.talbero.argo.webservice;

import com.talbero.argo.webservice.types.v1_0.QueryResultType;
import com.talbero.argo.webservice.utils.EntityUpdateWebserviceMessage;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;

import org.jdom.Element;

/** Stand-in for the host platform's contract of a handler of generic web service requests: only what this module implements. */
public interface ArgoGenericWebServiceHandler {

    /**
     * @return true if the handler commits its own transaction
     */
    boolean isSelfManagedTransactionHandler();

    /**
     * @param inIsSelfManagedTransactionHandler whether the handler commits its own transaction
     */
    void setIsSelfManagedTransactionHandler(boolean inIsSelfManagedTransactionHandler);

    /**
     * Handles a request.
     *
     * @param inOutMessageCollector collects the messages of the request
     * @param inOutMessage the request
     * @param inUserContext the user
     * @param inRootElement the request's root element
     * @param inWslogGkey the key of the request's log entry
     * @return the results
     */
    QueryResultType[] processUpdate(MessageCollector inOutMessageCollector, EntityUpdateWebserviceMessage inOutMessage,
                                    UserContext inUserContext, Element inRootElement, Long inWslogGkey) throws BizViolation;
}
