package com.talbero.optimization.portal;

/** Stand-in for the optimisation library's description of a job configuration the system provides: only what this module calls. */
public class SystemProvidedJobConfiguration {

    private String _jobConfigurationId;
    private String _description;
    private Long _repeatInterval;

    /** @return the job configuration id */
    public String getJobConfigurationId() {
        return _jobConfigurationId;
    }

    /** Sets the job configuration id. */
    public void setJobConfigurationId(final String inJobConfigurationId) {
        _jobConfigurationId = inJobConfigurationId;
    }

    /** @return the description */
    public String getDescription() {
        return _description;
    }

    /** Sets the description. */
    public void setDescription(final String inDescription) {
        _description = inDescription;
    }

    /** @return the repeat interval in seconds, or null */
    public Long getRepeatInterval() {
        return _repeatInterval;
    }

    /** Sets the repeat interval in seconds. */
    public void setRepeatInterval(final Long inRepeatInterval) {
        _repeatInterval = inRepeatInterval;
    }
}
