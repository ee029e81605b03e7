package com.talbero.spatial.business.model;

/** Stand-in for the host platform's bin group: only what this module calls. */
public class BinGroup {
}
