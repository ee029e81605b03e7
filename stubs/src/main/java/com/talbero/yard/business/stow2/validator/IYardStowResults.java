package com.talbero.yard.business.stow2.validator;

import java.util.List;

/** Stand-in for the host platform's results of yard stow validations: only what this module calls. */
public interface IYardStowResults {

    /** @return the requests validated */
    List<IYardStowRequest> getYardStowRequests();
}
