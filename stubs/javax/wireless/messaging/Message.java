/*
 * Stand-in for the Wireless Messaging API, which no registry serves: only what Game.sendSms uses.
 */
package javax.wireless.messaging;

/**
 * A message that a MessageConnection makes and sends.
 */
public interface Message {
}
