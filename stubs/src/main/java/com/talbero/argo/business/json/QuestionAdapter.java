package com.talbero.argo.business.json;

/** Stand-in for the host platform's Gson type adapter for Question: only what this module calls. */
public class QuestionAdapter {
}
