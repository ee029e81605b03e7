package com.talbero.framework.quartz.business;

import com.talbero.carina.diagnostic.business.ClusterService;
import org.jetbrains.annotations.NotNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for the host platform's job-group entity: keeps what is set; the finders need the host's persistence. */
public class JobGroup {

    private Long _jobgroupGkey;
    private String _jobgroupName;
    private final Set<ClusterService> _jobgroupNodes = new HashSet<>();

    /** @return the primary key */
    public Long getJobgroupGkey() {
        return _jobgroupGkey;
    }

    /** @return the group's name */
    public String getJobgroupName() {
        return _jobgroupName;
    }

    /** @param inName the group's name */
    public void setJobgroupName(final String inName) {
        _jobgroupName = inName;
    }

    /** @param inNodes the cluster nodes the group's jobs run on */
    public void setJobgroupNodes(final Set<ClusterService> inNodes) {
        _jobgroupNodes.clear();
        _jobgroupNodes.addAll(inNodes);
    }

    /** @return the group of the given name, or null */
    public static JobGroup findJobGroupWithName(@NotNull final String inName) {
        throw new UnsupportedOperationException("host persistence is not available");
    }

    /** @return all job groups */
    public static List<JobGroup> findJobGroups() {
        throw new UnsupportedOperationException("host persistence is not available");
    }
}
