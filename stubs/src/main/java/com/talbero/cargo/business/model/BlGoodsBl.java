package com.talbero.cargo.business.model;

/** Stand-in for the host platform's BlGoodsBl entity: this module only names the class. */
public class BlGoodsBl {
}
