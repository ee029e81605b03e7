package com.talbero.control.eci;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.control.eci.api.IEciPositionLengthValidator;
import com.talbero.framework.portal.UserContext;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <h3>Description:</>
 * This base class is the root of a set of classes that parse a raw position
 * string (from the ECI interface) and interpret it according to the business requirements of EOP application.
 * <p>
 * The typical user of position adapters inputs a position string to one, waits for the parser action and then pulls
 * out the various fields it needs.  It decides what to do.
 */
@SuppressWarnings({"MissortedModifiers", "AbstractClassNeverImplemented", "ConstantConditions", "UnusedDeclaration"})
public abstract class AbstractEciPositionAdapter implements IEciPositionAdapter {

	// Message templates for subclasses; each %s takes, in order, the offending value and then the
	// raw position.
	protected static final String LOGMSGTEMPLATE_COULD_NOT_CONVERT_S_TO_N4_POSITION = "could not convert ECI location(%s) to an N4 position";
	protected static final String LOGMSGTEMPLATE_CANT_FIND_BLOCK_S_REFERENCED_IN_S = "can't find block(%s) referenced for ECI location(%s)";
	protected static final String LOGMSGTEMPLATE_CANT_FIND_SECTION_FOR_QC_S_REF_IN_S = "can't find the section for QC(%s) referenced for ECI location(%s)";
	protected static final String WRONG_NUMBER_OF_ELEMENTS_S_FOUND_FOR_ECI_LOC_S = "wrong number of elements(%s) received for ECI location(%s)";
	protected static final String LOGMSGTEMPLATE_REQUIRED_VALUE_S_IS_EMPTY_IN_S = "required value(%s) is empty in ECI location(%s)";

	/**
	 * Sole constructor.
	 */
	public AbstractEciPositionAdapter(@NotNull final UserContext inUserContext, @Nullable final String inRawPosition) {
		// Parsing does not happen here; it runs on the first call to a parsing getter.
		_rawPosition = inRawPosition;
		_userContext = inUserContext;
	}

	/**
	 * Return the location Id length validator.
	 */
	@Nullable
	public IEciPositionLengthValidator getEciPositionLengthValidator() {
		return _eciPositionLengthValidator;
	}

	/**
	 * Set the location Id length validator.
	 */
	public void setEciPositionLengthValidator(@Nullable IEciPositionLengthValidator inEciPositionLengthValidator) {
		_eciPositionLengthValidator = inEciPositionLengthValidator;
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("eciPositionLengthValidator(%s)", _eciPositionLengthValidator));
		}
	}

	/**
	 * Return the original string that is being parsed.
	 */
	@Nullable
	public String getRawPosition()
	{
		return _rawPosition;
	}

	/**
	 * Override if parsing subclasses return a value for this getter.
	 */

	@Nullable
	public String getSlotPositionOnCarriage() {
		// Unlike the other getters, this one does not trigger parse(), so it returns whatever a
		// subclass has set.
		return _locSlotOnCarriage;
	}

	/**
	 * Returns true if the position string has some form of ILLEGAL content in it.
	 * It might be empty, contain unexpected characters, or have seriously unexpected format.
	 * This is an expected result in parsing ECI interface position strings.
	 */
	public boolean isUnknownPosition() {
		// parse() does not set _parsed itself. doParse() must set it, or call setError();
		// otherwise every getter call parses again.
		if (!_parsed) {
			parse();
		}
		// Becomes true only through setError().
		return _hasError;
	}

	/**
	 * Return the lift mode for this crane.
	 * The default value is EciCraneLiftMode.UNKNOWN.
	 */
	@NotNull
	public EciCraneLiftMode getCraneLiftMode() {
		if (!_parsed) {
			parse();
		}
		return _craneLiftMode;
	}

	public LocTypeEnum getLocType() {
		if (!_parsed) {
			parse();
		}
		return _locType;
	}

	public String getLocId() {
		if (!_parsed) {
			parse();
		}
		return _locId;
	}

	public String getLocSlot() {
		if (!_parsed) {
			parse();
		}
		return _locSlot;
	}

	@NotNull
	public EciPosType getEciPosType() {
		if (!_parsed) {
			parse();
		}
		return _eciPosType;
	}

	@Nullable
	public DoorDirectionEnum getDoorDir() {
		if (!_parsed) {
			parse();
		}
		return _doorDir;
	}

	@NotNull
	public CarryPositionEnum getCarryPosOnItv() {
		if (!_parsed) {
			parse();
		}
		return _carryPosOnItv;
	}

	@NotNull
	public EciCraneTrolleyType getQcTrolley() {
		if (!_parsed) {
			parse();
		}
		return _qcTrolley;
	}

	/**
	 * Get the position of the container in an RTG spreader.
	 */
	@Nullable
	public String getSpreaderPosition() {
		if (!_parsed) {
			parse();
		}
		return _spreaderPosition;
	}

	@Nullable
	public String getCheShortName() {
		if (!_parsed) {
			parse();
		}
		return _cheShortName;
	}

	@Nullable
	public String getHoistPosition() {
		if (!_parsed) {
			parse();
		}
		return _hoistPosition;
	}

	/**
	 * Concatenates all elements in <tt>inElements</tt>, inserting <tt>inDelimiter</tt> in-between.
	 * For e.g. for entries an1,an2 and delimiter <tt>-</tt>, the result would look like (without a leading or trailing delimiter): <tt>an1-an2</tt>.
	 *
	 * @param inElements  the non-<tt>null</tt> collection of strings to concat together into one string
	 * @param inDelimiter the delimiter string to interpose between elements
	 * @return the concatenated string
	 */
	@NotNull
	protected static String concat(@NotNull List<String> inElements, @NotNull String inDelimiter) {
		final StringBuilder sb = new StringBuilder(256);
		int length = inElements.size();
		// The delimiter goes only between elements: an empty list gives "", one element gives just
		// that element, and ["an1","an2","an3"] with "-" gives "an1-an2-an3".
		for (int i = 0; i < length; i++) {
			sb.append(inElements.get(i));
			if (i < length - 1) {
				sb.append(inDelimiter);
			}
		}
		return sb.toString();
	}

	/**
	 * Prepend zeros to <tt>inStr</tt> until it is at least <tt>inLength</tt> characters long.
	 */
	@NotNull
	protected static String prepadWithZeros(@Nullable String inStr, long inLength) {
		final StringBuilder sb = new StringBuilder(32);
		// A null inStr is appended as the text "null". Input that is already long enough is
		// returned unchanged and never truncated, e.g. ("7", 3) gives "007" and ("1234", 3) gives
		// "1234".
		sb.append(inStr);
		while (sb.length() < inLength) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * Use inElementVector to make sure it's the right size.
	 * Return true if all is OK.
	 *
	 * @param inElementVector
	 * @param inMinimumNumberOfElements
	 * @param inMaximumNumberOfElements
	 */
	protected boolean isElementVectorCorrectSize(@NotNull Collection<String> inElementVector, int inMinimumNumberOfElements, int inMaximumNumberOfElements) {
		final int elementVectorSize = inElementVector.size();
		// Both bounds are inclusive. For example, 4 elements with min 2 and max 3 fails, and the
		// counts are logged together with the raw position.
		if (elementVectorSize < inMinimumNumberOfElements || elementVectorSize > inMaximumNumberOfElements) {
			LOGGER.error(String.format(WRONG_NUMBER_OF_ELEMENTS_S_FOUND_FOR_ECI_LOC_S, String.format("found:%s,min:%s,max:%s", elementVectorSize, inMinimumNumberOfElements, inMaximumNumberOfElements), _rawPosition));
			return false;
		}
		return true;
	}


	/**
	 * Called when parsing completes and reveals an error, or reveal quickly that it's illegal.
	 * Sets flags and nulls out the fields so that subclasses do not need to do that.
	 */
	protected void setError() {
		// Marking the adapter as parsed stops the getters from re-running parse() on bad input.
		// Only the location fields are cleared; fields such as _eciPosType, _doorDir and
		// _craneLiftMode keep their values.
		_parsed = true;
		_hasError = true;
		_locType = null;
		_locId = null;
		_locSlot = null;
	}

	/**
	 * Calls doParse; when debug logging is enabled, also logs the parse result and the elapsed time in milliseconds.
	 */
	protected void parse() {
		// Timing is measured only when debug is on. The finally block logs the result even if
		// doParse() throws.
		if (!LOGGER.isDebugEnabled()) {
			doParse();
		} else {
			long startParseTime = System.currentTimeMillis();
			try {
				doParse();
			} finally {
				long endParseTime = System.currentTimeMillis();
				LOGGER.debug(String.format("parse(%s => %s:%s:%s) elapsed(%s ms)", _rawPosition, _locType, _locId, _locSlot, endParseTime - startParseTime));
			}
		}
	}

	// Implementations fill the protected fields and must leave _parsed true, either directly or
	// through setError().
	protected abstract void doParse();


	// These defaults are what the getters return for any field that doParse() does not set.
	protected LocTypeEnum _locType = LocTypeEnum.UNKNOWN;
	protected String _locId;
	protected String _locSlot;

	@NotNull
	protected EciPosType _eciPosType = EciPosType.UNKNOWN;

	/**
	 * Indicates whether we are twin or single lifting.
	 */
	@NotNull
	protected EciCraneLiftMode _craneLiftMode = EciCraneLiftMode.UNKNOWN;

	/**
	 * To store which QC trolley is used
	 */
	@NotNull
	protected EciCraneTrolleyType _qcTrolley = EciCraneTrolleyType.UNKNOWN;

	protected String _cheShortName = null;
	/**
	 * For RTG crane, the container can be in the (L)eft, (R)ight, or (C)entre position in the spreader.
	 */
	protected String _spreaderPosition;
	/**
	 * For RTG cranes, this can by (U)p or (D)own in prepositioning.
	 * It indicates where the container is.
	 */
	protected String _hoistPosition;
	/**
	 * The direction that the container is facing, which is the heel (door) end.
	 * <p/>
	 * This is not real position.  It's how it's being carried by a carrier.
	 */
	protected DoorDirectionEnum _doorDir;
	/**
	 * The carry position on the ITV.
	 */
	@NotNull
	protected CarryPositionEnum _carryPosOnItv = CarryPositionEnum.UNKNOWN;

	/**
	 * The position on the carrier (typ. intertractor).
	 * This is not the location. It's where on the carriage location.
	 */
	protected String _locSlotOnCarriage;
	@Nullable
	protected IEciPositionLengthValidator _eciPositionLengthValidator;
	protected final String _rawPosition;
	protected final UserContext _userContext;

	// Both flags start false; they are only ever set to true, by doParse() or setError().
	protected boolean _parsed;
	protected boolean _hasError;

	private static final Logger LOGGER = Logger.getLogger(AbstractEciPositionAdapter.class);
}
