package com.talbero.yard.business;

/** Stand-in for the host platform's CraneInventoryProvider: only what this module calls. */
public class CraneInventoryProvider {
}
