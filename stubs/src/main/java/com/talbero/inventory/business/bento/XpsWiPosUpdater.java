package com.talbero.inventory.business.bento;

/** Stand-in for the host platform's xps wi pos updater: only what this module calls. */
public class XpsWiPosUpdater {
}
