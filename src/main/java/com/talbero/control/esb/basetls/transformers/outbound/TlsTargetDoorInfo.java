/*
 * Mutable holder for a pick compass direction and the first UFV's door direction. Both start as
 * null and are filled only through the setters.
 */
package com.talbero.control.esb.basetls.transformers.outbound;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;

public class TlsTargetDoorInfo {

    //default constructor
    public TlsTargetDoorInfo()
    {
    }

    public CompassDirectionEnum getPickCompassDir()
    {
        return _pickCompassDir;
    }

    /**
     * Treats a compass that was never set (null) the same as an explicit UNKNOWN, so callers need
     * a single check.
     */
    public boolean isPickCompassUnknown()
    {
        return _pickCompassDir == null || CompassDirectionEnum.UNKNOWN.equals(_pickCompassDir);
    }

    public void setPickCompass(CompassDirectionEnum inCompassDir)
    {
        this._pickCompassDir = inCompassDir;
    }


    public DoorDirectionEnum getUfv1DoorDir()
    {
        return _ufv1DoorDir;
    }

    public void setUfv1DoorDir(DoorDirectionEnum inDoorDir)
    {
        this._ufv1DoorDir = inDoorDir;
    }

    private CompassDirectionEnum _pickCompassDir;

    private DoorDirectionEnum _ufv1DoorDir;
}
