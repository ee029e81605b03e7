package com.talbero.control.business.agv.tcm.model;

/**
 * TODO
 */
public enum TransferPointTypeEnum
{
	GROUNDED,
	RACK,
	DIRECT
}
