/*
 * Helpers for Java object serialization: to and from byte arrays, deep copies, files, and files
 * with a running message digest. Each method opens its streams in try-with-resources, so the
 * wrappers close innermost-first and the ObjectOutputStream is flushed before anything underneath
 * is closed. In the digest variants, the MessageDigest passed in is updated with the bytes as they
 * flow through, and the caller keeps that digest.
 */
package com.talbero.control.timelines.typedkeys;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

public final class SerializableUtils {
  private SerializableUtils() {
  }

  /**
   * The serialized bytes go to a stream that discards them, so only the digest of the object's
   * serialized form is returned.
   */
  public static byte[] digest(Object inObject, MessageDigest inDigest) throws IOException {
    try (
        OutputStream os = ByteStreams.nullOutputStream();
        DigestOutputStream dos = new DigestOutputStream(os, inDigest);
        ObjectOutputStream oos = new ObjectOutputStream(dos)) {
      oos.writeObject(inObject);
      return inDigest.digest();
    }
  }

  public static byte[] toByteArray(Object inObject) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
      oos.writeObject(inObject);
    }
    // The buffer is read only after the try block has closed oos, which flushes its buffered data
    // into baos.
    return baos.toByteArray();
  }

  public static Object fromByteArray(byte[] inBytes)
      throws IOException, ClassNotFoundException {
    ByteArrayInputStream bais = new ByteArrayInputStream(inBytes);
    try (ObjectInputStream ois = new ObjectInputStream(bais)) {
      return ois.readObject();
    }
  }

  public static <T> T copySerializable(T inObject)
      throws IOException, ClassNotFoundException {
    // Makes a deep copy by writing the object and reading it back. The whole object graph must be
    // Serializable, or an IOException is thrown. The cast is unchecked.
    return (T) fromByteArray(toByteArray(inObject));
  }

  public static <T> T fromPath(Path inPath) throws IOException, ClassNotFoundException {
    try (
        InputStream fis = Files.newInputStream(inPath);
        InputStream bis = new BufferedInputStream(fis);
        ObjectInputStream ois = new ObjectInputStream(bis)) {
      // The cast is unchecked, so if the stored object does not match T, the ClassCastException
      // appears at the caller's assignment.
      return (T) ois.readObject();
    }
  }

  public static void toPath(Path inPath, Object inObject) throws IOException {
    try (
        OutputStream fos = Files.newOutputStream(inPath);
        OutputStream bos = new BufferedOutputStream(fos);
        ObjectOutputStream oos = new ObjectOutputStream(bos)) {
      oos.writeObject(inObject);
    }
  }

  /**
   * Files.newOutputStream with no options creates or truncates the file. After the call, inDigest
   * holds the hash of exactly the bytes written.
   */
  public static void toPathWithDigest(Path inPath, Object inObject, MessageDigest inDigest)
      throws IOException {
    try (
        OutputStream fos = Files.newOutputStream(inPath);
        OutputStream bos = new BufferedOutputStream(fos);
        DigestOutputStream dos = new DigestOutputStream(bos, inDigest);
        ObjectOutputStream oos = new ObjectOutputStream(dos)) {
      oos.writeObject(inObject);
    }
  }

  /**
   * The digest is updated only with bytes that the ObjectInputStream pulls through it while
   * reading the object.
   */
  public static <T> T fromPathWithDigest(Path inPath, MessageDigest inDigest)
      throws IOException, ClassNotFoundException {
    try (
        InputStream fis = Files.newInputStream(inPath);
        InputStream bis = new BufferedInputStream(fis);
        InputStream dis = new DigestInputStream(bis, inDigest);
        ObjectInputStream ois = new ObjectInputStream(dis)) {
      return (T) ois.readObject();
    }
  }
}
