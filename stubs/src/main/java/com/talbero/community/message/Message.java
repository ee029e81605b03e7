package com.talbero.community.message;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Stand-in for the host platform's numbered message with a byte body: only what this module calls. */
public class Message {

    private final int _messageId;
    private final Data _data = new Data();

    /** @param inMessageId the message's number */
    public Message(final int inMessageId) {
        _messageId = inMessageId;
    }

    /** @return the message's number */
    public int getMessageID() {
        return _messageId;
    }

    /** @return the message's body */
    @NotNull
    public Data getData() {
        return _data;
    }

    /**
     * Writes the message to a stream: its number, the body's length, then the body.
     * @param inStream the stream to write to
     * @param inSender the party sending the message; not used here
     */
    public void send(@NotNull final DataOutputStream inStream, @Nullable final Object inSender) throws IOException {
        final byte[] body = _data.toByteArray();
        inStream.writeInt(_messageId);
        inStream.writeInt(body.length);
        inStream.write(body);
        inStream.flush();
    }

    /** The body of a message: bytes written to it, read back from the start after {@link #prepareToRead()}. */
    public static class Data extends ByteArrayOutputStream {

        private int _readPosition;

        /** Sets the reading position back to the start. */
        public void prepareToRead() {
            _readPosition = 0;
        }

        /** @return the next unread bytes, up to the given number */
        @NotNull
        public synchronized byte[] read(final int inLength) {
            final int length = Math.min(inLength, count - _readPosition);
            final byte[] result = new byte[Math.max(length, 0)];
            System.arraycopy(buf, _readPosition, result, 0, result.length);
            _readPosition += result.length;
            return result;
        }

        @Override
        public synchronized String toString() {
            return new String(buf, 0, count, StandardCharsets.UTF_8);
        }
    }
}
