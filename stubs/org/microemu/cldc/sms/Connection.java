/*
 * Stand-in for the SMS billing service: MicroEmulator opens "sms://..." through a class of this
 * name. It opens and makes text messages, but every send is declined, as a phone declines it, so a
 * purchase is never paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	private String url;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection connection = new Connection();
		connection.url = name;
		return connection;
	}

	public Message newMessage(String type) {
		Text message = new Text();
		message.address = url;
		return message;
	}

	/**
	 * Sending is declined: the stand-in never delivers, so nothing is ever paid.
	 */
	public void send(Message message) throws IOException {
		throw new SecurityException("sending " + ((Text) message).payload + " to " + ((Text) message).address + " declined");
	}

	public void close() throws IOException {
	}

	static class Text implements TextMessage {
		String address;
		String payload;

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
