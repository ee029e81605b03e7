package com.talbero.yard.business.decking;

/** Stand-in for the host platform's TransferZoneDeckerUtils: only what this module calls. */
public class TransferZoneDeckerUtils {
}
