package com.talbero.argo.business.control;

/** Stand-in for the host platform's RequestLadenDispatchOrMakeItvIdleJob: only what this module calls. */
public class RequestLadenDispatchOrMakeItvIdleJob {
}
