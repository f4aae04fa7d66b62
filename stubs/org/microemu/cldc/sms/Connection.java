/*
 * Stand-in for the SMS billing gateway, which is not rebuilt. MicroEmulator's Connector opens the
 * protocol "sms" through this class. As a billing service it answers unpaid: every message is
 * refused, and nothing here makes it answer otherwise.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        throw new IOException("refused: " + address);
    }

    public void close() {
    }
}
