package com.talbero.inventory.business.pools;

/** Stand-in for the host platform's pool: only what this module calls. */
public class Pool {
}
