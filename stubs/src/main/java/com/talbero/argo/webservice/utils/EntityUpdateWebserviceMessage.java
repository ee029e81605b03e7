package com.talbero.argo.webservice.utils;

/** Stand-in for the host platform's web service update message: only what this module uses (the type). */
public class EntityUpdateWebserviceMessage {
}
