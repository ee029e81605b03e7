package com.talbero.control.web;

/**
 * ControlGuiMetafield.
 */
public final class ControlGuiMetafield {

}
