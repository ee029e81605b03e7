package com.talbero.inventory.util;

/** Stand-in for the host platform's door direction utils: only what this module calls. */
public class DoorDirectionUtils {
}
