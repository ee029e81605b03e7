package com.talbero.optimization.business.schedule;

/** Stand-in for the optimisation library's ScheduledSolveCompletionEvent: only what this module calls. */
public class ScheduledSolveCompletionEvent
{
}
