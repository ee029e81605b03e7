package com.talbero.framework.util.rest;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;

import java.util.Map;

/** Stand-in for the host platform's REST client helpers: only what this module calls. */
public final class RESTUtils {
    private RESTUtils() {
    }

    /** @return the resource at the path below the base address */
    public static WebResource prepareWebResource(final String inBaseUrl, final String inPath) {
        return Client.create().resource(inBaseUrl).path(inPath);
    }

    /** @return a form holding the parameters as text */
    public static Form preparePostData(final Map<String, ?> inParameters) {
        Form form = new Form();
        for (Map.Entry<String, ?> entry : inParameters.entrySet()) {
            form.add(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }
        return form;
    }

    /** @return the resource with the parameters added as query parameters */
    public static WebResource prepareGetData(final WebResource inResource, final Map<String, ?> inParameters) {
        WebResource resource = inResource;
        for (Map.Entry<String, ?> entry : inParameters.entrySet()) {
            resource = resource.queryParam(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }
        return resource;
    }
}
