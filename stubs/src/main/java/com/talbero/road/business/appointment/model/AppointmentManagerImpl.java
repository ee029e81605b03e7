package com.talbero.road.business.appointment.model;

/** Stand-in for the host platform's gate appointment manager: this module only names the class (for its logger). */
public class AppointmentManagerImpl {
}
