/*
 * Two sources the RTG model builder can use: DATABASE or RANDOM.
 */
package com.talbero.control.business.rtg.builder;

/**
 * Where the RTG model builder takes its data from.
 */
public enum RtgModelDataSourceEnum
{
	DATABASE,
	RANDOM
}
