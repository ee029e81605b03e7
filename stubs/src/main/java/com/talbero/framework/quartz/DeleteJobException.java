package com.talbero.framework.quartz;

/** Stand-in for the host platform's failure to delete a scheduled job. */
public class DeleteJobException extends Exception {

    /** @param inMessage the failure's description */
    public DeleteJobException(final String inMessage) {
        super(inMessage);
    }
}
