package com.talbero.control.business.agv.tcm.model;

/**
 * TODO
 */
public interface ITcmDispatchRequest
{
}
