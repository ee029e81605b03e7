package com.talbero.control.business.asc.hbr;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.atoms.ControlAscMoveTypeEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * Persistent fields of a candidate move. Identity rests on ascmoveGkey alone. Apart from the yard
 * and the move steps, related records are held as Long gkeys, so reaching them needs a separate
 * lookup.
 */
public abstract class AscMoveHbr extends HibernatingEntity implements Serializable {

	/**
	 * Method returns the primary key of the object.
	 * 
	 * @return the primary key of the object
	 */
	public Serializable getPrimaryKey() {
		// The same gkey drives equals and hashCode, so a move with a null gkey has no primary key
		// and compares by identity.
		return getAscmoveGkey();
	}

	/**
	 * Method provides Hibernate with a comparison capability between objects of <MetaBean name="AscMove">.
	 * 
	 * 
	 * @param other the other object to test for equality
	 * @return <code>true</code> if we have an equivilant value
	 */
	public boolean equals(final Object other) {

		// If we're identical
		if (this == other) {
			return true;
		}

		// A move without a gkey equals only itself, even against another unsaved move with
		// identical fields.
		Object id = getAscmoveGkey();
		if (id == null) {
			return false;
		}

		// The instanceof test lets any subclass of AscMoveHbr compare equal when the gkeys match.
		if (!(other instanceof AscMoveHbr)) {
			return false;
		}

		AscMoveHbr that = (AscMoveHbr)other;
		return id.equals(that.getAscmoveGkey());

	}

	/**
	 * Method provides Hibernate with a hash code capability for <MetaBean name="AscMove">.
	 * 
	 * @return a hash code suitable for placing the object in a HashSet
	 */
	public int hashCode() {
		Object id = getAscmoveGkey();
		// Uses the identity hash while the gkey is null, so the hash changes once a gkey is set. A
		// move placed in a HashSet or used as a map key before then can no longer be found there
		// afterwards.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}


    /**
     * MetaField| Field specification for automove candidate move
     * MetaField|     description = "Automove candidate move info"
     * MetaField|     attribute_name = "ascmoveGkey"
     * MetaField|     column_name = "ASCMOVE_GKEY"
     * MetaField|     allow_null = "false"
     * MetaField|     mask = "20"
     * MetaField|     enums = ""
     */
    private Long ascmoveGkey;

    public Long getAscmoveGkey() {
        return ascmoveGkey;
    }

    /**
     * Setting or changing the gkey changes equals and hashCode, so do it before putting the move
     * into hash-based collections.
     */
    public void setAscmoveGkey(Long ascmoveGkey) {
        this.ascmoveGkey = ascmoveGkey;
    }

    /**
     * MetaField| Field specification for associated block 
     * MetaField|     description = "associated block"
     * MetaField|     attribute_name = "ascmoveBlockGkey"
     * MetaField|     column_name = "ASCMOVE_BLOCK_GKEY"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     mask = "20"
     * MetaField|     enums = ""
     */
    private Long ascmoveBlockGkey;

    public Long getAscmoveBlockGkey() {
        return ascmoveBlockGkey;
    }

    public void setAscmoveBlockGkey(Long ascmoveBlockGkey) {
        this.ascmoveBlockGkey = ascmoveBlockGkey;
    }

    /**
     * MetaField| Field specification for work instruction
     * MetaField|     description = "work instruction"
     * MetaField|     attribute_name = "ascmoveWorkInstructionGkey"
     * MetaField|     column_name = "ASCMOVE_WORK_INSTRUCTION_GKEY"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     mask = "20"
     * MetaField|     enums = ""
     */
	private Long ascmoveWorkInstructionGkey;

	public Long getAscmoveWorkInstructionGkey() {
		return ascmoveWorkInstructionGkey;
	}

	public void setAscmoveWorkInstructionGkey(Long ascmoveWorkInstructionGkey) {
		this.ascmoveWorkInstructionGkey = ascmoveWorkInstructionGkey;
	}

	/**
	 * MetaField| Move type
	 * MetaField|     description = "move type"
	 * MetaField|     attribute_name = "ascmoveMoveType"
	 * MetaField|     column_name = "ASCMOVE_MOVE_TYPE"
	 * MetaField|     type = "com.talbero.control.business.atoms.ControlAscMoveTypeEnum"
	 * MetaField|     allow_null = "false"
	 * MetaField|     mask = "512"
	 * MetaField|     enums = ""
	 */
	private ControlAscMoveTypeEnum ascmoveMoveType;

	public ControlAscMoveTypeEnum getAscmoveMoveType() {
		return ascmoveMoveType;
	}

	public void setAscmoveMoveType(ControlAscMoveTypeEnum ascmoveMoveType) {
		this.ascmoveMoveType = ascmoveMoveType;
	}

	/**
	 * MetaField| Transfer type for horizontal transport moves. Relevant for CARMG commodity only.
	 * MetaField|     description = "transfer type"
	 * MetaField|     attribute_name = "ascmoveTransferType"
	 * MetaField|     column_name = "ASCMOVE_TRANSFER_TYPE"
	 * MetaField|     type = "com.talbero.control.business.atoms.ControlHorizTransferTypeEnum"
	 * MetaField|     allow_null = "false"
	 * MetaField|     mask = "512"
	 * MetaField|     enums = ""
	 */
	private ControlHorizTransferTypeEnum ascmoveTransferType;

	public ControlHorizTransferTypeEnum getAscmoveTransferType() {
		return ascmoveTransferType;
	}

	/**
	 * The metadata declares this column non-null even though only CARMG moves use it. The setter
	 * itself accepts null.
	 */
	public void setAscmoveTransferType(ControlHorizTransferTypeEnum ascmoveTransferType) {
		this.ascmoveTransferType = ascmoveTransferType;
	}

	/**
     * MetaField| Origin yard stack
     * MetaField|     description = "origin yard stack"
     * MetaField|     attribute_name = "ascmoveOriginYardStackGkey"
     * MetaField|     column_name = "ASCMOVE_ORIG_YARD_STACK_GKEY"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     allow_null = "false"
     * MetaField|     mask = "20"
     * MetaField|     enums = ""
     */
    private Long ascmoveOriginYardStackGkey;

    public Long getAscmoveOriginYardStackGkey() {
		return ascmoveOriginYardStackGkey;
	}

	public void setAscmoveOriginYardStackGkey(Long ascmoveOriginYardStackGkey) {
		this.ascmoveOriginYardStackGkey = ascmoveOriginYardStackGkey;
	}

	/**
     * MetaField| Origin tier
     * MetaField|     description = "origin tier"
     * MetaField|     attribute_name = "ascmoveOriginTier"
     * MetaField|     column_name = "ASCMOVE_ORIG_TIER"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     allow_null = "true"
     * MetaField|     mask = "20"
     * MetaField|     enums = ""
     */
    private Long ascmoveOriginTier;

    /**
     * The metadata allows null here, so check before unboxing to long. The same applies to the
     * destination tier and the sequence index.
     */
    public Long getAscmoveOriginTier() {
		return ascmoveOriginTier;
	}

	public void setAscmoveOriginTier(Long ascmoveOriginTier) {
		this.ascmoveOriginTier = ascmoveOriginTier;
	}

	/**
     * MetaField| Destination yard stack
     * MetaField|     description = "destination yard stack"
     * MetaField|     attribute_name = "ascmoveDestYardStackGkey"
     * MetaField|     column_name = "ASCMOVE_DEST_YARD_STACK_GKEY"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     allow_null = "false"
     * MetaField|     mask = "20"
     * MetaField|     enums = ""
     */
    private Long ascmoveDestYardStackGkey;

    public Long getAscmoveDestYardStackGkey() {
		return ascmoveDestYardStackGkey;
	}

	public void setAscmoveDestYardStackGkey(Long ascmoveDestYardStackGkey) {
		this.ascmoveDestYardStackGkey = ascmoveDestYardStackGkey;
	}

	/**
     * MetaField| Destination tier
     * MetaField|     description = "destination tier"
     * MetaField|     attribute_name = "ascmoveDestTier"
     * MetaField|     column_name = "ASCMOVE_DEST_TIER"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     allow_null = "true"
     * MetaField|     mask = "20"
     * MetaField|     enums = ""
     */
    private Long ascmoveDestTier;

    public Long getAscmoveDestTier() {
		return ascmoveDestTier;
	}

	public void setAscmoveDestTier(Long ascmoveDestTier) {
		this.ascmoveDestTier = ascmoveDestTier;
	}

	/**
     * MetaField| Associated crane
     * MetaField|     description = "associated crane"
     * MetaField|     attribute_name = "ascmoveCraneGkey"
     * MetaField|     column_name = "ASCMOVE_CRANE_GKEY"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     allow_null = "true"
     * MetaField|     mask = "20"
     * MetaField|     enums = ""
     */
    private Long ascmoveCraneGkey;

    public Long getAscmoveCraneGkey() {
		return ascmoveCraneGkey;
	}

	public void setAscmoveCraneGkey(Long ascmoveCraneGkey) {
		this.ascmoveCraneGkey = ascmoveCraneGkey;
	}

	/**
     * MetaField| Order in sequence
     * MetaField|     description = "index in sequence"
     * MetaField|     attribute_name = "ascmoveSequenceIndex"
     * MetaField|     column_name = "ASCMOVE_SEQUENCE_INDEX"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     allow_null = "true"
     * MetaField|     mask = "21"
     * MetaField|     enums = ""
     */
    private Long ascmoveSequenceIndex;

    public Long getAscmoveSequenceIndex() {
		return ascmoveSequenceIndex;
	}

	public void setAscmoveSequenceIndex(Long ascmoveSequenceIndex) {
		this.ascmoveSequenceIndex = ascmoveSequenceIndex;
	}

	/**
     * MetaField| Prediction time horizon when candidate was created
     * MetaField|     description = "time horizon when candidate was created"
     * MetaField|     attribute_name = "ascmoveTimeHorizon"
     * MetaField|     column_name = "ASCMOVE_TIME_HORIZON"
     * MetaField|     type = "com.talbero.control.business.atoms.ControlAscTimeHorizonEnum"
     * MetaField|     allow_null = "false"
     * MetaField|     mask = "21"
     * MetaField|     enums = ""
     */
    private ControlAscTimeHorizonEnum ascmoveTimeHorizon;

    public ControlAscTimeHorizonEnum getAscmoveTimeHorizon() {
		return ascmoveTimeHorizon;
	}

	public void setAscmoveTimeHorizon(ControlAscTimeHorizonEnum ascmoveTimeHorizon) {
		this.ascmoveTimeHorizon = ascmoveTimeHorizon;
	}

	/**
     * MetaField| Time when move should start
     * MetaField|     description = "start time"
     * MetaField|     attribute_name = "ascmoveStartTime"
     * MetaField|     column_name = "ASCMOVE_START_TIME"
     * MetaField|     type = "com.talbero.framework.util.BizCalendar"
     * MetaField|     mask = "100"
     */
    private Date ascmoveStartTime;

    /**
     * Returns the stored Date object itself, and the setter keeps the caller's instance. Changing
     * either object changes this move's time without a setter call. The same holds for every Date
     * field in this class.
     */
    public Date getAscmoveStartTime() {
		return ascmoveStartTime;
	}

	public void setAscmoveStartTime(Date ascmoveStartTime) {
		this.ascmoveStartTime = ascmoveStartTime;
	}

	/**
     * MetaField| Time when move should end
     * MetaField|     description = "end time"
     * MetaField|     attribute_name = "ascmoveEndTime"
     * MetaField|     column_name = "ASCMOVE_END_TIME"
     * MetaField|     type = "com.talbero.framework.util.BizCalendar"
     * MetaField|     mask = "100"
     */
    private Date ascmoveEndTime;

    public Date getAscmoveEndTime() {
		return ascmoveEndTime;
	}

	public void setAscmoveEndTime(Date ascmoveEndTime) {
		this.ascmoveEndTime = ascmoveEndTime;
	}

	/**
     * MetaField| Before this time the underlying work instructions should be checked
     * MetaField|     description = "holistic target start time"
     * MetaField|     attribute_name = "ascmoveHolisticTargetTime"
     * MetaField|     column_name = "ASCMOVE_HOLISTIC_TARGET_TIME"
     * MetaField|     type = "com.talbero.framework.util.BizCalendar"
     * MetaField|     mask = "100"
     */
    private Date ascmoveHolisticTargetTime;

    public Date getAscmoveHolisticTargetTime() {
		return ascmoveHolisticTargetTime;
	}

	public void setAscmoveHolisticTargetTime(final Date ascmoveHolisticTargetTime) {
		this.ascmoveHolisticTargetTime = ascmoveHolisticTargetTime;
	}

	/**
     * MetaField| Move purpose
     * MetaField|     description = "move purpose"
     * MetaField|     attribute_name = "ascmovePurpose"
     * MetaField|     column_name = "ASCMOVE_PURPOSE"
     * MetaField|     type = "com.talbero.argo.business.atoms.WaMovePurposeEnum"
     * MetaField|     mask = "512"
     * MetaField|     enums = ""
     */
	private WaMovePurposeEnum ascmovePurpose;

	public WaMovePurposeEnum getAscmovePurpose() {
		return ascmovePurpose;
	}

	public void setAscmovePurpose(final WaMovePurposeEnum ascmovePurpose) {
		this.ascmovePurpose = ascmovePurpose;
	}

	/**
     * MetaField| Unit associated with move
     * MetaField|     description = "unit"
     * MetaField|     attribute_name = "ascmoveUfvGkey"
     * MetaField|     column_name = "ASCMOVE_UFV_GKEY"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     mask = "20"
     * MetaField|     enums = ""
     */
	private Long ascmoveUfvGkey;

	public Long getAscmoveUfvGkey() {
		return ascmoveUfvGkey;
	}

	public void setAscmoveUfvGkey(final Long ascmoveUfvGkey) {
		this.ascmoveUfvGkey = ascmoveUfvGkey;
	}

	/**
     * MetaField|  Marks if wi should be created to the commodity chain destination
     * MetaField|     description = "create wi to destination"
     * MetaField|     attribute_name = "ascmoveCreateWiToDestination"
     * MetaField|     column_name = "ASCMOVE_CREATE_WI_TO_DESTINATION"
     * MetaField|     type = "java.lang.Boolean"
     * MetaField|     mask = "10"
     */
	private Boolean ascmoveCreateWiToDestination;

	/**
	 * This is a Boolean object that stays null until set, and unboxing null throws
	 * NullPointerException. Compare it with Boolean.TRUE rather than unboxing. The same applies to
	 * ascmoveIsInitiated and ascmovePromoted.
	 */
	public Boolean getAscmoveCreateWiToDestination() {
		return ascmoveCreateWiToDestination;
	}

	public void setAscmoveCreateWiToDestination(final Boolean ascmoveCreateWiToDestination) {
		this.ascmoveCreateWiToDestination = ascmoveCreateWiToDestination;
	}

	/**
     * MetaField|  Expected time of departure from double-faced RTG position to interchange area
     * MetaField|     description = "interchange time"
     * MetaField|     attribute_name = "ascmoveInterchangeTime"
     * MetaField|     column_name = "ASCMOVE_INTERCHANGE_TIME"
     * MetaField|     type = "com.talbero.framework.util.BizCalendar"
     * MetaField|     mask = "100"
     */
	private Date ascmoveInterchangeTime;

	public Date getAscmoveInterchangeTime() {
		return ascmoveInterchangeTime;
	}

	public void setAscmoveInterchangeTime(Date ascmoveInterchangeTime) {
		this.ascmoveInterchangeTime = ascmoveInterchangeTime;
	}

	/**
     * MetaField|  GKEY of associated work instruction for CARMG gates. Either an inbound or outbound trucking WI, depending on move purpose.
     * MetaField|     description = "associated WI"
     * MetaField|     attribute_name = "ascmoveRelatedWiGkey"
     * MetaField|     column_name = "ASCMOVE_RELATED_WI_GKEY"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     mask = "20"
     */
	private Long ascmoveRelatedWiGkey;

	public Long getAscmoveRelatedWiGkey() {
		return ascmoveRelatedWiGkey;
	}

	public void setAscmoveRelatedWiGkey(Long ascmoveRelatedWiGkey) {
		this.ascmoveRelatedWiGkey = ascmoveRelatedWiGkey;
	}

	/**
     * MetaField|  Marks if move is already launched to TOS
     * MetaField|     description = "launched"
     * MetaField|     attribute_name = "ascmoveIsInitiated"
     * MetaField|     column_name = "ASCMOVE_IS_INITIATED"
     * MetaField|     type = "java.lang.Boolean"
     * MetaField|     mask = "10"
     */
	private Boolean ascmoveIsInitiated;

	public Boolean getAscmoveIsInitiated() {
		return ascmoveIsInitiated;
	}

	public void setAscmoveIsInitiated(Boolean ascmoveIsInitiated) {
		this.ascmoveIsInitiated = ascmoveIsInitiated;
	}

	/**
     * MetaField|  GKEY of associated work assignment
     * MetaField|     description = "work assignment"
     * MetaField|     attribute_name = "ascmoveWorkAssignmentGkey"
     * MetaField|     column_name = "ASCMOVE_WORK_ASSIGNMENT_GKEY"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     mask = "20"
     */
	private Long ascmoveWorkAssignmentGkey;

	public Long getAscmoveWorkAssignmentGkey() {
		return ascmoveWorkAssignmentGkey;
	}

	public void setAscmoveWorkAssignmentGkey(Long ascmoveWorkAssignmentGkey) {
		this.ascmoveWorkAssignmentGkey = ascmoveWorkAssignmentGkey;
	}

	/**
     * MetaField|  Diagnostic message
     * MetaField|     description = "message"
     * MetaField|     attribute_name = "ascmoveMessage"
     * MetaField|     column_name = "ASCMOVE_MESSAGE"
     * MetaField|     type = "java.lang.String"
     * MetaField|     mask = "255"
     */
	private String ascmoveMessage;

	public String getAscmoveMessage() {
		return ascmoveMessage;
	}

	public void setAscmoveMessage(String ascmoveMessage) {
		this.ascmoveMessage = ascmoveMessage;
	}

	/**
     * MetaField|  Component id in which it was created
     * MetaField|     description = "component id"
     * MetaField|     attribute_name = "ascmoveComponentId"
     * MetaField|     column_name = "ASCMOVE_COMPONENT_ID"
     * MetaField|     type = "java.lang.String"
     * MetaField|     mask = "20"
     */
	private String ascmoveComponentId;

	public String getAscmoveComponentId() {
		return ascmoveComponentId;
	}

	public void setAscmoveComponentId(String ascmoveComponentId) {
		this.ascmoveComponentId = ascmoveComponentId;
	}

	/**
     * MetaField|  Marks if move has been promoted to TOS
     * MetaField|     description = "promoted"
     * MetaField|     attribute_name = "ascmovePromoted"
     * MetaField|     column_name = "ASCMOVE_PROMOTED"
     * MetaField|     type = "java.lang.Boolean"
     * MetaField|     mask = "10"
     */
	private Boolean ascmovePromoted;

	public Boolean getAscmovePromoted() {
		return ascmovePromoted;
	}

	public void setAscmovePromoted(Boolean ascmovePromoted) {
		this.ascmovePromoted = ascmovePromoted;
	}

	/**
     * MetaField|  Snapshot time that prediction was based on
     * MetaField|     description = "snapshot time"
     * MetaField|     attribute_name = "ascmoveSnapshotTime"
     * MetaField|     column_name = "ASCMOVE_SNAPSHOT_TIME"
     * MetaField|     type = "com.talbero.framework.util.BizCalendar"
     * MetaField|     mask = "100"
     */
	private Date ascmoveSnapshotTime;

	public Date getAscmoveSnapshotTime() {
		return ascmoveSnapshotTime;
	}

	public void setAscmoveSnapshotTime(Date ascmoveSnapshotTime) {
		this.ascmoveSnapshotTime = ascmoveSnapshotTime;
	}

	/**
     * MetaField|  Transport CHE id
     * MetaField|     description = "transport che id"
     * MetaField|     attribute_name = "ascmoveTransportCheId"
     * MetaField|     column_name = "ASCMOVE_TRANSPORT_CHE_ID"
     * MetaField|     type = "java.lang.String"
     * MetaField|     mask = "20"
     */
	private String  ascmoveTransportCheId;

	public String getAscmoveTransportCheId() {
		return ascmoveTransportCheId;
	}

	public void setAscmoveTransportCheId(String ascmoveTransportCheId) {
		this.ascmoveTransportCheId = ascmoveTransportCheId;
	}

	/**
     * MetaField|  Candiate move that must be done before this move
     * MetaField|     description = "depends on"
     * MetaField|     attribute_name = "ascmoveDependsOnMove"
     * MetaField|     column_name = "ASCMOVE_DEPENDS_ON_MOVE"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     mask = "20"
     */
	private Long ascmoveDependsOnMove;

	/**
	 * Holds only the gkey of the prerequisite move, not the move object.
	 */
	public Long getAscmoveDependsOnMove() {
		return ascmoveDependsOnMove;
	}

	public void setAscmoveDependsOnMove(Long ascmoveDependsOnMove) {
		this.ascmoveDependsOnMove = ascmoveDependsOnMove;
	}

	/**
     * MetaField|  Container id 
     * MetaField|     description = "container_id"
     * MetaField|     attribute_name = "ascmoveContainerId"
     * MetaField|     column_name = "ASCMOVE_CONTAINER_ID"
     * MetaField|     type = "java.lang.String"
     * MetaField|     mask = "20"
     */
	private String ascmoveContainerId;

	public String getAscmoveContainerId() {
		return ascmoveContainerId;
	}

	public void setAscmoveContainerId(String ascmoveContainerId) {
		this.ascmoveContainerId = ascmoveContainerId;
	}

	/**
     * MetaField|  Block name
     * MetaField|     description = "block name"
     * MetaField|     attribute_name = "ascmoveBlockName"
     * MetaField|     column_name = "ASCMOVE_BLOCK_NAME"
     * MetaField|     type = "java.lang.String"
     * MetaField|     mask = "255"
     */
	private String ascmoveBlockName;

	public String getAscmoveBlockName() {
		return ascmoveBlockName;
	}

	public void setAscmoveBlockName(String ascmoveBlockName) {
		this.ascmoveBlockName = ascmoveBlockName;
	}

	/**
     * MetaField|  Crane name
     * MetaField|     description = "crane name"
     * MetaField|     attribute_name = "ascmoveCraneShortName"
     * MetaField|     column_name = "ASCMOVE_CRANE_SHORT_NAME"
     * MetaField|     type = "java.lang.String"
     * MetaField|     mask = "30"
     */
	private String ascmoveCraneShortName;

	public String getAscmoveCraneShortName() {
		return ascmoveCraneShortName;
	}

	public void setAscmoveCraneShortName(String ascmoveCraneShortName) {
		this.ascmoveCraneShortName = ascmoveCraneShortName;
	}

	/**
     * MetaField|  GKEY of DB entry where historical stats are stored about this job
     * MetaField|     description = "decking history"
     * MetaField|     attribute_name = "ascmoveDeckingHistoryGkey"
     * MetaField|     column_name = "ASCMOVE_DECKING_HISTORY_GKEY"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     allow_null = "true"
     * MetaField|     mask = "20"
     * MetaField|     enums = ""
     */
	private Long ascmoveDeckingHistoryGkey;

	public Long getAscmoveDeckingHistoryGkey() {
		return ascmoveDeckingHistoryGkey;
	}

	public void setAscmoveDeckingHistoryGkey(Long ascmoveDeckingHistoryGkey) {
		this.ascmoveDeckingHistoryGkey = ascmoveDeckingHistoryGkey;
	}

	/**
     * MetaField|  GKEY of DB entry where historical stats are stored about this job (the twinlift companion entry)
     * MetaField|     description = "decking history twin"
     * MetaField|     attribute_name = "ascmoveDeckingHistoryTwinGkey"
     * MetaField|     column_name = "ASCMOVE_HISTORY_TWIN_GKEY"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     allow_null = "true"
     * MetaField|     mask = "20"
     * MetaField|     enums = ""
     */
	private Long ascmoveDeckingHistoryTwinGkey;

	public Long getAscmoveDeckingHistoryTwinGkey() {
		return ascmoveDeckingHistoryTwinGkey;
	}

	public void setAscmoveDeckingHistoryTwinGkey(Long ascmoveDeckingHistoryTwinGkey) {
		this.ascmoveDeckingHistoryTwinGkey = ascmoveDeckingHistoryTwinGkey;
	}

	/**
     * MetaField|  GKEY of associated twin lift work instruction
     * MetaField|     description = "twinlift WI"
     * MetaField|     attribute_name = "ascmoveTwinLiftWiGkey"
     * MetaField|     column_name = "ASCMOVE_TWIN_LIFT_WI_GKEY"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     mask = "20"
     */
	private Long ascmoveTwinLiftWiGkey;

	/**
	 * The ascmoveTwinLift fields describe the second unit of a twin lift. They parallel the main
	 * unit's container id, yard stacks and ufv gkey and are set independently of them.
	 */
	public Long getAscmoveTwinLiftWiGkey() {
		return ascmoveTwinLiftWiGkey;
	}

	public void setAscmoveTwinLiftWiGkey(Long ascmoveTwinLiftWiGkey) {
		this.ascmoveTwinLiftWiGkey = ascmoveTwinLiftWiGkey;
	}

	/**
     * MetaField|  Twin lift underlying unit container id 
     * MetaField|     description = "twin lift container_id"
     * MetaField|     attribute_name = "ascmoveTwinLiftContainerId"
     * MetaField|     column_name = "ASCMOVE_TWIN_LIFT_CONTAINER_ID"
     * MetaField|     type = "java.lang.String"
     * MetaField|     mask = "20"
     */
	private String ascmoveTwinLiftContainerId;

	public String getAscmoveTwinLiftContainerId() {
		return ascmoveTwinLiftContainerId;
	}

	public void setAscmoveTwinLiftContainerId(String ascmoveTwinLiftContainerId) {
		this.ascmoveTwinLiftContainerId = ascmoveTwinLiftContainerId;
	}

	/**
     * MetaField|  Twin lift underlying unit origin yard stack
     * MetaField|     description = "origin yard stack for twin lift"
     * MetaField|     attribute_name = "ascmoveTwinLiftOrigYardStackGkey"
     * MetaField|     column_name = "ASCMOVE_TL_ORIG_YARD_STACK_GKEY"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     allow_null = "false"
     * MetaField|     mask = "20"
     * MetaField|     enums = ""
     */
    private Long ascmoveTwinLiftOrigYardStackGkey;

    public Long getAscmoveTwinLiftOrigYardStackGkey() {
		return ascmoveTwinLiftOrigYardStackGkey;
	}

	public void setAscmoveTwinLiftOrigYardStackGkey(Long ascmoveTwinLiftOrigYardStackGkey) {
		this.ascmoveTwinLiftOrigYardStackGkey = ascmoveTwinLiftOrigYardStackGkey;
	}

	/**
     * MetaField|  Twin lift underlying unit destination yard stack
     * MetaField|     description = "destination yard stack for twin lift"
     * MetaField|     attribute_name = "ascmoveTwinLiftDestYardStackGkey"
     * MetaField|     column_name = "ASCMOVE_TL_DEST_YARD_STACK_GKEY"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     allow_null = "true"
     * MetaField|     mask = "20"
     * MetaField|     enums = ""
     */
    private Long ascmoveTwinLiftDestYardStackGkey;

    public Long getAscmoveTwinLiftDestYardStackGkey() {
		return ascmoveTwinLiftDestYardStackGkey;
	}

	public void setAscmoveTwinLiftDestYardStackGkey(Long ascmoveTwinLiftDestYardStackGkey) {
		this.ascmoveTwinLiftDestYardStackGkey = ascmoveTwinLiftDestYardStackGkey;
	}

	/**
     * MetaField|  Twin lift underlying unit
     * MetaField|     description = "twin lift underlying unit"
     * MetaField|     attribute_name = "ascmoveTwinLiftUfvGkey"
     * MetaField|     column_name = "ASCMOVE_TWIN_LIFT_UFV_GKEY"
     * MetaField|     type = "java.lang.Long"
     * MetaField|     mask = "20"
     */
	private Long ascmoveTwinLiftUfvGkey;

	public Long getAscmoveTwinLiftUfvGkey() {
		return ascmoveTwinLiftUfvGkey;
	}

	public void setAscmoveTwinLiftUfvGkey(Long ascmoveTwinLiftUfvGkey) {
		this.ascmoveTwinLiftUfvGkey = ascmoveTwinLiftUfvGkey;
	}

	/**
     * MetaField|  Yard where move
     * MetaField|     description = "yard"
     * MetaField|     attribute_name = "ascmoveYard"
     * MetaField|     column_name = "ASCMOVE_YARD_GKEY"
     * MetaField|     mask = "20"
     * MetaField|     type = "com.talbero.argo.business.model.Yard"
     */
	private Yard ascmoveYard;

	/**
	 * The only single-valued association kept as an entity reference rather than a gkey.
	 */
	public Yard getAscmoveYard() {
		return ascmoveYard;
	}

	public void setAscmoveYard(final Yard ascmoveYard) {
		this.ascmoveYard = ascmoveYard;
	}


	/**
     * MetaField|   Related move steps
     * MetaField|     description = "move steps"
     * MetaField|     attribute_name = "ascmoveMoveSteps"
     * MetaField|     relation_type = "o2m"
     * MetaField|     inverse_field = "ascmvstId"
     * MetaField|     child_type = "com.talbero.control.business.asc.hbr.AscMoveStepHbr"
     * MetaField|     binding_career = "eager"
     * MetaField|     caching = "nonstrict-read-write"
    */
     private Set ascmoveMoveSteps;

    /**
     * This is a raw Set whose elements are AscMoveStepHbr according to the metadata, so callers
     * must cast. It is the live collection, so adding or removing elements changes this move's
     * steps.
     */
    public Set getAscmoveMoveSteps() {
    	return this.ascmoveMoveSteps;
    }
    public void setAscmoveMoveSteps(final Set passedSet) {
    	this.ascmoveMoveSteps = passedSet;
    }
}
