package com.talbero.argo.business.model;

/** Stand-in for the host platform's AbstractCntrSection: only what this module calls. */
public class AbstractCntrSection {
    private com.talbero.argo.business.atoms.SectionDoorDirectionEnum _acnsnDefaultDoorDirections;

    /** @return the AcnsnDefaultDoorDirections value held. */
    public com.talbero.argo.business.atoms.SectionDoorDirectionEnum getAcnsnDefaultDoorDirections() {
        return _acnsnDefaultDoorDirections;
    }
}
