package com.talbero.control.business.model;

/**
 * TODO
 */
public class ServerSocketCallable
{
}
