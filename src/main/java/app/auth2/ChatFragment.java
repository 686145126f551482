/*
 * Shows a live chat for one request and sends the user's replies. newInstance stores the
 * ChatConfig in the arguments, and onViewCreated reads it back. onCreateView binds the views, the
 * list and the click handlers. Each onResume signs in through FirebaseAuthHelper. On success,
 * startListening builds a fresh ChatRepository whose snapshots flow through showMessages into the
 * MessageAdapter. onPause stops that listener. Typed text, Enter, the send button and the Yes/No/?
 * buttons all end in sendChatMessage, which drops a message while no repository exists yet.
 */
package app.auth2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ChatFragment extends Fragment {
    ChatRepository chatRepository;
    RecyclerView messageList;
    View chatButton;
    EditText messageInput;
    ChatConfig chatConfig;

    /**
     * Fails fast when the config or its user, request or environment id is missing. The firebase
     * token and user name are not checked.
     */
    public static ChatFragment newInstance(ChatConfig chatConfig) {
        if (
                chatConfig == null
                        || chatConfig.getUserId() == null
                        || chatConfig.getRequestId() == null
                        || chatConfig.getEnvironmentName() == null
        ) {
            // Throwing null raises a NullPointerException at the caller.
            throw null;
        }
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putSerializable("ARG_CHAT_CONFIG", chatConfig);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends only when the text has at least one non-whitespace character. Input such as "   " is
     * ignored and left in the field. The field is cleared and the keyboard hidden only after a
     * send.
     */
    private void sendTypedMessage() {
        if (messageInput.getText() == null) {
            return;
        }
        String text = messageInput.getText().toString();
        if (text.trim().length() > 0) {
            sendChatMessage(text);
            messageInput.setText("");
            hideKeyboard();
        }
    }

    private void sendChatMessage(String text) {
        // Until sign-in has finished there is no repository to send through.
        if (chatRepository == null) {
            return;
        }
        chatRepository.sendMessage(text);
    }

    /**
     * The guard skips an empty list, which would otherwise ask for position -1. With 4 messages
     * the list scrolls to position 3, the last one.
     */
    private void scrollToBottom(int count) {
        if (count > 0) {
            messageList.scrollToPosition(count - 1);
        }
    }

    /**
     * Needs bindViews to have run first, because it uses messageInput and chatButton. The chat
     * button and the close button both pop the back stack.
     */
    private void bindListeners(View view) {
        messageInput.setOnKeyListener(
                (v, keyCode, event) -> onInputKey(v, keyCode, event)
        );
        view.findViewById(ViewIds.ivBtnSend).setOnClickListener(
                v -> onSendClicked(v)
        );
        view.findViewById(ViewIds.ivBtnClose).setOnClickListener(
                v -> onCloseClicked(v)
        );
        chatButton.setOnClickListener(
                v -> onBackClicked(v)
        );
        view.findViewById(ViewIds.tvBtnYes).setOnClickListener(
                v -> onYesClicked(v)
        );
        view.findViewById(ViewIds.tvBtnNo).setOnClickListener(
                v -> onNoClicked(v)
        );
        view.findViewById(ViewIds.tvBtnQ).setOnClickListener(
                v -> onQuestionClicked(v)
        );
    }

    /**
     * Runs only after sign-in succeeds. A sign-in that finishes while paused starts nothing, as the
     * next resume signs in again; an earlier listener is stopped before its repository is replaced.
     */
    private void startListening() {
        if (!isResumed()) {
            return;
        }
        if (chatRepository != null) {
            chatRepository.stopListening();
        }
        chatRepository = new ChatRepository(chatConfig);

        // Every snapshot replaces the whole list in the adapter. Listen errors are only written to
        // the debug log.
        chatRepository.listenMessages(
                messages -> ChatFragment.this.showMessages(messages),
                errorMessage -> logDebug(errorMessage)
        );
    }

    /**
     * Must run before setupRecycler and bindListeners, which use these fields.
     */
    private void bindViews(View view) {
        messageInput = view.findViewById(ViewIds.etMessage);
        messageList = view.findViewById(ViewIds.rvMessages);
        chatButton = view.findViewById(ViewIds.ivBtnChat);
    }

    private void initChat() {
        // Repeats the checks from newInstance because the config here comes back from the
        // arguments. An incomplete config leaves the chat silent instead of throwing.
        if (
                chatConfig == null
                        || chatConfig.getUserId() == null
                        || chatConfig.getRequestId() == null
                        || chatConfig.getEnvironmentName() == null
        ) {
            return;
        }

        // A new helper and a new sign-in are made on every resume, and on success each one leads
        // to startListening.
        final FirebaseAuthHelper authHelper = new FirebaseAuthHelper();
        authHelper.signIn(
                getActivity(),
                chatConfig.getFirebaseToken(),
                () -> ChatFragment.this.startListening(),
                errorMessage -> logError(errorMessage)
        );
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }

    /**
     * setStackFromEnd makes the list fill from the bottom, as chats usually do. The chat button
     * stays hidden until onResume shows it.
     */
    private void setupRecycler() {
        messageList.setAdapter(new MessageAdapter());
        LinearLayoutManager layoutManager = new LinearLayoutManager(messageList.getContext());
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                messageList.getContext(),
                layoutManager.getOrientation()
        );
        messageList.addItemDecoration(dividerItemDecoration);
        chatButton.setVisibility(View.INVISIBLE);
    }

    private static void logDebug(String error) {
        Log.d("CHAT", error);
    }

    /**
     * An empty snapshot is ignored, so the previously shown messages stay on screen. After new
     * messages are set, the list jumps to the newest one.
     */
    private void showMessages(List<ChatMessage> messages) {
        if (messages == null || messages.size() == 0) {
            return;
        }
        if (messageList.getAdapter() == null) {
            return;
        }
        ((MessageAdapter) messageList.getAdapter()).setMessages(messages);
        scrollToBottom(messages.size());
    }

    /**
     * Writes at debug level under the same "CHAT" tag as logDebug.
     */
    private static void logError(String errorMessage) {
        Log.d("CHAT", errorMessage);
    }

    /**
     * The quick-reply buttons send fixed text through sendChatMessage and leave the typed text
     * alone.
     */
    private void onQuestionClicked(View view) {
        sendChatMessage("?");
    }

    private void onNoClicked(View view) {
        sendChatMessage("No");
    }

    private void onYesClicked(View view) {
        sendChatMessage("Yes");
    }

    private void onBackClicked(View view) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void onCloseClicked(View view) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    // region Public
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // The inflated view is not attached here; the fragment manager attaches the returned view.
        View rootView = inflater.inflate(
                ViewLayouts.fragment_chat, null
        );
        bindViews(rootView);
        setupRecycler();
        bindListeners(rootView);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // No repository exists before sign-in has finished, or after it failed.
        if (chatRepository != null) {
            chatRepository.stopListening();
        }
        // The button is shown again by onResume, so it is visible only while the fragment is
        // resumed.
        chatButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Signs in again on each resume. startListening then replaces any earlier repository and
        // listener.
        initChat();
        chatButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The config must come from newInstance; a fragment created without arguments fails here.
        if (getArguments() != null) {
            chatConfig = (ChatConfig) getArguments().getSerializable("ARG_CHAT_CONFIG");
        } else {
            throw new IllegalArgumentException("You must pass chat config argument.");
        }
    }


    /**
     * Only the key-down of Enter sends and is consumed, so the EditText does not get that press.
     * All other keys, and the key-up of Enter, go on as usual.
     */
    private boolean onInputKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            sendTypedMessage();
            return true;
        }
        return false;
    }

    private void onSendClicked(View view) {
        sendTypedMessage();
    }


    // endregion
}
