/*
 * createZoneResourceSupply returns a new instance with its yard preset from
 * ContextHelper.getThreadYard().
 */
package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;

public class ZoneResourceSupply extends ZoneResourceSupplyHbr
{
    public static ZoneResourceSupply createZoneResourceSupply()
    {
        ZoneResourceSupply instance = new ZoneResourceSupply();
        instance.setZrsYard(ContextHelper.getThreadYard());
        return instance;
    }

}
