package com.talbero.control.business.asc;

/**
 * TODO
 */
public class AscExcelUtils
{
}
