/*
 * Stand-in for the Wireless Messaging API, which no registry serves: only what Game.sendSms uses.
 */
package javax.wireless.messaging;

/**
 * A message whose payload is text.
 */
public interface TextMessage extends Message {
	void setAddress(String address);

	void setPayloadText(String text);
}
