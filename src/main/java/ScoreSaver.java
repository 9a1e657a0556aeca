/*
 * Opens an SMS connection to the number through the Generic Connection Framework, sends the text
 * as one text message, and closes the connection even when sending throws.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text as an SMS to a number.
 */
public final class ScoreSaver {
  static void submit(String number, String text) throws Exception {
    MessageConnection conn = (MessageConnection)Connector.open("sms://" + number);
    try {
      TextMessage msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
      msg.setPayloadText(text);
      conn.send(msg);
    } finally {
      conn.close();
    } 
  }
}
