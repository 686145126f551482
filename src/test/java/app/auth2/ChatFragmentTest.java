/*
 * Drives ChatFragment under Robolectric against Firebase Auth and Firestore. Each test opens the
 * chat in a fresh activity, then acts through its views or writes messages as a second
 * participant. It then checks what the RecyclerView shows or what the messages collection under
 * chat_test/<requestId> holds. Every test starts signed out, and the token passed to openChat
 * decides whether the fragment signs in, which in turn gates sending. The static
 * writeFromOtherSide is shared with ChatRepositoryTest, so both seed messages in the same shape.
 */
package app.auth2;

import static com.eldaza.android.stringr.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own random id and its own
     * messages collection, and messages stored by one test never appear in another's reads.
     */
    private final String requestId = UUID.randomUUID().toString();
    private AppCompatActivity activity;

    /**
     * Signing out before each test makes sign-in depend only on the token the test passes, so the
     * null-token test cannot inherit a user left signed in by an earlier test.
     */
    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /** Hosts the chat the way the streaming screen does: added to a container, on the back stack. */
    private void openChat(String firebaseToken) {
        // setup() takes the activity through create, start and resume, so the fragment transaction
        // can commit and the chat's views get built.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ChatFragment chat = ChatFragment.newInstance(new ChatConfig("u1", "Ann", requestId, "test", firebaseToken));
        // The back stack entry is what the close and chat buttons are expected to pop; idle() then
        // runs the commit and any pending main-thread work before the test continues.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, chat).addToBackStack("ChatFragment").commit();
        idle();
    }

    /**
     * Each click is followed by idle(), so the click listener and any callbacks it starts have run
     * before the test inspects anything.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Writes a message as participant u2, named Bob, with the client role, using the same fields
     * the fragment writes for its own user. The caller picks the timestamp, which is how tests
     * place a message before or after one sent from the screen.
     */
    static void writeFromOtherSide(String requestId, String text, Date time) {
        Map<String, Object> message = new HashMap<>();
        message.put("name", "Bob");
        message.put("text", text);
        message.put("senderId", "u2");
        message.put("role", "client");
        message.put("timestamp", new Timestamp(time));
        FirebaseFirestore.getInstance().collection("chat_test/" + requestId + "/messages").add(message);
    }

    /**
     * Reads the whole collection and sorts the texts alphabetically, so assertions do not depend
     * on write order; for example "?", "Hi", "No", "Yes" sort in that order because '?' comes
     * before the capital letters.
     */
    private List<String> storedTexts() {
        List<String> texts = new ArrayList<>();
        for (QueryDocumentSnapshot doc : FirebaseFirestore.getInstance()
                .collection("chat_test/" + requestId + "/messages").get().getResult()) {
            texts.add((String) doc.getData().get("text"));
        }
        Collections.sort(texts);
        return texts;
    }

    private List<String> shownRows() {
        RecyclerView list = activity.findViewById(ViewIds.rvMessages);
        // Measuring and laying out at 480 by 2000 pixels binds the rows now, and that height is
        // enough for the few rows these tests add, so getChildCount covers all of them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row becomes "<tvDate text before its first comma>: <message>"; the assertions
            // expect that first part to be the sender's name, for example "Bob: Earlier".
            rows.add(((TextView) row.findViewById(ViewIds.tvDate)).getText().toString().split(",")[0]
                    + ": " + ((TextView) row.findViewById(ViewIds.tvMessage)).getText());
        }
        return rows;
    }

    @Test
    public void showsOwnAndOtherSendersMessagesInTimestampOrder() {
        openChat("custom-token");
        assertTrue(FirebaseAuth.getInstance().getCurrentUser() != null);
        EditText input = activity.findViewById(ViewIds.etMessage);
        input.setText("Hello");
        // Sending from the input field must clear it; this is checked before any message from the
        // other side arrives.
        click(ViewIds.ivBtnSend);
        assertEquals("", input.getText().toString());

        // Bob's messages are stamped one minute after and one minute before now and written in
        // that reverse order, so the list must sort by timestamp, not by arrival: Earlier (now -
        // 60 s), Hello (about now), Later (now + 60 s).
        long now = System.currentTimeMillis();
        writeFromOtherSide(requestId, "Later", new Date(now + 60_000));
        writeFromOtherSide(requestId, "Earlier", new Date(now - 60_000));
        idle();
        assertEquals(Arrays.asList("Bob: Earlier", "Ann: Hello", "Bob: Later"), shownRows());
        MessageAdapter adapter = (MessageAdapter) ((RecyclerView) activity.findViewById(ViewIds.rvMessages)).getAdapter();
        // Row 0 is Bob's and row 1 is Ann's own, so the view type follows the sender: INCOMING for
        // others and OUTGOING for u1.
        assertEquals(MessageAdapter.INCOMING, adapter.getItemViewType(0));
        assertEquals(MessageAdapter.OUTGOING, adapter.getItemViewType(1));
    }

    @Test
    public void sendsByTheEnterKeyAndTheQuickButtonsButNotBlankText() {
        openChat("custom-token");
        EditText input = activity.findViewById(ViewIds.etMessage);
        input.setText("   ");
        // Enter on whitespace-only text sends nothing and leaves the input unchanged.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("   ", input.getText().toString());
        input.setText("Hi");
        // Enter is dispatched as a down event and an up event, yet only one "Hi" is stored, so a
        // single key press sends once.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The three quick buttons send the fixed texts Yes, No and ?, which join Hi in the sorted
        // list below.
        click(ViewIds.tvBtnYes);
        click(ViewIds.tvBtnNo);
        click(ViewIds.tvBtnQ);
        assertEquals(Arrays.asList("?", "Hi", "No", "Yes"), storedTexts());

        // Every message in this collection was sent from the screen as u1, so whichever document
        // comes first must carry the configured id and name, the provider role and a Firestore
        // Timestamp.
        Map<String, Object> sent = FirebaseFirestore.getInstance()
                .collection("chat_test/" + requestId + "/messages").get().getResult().iterator().next().getData();
        assertEquals("u1", sent.get("senderId"));
        assertEquals("Ann", sent.get("name"));
        assertEquals("provider", sent.get("role"));
        assertTrue(sent.get("timestamp") instanceof Timestamp);
    }

    @Test
    public void closeAndBackPopTheChat() {
        openChat("custom-token");
        // The close button pops the fragment off the back stack, leaving the content container
        // empty.
        click(ViewIds.ivBtnClose);
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertNull(fragments.findFragmentById(android.R.id.content));

        // A second open in a new activity checks that the chat icon closes the chat the same way
        // the close button does.
        openChat("custom-token");
        click(ViewIds.ivBtnChat);
        assertNull(activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void withoutSignInSendingIsIgnoredAndClosingStillWorks() {
        // A null token leaves the user signed out; the Yes button then stores nothing, while
        // closing still works without sign-in.
        openChat(null);
        click(ViewIds.tvBtnYes);
        assertEquals(Collections.emptyList(), storedTexts());
        click(ViewIds.ivBtnClose);
        assertNull(activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }
}
