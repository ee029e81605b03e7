package com.talbero.yard.business;

/** Stand-in for the host platform's TransferClaimHelper: only what this module calls. */
public class TransferClaimHelper {
}
