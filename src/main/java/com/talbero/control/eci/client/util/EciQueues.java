/*
 * Lists the message queues used by the ECI adapters in three protocol groups: YC, TLS and AutoDB.
 * Each entry pairs a key ending in .queue with a queue name prefixed a4. Both strings are fixed
 * when the class loads and are read through getKey and getValue.
 */
package com.talbero.control.eci.client.util;

/**
 * Enum of queues with a property that contains queue name and a key used to differentiate within the eci adapter
 *
 */
public enum EciQueues {
    /**
     * Keys are not unique across groups. truck_status.queue and area_status.queue appear here and
     * again under AutoDB with different values, so a lookup by key alone must also know the
     * protocol.
     */
    YC_COMMAND_QUEUE("command.queue", "a4.yc_command_queue"),
    YC_STATUS_QUEUE("status.queue", "a4.yc_status"),
    YC_AREA_STATUS_QUEUE("area_status.queue", "a4.yc_area_status"),
    YC_ECS_APPLICATION_STATUS_QUEUE("ecs_application_status.queue", "a4.yc_ecs_application_status"),
    YC_TRUCK_STATUS_QUEUE("truck_status.queue", "a4.yc_truck_status"),

    // TLS Protocol queues
    TLS_CHE_QUEUE("che.queue", "a4.che"),
    TLS_WORK_ASSIGNMENT_QUEUE("wa.queue", "a4.wa"),
    TLS_CONTAINER_REF_QUEUE("cntrRef.queue", "a4.cntrRef"),
    TLS_OTHER_QUEUE("other.queue", "a4.other"),
    TLS_TIMED_QUEUE("timed.queue", "a4.timed"),
    TLS_DLQRETRY_QUEUE("dlqretry.queue", "a4.dlqretry"),

    // AutoDB protocol inbound/outbound queues
    AUTODB_DRIVE_TIME_STATUS_QUEUE("drive_time_status.queue", "a4.drive_time_status"),
    AUTODB_ASC_COMMANDS_QUEUE("asc_commands.queue", "a4.asc_commands"),
    AUTODB_AGV_COMMANDS_QUEUE("agv_commands.queue", "a4.agv_commands"),
    AUTODB_QC_COMMANDS_QUEUE("qc_commands.queue", "a4.qc_commands"),
    /**
     * Has the same key and value as TLS_CONTAINER_REF_QUEUE, so both constants name the queue
     * a4.cntrRef.
     */
    AUTODB_CONTAINER_REF_QUEUE("cntrRef.queue", "a4.cntrRef"),
    AUTODB_ASC_STATUS_QUEUE("asc_status.queue", "a4.asc_status"),
    AUTODB_AGV_STATUS_QUEUE("agv_status.queue", "a4.agv_status"),
    AUTODB_QC_STATUS_QUEUE("qc_status.queue", "a4.qc_status"),
    AUTODB_TRUCK_STATUS_QUEUE("truck_status.queue", "a4.truck_status"),
    AUTODB_AREA_STATUS_QUEUE("area_status.queue", "a4.area_status"),
    AUTODB_TRANSFER_POINT_STATUS_QUEUE("transfer_point_status.queue", "a4.transfer_point_status"),
    AUTODB_WORK_QUEUE_BUFFER_STATUS_QUEUE("work_queue_buffer_status.queue", "a4.work_queue_buffer_status"),
    AUTODB_QC_WQ_STATUS_REFRESH_QUEUE("qc_wq_status_refresh.queue", "a4.qc_wq_status_refresh");

    private String _key;
    private String _value;

    /**
     * Example: AUTODB_QC_STATUS_QUEUE stores key qc_status.queue and value a4.qc_status.
     */
    EciQueues(String inKey, String inValue) {
        this._key = inKey;
        this._value = inValue;
    }

    public String getKey() {
        return _key;
    }

    public String getValue() {
        return _value;
    }
}
