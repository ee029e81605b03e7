package com.talbero.control.business.agv;

/**
 * TODO
 */
public interface IAgvMaxPmModifier
{
}
