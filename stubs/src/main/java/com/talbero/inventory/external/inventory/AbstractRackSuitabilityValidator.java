package com.talbero.inventory.external.inventory;

/** Stand-in for the host platform's abstract rack suitability validator: only what this module calls. */
public class AbstractRackSuitabilityValidator {
}
