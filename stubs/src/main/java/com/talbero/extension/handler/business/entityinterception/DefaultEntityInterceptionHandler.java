package com.talbero.extension.handler.business.entityinterception;

/** Stand-in for the host platform's entity interception handler: this module only names its logger. */
public class DefaultEntityInterceptionHandler {
}
