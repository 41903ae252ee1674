/*
 * Answers every "sms:" connection the game opens through MicroEmulator's Generic Connection
 * Framework with this one object. Each open returns it, each message it makes is a text message
 * that drops its address and text, and send only counts. Opening any stream throws an IOException
 * naming the address. register must run before the game sends, and unregister removes the object
 * again so its registration does not outlast the test that made it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/** For the tests alone: an SMS service that delivers, registered in MicroEmulator for "sms:". */
class PaidSms implements ConnectorDelegate, MessageConnection {
	/**
	 * Number of send calls since this object was made.
	 */
	int sent;

	static PaidSms register() {
		PaidSms sms = new PaidSms();
		ImplFactory.registerGCF("sms", sms);
		return sms;
	}

	void unregister() {
		ImplFactory.unregistedGCF("sms", this);
	}

	public Connection open(String name) {
		return this;
	}

	public Connection open(String name, int mode) {
		return this;
	}

	public Connection open(String name, int mode, boolean timeouts) {
		return this;
	}

	public DataInputStream openDataInputStream(String name) throws IOException {
		throw new IOException(name);
	}

	public DataOutputStream openDataOutputStream(String name) throws IOException {
		throw new IOException(name);
	}

	public InputStream openInputStream(String name) throws IOException {
		throw new IOException(name);
	}

	public OutputStream openOutputStream(String name) throws IOException {
		throw new IOException(name);
	}

	/**
	 * The message keeps neither address nor text, so sent is the only record of a sending.
	 */
	public Message newMessage(String type) {
		return new TextMessage() {
			public void setAddress(String address) {
			}

			public void setPayloadText(String text) {
			}
		};
	}

	public void send(Message message) {
		// Counts every call, whatever the message, and never throws, so each sending the game
		// makes goes through.
		sent++;
	}

	public void close() {
	}
}
