package com.talbero.control.business.rtg.builder;

/**
 * TODO
 */
public enum RtgModelDataSourceEnum
{
	DATABASE,
	RANDOM
}
