import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The SMS request behind every purchase: one text message, sent on a thread of its own.
 */
public final class RequestTask implements Runnable {
    /** The purchase screen waits for the player to send or go back. */
    public static boolean active;
    /** The last message was sent. */
    public static boolean ready;
    /** The last message was refused. */
    public static boolean pending;
    /** What is bought: 1 health, 2 honeycomb, 3 eggs, 4 notes, 5 a world, 6 the score, 7 a revive. */
    public static int kind;
    public static RequestTask instance;
    private String number;
    private String text;

    public final void reset() {
        number = null;
        text = null;
    }

    public final void send(String number, String text) {
        this.number = number;
        this.text = text;
    }

    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            ready = true;
        } catch (Throwable e) {
            pending = true;
        }
        try {
            connection.close();
        } catch (Throwable e) {
        }
    }
}
