/*
 * Holds a fixed template string, its argument values and an optional display string. The values
 * array is copied on the way in and on the way out, so a caller's array reference can never change
 * the held array.
 */
package com.talbero.control.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * @see IRenderableArrayTemplate
 */
public class ImmutableRenderableArrayTemplate implements IRenderableArrayTemplate {

  /**
   * Creates and initializes a new immutable template with the optionally provided 'String' representation.
   *
   * @param inStringValue 'String' representation; if null, then {@link Object#toString()} is used
   * @param inTemplate    {@link IRenderableArrayTemplate#getTemplate()}
   * @param inValues      {@link IRenderableArrayTemplate#getValues()}
   */
  public ImmutableRenderableArrayTemplate(@Nullable String inStringValue, @NotNull String inTemplate, @NotNull Object... inValues) {
    _stringValue = inStringValue; // allow null

    _template = inTemplate;
    // Shallow copy: the array belongs to this instance alone, but the value objects inside it are
    // shared with the caller.
    _values = inValues.clone();
  }

  /**
   * Creates and initializes a new instance with the template and values.
   *
   * @param inTemplate  {@link IRenderableArrayTemplate#getTemplate()}
   * @param inValues    {@link IRenderableArrayTemplate#getValues()}
   */
  public ImmutableRenderableArrayTemplate(@NotNull String inTemplate, @NotNull Object... inValues) {
    this(null, inTemplate, inValues);
  }

  /*
   * @see IRenderableArrayTemplate#toString()
   */
  @Override
  @NotNull
  public String toString() {
    if (_stringValue != null) return _stringValue;
    // With no display string, this returns Object's class-name-and-hash form, because the class
    // extends Object directly.
    return super.toString();
  }

  /*
   * @see IRenderableArrayTemplate#getTemplate()
   */
  @Override
  @NotNull
  public String getTemplate() {
    return _template;
  }

  /*
   * @see IRenderableArrayTemplate#getValues()
   */
  @Override
  @NotNull
  public Object[] getValues() {
    // Returns a fresh copy on each call, so callers can't rewrite the stored values.
    return _values.clone();
  }

  @NotNull private final String _template;
  @NotNull private final Object[] _values;
  @Nullable private final String _stringValue; // allow null
}
