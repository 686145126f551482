/*
 * Models one chat message, either read from a Firestore document map or built locally for sending.
 * toFirestoreMap turns a local message into a map whose timestamp the server fills in.
 * MessageAdapter uses isFromCurrentUser to pick a layout and formatTimestamp for the date line.
 */
package app.auth2;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FieldValue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ChatMessage {
    String currentUserId;
    /**
     * HH is the 24-hour hour field.
     */
    static String DATE_PATTERN = "EEE, MMM dd HH:mm";
    String messageIdKey = "msgId";
    String nameKey = "name";
    String textKey = "text";
    String senderIdKey = "senderId";
    String roleKey = "role";
    String timestampKey = "timestamp";
    Long messageId;
    String senderName;
    String text;
    String senderId;
    String role;
    Date timestamp;

    /**
     * Reads the fields with the same key names that toFirestoreMap writes; msgId is not read back.
     * The user id passed in decides isFromCurrentUser.
     */
    ChatMessage(Map<String, Object> m, String currentUserId) {
        senderName = (String) m.get(nameKey);
        text = (String) m.get(textKey);
        senderId = (String) m.get(senderIdKey);
        role = (String) m.get(roleKey);
        // A missing or non-Timestamp value throws here. ChatRepository.listenMessages catches
        // that, logs it and skips the document.
        timestamp = ((Timestamp) m.get(timestampKey)).toDate();
        this.currentUserId = currentUserId;
    }

    /**
     * Used by ChatRepository.sendMessage. Setting currentUserId to the sender makes
     * isFromCurrentUser true for these messages.
     */
    ChatMessage(
            Long messageId, String name, String text, String senderId, String role, Date date
    ) {
        this.messageId = messageId;
        this.senderName = name;
        this.text = text;
        this.senderId = senderId;
        this.role = role;
        timestamp = date;
        currentUserId = senderId;
    }

    public Map<String, Object> toFirestoreMap() {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(messageIdKey, messageId);
        m.put(nameKey, senderName);
        m.put(textKey, text);
        m.put(senderIdKey, senderId);
        m.put(roleKey, role);
        // The server sets the time on write, so the local date field is never sent.
        m.put(timestampKey, FieldValue.serverTimestamp());
        return m;
    }

    /**
     * Gives the abbreviated weekday and month, the day, and a 24-hour time, in the device locale.
     */
    public String formatTimestamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                DATE_PATTERN, Locale.getDefault()
        );
        return dateFormat.format(timestamp);
    }

    public String getText() {
        return text;
    }

    public boolean isFromCurrentUser() {
        return senderId.equals(currentUserId);
    }
}
