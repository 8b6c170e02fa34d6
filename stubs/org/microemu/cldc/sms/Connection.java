// Stand-in for the phone's SMS sender: MicroEmulator opens "sms://number" through this class. It
// prints the address and the text to standard output, and refuses an empty number.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection, TextMessage {
	private String address;
	private String text;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		if (name.length() <= "sms://".length())
			throw new IOException("no number: " + name);
		return this;
	}

	public Message newMessage(String type) {
		return this;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPayloadText(String text) {
		this.text = text;
	}

	/**
	 * Ignores its argument and prints this object's own address and text, where WMA's send
	 * transmits the given message.
	 */
	public void send(Message message) {
		System.out.println("SMS to " + address + ": " + text);
	}

	public void close() {
	}
}
