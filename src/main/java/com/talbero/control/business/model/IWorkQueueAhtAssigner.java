package com.talbero.control.business.model;

/**
 * TODO
 */
public interface IWorkQueueAhtAssigner
{
}
