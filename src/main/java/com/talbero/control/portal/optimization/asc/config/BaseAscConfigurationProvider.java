/*
 * Supplies the default settings for the ASC optimisation model: fixed counts, flags and time
 * windows in seconds, crane kinematic constants, an ordered list of move category predicates, and
 * penalty tables keyed by those category names. Several values are chained through overridable
 * methods, so a subclass that changes getAscInitiatedMoveTimeFrame also moves the preposition
 * window and the grand model end. The three profile-based penalty getters switch on
 * getPenaltyProfile and delegate to protected helpers that a subclass can override. The path
 * getters probe the local filesystem and system properties at call time and fall back to "." or
 * the JVM class path.
 */
package com.talbero.control.portal.optimization.asc.config;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.carina.diagnostic.business.NodeConfig;
import com.talbero.control.business.asc.reader.IAscModelReaderComponent;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.swap.itvatyc.IItvSwapAtYcConfig;
import com.talbero.control.portal.optimization.asc.calculators.BasicAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.MoveCategoryPredicate;
import com.talbero.control.portal.optimization.asc.snapshot.worker.BasicAscKinematicConstants;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscKinematicConstants;
import com.talbero.external.optimization.AbstractConfigurationProvider;
import com.talbero.framework.util.ClusterNodeUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Provides a basic set of configuration parameters for model builds.
 *
 */
public class BaseAscConfigurationProvider extends AbstractConfigurationProvider implements IAscConfigurationProvider, IItvSwapAtYcConfig {


	@Override
	public List<IAscModelReaderComponent> getModelReaderComponents() {
		// Collections.emptyList is immutable, so a caller that tries to add readers to this result
		// gets an UnsupportedOperationException.
		return Collections.emptyList();
	}

	////////// CONFIGURATION PARAMETERS UNIQUE TO ASC /////////////////
	@Override
	public IAscCalculators getCalculators() {
		// A new calculators object is built on every call; nothing is cached or shared between
		// callers.
		return new BasicAscCalculators();
	}

	@Override
	public int getMaximumOpportunisticMoveCount() {
		return 15;
	}

	@Override
	public int getAscInitiatedMoveTimeFrame() {
		// 20 minutes converted to seconds gives 1200; the long result is cast to int, which is
		// safe for values this small.
		return (int) TimeUnit.MINUTES.toSeconds(20);
	}

	@Override
	public int getPrepositionTimeFrameStart () {
		// Derived from the ASC-initiated window: 1200 + 600 = 1800 seconds, so the preposition
		// window opens ten minutes after that window closes.
		return (int) (getAscInitiatedMoveTimeFrame() + TimeUnit.MINUTES.toSeconds(10L));
	}

	@Override
	public int getPrepositionTimeFrameEnd () {
		// 1800 + 7200 = 9000 seconds; because both calls are virtual, overriding either earlier
		// getter shifts this end as well.
		return (int) (getPrepositionTimeFrameStart() + TimeUnit.HOURS.toSeconds(2L));
	}

	/**
	 * The call is virtual, so with these defaults the result is 9000 seconds, and it follows any
	 * subclass override of the preposition end.
	 */
	@Override
	public int getGrandModelTimeFrameEnd() {
		// The grand model reaches as far ahead as the preposition window.
		return getPrepositionTimeFrameEnd();
	}

	@Override
	public int getPrepositionEndBaysForDecking() {
		return 5;
	}

	@Override
	public int getPrepositionMinBaysForMove() {
		return 25;
	}

    @Override
    public boolean isHousekeepingEnabled() {
        // Housekeeping is off by default, although its staleness window and maximum count are
        // still defined below for subclasses that turn it on.
        return false;
    }

    @Override
    public boolean isPrepositionEnabled() {
        return true;
    }

	@Override
	public int getHousekeepingStalenessTimeFrame() {
		// Two hours expressed in seconds, 7200.
		return (int) TimeUnit.HOURS.toSeconds(2L);
	}

	@Override
	public int getSearchEngineTimeLimitSeconds() {
		// The search engine is given 15 seconds and 2 workers; this is separate from the 1500 ms
		// returned by getSearchRuntimeMillis.
		return 15;
	}

	@Override
	public int getSearchEngineNumWorkers() {
		return 2;
	}

	@Override
	public int getRevisionMinBaysForMove() {
		return 25;
	}

	@Override
	public int getRevisionMinWorkload() {
		return 3;
	}

	@Override
	public int getPreferredDeckingRangeForMoveRevision() {
		return 10;
	}

	@Override
	public int getMoveRevisionDeckingInset() {
		return 0;
	}

	@Override
	public boolean isMoveRevisionEnabled() {
		return true;
	}

	@Override
	public int getMaximumPrepositionCount() {
		// Preposition and housekeeping moves share the same cap of 20.
		return 20;
	}

	@Override
	public int getMaximumHousekeepingCount() {
		return 20;
	}

	@Override
	public int getCandidateBucketDurationSeconds() {
		// Each candidate bucket spans 600 seconds, and getCandidateBucketCount sets three of them.
		return (int) TimeUnit.MINUTES.toSeconds(10L);
	}

	@Override
	public int getCandidateBucketCount() {
		return 3;
	}

	@Override
	public int getImminentBucketDurationSeconds() {
		// 15 minutes gives 900 seconds.
		return (int) TimeUnit.MINUTES.toSeconds(15L);
	}

	@Override
	public int getUtrAutoAcceptMoveTimeFrame() {
		return 0;
	}

	@Override
	public String getOutputPath() {
		// Null signals that no output path is set, so callers must check for it before building
		// file names.
		return null;
	}

	@Override
	public boolean isModelLoggingEnabled() {
		return false;
	}

	@Override
	public boolean isWorkQueueSequenceEnforced() {
		// Work queue sequence is enforced with a tolerance of zero.
		return true;
	}

	@Override
	public int getWorkQueueSequenceTolerance() {
		return 0;
	}

	@Override
	public int getAhtArrivalTimeOffsetFromMoveTime() {
		// 6 * 60 = 360 seconds.
		return 6 * 60;
	}

	@Override
	public double getLadenTravelTimeConstantInSecs() {
		// The four travel and lift constants are all zero in seconds by default.
		return 0;
	}

	@Override
	public double getUnladenTravelTimeConstantInSecs() {
		return 0;
	}

	@Override
	public double getLiftTimeConstantInSecs() {
		return 0;
	}

	@Override
	public double getSetTimeConstantInSecs() {
		return 0;
	}

	@Override
	public IAscKinematicConstants getKinematicsForEndLoadingCrane() {
		// A new instance is built on each call; the end-loading and side-loading values differ
		// only in the first six arguments, while the last three (0.67, 0.67, null) are shared.
		return new BasicAscKinematicConstants(4.25, 4.25, 4.25, 4.25, 1.0, 1.0,  0.67, 0.67, null);
	}

	@Override
	public IAscKinematicConstants getKinematicsForSideLoadingCrane() {
		return new BasicAscKinematicConstants(2.5, 2.5, 2.5, 2.5, 1.5, 1.5, 0.67, 0.67, null);
	}

	/**
	 * 80 feet × 0.3048 m per foot = 24.384 m.
	 */
	@Override
	public double getMinimumOperationalDistance() {
		// 80 feet in meters
		return 24.384;
	}

	@Override
	public String getPenaltyProfile() {
		// This string is matched by the switch in each penalty getter below; any other value
		// reaches the default branch and still gets the balanced tables.
		return "BALANCED_PENALTY_PROFILE";
	}

	@Override
	public List<MoveCategoryPredicate> getMoveCategoryDefinitions() {

		// The categories overlap, so one move can satisfy several of them; for example an inbound
		// reefer discharged from a vessel passes InboundReefer, VesselDischarge and
		// GenericInbound. The list keeps insertion order, and the generic catch-all categories are
		// added last.
		List<MoveCategoryPredicate> definitions = new LinkedList<>();
		// The filter tests only isReefer, so the move's direction plays no part in matching this
		// category.
		definitions.add(new MoveCategoryPredicate() {
			@Override
			public String getName() {
				return "InboundReefer";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				return inAscMove.isReefer();
			}
		});

		// The two ASC-initiated categories use the same filter and differ only in instruction
		// type, so a move that matches one also matches the other.
		definitions.add(new MoveCategoryPredicate() {
			@Override
			public String getName() {
				return "AscInitiatedInbound";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				return inAscMove.isAscInitiatedMove();
			}
		});

		definitions.add(new MoveCategoryPredicate() {
			@Override
			public String getName() {
				return "AscInitiatedOutbound";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_OUTBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				return inAscMove.isAscInitiatedMove();
			}
		});

		definitions.add(new MoveCategoryPredicate() {
			@Override
			public String getName() {
				return "VesselDischarge";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				// Matching is done by move kind alone through moveKindMatches, the same as for the
				// road and rail categories below.
				return moveKindMatches(inAscMove, WiMoveKindEnum.VeslDisch);
			}
		});

		definitions.add(new MoveCategoryPredicate() {
			@Override
			public String getName() {
				return "VesselLoad";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_OUTBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				return moveKindMatches(inAscMove, WiMoveKindEnum.VeslLoad);
			}
		});

		definitions.add(new MoveCategoryPredicate() {
			@Override
			public String getName() {
				return "Preposition";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INTRASTACK;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				// equals is called on the enum constant, so a move with a null purpose simply
				// fails to match instead of throwing.
				return WaMovePurposeEnum.PREPOSITION.equals(inAscMove.getMovePurpose());
			}
		});

		definitions.add(new MoveCategoryPredicate() {
			@Override
			public String getName() {
				return "RoadReceival";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				return moveKindMatches(inAscMove, WiMoveKindEnum.Receival);
			}
		});

		definitions.add(new MoveCategoryPredicate() {
			@Override
			public String getName() {
				return "RoadDelivery";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_OUTBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				return moveKindMatches(inAscMove, WiMoveKindEnum.Delivery);
			}
		});

		definitions.add(new MoveCategoryPredicate() {
			@Override
			public String getName() {
				return "RailLoad";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_OUTBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				return moveKindMatches(inAscMove, WiMoveKindEnum.RailLoad);
			}
		});

		definitions.add(new MoveCategoryPredicate() {
			@Override
			public String getName() {
				return "RailDischarge";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				return moveKindMatches(inAscMove, WiMoveKindEnum.RailDisch);
			}
		});

		definitions.add(new MoveCategoryPredicate() {
			@Override
			public String getName() {
				return "TZInbound";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				// Both conditions must hold; && short-circuits, so isTransferZoneMove is only
				// called on moves that pass INBOUND_PREDICATE.
				return IAscMove.INBOUND_PREDICATE.apply(inAscMove) && inAscMove.isTransferZoneMove();
			}
		});

		definitions.add(new MoveCategoryPredicate() {
			@Override
			public String getName() {
				return "TZOutbound";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_OUTBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				// Mirrors TZInbound with OUTBOUND_PREDICATE and the outbound instruction type.
				return IAscMove.OUTBOUND_PREDICATE.apply(inAscMove) && inAscMove.isTransferZoneMove();
			}
		});

		definitions.add(new MoveCategoryPredicate() {
			@Override
			public String getName() {
				return "GenericInbound";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				// Any move passing INBOUND_PREDICATE matches, including those already caught by
				// the more specific inbound categories above.
				return IAscMove.INBOUND_PREDICATE.apply(inAscMove);
			}
		});

		definitions.add(new MoveCategoryPredicate() {
			@Override
			public String getName() {
				return "GenericOutbound";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_OUTBOUND;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				return IAscMove.OUTBOUND_PREDICATE.apply(inAscMove);
			}
		});

		definitions.add(new MoveCategoryPredicate() {
			@Override
			public String getName() {
				return "GenericIntrastack";
			}

			@Override
			public CheInstructionTypeEnum getInstructionType() {
				return CheInstructionTypeEnum.ASC_INTRASTACK;
			}

			@Override
			public boolean applyFilter(IAscMove inAscMove) {
				return IAscMove.INTRASTACK_PREDICATE.apply(inAscMove);
			}
		});

		// Fifteen predicates in a fresh list on each call; their names are the row keys used by
		// the offset and penalty helpers below.
		return definitions;

	}

	////////////// Penalty configuration ///////////////////////

	@Override
	public Table<String, ControlHorizTransferTypeEnum, Number> getLatenessPenalties() {
		// The switch on a String would throw a NullPointerException if an override of
		// getPenaltyProfile returned null.
		switch (getPenaltyProfile()) {
			case "BALANCED_PENALTY_PROFILE":
				return getBalancedLatenessPenalties();
			default:
				//This is just a hedge in case the profile is undefined.
				//The above case statement should catch all of the pre-defined profile types.
				return getBalancedLatenessPenalties();
		}
	}

	@Override
	public Table<String, String, Number> getTimingPenalties() {
		// Same dispatch as above, returning the Laden, Unladen, TZWait and Idle weights per
		// category.
		switch (getPenaltyProfile()) {
			case "BALANCED_PENALTY_PROFILE":
				return getBalancedOperationalPenalties();
			default:
				//This is just a hedge in case the profile is undefined.
				//The above case statement should catch all of the pre-defined profile types.
				return getBalancedOperationalPenalties();
		}
	}

	@Override
	public Map<String, Number> getLatenessOffsets() {
		// Same dispatch again, returning the per-category offset map.
		switch (getPenaltyProfile()) {
			case "BALANCED_PENALTY_PROFILE":
				return getBalancedLatenessOffsets();
			default:
				//This is just a hedge in case the profile is undefined.
				//The above case statement should catch all of the pre-defined profile types.
				return getBalancedLatenessOffsets();
		}
	}

	@Override
	public Table<String, String, Number> getPromotionPenalties() {
		// Rows are category names and columns are the three penalty kinds; Table.get returns null
		// for any pair that is not put here, so callers must handle a missing row such as
		// InboundReefer.
		Table<String, String, Number> table = HashBasedTable.create();
		table.put("UtrInbound", "PROMOTION_PENALTY", 10.0);
		table.put("UtrInbound", "DEMOTION_PENALTY", 10.0);
		table.put("UtrInbound", "FAR_AHEAD_PROMOTION_PENALTY", 10.0);
		table.put("UtrOutbound", "PROMOTION_PENALTY", 10.0);
		table.put("UtrOutbound", "DEMOTION_PENALTY", 10.0);
		table.put("UtrOutbound", "FAR_AHEAD_PROMOTION_PENALTY", 10.0);
		table.put("RoadReceival", "PROMOTION_PENALTY", 10.0);
		table.put("RoadReceival", "DEMOTION_PENALTY", 10.0);
		table.put("RoadReceival", "FAR_AHEAD_PROMOTION_PENALTY", 10.0);
		table.put("RoadDelivery", "PROMOTION_PENALTY", 10.0);
		table.put("RoadDelivery", "DEMOTION_PENALTY", 10.0);
		table.put("RoadDelivery", "FAR_AHEAD_PROMOTION_PENALTY", 10.0);
		table.put("VesselDischarge", "PROMOTION_PENALTY", 4.0);
		table.put("VesselDischarge", "DEMOTION_PENALTY", 4.0);
		table.put("VesselDischarge", "FAR_AHEAD_PROMOTION_PENALTY", 4.0);
		table.put("VesselLoad", "PROMOTION_PENALTY", 4.0);
		table.put("VesselLoad", "DEMOTION_PENALTY", 4.0);
		table.put("VesselLoad", "FAR_AHEAD_PROMOTION_PENALTY", 4.0);
		table.put("Preposition", "PROMOTION_PENALTY", 0.0);
		table.put("Preposition", "DEMOTION_PENALTY", 0.0);
		table.put("Preposition", "FAR_AHEAD_PROMOTION_PENALTY", 0.0);
		table.put("Housekeeping", "PROMOTION_PENALTY", 0.0);
		table.put("Housekeeping", "DEMOTION_PENALTY", 0.0);
		table.put("Housekeeping", "FAR_AHEAD_PROMOTION_PENALTY", 0.0);
        // Rehandle differs from the other 4.0 rows because its far-ahead promotion penalty is 0.0.
        table.put("Rehandle", "PROMOTION_PENALTY", 4.0);
		table.put("Rehandle", "DEMOTION_PENALTY", 4.0);
		table.put("Rehandle", "FAR_AHEAD_PROMOTION_PENALTY", 0.0);
		table.put("RailDischarge", "PROMOTION_PENALTY", 4.0);
		table.put("RailDischarge", "DEMOTION_PENALTY", 4.0);
		table.put("RailDischarge", "FAR_AHEAD_PROMOTION_PENALTY", 4.0);
		table.put("RailLoad", "PROMOTION_PENALTY", 4.0);
		table.put("RailLoad", "DEMOTION_PENALTY", 4.0);
		table.put("RailLoad", "FAR_AHEAD_PROMOTION_PENALTY", 4.0);
		table.put("TZInbound", "PROMOTION_PENALTY", 0.0);
		table.put("TZInbound", "DEMOTION_PENALTY", 0.0);
		table.put("TZInbound", "FAR_AHEAD_PROMOTION_PENALTY", 0.0);
		table.put("TZOutbound", "PROMOTION_PENALTY", 0.0);
		table.put("TZOutbound", "DEMOTION_PENALTY", 0.0);
		table.put("TZOutbound", "FAR_AHEAD_PROMOTION_PENALTY", 0.0);

		table.put("GenericInbound", "PROMOTION_PENALTY", 4.0);
		table.put("GenericInbound", "DEMOTION_PENALTY", 4.0);
		table.put("GenericInbound", "FAR_AHEAD_PROMOTION_PENALTY", 4.0);
		table.put("GenericOutbound", "PROMOTION_PENALTY", 4.0);
		table.put("GenericOutbound", "DEMOTION_PENALTY", 4.0);
		table.put("GenericOutbound", "FAR_AHEAD_PROMOTION_PENALTY", 4.0);
		// For generic intrastack moves, only demotion carries a cost (4.0); promotion and
		// far-ahead promotion cost nothing.
		table.put("GenericIntrastack", "PROMOTION_PENALTY", 0.0);
		table.put("GenericIntrastack", "DEMOTION_PENALTY", 4.0);
		table.put("GenericIntrastack", "FAR_AHEAD_PROMOTION_PENALTY", 0.0);
		return table;
	}

    @Override
    public Table<String, String, Number> getRatePenalties() {
        // A new, empty, mutable table is returned, so no rate penalties apply unless a subclass
        // supplies some.
        return HashBasedTable.create();
    }

    @Override
    public boolean shouldBypassMoveBlockedByReeferOrHazard() {
        return true;
    }

	@Override
	public boolean disableAscInitiatedTwinMovesFromDifferentBlocks() {
		return false;
	}

    @Override
    public boolean isStrictSequencingForRoadMovesEnabled() {
        return false;
    }

    @Override
    public String getIlogClassPath() {
        String webInfDir = getWebInfDirectory();
        if (webInfDir != null) {
            String deployedClassPath = webInfDir + "/lib";
            File deployedClassPathDir = new File(deployedClassPath);
            // WEB-INF alone is not enough; lib must exist too, or control falls through to the
            // running JVM's class path.
            if (deployedClassPathDir.exists() && deployedClassPathDir.isDirectory()) {
                return deployedClassPath + "/*";
            }
        }
        // Outside a deployed layout, the current process's own class path is reused.
        return System.getProperty("java.class.path");
    }

	@Override
	public String getTemporaryFileDirectory() {
		// Uses the cluster node's configured log directory when node info exists, the path is set,
		// and it names an existing directory; any failed check falls back to the working directory
		// ".".
		NodeConfig nodeConfig = ClusterNodeUtils.getNodeInfo();
        if (nodeConfig != null) {
            String logDir = nodeConfig.getNodecfgLogDirPath();
            if (logDir != null) {
                File deployedLogDir = new File(logDir);
                if (deployedLogDir.exists() && deployedLogDir.isDirectory()) {
                    return logDir;
                }
            }
        }
        return ".";
    }

    @Override
    public String getJavaLibraryPath() {
        // Each java.library.path entry is searched for oplb.dll, and the first directory that
        // holds it wins because of the break; if none does, "." is returned.
        String javaLibraryPath = ".";
        String targetDll = "oplb.dll";
        for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
            File ilogFile = new File(dir, targetDll);
            if (ilogFile.isFile()) {
                javaLibraryPath = ilogFile.getParent();

                // use the short 8.3 names so the path contains no spaces
                if (javaLibraryPath.contains("Program Files (x86)")) {
                    // The "(x86)" form must be checked first, because "Program Files" is a prefix
                    // of it; replacing the shorter text first would leave "Progra~1 (x86)".
                    javaLibraryPath = javaLibraryPath.replace("Program Files (x86)", "Progra~2");
                } else if (javaLibraryPath.contains("Program Files")) {
                    javaLibraryPath = javaLibraryPath.replace("Program Files", "Progra~1");
                }

                break;
            }
        }
        return javaLibraryPath;
    }

    @Override
    public boolean useJMS() {
        return false;
    }

	@Override
	public boolean isAgvLoadSwapAtAscAllowed() {
		// Follows isAhtSwapAtYcEnabled, so this swap is only allowed when that setting is on.
		return isAhtSwapAtYcEnabled();
	}

	@Override
	public boolean isSchedulingOverweightTwinsInSequenceEnabled() {
		return false;
	}

	//////////////   Configuration Helpers ///////////////////////
	protected Map<String, Number> getBalancedLatenessOffsets() {
		// The keys are exactly the fifteen category names from getMoveCategoryDefinitions, and the
		// values are boxed as Integer. Some offsets are negative (-90, -180) and others positive
		// (90, 120).
		Map<String, Number> thresholds = new HashMap<>();
		thresholds.put("InboundReefer", 120);
		thresholds.put("AscInitiatedInbound", -90);
		thresholds.put("AscInitiatedOutbound", -90);
		thresholds.put("VesselDischarge", 0);
		thresholds.put("VesselLoad", 120);
		thresholds.put("Preposition", 0);
		thresholds.put("RoadReceival", -180);
		thresholds.put("RoadDelivery", -180);
		thresholds.put("RailLoad", 90);
		thresholds.put("RailDischarge", 0);
		thresholds.put("TZInbound", 0);
		thresholds.put("TZOutbound", 0);
		thresholds.put("GenericInbound", 0);
		thresholds.put("GenericOutbound", 0);
		thresholds.put("GenericIntrastack", 0);
		return thresholds;
	}

	protected Table<String,ControlHorizTransferTypeEnum,Number> getBalancedLatenessPenalties() {
		// The products are int constants, for example 10 * 3 = 30 and 5 * 10 = 50, stored as
		// Integer. Inbound categories use SYNC_SOFT and ASYNC_PUT_HARD, outbound ones use
		// SYNC_SOFT and ASYNC_FETCH_SOFT, and GenericIntrastack has only NO_TRANSFER.
		Table<String, ControlHorizTransferTypeEnum, Number> penalties = HashBasedTable.create();
		penalties.put("InboundReefer",          ControlHorizTransferTypeEnum.SYNC_SOFT,10 * 3);
		penalties.put("InboundReefer",          ControlHorizTransferTypeEnum.ASYNC_PUT_HARD,3 * 10);
		penalties.put("AscInitiatedInbound",    ControlHorizTransferTypeEnum.SYNC_SOFT,1 * 10);
		penalties.put("AscInitiatedInbound",    ControlHorizTransferTypeEnum.ASYNC_PUT_HARD,1 * 10);
		penalties.put("AscInitiatedOutbound",   ControlHorizTransferTypeEnum.SYNC_SOFT,1 * 10);
		penalties.put("AscInitiatedOutbound",   ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT,1 * 10);
		penalties.put("VesselLoad",             ControlHorizTransferTypeEnum.SYNC_SOFT,3 * 10);
		penalties.put("VesselLoad",             ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT,5 * 10);
		penalties.put("VesselDischarge",        ControlHorizTransferTypeEnum.SYNC_SOFT,2 * 10);
		penalties.put("VesselDischarge",        ControlHorizTransferTypeEnum.ASYNC_PUT_HARD,1 * 10);
		penalties.put("RoadReceival",           ControlHorizTransferTypeEnum.SYNC_SOFT,1 * 10);
		penalties.put("RoadReceival",           ControlHorizTransferTypeEnum.ASYNC_PUT_HARD,1 * 10);
		penalties.put("RoadDelivery",           ControlHorizTransferTypeEnum.SYNC_SOFT,1 * 10);
		penalties.put("RoadDelivery",           ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT,2* 10);
		penalties.put("RailLoad",               ControlHorizTransferTypeEnum.SYNC_SOFT,2 * 10);
		penalties.put("RailLoad",               ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT,2 * 10);
		penalties.put("RailDischarge",          ControlHorizTransferTypeEnum.SYNC_SOFT,1 * 10);
		penalties.put("RailDischarge",          ControlHorizTransferTypeEnum.ASYNC_PUT_HARD,10);
		penalties.put("TZInbound",              ControlHorizTransferTypeEnum.SYNC_SOFT,10);
		penalties.put("TZInbound",              ControlHorizTransferTypeEnum.ASYNC_PUT_HARD,10);
		penalties.put("TZOutbound",             ControlHorizTransferTypeEnum.SYNC_SOFT,10);
		penalties.put("TZOutbound",             ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT,10);
		penalties.put("GenericInbound",         ControlHorizTransferTypeEnum.SYNC_SOFT,10);
		penalties.put("GenericInbound",         ControlHorizTransferTypeEnum.ASYNC_PUT_HARD,10);
		penalties.put("GenericOutbound",        ControlHorizTransferTypeEnum.SYNC_SOFT,10);
		penalties.put("GenericOutbound",        ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT,10);
		penalties.put("GenericIntrastack",      ControlHorizTransferTypeEnum.NO_TRANSFER,10);
		return penalties;
	}

	protected Table<String,String,Number> getBalancedOperationalPenalties() {
		// Each category gets four columns. Laden and Idle are 0 and Unladen is 1 throughout, so
		// only TZWait varies: 40 for InboundReefer and VesselDischarge, 20 for VesselLoad and both
		// rail categories, 0 for Preposition and GenericIntrastack, and 10 elsewhere.
		Table<String, String, Number> penalties = HashBasedTable.create();

		penalties.put("InboundReefer",          "Laden", 0);
		penalties.put("InboundReefer",          "Unladen", 1);
		penalties.put("InboundReefer",          "TZWait", 4 * 10);
		penalties.put("InboundReefer",          "Idle", 0);
		penalties.put("AscInitiatedInbound",    "Laden", 0);
		penalties.put("AscInitiatedInbound",    "Unladen", 1);
		penalties.put("AscInitiatedInbound",    "TZWait", 1 * 10);
		penalties.put("AscInitiatedInbound",    "Idle", 0);
		penalties.put("AscInitiatedOutbound",   "Laden", 0);
		penalties.put("AscInitiatedOutbound",   "Unladen", 1);
		penalties.put("AscInitiatedOutbound",   "TZWait", 1 * 10);
		penalties.put("AscInitiatedOutbound",   "Idle", 0);
		penalties.put("VesselDischarge",        "Laden", 0);
		penalties.put("VesselDischarge",        "Unladen", 1);
		penalties.put("VesselDischarge",        "TZWait", 4 * 10);
		penalties.put("VesselDischarge",        "Idle", 0);
		penalties.put("VesselLoad",             "Laden", 0);
		penalties.put("VesselLoad",             "Unladen", 1);
		penalties.put("VesselLoad",             "TZWait", 2 * 10);
		penalties.put("VesselLoad",             "Idle", 0);
		penalties.put("Preposition",            "Laden", 0);
		penalties.put("Preposition",            "Unladen", 1);
		penalties.put("Preposition",            "TZWait", 0 * 10);
		penalties.put("Preposition",            "Idle", 0);
		penalties.put("RoadReceival",           "Laden", 0);
		penalties.put("RoadReceival",           "Unladen", 1);
		penalties.put("RoadReceival",           "TZWait", 1 * 10);
		penalties.put("RoadReceival",           "Idle", 0);
		penalties.put("RoadDelivery",           "Laden", 0);
		penalties.put("RoadDelivery",           "Unladen", 1);
		penalties.put("RoadDelivery",           "TZWait", 1 * 10);
		penalties.put("RoadDelivery",           "Idle", 0);
		penalties.put("RailLoad",               "Laden", 0);
		penalties.put("RailLoad",               "Unladen", 1);
		penalties.put("RailLoad",               "TZWait", 2 * 10);
		penalties.put("RailLoad",               "Idle", 0);
		penalties.put("RailDischarge",          "Laden", 0);
		penalties.put("RailDischarge",          "Unladen", 1);
		penalties.put("RailDischarge",          "TZWait", 2 * 10);
		penalties.put("RailDischarge",          "Idle", 0);
		penalties.put("TZInbound",              "Laden", 0);
		penalties.put("TZInbound",              "Unladen", 1);
		penalties.put("TZInbound",              "TZWait", 1*10);
		penalties.put("TZInbound",              "Idle", 0);
		penalties.put("TZOutbound",             "Laden", 0);
		penalties.put("TZOutbound",             "Unladen", 1);
		penalties.put("TZOutbound",             "TZWait", 1*10);
		penalties.put("TZOutbound",             "Idle", 0);
		penalties.put("GenericInbound",         "Laden", 0);
		penalties.put("GenericInbound",         "Unladen", 1);
		penalties.put("GenericInbound",         "TZWait", 1*10);
		penalties.put("GenericInbound",         "Idle", 0);
		penalties.put("GenericOutbound",        "Laden", 0);
		penalties.put("GenericOutbound",        "Unladen", 1);
		penalties.put("GenericOutbound",        "TZWait", 1*10);
		penalties.put("GenericOutbound",        "Idle", 0);
		penalties.put("GenericIntrastack",      "Laden", 0);
		penalties.put("GenericIntrastack",      "Unladen", 1);
		penalties.put("GenericIntrastack",      "TZWait", 0);
		penalties.put("GenericIntrastack",      "Idle", 0);
		return penalties;
	}

    /**
     * The relative paths resolve against the process working directory. The standalone layout one
     * level up is tried before the service layout below it, and null means neither exists, which
     * getIlogClassPath treats as not deployed.
     */
    protected String getWebInfDirectory() {
        String standaloneDeployedDir = "../webapps/apex/WEB-INF";
        File standaloneDir = new File(standaloneDeployedDir);
        if (standaloneDir.exists() && standaloneDir.isDirectory()) {
            return standaloneDeployedDir;
        }
        String serviceDeployedDir = "webapps/apex/WEB-INF";
        File serviceDir = new File(serviceDeployedDir);
        if (serviceDir.exists() && serviceDir.isDirectory()) {
            return serviceDeployedDir;
        }
        return null;
    }
	@Override
	public long getSearchRuntimeMillis()
	{
		// 1.5 * 1000 = 1500.0, which the cast turns into 1500 milliseconds.
		return (long)(1.5*1000);
	}
}
