package com.talbero.argo.business.api;

/** Stand-in for the host platform's job step model instruction (marker of the instructions a job step model is built from). */
public interface IJobStepModelInstruction {
}
