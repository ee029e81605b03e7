/*
 * Three constants only.
 */
package com.talbero.argo.business.model;

/** Stand-in for the host platform's EciCraneTrolleyType: only what this module calls. */
public enum EciCraneTrolleyType {
    MAIN, PORTAL, UNKNOWN
}
