package com.talbero.yard.business.stow2.validator;

import com.talbero.yard.business.layout.ICoordinate;

/** Stand-in for the host platform's overhang data of a yard stow request: only what this module calls. */
public interface IYardStowOverhangData {

    /** @return the range of the request's unit with its overhang */
    ICoordinate getOverhangRange();
}
