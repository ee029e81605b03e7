package com.talbero.argo.business.api;

import com.talbero.argo.business.model.Yard;
import com.talbero.framework.portal.UserContext;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's yard test helper contract: only what this module calls. */
public interface IArgoYardTestUtils {
    /** Sets up fake bin polygons and the yard map's reference points for the yard. */
    void setUpYardFakeBinPolygonsAndYardMapReferencePoints(@NotNull UserContext inUserContext, @NotNull Yard inYard);
}
