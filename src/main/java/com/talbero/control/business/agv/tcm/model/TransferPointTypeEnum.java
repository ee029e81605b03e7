/*
 * Lists the three types an ITransferPoint can be given through its setter.
 */
package com.talbero.control.business.agv.tcm.model;

/**
 * The kinds of transfer point.
 */
public enum TransferPointTypeEnum
{
	GROUNDED,
	RACK,
	DIRECT
}
