package com.talbero.control.business;

/**
 * TODO
 */
public enum WaitForEventClassEnum
{
	EC_EVENT,
	ECI_EVENT,
	SERVICE_EVENT
}
