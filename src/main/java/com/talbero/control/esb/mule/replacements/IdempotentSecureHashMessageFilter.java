/*
 * Derives an idempotency id from the message content. The payload is read as bytes, hashed with
 * SHA-256 and hex-encoded, so the inherited filter sees equal ids for equal payloads. Any failure
 * becomes a MessagingException tied to the event.
 */
package com.talbero.control.esb.mule.replacements;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;
import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.config.i18n.MessageFactory;

/**
 * Idempotent filter whose message id is a secure hash of the message payload, so messages with the same payload
 * are passed on only once.
 */
public class IdempotentSecureHashMessageFilter extends IdempotentMessageFilter
{
    /**
     * @return the hexadecimal SHA-256 hash of the payload of the event's message
     * @throws MessagingException if the payload cannot be read or hashed
     */
    @NotNull
    @Override
    protected String getIdForEvent(@NotNull final MuleEvent inEvent) throws MessagingException
    {
        try
        {
            // Hashing bytes rather than a string makes the id independent of the payload's type
            // and of any character encoding.
            final byte[] payloadBytes = inEvent.getMessage().getPayloadAsBytes();
            final byte[] digest = MessageDigest.getInstance(MESSAGE_DIGEST_ALGORITHM).digest(payloadBytes);
            // A SHA-256 digest is 32 bytes, so the builder is sized for exactly 64 hex characters.
            final StringBuilder hexDigest = new StringBuilder(digest.length * 2);
            for (final byte digestByte : digest)
            {
                // Emits two lowercase hex digits per byte, high nibble first; the 0xF mask removes
                // the sign extension of negative bytes. For example, 0xA7 gives "a7".
                hexDigest.append(Character.forDigit((digestByte >> 4) & 0xF, 16)).append(Character.forDigit(digestByte & 0xF, 16));
            }
            return hexDigest.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // This catch must come before the general one, because NoSuchAlgorithmException is
            // itself an Exception.
            throw new MessagingException(MessageFactory.createStaticMessage("no " + MESSAGE_DIGEST_ALGORITHM + " digest available"), inEvent, e);
        }
        catch (Exception e)
        {
            throw new MessagingException(MessageFactory.createStaticMessage("could not hash the message payload"), inEvent, e);
        }
    }

    private static final String MESSAGE_DIGEST_ALGORITHM = "SHA-256";
}
