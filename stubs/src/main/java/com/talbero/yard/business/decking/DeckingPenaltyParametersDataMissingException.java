package com.talbero.yard.business.decking;

/** Stand-in for the host platform's exception for missing decking penalty parameters: only what this module calls. */
public class DeckingPenaltyParametersDataMissingException extends Exception {

    /** Creates the exception. */
    public DeckingPenaltyParametersDataMissingException(final String inMessage) {
        super(inMessage);
    }
}
