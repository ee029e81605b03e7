package com.talbero.yard.business.decking;

import com.talbero.yard.business.stow.StowValidationRequest;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's validator of decking slots: only what this module calls or implements. */
public interface IDeckingSlotValidator {

    /** @return the stow validation requests of each container, by unit key */
    Map<Serializable, List<StowValidationRequest>> executePlacementValidationForAllContainers(StackInfo[] inStackInfos, List<Serializable> inDeckingUfvKeys);
}
