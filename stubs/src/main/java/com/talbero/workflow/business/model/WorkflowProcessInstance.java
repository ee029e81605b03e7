package com.talbero.workflow.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.workflow.WorkflowField;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/** Stand-in for the host platform's record of a running workflow process: only what this module calls. */
public class WorkflowProcessInstance extends com.talbero.framework.persistence.HibernatingEntity {

    private Long _wpiGkey;
    private Long _wpiProcessId;
    private Integer _wpiSessionId;
    private String _wpiProcessName;
    private Long _wpiEntityGkey;
    private String _wpiEntityType;
    private String _wpiCreator;
    private Date _wpiCreated;
    private CompiledResource _wpiCompiledResource;

    /** Creates an empty record. */
    public WorkflowProcessInstance() {
    }

    /** @return the name of a process instance: the process name, the entity name and the entity key */
    @NotNull
    public static String makeWorkflowProcessInstanceName(final String inProcessName, final String inEntityName, final Serializable inEntityGkey) {
        return inProcessName + ":" + inEntityName + ":" + inEntityGkey;
    }

    /** @return the stored record of the process with the id, or null */
    @Nullable
    public static WorkflowProcessInstance getWorkflowProcessInstanceByProcessId(final Long inProcessId) {
        List found = HibernateApi.getInstance().findEntitiesByDomainQuery(
                QueryUtils.createDomainQuery("WorkflowProcessInstance").addDqPredicate(PredicateFactory.eq(WorkflowField.WPI_PROCESS_ID, inProcessId)));
        return found.isEmpty() ? null : (WorkflowProcessInstance) found.get(0);
    }

    @Override
    public Serializable getPrimaryKey() {
        return _wpiGkey;
    }

    /** @return the key of this record */
    public Long getWpiGkey() {
        return _wpiGkey;
    }

    /** Sets the key of this record. */
    public void setWpiGkey(final Long inWpiGkey) {
        _wpiGkey = inWpiGkey;
    }

    /** @return the id of the process */
    public Long getWpiProcessId() {
        return _wpiProcessId;
    }

    /** Sets the id of the process. */
    public void setWpiProcessId(final Long inWpiProcessId) {
        _wpiProcessId = inWpiProcessId;
    }

    /** @return the id of the session that runs the process */
    public Integer getWpiSessionId() {
        return _wpiSessionId;
    }

    /** Sets the id of the session that runs the process. */
    public void setWpiSessionId(final Integer inWpiSessionId) {
        _wpiSessionId = inWpiSessionId;
    }

    /** @return the name of the process */
    public String getWpiProcessName() {
        return _wpiProcessName;
    }

    /** Sets the name of the process. */
    public void setWpiProcessName(final String inWpiProcessName) {
        _wpiProcessName = inWpiProcessName;
    }

    /** @return the key of the entity the process runs for */
    public Long getWpiEntityGkey() {
        return _wpiEntityGkey;
    }

    /** Sets the key of the entity the process runs for. */
    public void setWpiEntityGkey(final Long inWpiEntityGkey) {
        _wpiEntityGkey = inWpiEntityGkey;
    }

    /** @return the name of the entity the process runs for */
    public String getWpiEntityType() {
        return _wpiEntityType;
    }

    /** Sets the name of the entity the process runs for. */
    public void setWpiEntityType(final String inWpiEntityType) {
        _wpiEntityType = inWpiEntityType;
    }

    /** @return who started the process */
    public String getWpiCreator() {
        return _wpiCreator;
    }

    /** Sets who started the process. */
    public void setWpiCreator(final String inWpiCreator) {
        _wpiCreator = inWpiCreator;
    }

    /** @return when the process was started */
    public Date getWpiCreated() {
        return _wpiCreated;
    }

    /** Sets when the process was started. */
    public void setWpiCreated(final Date inWpiCreated) {
        _wpiCreated = inWpiCreated;
    }

    /** @return the compiled resource the process runs */
    public CompiledResource getWpiCompiledResource() {
        return _wpiCompiledResource;
    }

    /** Sets the compiled resource the process runs. */
    public void setWpiCompiledResource(final CompiledResource inWpiCompiledResource) {
        _wpiCompiledResource = inWpiCompiledResource;
    }
}
