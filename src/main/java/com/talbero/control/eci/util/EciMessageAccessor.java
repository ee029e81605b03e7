package com.talbero.control.eci.util;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.talbero.control.eci.EciFailure;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.util.BizFailure;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Библиотека методов для работы с ECI сообщениями.
 */
public class EciMessageAccessor {
    private static final Category LOGGER = Logger.getLogger(EciMessageAccessor.class);
    private static final String MISSING_S_REQUIRED_FIELD_S_IN_MESSAGE_S = "missing %s required field(%s) in message(%s)";

    @NotNull
    private final Map<String, Object> _subjectEciMessageMap;

    /**
     * Группирует карты по их содержимому без заданного ключа: из каждой карты удаляется этот ключ,
     * а удаленные значения собираются в коллекцию под оставшейся частью карты (в порядке обхода).
     * Так, например, элементы ({@code a=1, c=1}), ({@code a=1, c=2}), ({@code a=1}) при удалении ключа "c"
     * свернутся в пару ключ-значение {@code {a=1}=[1, 2, null]}.
     *
     * @param inEntryKey        удаляемый ключ, значения которого группируются под оставшейся частью карты
     * @param inSourceMaps      исходные карты для группировки
     */
    @NotNull
    public static <K, V> Map<Map<K, V>, Collection<V>> peelMapEntry(
                @NotNull final K inEntryKey, @NotNull final Iterable<Map<K, V>> inSourceMaps) {
        // LinkedListMultimap keeps keys and values in insertion order and accepts null values and
        // repeated values. Values for equal keys are gathered even when those maps are not
        // adjacent in the input.
        final Multimap<Map<K, V>, V> multimap = LinkedListMultimap.create();
        for (Map<K, V> sourceMap : inSourceMaps) {
            // Each input map is copied, so the caller's maps are never modified and immutable maps
            // work. Grouping compares maps by their contents, not by identity.
            final Map<K, V> peeledMap = new LinkedHashMap<K, V>(sourceMap);
            // remove returns null both when the key is absent and when it maps to null. Both cases
            // are grouped as a null value, so {a=1} and {a=1, c=null} fall into the same group.
            final V removedEntryValue = peeledMap.remove(inEntryKey);

            // The peeled map becomes a multimap key and must not be changed afterwards, or its
            // hash would no longer match.
            multimap.put(peeledMap, removedEntryValue);
        }
        // The result is a view backed by the multimap, and each collection is a List in input
        // order. For example, maps (a=1,c=3), (a=2,c=5), (a=1,c=4) give {a=1}=[3, 4] and
        // {a=2}=[5].
        return multimap.asMap();
    }

    /**
     * Values are looked up by name in argument order, and absent fields are passed as null, so
     * "%s" prints "null". Fewer names than the template's specifiers makes String.format throw;
     * extra names are ignored.
     */
    public static String format(@NotNull final Map<String, Object> inEciMessageMap, @NotNull final String inTemplate,
                    @NotNull final String ... inFieldNames) {
        final Object[] values = new Object[inFieldNames.length];
        for (int i = 0; i < inFieldNames.length; i++) {
            values[i] = getEciMessageFieldValue(inEciMessageMap, inFieldNames[i]);
        }
        return String.format(inTemplate, values);
    }

    public static boolean isEciMessage(@NotNull final Map<String, Object> inEciMessageMap) {
        // A key mapped to null counts as not an ECI message.
        return inEciMessageMap.get("ECIMESSAGETYPE") != null;
    }

    /**
     * Проверяет, установлено ли значение названного поля в заданном ECI сообщении.
     *
     * @param inEciMessageFieldName             название поля в ECI сообщении
     * @return  {@code true} если передаваемое ECI сообщение содержит поле с заданным названием
     */
    public static boolean isEciMessageFieldSet(
                    @NotNull final Map<String, Object> inEciMessageMap, @NotNull final String inEciMessageFieldName) {
        // True even when the key maps to null, which is how this differs from
        // isEciMessageFieldNonNull.
        return inEciMessageMap.containsKey(inEciMessageFieldName);
    }

    /**
     * Проверяет, задано ли значение поля и не является ли оно пустым.
     * <p>
     * Этот метод предпочтительней использовать вместо обращения: {@code isEciMessageFieldSet()}.
     * Используйте {@code isEciMessageFieldSet()} только если пустое значение требует проверки.
     *
     * @param inEciMessageFieldName             название поля в ECI сообщении
     * @return  {@code true} если передаваемое ECI сообщение содержит поле с заданным названием, и значение равно {@code not null}
     * @see {@code getEciMessageFieldValue(String)}
     */
    public static boolean isEciMessageFieldNonNull(
                    @NotNull final Map<String, Object> inEciMessageMap, @NotNull final String inEciMessageFieldName) {
        return null != getEciMessageFieldValue(inEciMessageMap, inEciMessageFieldName);
    }

    /**
     * Вернет тип ECI сообщения в соответствии с его типом.
     *
     * @return  наименование типа ECI сообщения понятые системой
     */
    @NotNull
    public static String getEciMessageType(@NotNull final Map<String, Object> inEciMessageMap) {
        // Any non-String type value throws ClassCastException, because convertValueType never
        // produces a String.
        final String eciMessageType = getEciMessageFieldValue(String.class, inEciMessageMap, "ECIMESSAGETYPE");
        if (eciMessageType == null) {
            LOGGER.error(String.format("could not determine ECI message type(key=%s) from(%s)",
                            "ECIMESSAGETYPE", inEciMessageMap));
            // Returns a placeholder instead of null so the @NotNull contract holds; callers cannot
            // tell "unknown" apart from a message whose type is literally "unknown".
            return "unknown";
        }
        return eciMessageType;
    }

    /**
     * Вернет значение ECI сообщения для заданного наименования поля ({@code null} если оно не установлено).
     *
     * @see getEciMessageFieldValue(String, String, Object)
     *
     * @param inEciMessageFieldName             наименование поля в ECI сообщении
     * @return  значение для заданного наименования поля в ECI сообщении
     */
    @Nullable
    public static Object getEciMessageFieldValue(@NotNull final Map<String, Object> inEciMessageMap, @NotNull final String inEciMessageFieldName) {
        return inEciMessageMap.get(inEciMessageFieldName);
    }

    /**
     * Возвращает значение ECI сообщения в соответствии с заданным наименованием поля, приводя значение EMI к заданному классу. Иначе вернет {@code null},
     * если значение для заданного наименования поля не установлено.
     *
     * @see getEciMessageFieldValue(String, String, Object)
     *
     * @param inEciMessageFieldClass    класс значений{@code T} ECI сообщения
     * @param inEciMessageFieldName     наименование поля в ECI сообщении
     * @return значение для поля ECI сообщения
     * @throws ClassCastException если установленное значение поля невозможно приравнять к {@code T}
     */
    @SuppressWarnings({"unchecked", "NumericCastThatLosesPrecision"})
    @Nullable
    public static <T> T getEciMessageFieldValue(
                @NotNull final Class<T> inEciMessageFieldClass,
                @NotNull final Map<String, Object> inEciMessageMap, @NotNull final String inEciMessageFieldName)
                        throws ClassCastException {
        final Object fieldValue = getEciMessageFieldValue(inEciMessageMap, inEciMessageFieldName);
        // A null value is returned without any type check, and a value already of the requested
        // class is returned unchanged.
        if (fieldValue == null || inEciMessageFieldClass.isInstance(fieldValue)) {
            return (T)fieldValue;
        } else {
            // Reached only for a non-null value of another class, so a String asked for as Integer
            // fails here. Only Number to a numeric wrapper can succeed.
            final T convertedFieldValue = convertValueType(inEciMessageFieldClass, fieldValue);
            if (convertedFieldValue == null) {
                final String complaint = String.format("ECI field(%s) value type(%s) cannot be cast to(%s)",
                                inEciMessageFieldName, fieldValue.getClass(), inEciMessageFieldClass);
                throw new ClassCastException(complaint);
            }
            return convertedFieldValue;
        }
    }

    /**
     * Вернет значение ECI сообщения в соответствии с заданным наименованием поля, приведя значение ECI к заданному классу. Вернется
     * предоставляемое значение по-умолчанию, если такое наименование поля ECI не установлено. В противном случае вернется {@code null}
     * если значение {@code null} установлено для заданного поля ECI.
     *
     * @see getEciMessageFieldValue(Class, String)
     *
     * @param inEciMessageFieldClass            класс значений {@code T} ECI сообщения
     * @param inEciMessageFieldName             наименование поля в ECI сообщении
     * @param inEciMessageFieldDefaultValue     значение по-умолчанию для возвращения в случае, если заданное поле не установлено
     * @return значение для поля ECI сообщения
     * @throws ClassCastException если установленное значение поля ECI не может быть приравнено к {@code T}
     */
    @Nullable
    public static <T> T getEciMessageFieldValue(
                    @NotNull final Class<T> inEciMessageFieldClass,
                    @NotNull final Map<String, Object> inEciMessageMap,
                    @NotNull final String inEciMessageFieldName,
                    @Nullable final T inEciMessageFieldDefaultValue)
                            throws ClassCastException {
        // The default applies only when the key is absent. A key present with an explicit null
        // returns null, not the default.
        return isEciMessageFieldSet(inEciMessageMap, inEciMessageFieldName) ?
            getEciMessageFieldValue(inEciMessageFieldClass, inEciMessageMap, inEciMessageFieldName) : inEciMessageFieldDefaultValue;
    }

    /**
     * Вернет значение ECI сообщения в соответствии с заданным наименованием поля, приведя значение ECI поля к заданному классу. Т.е.
     * значение может равняться {@code null} если оно явно задано.
     *
     * @see getEciMessageFieldValue(Class, String)
     *
     * @param inEciMessageFieldClass            класс значений {@code T} ECI сообщения
     * @param inEciMessageFieldName             наименование поля в ECI сообщении
     * @return значение для заданного поля ECI сообщения
     * @throws  BizFailure              умышленно если заданное поле не установлено
     * @throws ClassCastException если установленное значение поля ECI не может быть приравнено к {@code T}
     */
    @Nullable
    public static <T> T getRequiredEciMessageFieldValue(
                    @NotNull final Class<T> inEciMessageFieldClass,
                    @NotNull final Map<String, Object> inEciMessageMap, @NotNull final String inEciMessageFieldName)
                            throws ClassCastException, BizFailure {
        // Only presence is checked here; an explicit null value passes and is returned as null.
        if (!isEciMessageFieldSet(inEciMessageMap, inEciMessageFieldName)) {
            LOGGER.error(String.format(MISSING_S_REQUIRED_FIELD_S_IN_MESSAGE_S, "presence of", inEciMessageFieldName, inEciMessageMap));
            throw EciFailure.createFailure(FrameworkPropertyKeys.VALIDATION__REQUIRED_FIELD, null, inEciMessageFieldName);
        }
        return getEciMessageFieldValue(inEciMessageFieldClass, inEciMessageMap, inEciMessageFieldName);
    }

    /**
     * Вернет значение ECI сообщения в соответствии с заданным наименованием поля ECI, приведя значение ECI к заданному классу. Т.е.
     * значение не может быть {@code null}.
     *
     * @see getRequiredEciMessageFieldValue(Class, String)
     *
     * @param inEciMessageFieldClass            класс значений {@code T} ECI сообщения
     * @param inEciMessageFieldName             наименование поля в ECI сообщении
     * @return значение для заданного поля ECI сообщения
     * @throws BizFailure                 умышленно если заданное поле ECI не установлено или его значение {@code null}
     * @throws ClassCastException если установленное значение поля ECI не может быть приравнено к {@code T}
     */
    @NotNull
    @SuppressWarnings({"ConstantConditions"})
    public static <T> T getRequiredNonNullEciMessageFieldValue(
                    @NotNull final Class<T> inEciMessageFieldClass,
                    @NotNull final Map<String, Object> inEciMessageMap, @NotNull final String inEciMessageFieldName)
                            throws ClassCastException, BizFailure {
        // The same failure key is thrown for a missing field and for a null value; only the logged
        // wording ("presence of" or "value for") tells them apart.
        final T result = getRequiredEciMessageFieldValue(inEciMessageFieldClass, inEciMessageMap, inEciMessageFieldName);
        if (result == null) {
            LOGGER.error(String.format(MISSING_S_REQUIRED_FIELD_S_IN_MESSAGE_S, "value for", inEciMessageFieldName, inEciMessageMap));
            throw EciFailure.createFailure(FrameworkPropertyKeys.VALIDATION__REQUIRED_FIELD, null, inEciMessageFieldName);
        }
        return result;
    }

    /**
     * The map is held by reference, not copied, so later changes by the caller are seen here and
     * writes through getEciMessage reach the caller.
     */
    public EciMessageAccessor(@NotNull final Map<String, Object> inEciMessageMap) {
        _subjectEciMessageMap = inEciMessageMap;
    }

    @NotNull
    public String format(@NotNull final String inTemplate, @NotNull final String ... inFieldNames) {
        return format(_subjectEciMessageMap, inTemplate, inFieldNames);
    }

    @Override
    @NotNull
    public String toString() {
        // Prints the whole message map, so the output grows with the message.
        return String.format("%s(%s)", _subjectEciMessageMap.get("ECIMESSAGETYPE"), _subjectEciMessageMap);
    }

    @NotNull
    public Map<String, Object> getEciMessage() {
        return _subjectEciMessageMap;
    }

    @NotNull
    public Map<String, Object> getEciMessageCopy() {
        // A shallow copy: the values are shared, and any key order of the source map is not kept.
        return new HashMap<String, Object>(getEciMessage());
    }

    /**
     * Проверяет, является ли реализация подлежащей карты ECI сообщением.
     *
     * @return {@code true} если реализация подлежащей карты является ECI сообщением
     */
    public boolean isEciMessage() {
        return isEciMessage(_subjectEciMessageMap);
    }

    /**
     * Returns the eciMessageId value of the underlying ECI message, or {@code null} if it is not set.
     *
     * @return the eciMessageId value
     */
    @Nullable
    public Object getEciMessageId() {
        // This key is lower camel case, unlike "ECIMESSAGETYPE".
        return _subjectEciMessageMap.get("eciMessageId");
    }

    /**
     * Проверяет, установленное ли значение для заданного названия поля в подлежащем ECI сообщении.
     *
     * @param inEciMessageFieldName             название поля в ECI сообщении
     * @return значение {@code true} если подлежащее ECI сообщение имеет указанное название поля с установленным значением
     * @see isEciMessageFieldSet(Map, String)
     */
    public boolean isEciMessageFieldSet(@NotNull final String inEciMessageFieldName) {
        return isEciMessageFieldSet(_subjectEciMessageMap, inEciMessageFieldName);
    }

    /**
     * Проверяет, является ли значение установленным для данного названия поля в подлежащем ECI сообщении.
     * Если в этом поле отсутствует значение или оно равно {@code null}, то вернется {@code false}.
     *
     * @param inEciMessageFieldName             название поля в ECI сообщении
     * @return значение {@code true} если ECI подлежащее сообщение имеет указанное название поля с установленным значением
     * @see isEciMessageFieldNonNull(Map, String)
     */
    public boolean isEciMessageFieldNonNull(@NotNull final String inEciMessageFieldName) {
        return isEciMessageFieldNonNull(_subjectEciMessageMap, inEciMessageFieldName);
    }

    /**
     * Вернет тип ECI сообщения.
     * <p>
     * Этот метод использует заданное подлежащее сообщение {@link java.util.Map} чтобы сообщить тип ECI.
     * <p>
     * @return  наименование типа ECI сообщения понятые системой
     */
    @NotNull
    public String getEciMessageType() {
        return getEciMessageType(_subjectEciMessageMap);
    }

    /**
     * Вернет значение ECI сообщения для заданного наименования поля ({@code null} если оно не установлено).
     *
     * @see getEciMessageFieldValue(String, String, Object)
     *
     * @param inEciMessageFieldName             наименование поля в ECI сообщении
     * @return  значение для заданного наименования поля в ECI сообщении
     */
    @Nullable
    public Object getEciMessageFieldValue(@NotNull final String inEciMessageFieldName) {
        return _subjectEciMessageMap.get(inEciMessageFieldName);
    }

    /**
     * Возвращает значение ECI сообщения в соответствии с заданным наименованием поля, приводя значение EMI к заданному классу. Иначе вернет {@code null},
     * если значение для заданного наименования поля не установлено.
     *
     * @see getEciMessageFieldValue(String, String, Object)
     *
     * @param inEciMessageFieldClass    класс значений{@code T} ECI сообщения
     * @param inEciMessageFieldName     наименование поля в ECI сообщении
     * @return значение для поля ECI сообщения
     * @throws ClassCastException если установленное значение поля невозможно приравнять к {@code T}
     */
    @Nullable
    public <T> T getEciMessageFieldValue(@NotNull final Class<T> inEciMessageFieldClass, @NotNull final String inEciMessageFieldName)
                        throws ClassCastException {
        return getEciMessageFieldValue(inEciMessageFieldClass, _subjectEciMessageMap, inEciMessageFieldName);
    }

    /**
     * Вернет значение ECI сообщения в соответствии с заданным наименованием поля, приведя значение ECI к заданному классу. Вернется
     * предоставляемое значение по-умолчанию, если такое наименование поля ECI не установлено. В противном случае вернется {@code null}
     * если значение {@code null} установлено для заданного поля ECI.
     *
     * @see getEciMessageFieldValue(Class, String)
     *
     * @param inEciMessageFieldClass            класс значений {@code T} ECI сообщения
     * @param inEciMessageFieldName             наименование поля в ECI сообщении
     * @param inEciMessageFieldDefaultValue     значение по-умолчанию для возвращения в случае, если заданное поле не установлено
     * @return значение для поля ECI сообщения
     * @throws ClassCastException если установленное значение поля ECI не может быть приравнено к {@code T}
     */
    @Nullable
    public <T> T getEciMessageFieldValue(@NotNull final Class<T> inEciMessageFieldClass,
                                         @NotNull final String inEciMessageFieldName,
                                         @Nullable final T inEciMessageFieldDefaultValue)
                            throws ClassCastException {
        return getEciMessageFieldValue(inEciMessageFieldClass, _subjectEciMessageMap, inEciMessageFieldName, inEciMessageFieldDefaultValue);
    }

    /**
     * Вернет значение ECI сообщения в соответствии с заданным наименованием поля, приведя значение ECI поля к заданному классу. Т.е.
     * значение может равняться {@code null} если оно явно задано.
     *
     * @see getEciMessageFieldValue(Class, String)
     *
     * @param inEciMessageFieldClass            класс значений {@code T} ECI сообщения
     * @param inEciMessageFieldName             наименование поля в ECI сообщении
     * @return значение для заданного поля ECI сообщения
     * @throws  BizFailure              умышленно если заданное поле не установлено
     * @throws ClassCastException если установленное значение поля ECI не может быть приравнено к {@code T}
     */
    @Nullable
    public <T> T getRequiredEciMessageFieldValue(
                    @NotNull final Class<T> inEciMessageFieldClass, @NotNull final String inEciMessageFieldName)
                            throws BizFailure, ClassCastException {
        return getRequiredEciMessageFieldValue(inEciMessageFieldClass, _subjectEciMessageMap, inEciMessageFieldName);
    }

    /**
     * Вернет значение ECI сообщения в соответствии с заданным наименованием поля ECI, приведя значение ECI к заданному классу. Т.е.
     * значение не может быть {@code null}.
     *
     * @see getRequiredEciMessageFieldValue(Class, String)
     *
     * @param inEciMessageFieldClass            класс значений {@code T} ECI сообщения
     * @param inEciMessageFieldName             наименование поля в ECI сообщении
     * @return значение для заданного поля ECI сообщения
     * @throws BizFailure                 умышленно если заданное поле ECI не установлено или его значение {@code null}
     * @throws ClassCastException если установленное значение поля ECI не может быть приравнено к {@code T}
     */
    @NotNull
    @SuppressWarnings({"ConstantConditions"})
    public <T> T getRequiredNonNullEciMessageFieldValue(
                    @NotNull final Class<T> inEciMessageFieldClass, @NotNull final String inEciMessageFieldName)
                            throws BizFailure, ClassCastException {
        return getRequiredNonNullEciMessageFieldValue(inEciMessageFieldClass, _subjectEciMessageMap, inEciMessageFieldName);
    }

    /**
     * Приводит числовое значение к заданному числовому классу-обертке; иначе вернет {@code null}.
     */
    @Nullable
    @SuppressWarnings({"unchecked", "NumericCastThatLosesPrecision"})
    public static <T> T convertValueType(@NotNull final Class<T> inEciMessageFieldClass, @Nullable final Object inFieldValue) {
        // Only Number values convert, and narrowing follows Java primitive rules with no range
        // check: 300 becomes Byte 44, 3000000000 becomes Integer -1294967296, and 2.9 becomes
        // Integer 2. A null input is not a Number, so it yields null.
        if (inFieldValue instanceof Number) {
            final Number numberValue = (Number)inFieldValue;
            if (Long.class.equals(inEciMessageFieldClass)) {
                return (T)(Long)numberValue.longValue();
            } else if (Integer.class.equals(inEciMessageFieldClass)) {
                return (T)(Integer)numberValue.intValue();
            } else if (Short.class.equals(inEciMessageFieldClass)) {
                return (T)(Short)numberValue.shortValue();
            } else if (Double.class.equals(inEciMessageFieldClass)) {
                return (T)(Double)numberValue.doubleValue();
            } else if (Float.class.equals(inEciMessageFieldClass)) {
                return (T)(Float)numberValue.floatValue();
            } else if (Byte.class.equals(inEciMessageFieldClass)) {
                return (T)(Byte)numberValue.byteValue();
            }
        }
        // Null here means "not convertible": the value is not a Number, or the target is not one
        // of the six wrappers above (BigDecimal, for example). The typed getter turns this null
        // into a ClassCastException.
        return null;
    }
}
