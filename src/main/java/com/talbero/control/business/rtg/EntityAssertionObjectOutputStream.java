package com.talbero.control.business.rtg;

import com.google.common.io.ByteStreams;
import com.talbero.framework.persistence.hibernate.PersistenceUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * A OutputStream that will throw {@link AssertionError} if something tries to write a Hibernate object to it.
 * The main use case is "sanity" tests that check at runtime that we don't have an accidental reference to Hibernate
 * in a context where a Hibernate reference is not expected.
 *
 */
public class EntityAssertionObjectOutputStream extends ObjectOutputStream {

  protected static final String ERROR_MESSAGE_STRING = "Attempt to write a Hibernate entity!";

  /**
   * Creates a new NullOutputStream and a EntityAssertionObjectOutputStream.
   *
   * @throws IOException if the stream header cannot be written.
   */
  public EntityAssertionObjectOutputStream() throws IOException {
    // Serialized bytes go to a sink that discards them, so the stream only walks the object graph.
    // The stream header is also written there, which is the IOException the constructor declares.
    super(ByteStreams.nullOutputStream());
    // Without this, replaceObject is never called and entities would be serialized unchecked.
    enableReplaceObject(Boolean.TRUE);
  }

  @Override
  protected Object replaceObject(final Object inObject) throws IOException {
    // Returning the object unchanged keeps serialization going, so every reachable object is
    // checked.
    if (PersistenceUtils.isHibernateObject(inObject)) {
      String message = ERROR_MESSAGE_STRING + "(" + inObject + ")";
      throw new AssertionError(message);
    }
    return inObject;
  }
}
