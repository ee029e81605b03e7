package com.talbero.argo.business.api;

import com.talbero.argo.business.atoms.FlagStatusEnum;

/** Stand-in for the host platform's impediment (hold or permission): only what this module calls. */
public interface IImpediment {
    /** The impediment's status. */
    FlagStatusEnum getStatus();
}
