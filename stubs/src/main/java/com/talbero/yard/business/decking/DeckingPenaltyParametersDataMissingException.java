package com.talbero.yard.business.decking;

/** Stand-in for the host platform's DeckingPenaltyParametersDataMissingException: only what this module calls. */
public class DeckingPenaltyParametersDataMissingException extends Exception {
}
