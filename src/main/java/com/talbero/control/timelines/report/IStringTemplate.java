package com.talbero.control.timelines.report;

/**
 * IStringTemplate.
 */
public interface IStringTemplate {

}
