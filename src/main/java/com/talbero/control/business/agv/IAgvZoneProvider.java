/*
 * Declares one operation that derives AGV zones from an AGV model and may fail with a
 * BizViolation.
 */
package com.talbero.control.business.agv;

import com.talbero.control.portal.optimization.agv.model.IAgvModel;
import com.talbero.control.portal.optimization.agv.model.IAgvZone;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface IAgvZoneProvider {

    /**
     * Implicitly static and final, like every interface field.
     */
    public String BEAN_ID = "agvZoneProvider";

    public Collection<IAgvZone> provideAgvZones(@NotNull IAgvModel inAgvModel) throws BizViolation;
}
