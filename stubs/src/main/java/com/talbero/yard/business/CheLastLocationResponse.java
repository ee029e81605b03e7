package com.talbero.yard.business;

import com.talbero.argo.portal.CheLastLocation;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's response of the machine last-location service (read with Gson): only what this module calls. */
public class CheLastLocationResponse {

    private List<CheLastLocation> content = new ArrayList<>();

    /** @return the last locations in the response */
    public List<CheLastLocation> getContent() {
        return content;
    }
}
