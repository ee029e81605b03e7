/*
 * createZoneVisitAppointment returns a new instance whose yard is preset from
 * ContextHelper.getThreadYard().
 */
package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;

public class ZoneVisitAppointment extends ZoneVisitAppointmentHbr
{
    public static ZoneVisitAppointment createZoneVisitAppointment()
    {
        ZoneVisitAppointment instance = new ZoneVisitAppointment();
        instance.setZvaYard(ContextHelper.getThreadYard());
        return instance;
    }

}
