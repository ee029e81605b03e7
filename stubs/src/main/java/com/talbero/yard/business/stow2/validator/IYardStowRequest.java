package com.talbero.yard.business.stow2.validator;

import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.stow2.model.IStowStack;
import com.talbero.yard.business.stow2.model.IStowUnit;

import java.util.List;

/** Stand-in for the host platform's yard stow request and its outcome: only what this module calls. */
public interface IYardStowRequest {

    /** @return the stack asked about */
    IStowStack getStowStack();

    /** @return the unit asked about */
    IStowUnit getStowUnit();

    /** @return the tier asked about */
    int getTier();

    /** @return the violations found */
    List<BizViolation> getAllViolations();

    /** @return whether the request succeeded */
    boolean isSuccess();

    /** @return whether the request failed */
    default boolean isFailure() {
        return !isSuccess();
    }

    /** @return the overhang data of the request's unit */
    IYardStowOverhangData getOverhangData();
}
