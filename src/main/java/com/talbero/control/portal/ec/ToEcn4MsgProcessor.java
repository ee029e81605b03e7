package com.talbero.control.portal.ec;

/**
 * TODO
 */
public class ToEcn4MsgProcessor {
}
