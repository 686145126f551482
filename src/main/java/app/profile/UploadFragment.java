/*
 * Runs a video-upload screen: the user records or picks clips, fills in title, tags and
 * description, and submits them through the static UploadManager, which holds the queue, form
 * values, location and upload state across calls. onCreateView binds the views, copies the form
 * from UploadManager, and subscribes to location and upload LiveData. Uploading, queued and failed
 * events refresh the buttons and fields, while done and aborted events reset the session. Picked
 * clips come back through onActivityResult and are turned into ObjectToUpload entries by
 * handlePickedUris. Submitting goes through tryUpload, which asks for a zip code to geocode when
 * no location is known.
 */
package app.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.async.framework.ProgressDialogListener;
import com.eldaza.android.stringr.model.entity.MyLocation;
import com.eldaza.android.stringr.model.entity.Request;

import app.upload.ObjectToUpload;
import app.upload.RetryUploader;
import app.upload.UploadManager;
import app.upload.UploadState;

import app.ui.list.UploadProgressAdapter;

import app.logs.StringrLogger;
import app.common.DialogHelper;
import app.common.ConnectivityChecker;
import app.util.CollectionUtils;
import app.util.LocationUtils;
import app.util.MediaPathResolver;
import app.util.NetworkErrorDialog;

import app.geocode.GeocodeTask;

import app.events.UploadEvent;

import location.LocationManager;

import app.text.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadFragment extends ScreenFragment implements UploadProgressAdapter.UploadRemoveListener {
    /**
     * Three separate location sources. sendBestLocation prefers gpsLocation, then clipLocation,
     * then manualLocation when it fills UploadManager's location.
     */
    private MyLocation gpsLocation = null;
    private MyLocation manualLocation = null;
    private MyLocation clipLocation = null;

    /**
     * Stays null until setupAdapter runs in onResume or resetSession, which is why
     * notifyAdapterChanged checks for null.
     */
    private UploadProgressAdapter adapter = null;
    private ScrollView scrollView;
    private TextView emptyView;
    private EditText titleField;
    private EditText tagsField;
    private EditText descriptionField;
    private ListView uploadList;
    private View addClipButton;
    private View clearButton;
    private View submitButton;

    /**
     * The two intent codes are matched in onActivityResult. The permission codes are passed to
     * ActivityCompat.requestPermissions with the activity, so their results go to the activity's
     * permission callback.
     */
    private static final int PICK_CAMERA_INTENT = 100;
    private static final int PICK_VIDEO_INTENT = 300;
    public static final int PICK_CAMERA_PERMISSION = 301;

    public static final int PICK_MEDIA_PERMISSION = 303;
    public static final int READ_EXTERNAL_PERMISSION = 305;
    private View abortButton;
    private View retryButton;

    /**
     * After a field gains focus, scrolls 500 ms later through a post on scrollView. The
     * description field scrolls to the ScrollView's bottom coordinate and the other fields stop
     * 200 px short of it. For example, with getBottom() at 1500, the title scrolls to y=1300 and
     * the description to y=1500.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                final int offsetPx = v == descriptionField ? 0 : 200;
                scrollView.postDelayed(() -> scrollToView(offsetPx), 500);
            }
        }

        private void scrollToView(int offsetPx) {
            scrollView.smoothScrollTo(0, scrollView.getBottom() - offsetPx);
        }
    };

    /**
     * Attached only to the title and description fields. It jumps without animation to the
     * ScrollView's bottom 500 ms after a tap.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            scrollView.postDelayed(() -> scrollToBottom(), 500);
        }

        private void scrollToBottom() {
            scrollView.scrollTo(0, scrollView.getBottom());
        }
    };

    /**
     * Syncs buttons, field enablement and empty-list state with UploadManager. The list step is
     * skipped when the fragment has no activity.
     */
    private void refreshUi() {
        updateButtons();
        updateFieldsEnabled();
        updateListVisibility();
    }

    private void observeUploads() {
        UploadManager.getStateLiveData().observe(getViewLifecycleOwner(), event -> onUploadEvent((UploadEvent) event));
        UploadManager.getUploadsChangedLiveData().observe(getViewLifecycleOwner(), transactionId -> onUploadsChanged((String) transactionId));
    }

    private void observeLocation() {
        Observer<MyLocation> locationObserver = location -> onLocationObserved(location);
        LocationManager.getInstance(getContext()).setForceRefresh(false);
        LocationManager.getInstance(getContext()).getLiveData().observe(getViewLifecycleOwner(), locationObserver);
        LocationManager.getInstance(getContext()).refreshLocation(requireActivity());
    }

    /**
     * Each button follows one manager flag. Queued shows add, submit and clear. Failed shows clear
     * and retry. Uploading shows only abort. With no flag set, every button is hidden.
     */
    private void updateButtons() {
        boolean isQueued = UploadManager.isQueued();
        boolean isUploading = UploadManager.isUploading();
        boolean hasFailed = UploadManager.isFailed();
        addClipButton.setVisibility(isQueued ? View.VISIBLE : View.GONE);
        submitButton.setVisibility(isQueued ? View.VISIBLE : View.GONE);
        clearButton.setVisibility(isQueued || hasFailed ? View.VISIBLE : View.GONE);
        abortButton.setVisibility(isUploading ? View.VISIBLE : View.GONE);
        retryButton.setVisibility(hasFailed ? View.VISIBLE : View.GONE);
    }

    /**
     * Guards against a missing activity because LiveData events and onResume can call this. An
     * empty queue shows the empty text in place of the list.
     */
    private void updateListVisibility() {
        if (getActivity() == null) {
            return;
        }

        if (UploadManager.isQueueEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            uploadList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            uploadList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fields are editable only while the queue is in the queued state, so they lock during an
     * upload or after a failure.
     */
    private void updateFieldsEnabled() {
        if (UploadManager.isQueued()) {
            titleField.setEnabled(true);
            tagsField.setEnabled(true);
            descriptionField.setEnabled(true);
        } else {
            titleField.setEnabled(false);
            tagsField.setEnabled(false);
            descriptionField.setEnabled(false);
        }
    }

    /**
     * Pushes the current text into UploadManager before an upload starts. A location is sent only
     * if the manager has none yet, so one already set is kept.
     */
    private void saveFormFields() {
        UploadManager.setTitle(titleField.getText().toString());
        UploadManager.setTags(tagsField.getText().toString());
        UploadManager.setDescription(descriptionField.getText().toString());
        if (!UploadManager.hasLocation()) {
            sendBestLocation();
        }
    }

    /**
     * Returns true when any field is blank, and callers stop on true. Every blank field gets an
     * error, but focus goes only to the first blank one in title, tags, description order. For
     * example, with the title filled and tags and description blank, both get errors, tags takes
     * focus, and the result is true.
     */
    private boolean validateFields() {
        boolean hasErrors = false;
        if (StringUtils.isBlank(titleField.getText())) {
            titleField.setError(getString(R.string.error_empty_title));
            titleField.requestFocus();
            hasErrors = true;
        }
        if (StringUtils.isBlank(tagsField.getText())) {
            tagsField.setError(getString(R.string.error_empty_tags));
            if (!hasErrors) {
                tagsField.requestFocus();
            }
            hasErrors = true;
        }
        if (StringUtils.isBlank(descriptionField.getText())) {
            descriptionField.setError(getString(R.string.error_empty_description));
            if (!hasErrors) {
                descriptionField.requestFocus();
            }
            hasErrors = true;
        }
        return hasErrors;
    }

    /**
     * Called on done, aborted and both clear confirmations. It requeues in UploadManager, then
     * rereads the form from it.
     */
    public void resetSession() {
        UploadManager.requeue();
        // The reset replaced the task, so the list is rebuilt on the new one.
        setupAdapter();
        populateFields();
    }

    /**
     * Installs a RetryUploader as the upload client, then reruns every tryUpload check, so a retry
     * can still stop on blank fields or no network.
     */
    private void startNewSession() {
        UploadManager.setUploadClient(new RetryUploader());
        tryUpload();
    }

    /**
     * On TIRAMISU and later, only CAMERA is checked. Earlier versions also need
     * READ_EXTERNAL_STORAGE, which is requested under READ_EXTERNAL_PERMISSION. Each call asks
     * for at most one missing permission and then returns without launching, so capture needs
     * another call after a grant.
     */
    public void startCameraCapture() {
        // Returns without feedback when there is no activity to check permissions or resolve
        // intents against.
        if (getActivity() == null || getActivity().getPackageManager() == null) {
            return;
        }

        // A null resolveActivity means no app handles video capture, so an error dialog is shown.
        if (new Intent(MediaStore.ACTION_VIDEO_CAPTURE).resolveActivity(getActivity().getPackageManager()) != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.CAMERA"}, PICK_CAMERA_PERMISSION);
                }
            } else if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, READ_EXTERNAL_PERMISSION);
                }
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.CAMERA"}, PICK_CAMERA_PERMISSION);
            }
        } else {
            new DialogHelper(getActivity()).showErrorResource(R.string.error_no_camera);
        }
    }

    private void launchCamera() {
        Intent pickIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        pickIntent.putExtra("android.intent.extra.screenOrientation", 0);
        // The result returns to onActivityResult under PICK_CAMERA_INTENT.
        startActivityForResult(pickIntent, PICK_CAMERA_INTENT);
    }

    /**
     * Wraps the document picker in a system chooser; the result returns under PICK_VIDEO_INTENT.
     */
    public void launchPicker() {
        Intent pickIntent = createPickIntent();
        Intent chooser = Intent.createChooser(pickIntent, "Select a Video");
        startActivityForResult(chooser, PICK_VIDEO_INTENT);
    }

    /**
     * Builds an ACTION_OPEN_DOCUMENT intent for openable, local-only video that allows multiple
     * selection. A multi-select result comes back as ClipData, which onActivityResult reads.
     */
    private static Intent createPickIntent() {
        Intent pickIntent = new Intent();
        pickIntent.setType("video/*");
        pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        pickIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        return pickIntent;
    }

    /**
     * Null when the fragment was created without a request. The value is stored on each
     * ObjectToUpload built in handlePickedUris.
     */
    private String getRequestId() {
        Request request = getRequestArgument();
        if (request == null) {
            return null;
        }
        return request.getId();
    }

    private Request getRequestArgument() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }

        // The key must match the one newInstance uses to store the request.
        return (Request) args.getSerializable("selectedRequest");
    }

    /**
     * The checks run in order, and each failure stops the attempt: no clips (dialog), no network
     * (dialog), blank fields (field errors set by validateFields). When no location is known, the
     * zip dialog opens; its geocode result comes back through onManualLocationResolved, which
     * calls this method again.
     */
    private void tryUpload() {
        if (UploadManager.isQueueEmpty()) {
            new DialogHelper(getActivity()).showDialogFromResourcesWithListener(R.string.upload_error_title_no_clips, R.string.upload_error_message_no_clips, false, null);
            return;
        }

        if (!ConnectivityChecker.isConnected(getActivity())) {
            NetworkErrorDialog.showNoNetworkError(getContext());
            return;
        }

        if (validateFields()) {
            return;
        }

        if (!hasLocationOrSession()) {
            showZipDialog();
        } else {
            submitUpload();
        }
    }

    /**
     * Only checks. A local location is copied into UploadManager later, by saveFormFields via
     * sendBestLocation.
     */
    private boolean hasLocationOrSession() {
        if (UploadManager.hasLocation()) {
            return true;
        }
        return gpsLocation != null || manualLocation != null || clipLocation != null;
    }

    /**
     * Sends the first available source with its tag string, in GPS, CLIP, MANUAL order. When all
     * three are null, nothing is set.
     */
    private void sendBestLocation() {
        if (gpsLocation != null) {
            UploadManager.setLocation(gpsLocation.getLat(), gpsLocation.getLng(), "GPS");
        } else if (clipLocation != null) {
            UploadManager.setLocation(clipLocation.getLat(), clipLocation.getLng(), "CLIP");
        } else if (manualLocation != null) {
            UploadManager.setLocation(manualLocation.getLat(), manualLocation.getLng(), "MANUAL");
        }
    }

    /**
     * Keeps the first non-null clip location. Locations from clips added later never replace it.
     */
    private void rememberClipLocation(MyLocation location) {
        if (location != null) {
            if (clipLocation == null) {
                clipLocation = location;
            }
        }
    }

    /**
     * Form values and a fallback location are saved first, so UploadManager has them when the
     * upload starts with the application context.
     */
    private void submitUpload() {
        saveFormFields();
        UploadManager.startUpload(requireContext().getApplicationContext());
    }

    /**
     * Binds a new adapter to UploadManager's current task. This is needed after requeue, which
     * replaces the task.
     */
    private void setupAdapter() {
        adapter = new UploadProgressAdapter(getActivity(), UploadManager.getUploadTask(), this);
        uploadList.setAdapter(adapter);
    }

    /**
     * Confirmation can arrive after the upload has ended, so abort is sent only while the manager
     * still reports uploading; otherwise the state is logged.
     */
    private void abortUpload() {
        StringrLogger.info("Abort upload.");
        if (getActivity() == null) {
            StringrLogger.error("doAbort: activity is null. Don't know why.");
            return;
        }
        if (!UploadManager.isUploading()) {
            StringrLogger.info("Too late. Upload has finished. Status: " + UploadManager.getState());
            return;
        }
        UploadManager.abort();
    }


    private void setupClickListeners() {
        addClipButton.setOnClickListener(v -> onAddClipClicked(v));
        clearButton.setOnClickListener(v -> onClearClicked(v));
        submitButton.setOnClickListener(v -> onSubmitClicked(v));
        abortButton.setOnClickListener(v -> onAbortClicked(v));
        retryButton.setOnClickListener(v -> onRetryClicked(v));

        // The tags field gets only the focus listener, not the click listener.
        titleField.setOnFocusChangeListener(focusListener);
        titleField.setOnClickListener(clickListener);
        tagsField.setOnFocusChangeListener(focusListener);
        descriptionField.setOnFocusChangeListener(focusListener);
        descriptionField.setOnClickListener(clickListener);
    }

    private void populateFields() {
        titleField.setText(UploadManager.getTitle());
        tagsField.setText(UploadManager.getTags());
        descriptionField.setText(UploadManager.getDescription());
    }

    /**
     * The dialog closes only when a non-blank zip is entered; a blank entry shows an error and
     * keeps it open.
     */
    private void showZipDialog() {
        if (getActivity() == null) {
            return;
        }

        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_enter_zip);

        Button requestButton = (Button) dialog.findViewById(R.id.btnOK);
        EditText zipText = (EditText) dialog.findViewById(R.id.etValue);
        zipText.requestFocus();
        requestButton.setOnClickListener(v -> onZipEntered(zipText, dialog, v));
        dialog.show();
    }

    /**
     * Offers camera or gallery. Each choice handler dismisses the dialog itself, and cancel only
     * dismisses it.
     */
    private void showPickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View layout = layoutInflater.inflate(R.layout.dialog_pick_video_camera_or_gallery, null);
        builder.setView(layout);

        Dialog dialog = builder.create();

        TextView cancel = (TextView) layout.findViewById(R.id.tvBtnCancel);
        View cameraLayout = layout.findViewById(R.id.llCamera);
        View galleryLayout = layout.findViewById(R.id.llGallery);

        cameraLayout.setOnClickListener(v -> onCameraChosen(dialog, v));
        galleryLayout.setOnClickListener(v -> onGalleryChosen(dialog, v));
        cancel.setOnClickListener(v -> dismissDialog(dialog, v));

        dialog.show();
    }

    /**
     * Must run before any other setup, because every later method reads these fields without null
     * checks.
     */
    private void bindViews(View view) {
        emptyView = (TextView) view.findViewById(R.id.tvEmpty);
        titleField = (EditText) view.findViewById(R.id.etTitle);
        tagsField = (EditText) view.findViewById(R.id.etTags);
        descriptionField = (EditText) view.findViewById(R.id.etDesc);
        uploadList = (ListView) view.findViewById(R.id.lstUploads);
        addClipButton = view.findViewById(R.id.tvBtnAddClip);
        clearButton = view.findViewById(com.dorsara.streamer.R.id.tvBtnClear);
        submitButton = view.findViewById(R.id.tvBtnSubmit);
        abortButton = view.findViewById(R.id.tvBtnAbort);
        retryButton = view.findViewById(R.id.tvBtnRetry);
        scrollView = (ScrollView) view.findViewById(R.id.svUpload);
    }

    /**
     * Yes leads to abortUpload; no does nothing.
     */
    private void confirmAbort() {
        new DialogHelper(getActivity()).showCustomDialog(R.string.lbl_abort, getString(R.string.upload_ask_abort),
                R.string.btn_yes, view -> onAbortConfirmed(view), R.string.btn_no, view -> ignoreClick(view));
    }

    private static void ignoreClick(View v) {
    }

    private void confirmClearAll() {
        new DialogHelper(getActivity()).showCustomDialog(R.string.title_ask_clear, getString(R.string.msg_ask_clear),
                com.dorsara.streamer.R.string.btn_clear, view -> onClearAllConfirmed(view), R.string.btn_cancel, view -> ignoreCancel(view));
    }

    private static void ignoreCancel(View v) {
    }

    /**
     * Shown when a different request arrives while clips are queued. The no button has no
     * listener. The clear button resets the session and attaches the new request.
     */
    private void confirmClear(Request request) {
        new DialogHelper(getActivity()).showCustomDialog(R.string.title_upload_another_request, getString(R.string.upload_in_progress_message_clear),
                R.string.btn_no, null, com.dorsara.streamer.R.string.btn_clear, view -> onClearConfirmed(request, view));
    }

    /**
     * A null summary means no activity or no failed or queued clips; that case is logged and shown
     * as an error instead of the retry prompt.
     */
    private void confirmRetry() {
        String msg = buildFailedSummary();
        if (msg == null) {
            StringrLogger.error("Cannot retry.");
            new DialogHelper(getActivity()).showError("Cannot retry.");
            return;
        }
        new DialogHelper(getActivity()).showCustomDialog(R.string.title_ask_retry, msg, R.string.btn_retry,
                view -> onRetryConfirmed(view), R.string.btn_cancel, view -> ignoreCancelRetry(view));
    }

    private static void ignoreCancelRetry(View v) {
    }

    /**
     * Counts clips that are failed or queued and builds the count, a singular or plural noun and a
     * suffix, joined by spaces. For example, 2 matches give "2 ", the plural string, " " and the
     * failed string. Returns null for no activity or a count of 0.
     */
    private String buildFailedSummary() {
        Context context = getActivity();
        if (context == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        List failedObjects = CollectionUtils.filter(UploadManager.getObjects(), o -> isFailedOrQueued((ObjectToUpload) o));
        int failedCount = failedObjects.size();
        if (failedCount == 0) {
            return null;
        }
        sb.append(failedCount);
        sb.append(" ");
        if (failedCount == 1) {
            sb.append(context.getString(R.string.tv_dialog_msg_failed_video));
        } else {
            sb.append(context.getString(R.string.tv_dialog_msg_failed_videos));
        }
        sb.append(" ");
        sb.append(context.getString(R.string.tv_dialog_msg_failed));
        return sb.toString();
    }

    private static boolean isFailedOrQueued(ObjectToUpload objectToUpload) {
        return objectToUpload.getState() == UploadState.failed || objectToUpload.getState() == UploadState.queued;
    }

    /**
     * Acts only when a request argument exists and the queue is in the queued state. With no push
     * id, the request is attached directly. A different id asks to clear first. The same id
     * changes nothing.
     */
    private void checkSelectedRequest() {
        Request request = getRequestArgument();
        if (request == null) {
            return;
        }

        if (!UploadManager.isQueued()) {
            return;
        }

        if (UploadManager.getPushId() == null) {
            UploadManager.setRequest(request);
        } else if (!UploadManager.getPushId().equals(request.getId())) {
            confirmClear(request);
        }
    }

    private void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removal is ignored unless the queue is queued, so clips stay in place during an upload or
     * after a failure.
     */
    @Override
    public void onRemove(app.upload.ObjectToUpload object) {
        if (!UploadManager.isQueued()) {
            return;
        }
        UploadManager.removeObject(object);
        updateListVisibility();
        notifyAdapterChanged();
    }

    private void showAddClipsError() {
        new DialogHelper(getActivity()).showErrorResource(R.string.upload_error_message_add_clips);
    }

    /**
     * Builds one formatted line per skipped filename, each ending with a newline, and shows them
     * all in a single message dialog.
     */
    private void showSkippedVideos(List names) {
        StringBuilder messageBuilder = new StringBuilder();
        for (Object o : names) {
            String name = (String) o;
            Object[] args = { name };
            messageBuilder.append(requireContext().getString(R.string.upload_error_skipped_videos, args));
            messageBuilder.append("\n");
        }
        new DialogHelper(getActivity()).showMessage(messageBuilder.toString(), requireContext().getString(R.string.upload_notification));
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.screen_title_upload_video);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds views first, then attaches the argument request, syncs buttons and fields from
        // UploadManager, and starts observers tied to the view lifecycle. The list adapter and
        // empty view are set in onResume.
        View view = inflater.inflate(R.layout.fragment_upload, container, false);
        bindViews(view);
        checkSelectedRequest();
        setupClickListeners();
        updateButtons();
        populateFields();
        updateFieldsEnabled();
        observeLocation();
        observeUploads();
        return view;
    }

    /**
     * Each URI is turned into a file path. A failed or null path sets hasError, and that URI is
     * skipped. A queued duplicate, judged by the queue's contains, is skipped and its filename
     * recorded. At most one error dialog and one skipped dialog are shown, after the loop. For
     * example, with 3 URIs, one unresolvable and one already queued, 1 clip is added and both
     * dialogs appear.
     */
    private void handlePickedUris(List uris) {
        List skipped = new ArrayList();

        boolean hasError = false;
        for (Object u : uris) {
            Uri uri = (Uri) u;
            String path = null;
            try {
                path = MediaPathResolver.resolvePath(getActivity(), uri);
            } catch (Exception e) {
                StringrLogger.errorWithCause("Error! Could not get file path from uri: " + uri, e);
            }

            if (path == null) {
                hasError = true;
                continue;
            }


            File videoFile = new File(path);
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            BitmapDrawable thumbnailDrawable = new BitmapDrawable(getResources(), thumbnail);
            String requestId = getRequestId();

            // The clip's own location, if any, is stored on the object and also offered to
            // rememberClipLocation after the clip is added.
            MyLocation videoLocation = LocationUtils.getVideoLocation(getContext(), uri, path);
            // File.lastModified returns 0 when the file cannot be read, so the creation time falls
            // back to 0.
            long createdAt = videoFile.lastModified();
            app.upload.ObjectToUpload object = new app.upload.ObjectToUpload(videoFile, path, requestId, thumbnailDrawable, videoLocation, createdAt);
            if (UploadManager.getObjects().contains(object)) {
                skipped.add(object.getFilename());
                continue;
            }
            UploadManager.addObject(object);
            rememberClipLocation(videoLocation);
            notifyAdapterChanged();
        }
        if (hasError) {
            showAddClipsError();
        }

        if (skipped.size() > 0) {
            showSkippedVideos(skipped);
        }
    }

    /**
     * A single URI in getData wins; ClipData is read only when getData
     * is null, which is how a multi-select from createPickIntent can arrive.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only successful results for the two pick codes with non-null data. super is
        // called in every case.
        if (resultCode == Activity.RESULT_OK && (requestCode == PICK_VIDEO_INTENT || requestCode == PICK_CAMERA_INTENT) && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                List uris = new ArrayList();
                uris.add(uri);
                handlePickedUris(uris);
            } else {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    List uris = new ArrayList();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        uris.add(clipData.getItemAt(i).getUri());
                    }
                    handlePickedUris(uris);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The empty-or-list visibility is refreshed, and the adapter is rebuilt against
        // UploadManager's current task on every resume.
        super.onResume();
        updateListVisibility();
        setupAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the location updates that observeLocation started through refreshLocation.
        LocationManager.getInstance(getActivity()).stopLocationUpdates();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the request under the key getRequestArgument reads back.
     */
    public static UploadFragment newInstance(Request request) {
        UploadFragment fragment = new UploadFragment();
        Bundle args = new Bundle();
        args.putSerializable("selectedRequest", request);
        fragment.setArguments(args);
        return fragment;
    }

    private void onAddClipClicked(View view) {
        showPickerDialog();
    }

    private void onClearClicked(View view) {
        confirmClearAll();
    }

    /**
     * Focus is cleared from every field before the checks, so a field's focus listener does not
     * fire a scroll while a dialog or error is being shown.
     */
    private void onSubmitClicked(View view) {
        StringrLogger.debug("click SUBMIT button");
        titleField.clearFocus();
        tagsField.clearFocus();
        descriptionField.clearFocus();
        tryUpload();
    }

    private void onAbortClicked(View view) {
        StringrLogger.debug("click ABORT button");
        confirmAbort();
    }

    private void onRetryClicked(View view) {
        StringrLogger.debug("click RETRY button");
        confirmRetry();
    }

    /**
     * Stores the geocoded location and reruns tryUpload. If the result is null and no other source
     * exists, the zip dialog appears again.
     */
    private void onManualLocationResolved(MyLocation location) {
        manualLocation = location;
        tryUpload();
    }

    /**
     * Geocodes the zip in a GeocodeTask with a progress dialog, and closes the input dialog right
     * after starting the task.
     */
    private void onZipEntered(EditText zipText, Dialog dialog, View view) {
        String zip = zipText.getText().toString();
        if (StringUtils.isBlank(zip)) {
            zipText.setError(getString(R.string.error_empty_location));
        } else {
            ProgressDialogListener progress = new ProgressDialogListener(getActivity(), R.string.lbl_resolving_address);
            GeocodeTask.GeocodeListener listener = location -> onManualLocationResolved(location);
            new GeocodeTask(getActivity(), progress, listener, zip).execute();
            dialog.dismiss();
        }
    }

    private void onCameraChosen(Dialog dialog, View view) {
        // The picker dialog is dismissed whether capture launches, asks for a permission or shows
        // an error.
        startCameraCapture();
        dialog.dismiss();
    }

    /**
     * TIRAMISU and later need READ_MEDIA_VIDEO; earlier versions need READ_EXTERNAL_STORAGE. Both
     * requests use PICK_MEDIA_PERMISSION and do not launch the picker after a grant. With no
     * activity, this returns before dismissing the dialog.
     */
    private void onGalleryChosen(Dialog dialog, View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_MEDIA_VIDEO") == PackageManager.PERMISSION_GRANTED) {
                launchPicker();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.READ_MEDIA_VIDEO"}, PICK_MEDIA_PERMISSION);
            }
        } else if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            launchPicker();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, PICK_MEDIA_PERMISSION);
        }
        dialog.dismiss();
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Null values are ignored, so the last non-null GPS fix is kept.
     */
    private void onLocationObserved(MyLocation loc) {
        StringrLogger.info("UploadFragment.observedNewLocation: " + loc);
        if (loc != null) {
            gpsLocation = loc;
        }
    }

    /**
     * A finished or aborted upload resets the session. Uploading, queued and failed states only
     * resync the controls. Any other state is ignored.
     */
    private void onUploadEvent(UploadEvent event) {
        switch (event.getState()) {
            case uploading:
                refreshUi();
                return;
            case done:
                resetSession();
                return;
            case queued:
                refreshUi();
                return;
            case failed:
                refreshUi();
                return;
            case aborted:
                resetSession();
                return;
            default:
                return;
        }
    }

    /**
     * The transaction id is not used; any change simply redraws the list.
     */
    private void onUploadsChanged(String transactionId) {
        notifyAdapterChanged();
    }

    private void onAbortConfirmed(View view) {
        abortUpload();
    }

    /**
     * The reset runs first so the new request attaches to the fresh session, and the fields are
     * then reread to show what UploadManager now holds.
     */
    private void onClearConfirmed(Request request, View view) {
        if (getActivity() == null) {
            return;
        }
        resetSession();
        UploadManager.setRequest(request);
        populateFields();
    }

    private void onClearAllConfirmed(View view) {
        resetSession();
    }

    private void onRetryConfirmed(View view) {
        startNewSession();
    }
}
