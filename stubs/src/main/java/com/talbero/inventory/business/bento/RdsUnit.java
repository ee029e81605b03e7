package com.talbero.inventory.business.bento;

/** Stand-in for the host platform's rds unit: only what this module calls. */
public class RdsUnit {
}
