package com.talbero.yard.business;

/** Stand-in for the host platform's StatefulTransferClaimComparator: only what this module calls. */
public class StatefulTransferClaimComparator {
}
