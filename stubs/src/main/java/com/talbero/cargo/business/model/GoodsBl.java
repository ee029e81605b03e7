package com.talbero.cargo.business.model;

/** Stand-in for the host platform's GoodsBl: only what this module calls. */
public class GoodsBl {
}
