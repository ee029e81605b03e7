package com.talbero.optimization.business;

/** Stand-in for the optimisation library's Log4JEventListenerAndRecorder: only what this module calls. */
public class Log4JEventListenerAndRecorder
{
}
