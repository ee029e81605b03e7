package com.talbero.control.business.swap;

/**
 * TODO
 */
public class BaseLoadSwapConfiguration
{
}
