/*
 * Declares the control module's settings as shared public constants, each built once when the
 * class is first initialized, so every reader of a field gets the same object. Three kinds are
 * used: boolean settings, long settings and coded settings whose value is one of a fixed list of
 * strings. Every setting passes "CONTROL" and "AUTOMATION" as its first two arguments, its own
 * field name as the third and a three-digit code as the fourth. Plain string constants sit next to
 * each coded setting and name the choices it accepts, so other code can refer to a choice by
 * constant rather than by literal. If any constructor call below throws, the whole class fails to
 * initialize and none of the settings can be read.
 */
package com.talbero.control;

import com.talbero.framework.configuration.BooleanConfig;
import com.talbero.framework.configuration.CodedConfig;
import com.talbero.framework.configuration.LongConfig;

/**
 * Holds only static members. The codes run from "001" to "043" and no two fields declare the same
 * code; "017", "024", "041" and "042" are not taken by any field here.
 */
public class ControlConfig
{

	/**
	 * Private and empty, so no other class can write new ControlConfig(); the fields are reached
	 * only through the class name.
	 */
	private ControlConfig() {}

	/**
	 * Argument order for each LongConfig here: the two shared strings, the field name as a string,
	 * the code, then three longs, two small ints, null, a string such as "3.02", and three more
	 * trailing arguments (nulls here). In every LongConfig in this class the first long lies
	 * within the span of the next two. Here that is 60 within 10 to 99999, so a new first value
	 * should keep to that span.
	 */
	public static final LongConfig	OUTOFSERVICE_AGV_TIMEOUT                                 = new LongConfig(	"CONTROL",
																																																						"AUTOMATION",
																																																						"OUTOFSERVICE_AGV_TIMEOUT",
																																																						"001",
																																																						60L,
																																																						10L,
																																																						99999L,
																																																						5,
																																																						1,
																																																						null,
																																																						"3.02",
																																																						null,
																																																						null, null);

	/**
	 * The longs are 86400, 0 and 99999. 86400 is the largest first long in the class and still
	 * stays under the third long.
	 */
	public static final LongConfig	CONTROL_QC_IDENTIFICATION_TIMEOUT                        = new LongConfig(	"CONTROL",
																																																						"AUTOMATION",
																																																						"CONTROL_QC_IDENTIFICATION_TIMEOUT",
																																																						"002",
																																																						86400L,
																																																						0L,
																																																						99999L,
																																																						5,
																																																						1,
																																																						null,
																																																						"3.02",
																																																						null,
																																																						null, null);

	/**
	 * Same layout as the two settings above, with longs 600, 0 and 99999 and ints 5 and 1.
	 */
	public static final LongConfig	CONTROL_AGV_SCHEDULER_QUARANTINE_TIMEOUT                 = new LongConfig(	"CONTROL",
																																																						"AUTOMATION",
																																																						"CONTROL_AGV_SCHEDULER_QUARANTINE_TIMEOUT",
																																																						"003",
																																																						600L,
																																																						0L,
																																																						99999L,
																																																						5,
																																																						1,
																																																						null,
																																																						"3.02",
																																																						null,
																																																						null, null);

	/**
	 * A BooleanConfig has a single boolean, here true, where a LongConfig has its three longs.
	 * Every later argument keeps the LongConfig order: two ints, null, a string, then three
	 * trailing arguments.
	 */
	public static final BooleanConfig CONTROL_SYSTEM_BYPASS_UNPLANNED_DISCHARGE                = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"CONTROL_SYSTEM_BYPASS_UNPLANNED_DISCHARGE",
																																																									"004",
																																																									true,
																																																									5,
																																																									1,
																																																									null,
																																																									"3.02",
																																																									null,
																																																									null, null);
	/**
	 * From this setting on, most settings pass the ints 4 and 2 instead of 5 and 1. The exceptions
	 * are codes 022, 023 and 037, which keep 5 and 1; code 032, which passes 1 and 1; and code
	 * 038, which passes 3 and 2. Check this list before copying a neighbour's arguments.
	 */
	public static final BooleanConfig CONTROL_TWINS_WITH_DIFF_DOORS_REQUIRES_TWO_WA           = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"CONTROL_TWINS_WITH_DIFF_DOORS_REQUIRES_TWO_WA",
																																																									"005",
																																																									false,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.02",
																																																									null,
																																																									null, null);
	/**
	 * Codes 006 through 011 all pass the boolean true, the ints 4 and 2 and the string "3.02.39".
	 * They differ only in field name and code, so a new entry copied from one of them needs both
	 * of those changed.
	 */
	public static final BooleanConfig CONTROL_TZ_DECKER_PERFORMANCE_SHORTCUTS                 = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"CONTROL_TZ_DECKER_PERFORMANCE_SHORTCUTS",
																																																									"006",
																																																									true,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.02.39",
																																																									null,
																																																									null, null);
	/**
	 * Third string must stay equal to the field name, as in every setting here. Renaming one
	 * without the other breaks that match.
	 */
	public static final BooleanConfig CONTROL_HANDLE_SOFT_DISPATCH_VALIDATION_FAILURE         = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"CONTROL_HANDLE_SOFT_DISPATCH_VALIDATION_FAILURE",
																																																									"007",
																																																									true,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.02.39",
																																																									null,
																																																									null, null);
	/**
	 * Code "008" follows "007" directly. Codes in this block rise by one per field in declaration
	 * order.
	 */
	public static final BooleanConfig CONTROL_CHE_PRECEDENCE_VALIDATE_DISPATCH                = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"CONTROL_CHE_PRECEDENCE_VALIDATE_DISPATCH",
																																																									"008",
																																																									true,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.02.39",
																																																									null,
																																																									null, null);
	/**
	 * Boolean true, with the same ints and trailing arguments as the block of settings around it.
	 */
	public static final BooleanConfig TRANSFER_TYPE_VALIDATE_DISPATCH                         = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"TRANSFER_TYPE_VALIDATE_DISPATCH",
																																																									"009",
																																																									true,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.02.39",
																																																									null,
																																																									null, null);
	/**
	 * Code "010". This is the first code in the class with three significant digits' worth of
	 * padding, "0" then "10", so later codes keep the three-character width.
	 */
	public static final BooleanConfig PB_RANGE_ALLOCATION_STATUS_VALIDATE_DISPATCH            = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"PB_RANGE_ALLOCATION_STATUS_VALIDATE_DISPATCH",
																																																									"010",
																																																									true,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.02.39",
																																																									null,
																																																									null, null);
	/**
	 * Last of the six settings sharing true, 4, 2 and "3.02.39". Code "011" is the highest code
	 * before the first long setting that uses those ints.
	 */
	public static final BooleanConfig TRANSFER_CLAIM_MANAGER_VALIDATE_DISPATCH                = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"TRANSFER_CLAIM_MANAGER_VALIDATE_DISPATCH",
																																																									"011",
																																																									true,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.02.39",
																																																									null,
																																																									null, null);
	/**
	 * Longs 30, 1 and 3650. Code 035 further down shares the 1 to 3650 span but passes 7 as its
	 * first long.
	 */
	public static final LongConfig	CONTROL_PURGE_TRIP_AND_TRANSFER_HISTORY                  = new LongConfig(	"CONTROL",
																																																						"AUTOMATION",
																																																						"CONTROL_PURGE_TRIP_AND_TRANSFER_HISTORY",
																																																						"012",
																																																						30L,
																																																						1L,
																																																						3650L,
																																																						4,
																																																						2,
																																																						null,
																																																						"3.02.39",
																																																						null,
																																																						null, null);
	/**
	 * Boolean true, with 4 and 2. The string argument differs from the block above ("3.02.41").
	 */
	public static final BooleanConfig CONTROL_TZ_DECKER_TWIN_DOOR_DIRECTIONS                  = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"CONTROL_TZ_DECKER_TWIN_DOOR_DIRECTIONS",
																																																									"013",
																																																									true,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.02.41",
																																																									null,
																																																									null, null);
	/**
	 * Boolean false. Together with code 005 it is one of the few settings so far that pass false.
	 */
	public static final BooleanConfig CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY                    = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY",
																																																									"014",
																																																									false,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.2",
																																																									null,
																																																									null, null);
	/**
	 * Boolean true with 4 and 2. This is the last setting before the one that the alias below
	 * points at.
	 */
	public static final BooleanConfig CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL                   = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL",
																																																									"015",
																																																									true,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.2",
																																																									null,
																																																									null, null);
	/**
	 * The commented alias field below holds this very object, so both names read one setting.
	 * Because that alias initializer names this field, it must stay declared after this line;
	 * moving it above is an illegal forward reference and does not compile. No field takes code
	 * 017.
	 */
	public static final BooleanConfig CONTROL_RESUME_AHT_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH  = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"CONTROL_RESUME_AHT_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH",
																																																									"016",
																																																									false,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.4",
																																																									null,
																																																									null, null);

	/**
	 * The name that the AHT setting above is also set under: resuming an automated ITV's (AHT's) auto
	 * dispatch after a manual dispatch. The same setting, not a second one.
	 */
	public static final BooleanConfig CONTROL_RESUME_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH = CONTROL_RESUME_AHT_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH;

	/**
	 * Code "018" follows the alias, which has no code of its own. Boolean true.
	 */
	public static final BooleanConfig TZ_DECKER_USES_ASCENDING_LANE_ORDER                     = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"TZ_DECKER_USES_ASCENDING_LANE_ORDER",
																																																									"018",
																																																									true,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.5.D",
																																																									null,
																																																									null, null);
	/**
	 * Boolean false with 4 and 2. It shares its string argument "3.4" with code 016 above.
	 */
	public static final BooleanConfig CONTROL_RESUME_AYC_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH  = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"CONTROL_RESUME_AYC_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH",
																																																									"019",
																																																									false,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.4",
																																																									null,
																																																									null, null);
	/**
	 * Boolean false with 4 and 2. Codes 020, 021, 025, 026 and 027 all pass false.
	 */
	public static final BooleanConfig CONTROL_TRANSFER_TO_RACK_WHEN_NO_ASC_DISPATCHED_FOR_DI_TRANSFER               = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"CONTROL_TRANSFER_TO_RACK_WHEN_NO_ASC_DISPATCHED_FOR_DI_TRANSFER",
																																																									"020",
																																																									false,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.5",
																																																									null,
																																																									null, null);
	/**
	 * Boolean false with ints 4 and 2. Code "021" sits directly after "020".
	 */
	public static final BooleanConfig CONTROL_CHANGE_ASC_DISPATCH_FROM_RACK_TO_DIRECT_TRANSFER = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"CONTROL_CHANGE_ASC_DISPATCH_FROM_RACK_TO_DIRECT_TRANSFER",
																																																									"021",
																																																									false,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.5",
																																																									null,
																																																									null, null);

	/**
	 * The only setting whose argument after its "3.5" string is a second string, "3.8". Every
	 * other setting passes null in that place. It also keeps the ints 5 and 1.
	 */
	public static final BooleanConfig CONTROL_AGV_LOAD_SWAP_AT_ASC                             = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"CONTROL_AGV_LOAD_SWAP_AT_ASC",
																																																									"022",
																																																									true,
																																																									5,
																																																									1,
																																																									null,
																																																									"3.5",
																																																									"3.8",
																																																									null, null);
	
	/**
	 * Written on one line, but the arguments follow the same order as the multi-line BooleanConfig
	 * calls: boolean false, ints 5 and 1, null, "3.4", then three nulls. Code "023" is followed by
	 * "025"; "024" is not used.
	 */
	public static final BooleanConfig CONTROL_ASH_QUEUE_NEXT_ORDER=new BooleanConfig("CONTROL", "AUTOMATION", "CONTROL_ASH_QUEUE_NEXT_ORDER", "023", false, 5, 1, null, "3.4", null, null, null);

	/**
	 * Boolean false with 4 and 2. Code "025" resumes the sequence after the gap at "024".
	 */
	public static final BooleanConfig CONTROL_CHANGE_ASC_DISPATCH_FROM_DIRECT_TRANSFER_TO_RACK = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"CONTROL_CHANGE_ASC_DISPATCH_FROM_DIRECT_TRANSFER_TO_RACK",
																																																									"025",
																																																									false,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.5",
																																																									null,
																																																									null, null);
	/**
	 * Boolean false with ints 4 and 2, code "026".
	 */
	public static final BooleanConfig CONTROL_CHE_DISPATCH_VALIDATION_TO_CONTAINER_OCCUPIED_RACK_TP = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"CONTROL_CHE_DISPATCH_VALIDATION_TO_CONTAINER_OCCUPIED_RACK_TP",
																																																									"026",
																																																									false,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.5",
																																																									null,
																																																									null, null);

	/**
	 * Boolean false with 4 and 2. This is the last BooleanConfig before the coded RTG sequencer
	 * settings.
	 */
	public static final BooleanConfig REDISPATCH_AGV_TO_DIRECT_TRANSFER_AFTER_ABORT_WITH_NO_LIFT_CAPABILITY = new BooleanConfig(	"CONTROL",
																																																									"AUTOMATION",
																																																									"REDISPATCH_AGV_TO_DIRECT_TRANSFER_AFTER_ABORT_WITH_NO_LIFT_CAPABILITY",
																																																									"027",
																																																									false,
																																																									4,
																																																									2,
																																																									null,
																																																									"3.5",
																																																									null,
																																																									null, null);

	/**
	 * The choice given as the coded setting's string argument just before its array, and also the
	 * first entry in that array.
	 */
	public static final String CONTROL_RTG_SEQUENCER_SORT_STRATEGY_ARRIVAL_TIME = "ARRIVAL_TIME";
	/**
	 * Second of the five accepted choices, listed in the array in the same order as these
	 * constants.
	 */
	public static final String CONTROL_RTG_SEQUENCER_SORT_STRATEGY_PRIORITY = "PRIORITY";
	/**
	 * Third accepted choice for CONTROL_RTG_SEQUENCER_SORT_STRATEGY.
	 */
	public static final String CONTROL_RTG_SEQUENCER_SORT_STRATEGY_MOVEKIND_EMT = "MOVEKIND_EMT";
	/**
	 * Fourth accepted choice. Adding a choice takes both a new constant here and a new entry in
	 * the array below.
	 */
	public static final String CONTROL_RTG_SEQUENCER_SORT_STRATEGY_MOVEKIND_SEQ = "MOVEKIND_SEQ";
	/**
	 * Fifth and last accepted choice in the array.
	 */
	public static final String CONTROL_RTG_SEQUENCER_SORT_STRATEGY_MOVEKIND_TTDT = "MOVEKIND_TTDT";
	/**
	 * CodedConfig argument order: the two shared strings, the name, the code "028", a boolean
	 * false, a string that is one of the array's members (ARRIVAL_TIME), the array of all five
	 * choices, ints 4 and 2, then a one-element array {"AUTO_RTG"} where boolean settings mostly
	 * pass null, followed by a string and three nulls.
	 */
	public static final CodedConfig CONTROL_RTG_SEQUENCER_SORT_STRATEGY = new CodedConfig(	"CONTROL", "AUTOMATION", "CONTROL_RTG_SEQUENCER_SORT_STRATEGY", "028", false, CONTROL_RTG_SEQUENCER_SORT_STRATEGY_ARRIVAL_TIME, new String[]{CONTROL_RTG_SEQUENCER_SORT_STRATEGY_ARRIVAL_TIME, CONTROL_RTG_SEQUENCER_SORT_STRATEGY_PRIORITY, CONTROL_RTG_SEQUENCER_SORT_STRATEGY_MOVEKIND_EMT, CONTROL_RTG_SEQUENCER_SORT_STRATEGY_MOVEKIND_SEQ, CONTROL_RTG_SEQUENCER_SORT_STRATEGY_MOVEKIND_TTDT}, 4, 2,new String[]{"AUTO_RTG"}, "3.7", null, null, null);

	/**
	 * First of the two choices, and the string passed before the array in the coded setting below.
	 */
	public static final String CONTROL_RTG_SEQUENCER_TZ_ARRIVAL_TRANSFER_POINT = "TRANSFER_POINT";
	/**
	 * Second accepted choice; the array below lists exactly these two constants.
	 */
	public static final String CONTROL_RTG_SEQUENCER_TZ_ARRIVAL_TRANSFER_ZONE = "TRANSFER_ZONE";
	/**
	 * Same layout as code 028, but with only two choices. Its string argument TRANSFER_POINT is
	 * the array's first member.
	 */
	public static final CodedConfig CONTROL_RTG_SEQUENCER_TZ_ARRIVAL = new CodedConfig(	"CONTROL", "AUTOMATION", "CONTROL_RTG_SEQUENCER_TZ_ARRIVAL", "029", false, CONTROL_RTG_SEQUENCER_TZ_ARRIVAL_TRANSFER_POINT, new String[]{CONTROL_RTG_SEQUENCER_TZ_ARRIVAL_TRANSFER_POINT, CONTROL_RTG_SEQUENCER_TZ_ARRIVAL_TRANSFER_ZONE}, 4, 2,new String[]{"AUTO_RTG"}, "3.8", null, null, null);

	/**
	 * One-line BooleanConfig in the usual order: boolean false, ints 4 and 2, null, "3.8", three
	 * nulls.
	 */
	public static final BooleanConfig CONTROL_USE_CHE_DISPATCHER_FOR_AGV_RECHARGING  			= new BooleanConfig("CONTROL", "AUTOMATION", "CONTROL_USE_CHE_DISPATCHER_FOR_AGV_RECHARGING", "030", false, 4, 2, null, "3.8", null, null, null);
	/**
	 * Boolean true; the extra space after "AUTOMATION", does not change the arguments.
	 */
	public static final BooleanConfig ENABLE_AUTOMATED_QC_PLUMB_HANDLING                        = new BooleanConfig("CONTROL", "AUTOMATION",  "ENABLE_AUTOMATED_QC_PLUMB_HANDLING", "031", true, 4, 2, null, "3.8", null, null, null);

	/**
	 * The only setting in the class passing the ints 1 and 1. Boolean true.
	 */
	public static final BooleanConfig  STOP_N4_IF_CONTROL_ESB_CONFIG_NOT_INITIALIZED            = new BooleanConfig("CONTROL", "AUTOMATION",  "STOP_N4_IF_CONTROL_ESB_CONFIG_NOT_INITIALIZED", "032", true, 1, 1, null, "3.8", null, null, null);
	/**
	 * Boolean false with ints 4 and 2, code "033".
	 */
	public static final BooleanConfig CONTROL_REEFER_MECHANIC_STACK_STATUS_MEN_WORKING                  = new BooleanConfig("CONTROL", "AUTOMATION", "CONTROL_REEFER_MECHANIC_STACK_STATUS_MEN_WORKING", "033", false, 4, 2, null, "3.8", null, null, null);
	/**
	 * The only BooleanConfig with a string array, here of one element, in the slot every other
	 * boolean setting leaves null.
	 */
	public static final BooleanConfig  CONTROL_PROCESS_PARTIALLY_IDENTIFIED_DISCH                          = new BooleanConfig("CONTROL", "AUTOMATION", "CONTROL_PROCESS_PARTIALLY_IDENTIFIED_DISCH", "034", false, 4, 2, new String[] {"KALMAR_EAI_AUTOSTRAD"}, "3.8", null, null, null);
	/**
	 * Longs 7, 1 and 3650, the same span as code 012 but a smaller first value.
	 */
	public static final LongConfig    CONTROL_PURGE_LANE_CHANGE_PLAN_RETAIN                    = new LongConfig("CONTROL", "AUTOMATION", "CONTROL_PURGE_LANE_CHANGE_PLAN_RETAIN", "035", 7L, 1L, 3650L, 4, 2, null, "3.8", null, null, null);

	/**
	 * Boolean false with 4 and 2, code "036".
	 */
	public static final BooleanConfig SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB                   = new BooleanConfig("CONTROL", "AUTOMATION", "SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB", "036", false, 4, 2, null, "3.8", null, null, null);
	/**
	 * Boolean true. One of the three later settings that keep the ints 5 and 1.
	 */
	public static final BooleanConfig RAS_VALIDATE_RAILCAR_PINS                                         = new BooleanConfig("CONTROL", "AUTOMATION", "RAS_VALIDATE_RAILCAR_PINS", "037", true, 5, 1, null, "3.8", null, null, null);

	/**
	 * Longs 1, 1 and 7: the first long equals the lower end, and 1 to 7 is the narrowest span of
	 * any LongConfig here. The ints 3 and 2 appear in no other setting.
	 */
	public static final LongConfig  CONTROL_PURGE_ITV_MOVE_RETAIN = new LongConfig("CONTROL", "AUTOMATION", "CONTROL_PURGE_ITV_MOVE_RETAIN", "038", 1L, 1L, 7L, 3, 2, null, "3.8", null, null, null);

	/**
	 * The weight margin, in kg, within which units may be swapped: the larger of this and the
	 * percentage of the unit's weight in CONTROL_MARGIN_PERCENTAGE_FOR_UNIT_SWAPPING_TOLERANCE. No
	 * caller implies a default, so it is 0: no margin unless set.
	 */
	public static final LongConfig  CONTROL_MARGIN_WEIGHT_FOR_UNIT_SWAPPING_TOLERANCE = new LongConfig("CONTROL", "AUTOMATION", "CONTROL_MARGIN_WEIGHT_FOR_UNIT_SWAPPING_TOLERANCE", "039", 0L, 0L, 99999L, 4, 2, null, "3.8", null, null, null);

	/**
	 * The percentage of a unit's weight within which units may be swapped, when that gives more than
	 * CONTROL_MARGIN_WEIGHT_FOR_UNIT_SWAPPING_TOLERANCE. No caller implies a default, so it is 0: no
	 * margin unless set.
	 */
	public static final LongConfig  CONTROL_MARGIN_PERCENTAGE_FOR_UNIT_SWAPPING_TOLERANCE = new LongConfig("CONTROL", "AUTOMATION", "CONTROL_MARGIN_PERCENTAGE_FOR_UNIT_SWAPPING_TOLERANCE", "040", 0L, 0L, 100L, 4, 2, null, "3.8", null, null, null);

	/**
	 * One of the three choices for code 043. It is listed first in the array but is not the string
	 * passed before it.
	 */
	public static final String CONTROL_AHT_SWAP_AT_YC_DO_NOT_ALLOW = "DO_NOT_ALLOW";
	/**
	 * The choice passed as the coded setting's string argument; it is the middle entry of the
	 * array.
	 */
	public static final String CONTROL_AHT_SWAP_AT_YC_CANCEL_CURRENT_AHT_WA = "CANCEL_CURRENT_AHT_WA";
	/**
	 * Third accepted choice, last in the array below.
	 */
	public static final String CONTROL_AHT_SWAP_AT_YC_REUSE_CURRENT_AHT_WA = "REUSE_CURRENT_AHT_WA";
	/**
	 * Unlike the two RTG sequencer settings, its string argument is the array's middle entry, not
	 * its first. It also lists three entries, "AUTO_RTG", "AGV" and "ASC", in the slot where the
	 * RTG settings list one. No field uses codes 041 or 042.
	 */
	public static final CodedConfig CONTROL_AHT_SWAP_AT_YC = new CodedConfig(	"CONTROL", "AUTOMATION", "CONTROL_AHT_SWAP_AT_YC", "043", false, CONTROL_AHT_SWAP_AT_YC_CANCEL_CURRENT_AHT_WA, new String[]{CONTROL_AHT_SWAP_AT_YC_DO_NOT_ALLOW, CONTROL_AHT_SWAP_AT_YC_CANCEL_CURRENT_AHT_WA, CONTROL_AHT_SWAP_AT_YC_REUSE_CURRENT_AHT_WA}, 4, 2,new String[]{"AUTO_RTG", "AGV", "ASC"}, "3.8", null, null, null);

}
