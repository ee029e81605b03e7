package com.talbero.inventory.business.bento;

/** Stand-in for the host platform's n4 pos bento req: only what this module calls. */
public class N4PosBentoReq {
}
