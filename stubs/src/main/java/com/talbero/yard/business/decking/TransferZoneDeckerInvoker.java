package com.talbero.yard.business.decking;

/** Stand-in for the host platform's TransferZoneDeckerInvoker: only what this module calls. */
public class TransferZoneDeckerInvoker {
}
