package com.talbero.cargo.business.model;

/** Stand-in for the host platform's BlGoodsBl: only what this module calls. */
public class BlGoodsBl {
}
