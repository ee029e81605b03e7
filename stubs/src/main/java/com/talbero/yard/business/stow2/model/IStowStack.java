package com.talbero.yard.business.stow2.model;

import java.io.Serializable;

/** Stand-in for the host platform's stack of a stow request: only what this module calls. */
public interface IStowStack {

    /** @return the key of the stack */
    Serializable getStackGkey();
}
