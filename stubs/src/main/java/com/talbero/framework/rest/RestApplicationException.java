package com.talbero.framework.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** Stand-in for the host platform's REST failure: answers with the given status and text. */
public class RestApplicationException extends WebApplicationException {

    /**
     * @param inStatus the HTTP status to answer with
     * @param inMessage the text of the answer
     */
    public RestApplicationException(final Response.Status inStatus, final String inMessage) {
        super(Response.status(inStatus).entity(inMessage).type(MediaType.TEXT_PLAIN).build());
    }
}
