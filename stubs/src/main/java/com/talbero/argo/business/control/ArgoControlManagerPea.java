package com.talbero.argo.business.control;

/** Stand-in for the host platform's ArgoControlManagerPea: only what this module calls. */
public class ArgoControlManagerPea {
}
