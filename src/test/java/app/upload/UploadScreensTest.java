/*
 * Exercises the upload screen and the My uploads list through MainActivity under Robolectric, by
 * driving the real views. addClips walks Add clip, then Gallery, then the media permission if
 * needed, then the picker result. fillAndSubmit fills title, tags and description and presses
 * submit. Assertions read back what the server's UploadRoutes recorded (videos, uploads, chunks,
 * abort messages), and UploadManager's state through its static methods. Setup logs in, sets the
 * chunk size, calls UploadManager.requeue before launching, and opens Upload from the menu, so
 * every test starts on that screen.
 */
package app.upload;

import static com.eldaza.android.stringr.AppTestSupport.alertMessage;
import static com.eldaza.android.stringr.AppTestSupport.await;
import static com.eldaza.android.stringr.AppTestSupport.idle;
import static com.eldaza.android.stringr.AppTestSupport.launch;
import static com.eldaza.android.stringr.AppTestSupport.openFromMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldaza.android.stringr.AppTestSupport;
import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.entity.UploadTransaction;
import com.eldaza.android.stringr.service.UploadService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import app.persistence.PersistenceManagerProvider;
import backend.BackendServer;
import backend.UploadRoutes;

/**
 * The upload screen and My uploads, from MainActivity, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadScreensTest {

    /**
     * Holds the generated clip files for one test; JUnit deletes them afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final AppTestSupport support = new AppTestSupport();
    private final Application application = RuntimeEnvironment.getApplication();
    private UploadRoutes routes;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void logInAndStart() throws Exception {
        routes = support.server.uploadRoutes;
        // With 64 KiB chunks, every clip here larger than 65,536 bytes needs several chunks to
        // arrive whole, so chunked transfer is exercised.
        routes.chunkSize = 64 * 1024;
        support.logIn(support.server.addUser("ann@b.example", "secret"));
        UploadManager.requeue();
        controller = launch();
        activity = controller.get();
        openFromMenu(activity, "Upload");
    }

    @After
    public void stop() {
        // Tears the activity down through its lifecycle after each test.
        controller.pause().stop().destroy();
    }

    /**
     * Lets answers that were already on their way arrive.
     */
    private static void settle() throws InterruptedException {
        // Thirty rounds of a 10 ms sleep plus idle give background answers about 300 ms to arrive
        // and their callbacks to run.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void clickInDialog(int id) {
        // Clicks in the most recently shown dialog, such as the Gallery choice or a confirmation's
        // positive button.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    private File clip(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // The Random is seeded with the size, so content is repeatable and two clips of equal size
        // hold identical bytes; the two 150,000-byte clips in retrySendsOnlyTheClipsNotDone are
        // the same content.
        new Random(size).nextBytes(bytes);
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Add clip, Gallery, the media permission granted through MainActivity, then the picker
     * answers with the clips.
     */
    private void addClips(File... clips) {
        // The permission state is read before clicking so the helper knows whether choosing
        // Gallery will request it first; on a second call within a test it is already granted and
        // that step is skipped.
        boolean asking = application.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED;
        click(R.id.tvBtnAddClip);
        clickInDialog(R.id.llGallery);
        ShadowActivity shadow = shadowOf(activity);
        if (asking) {
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            shadowOf(application).grantPermissions(asked.requestedPermissions);
            // The permission is granted in the shadow application and the grant is then reported
            // to the activity as the system would; only one PERMISSION_GRANTED entry is passed,
            // whatever was requested.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The first clip creates the ClipData and the rest become extra items, so at least one
        // clip is required; an empty array throws at clips[0].
        ClipData picked = ClipData.newRawUri("clips", Uri.fromFile(clips[0]));
        for (int i = 1; i < clips.length; i++) {
            picked.addItem(new ClipData.Item(Uri.fromFile(clips[i])));
        }
        Intent result = new Intent();
        result.setClipData(picked);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, result);
        idle();
    }

    private void fillAndSubmit(String title) {
        ((EditText) activity.findViewById(R.id.etTitle)).setText(title);
        ((EditText) activity.findViewById(R.id.etTags)).setText("harbour,boats");
        ((EditText) activity.findViewById(R.id.etDesc)).setText("Boats leaving the harbour");
        click(R.id.tvBtnSubmit);
    }

    /**
     * Submits one clip, taken at a known place, with the filled form.
     */
    private void submitOneClip(String name, int bytes) throws Exception {
        File clip = clip(name, bytes);
        // Location metadata in ISO 6709 form; twoClipsReachTheServerWholeInChunks expects its
        // latitude, 40.7128, in the video's fields.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_LOCATION, "+40.7128-074.0060/");
        addClips(clip);
        fillAndSubmit("Harbour");
    }

    /**
     * Only the first clip gets location metadata, so the video's latitude must come from it.
     */
    private File[] uploadTwoClips() throws Exception {
        File first = clip("first.mp4", 300_000);
        File second = clip("second.mp4", 200_000);
        ShadowMediaMetadataRetriever.addMetadata(first.getPath(), MediaMetadataRetriever.METADATA_KEY_LOCATION, "+40.7128-074.0060/");
        addClips(first, second);
        fillAndSubmit("Harbour");
        // The wait ends once the server holds one video with both clips and UploadManager reports
        // the upload queued.
        await(() -> routes.videos.size() == 1 && routes.videos.get(0).clips.size() == 2 && UploadManager.isQueued());
        return new File[]{first, second};
    }

    @Test
    public void twoClipsReachTheServerWholeInChunks() throws Exception {
        File[] clips = uploadTwoClips();

        UploadRoutes.Video video = routes.videos.get(0);
        assertEquals("CLIP", video.fields.get("uploadType").getAsString());
        assertEquals(40.7128, video.fields.get("lat").getAsDouble(), 1e-6);
        for (int i = 0; i < 2; i++) {
            // Each clip's bytes as assembled by the server must equal the file on disk, in picking
            // order.
            assertArrayEquals(Files.readAllBytes(clips[i].toPath()), video.clips.get(i).file);
        }
        // Submitting also starts UploadService.
        assertEquals(UploadService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMessage);
        assertTrue(message.getText().toString().contains("Harbour"));
        // A successful submit empties the form.
        assertEquals("", ((EditText) activity.findViewById(R.id.etTitle)).getText().toString());
    }

    @Test
    public void submitNeedsClipsFieldsAndNetworkAndTakesAClipOnce() throws Exception {
        click(R.id.tvBtnSubmit);
        // With no clips, submit shows the no-clips alert before any field is checked.
        assertEquals(application.getString(R.string.upload_error_message_no_clips), alertMessage());

        File clip = clip("first.mp4", 1000);
        addClips(clip);
        addClips(clip);
        // Picking the same file twice keeps one entry and names the duplicate in the alert.
        assertEquals(1, UploadManager.getObjects().size());
        assertEquals("first.mp4 is already in the list.\n", alertMessage());

        click(R.id.tvBtnSubmit);
        // With a clip but an empty title, the error lands on the title field.
        assertEquals(application.getString(R.string.error_empty_title), ((EditText) activity.findViewById(R.id.etTitle)).getError().toString());

        // Removing the active network makes the filled submit show the no-network message, and
        // nothing reaches the server.
        shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        fillAndSubmit("Harbour");
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMessage);
        assertEquals(application.getString(R.string.error_message_no_network), message.getText().toString());
        assertTrue(routes.videos.isEmpty());
    }

    @Test
    public void abortTellsTheServerAndClearsTheForm() throws Exception {
        // A 600,000-byte clip keeps the upload running long enough to abort it once its first
        // chunk has arrived.
        submitOneClip("long.mp4", 600_000);
        await(() -> routes.uploads.values().stream().anyMatch(u -> u.chunks[0] != null));

        click(R.id.tvBtnAbort);
        clickInDialog(R.id.btnPositive);

        // The abort reaches the server as the message USER CANCELLED.
        await(() -> routes.uploads.values().stream().anyMatch(u -> "USER CANCELLED".equals(u.abortMessage)));
        // Settling lets late answers arrive, so the checks below see the final state: queue empty,
        // form cleared, and no clips on the server's video.
        settle();
        assertTrue(UploadManager.isQueued());
        assertTrue(UploadManager.isQueueEmpty());
        assertEquals("", ((EditText) activity.findViewById(R.id.etTitle)).getText().toString());
        assertTrue(routes.videos.get(0).clips.isEmpty());
    }

    @Test
    public void retrySendsOnlyTheClipsNotDone() throws Exception {
        File first = clip("first.mp4", 150_000);
        File second = clip("second.mp4", 150_000);
        byte[] secondBytes = Files.readAllBytes(second.toPath());
        ShadowMediaMetadataRetriever.addMetadata(first.getPath(), MediaMetadataRetriever.METADATA_KEY_LOCATION, "+40.7128-074.0060/");
        addClips(first, second);
        // Deleting the second file before submitting makes its part fail while the first clip can
        // finish, leaving the upload in the failed state with Retry shown.
        assertTrue(second.delete());
        fillAndSubmit("Harbour");
        await(UploadManager::isFailed);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvBtnRetry).getVisibility());

        // The bytes are restored before retrying so the second clip can now be read.
        Files.write(second.toPath(), secondBytes);
        click(R.id.tvBtnRetry);
        clickInDialog(R.id.btnPositive);
        await(() -> routes.videos.get(0).clips.size() == 2);

        assertEquals(1, routes.videos.size());
        // first.mp4 produced exactly one upload on the server across both attempts, so the retry
        // did not resend the finished clip.
        assertEquals(1, routes.uploads.values().stream().filter(u -> u.fields.get("filename").getAsString().equals("first.mp4")).count());
        assertArrayEquals(secondBytes, routes.videos.get(0).clips.get(1).file);
    }

    @Test
    public void myUploadsListsTheUploadAndPlaysItsClips() throws Exception {
        uploadTwoClips();
        // The server claims three clips while two exist, so the listed upload shows UNKNOWN. After
        // clipsCount drops to 2, pressing the row's action refreshes it to DONE.
        routes.videos.get(0).fields.addProperty("clipsCount", 3);
        // Confirming the success dialog is what leads to the lstUploads list checked next.
        clickInDialog(R.id.btnPositive);
        ListView list = activity.findViewById(R.id.lstUploads);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(UploadTransaction.UploadTransactionStatus.UNKNOWN, ((UploadTransaction) list.getAdapter().getItem(0)).getStatus());
        routes.videos.get(0).fields.addProperty("clipsCount", 2);
        click(R.id.tvAction);
        await(() -> ((UploadTransaction) list.getAdapter().getItem(0)).getStatus() == UploadTransaction.UploadTransactionStatus.DONE);
        // Exactly one upload is persisted locally after the refresh.
        assertEquals(1, PersistenceManagerProvider.getManager().loadUploadList(application).size());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Harbour", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());

        // Clicking the row opens a dialog listing the upload's clips. Clicking the second clip
        // must start a player on the server's /files/ URL for that clip, with streaming set.
        list.performItemClick(row, 0, 0);
        idle();
        ListView clips = ShadowDialog.getLatestDialog().findViewById(R.id.lvUploadObjects);
        assertEquals(2, clips.getAdapter().getCount());
        clips.performItemClick(clips.getAdapter().getView(1, null, clips), 1, 1);

        Intent play = shadowOf(activity).getNextStartedActivity();
        Uri video = play.getParcelableExtra("video");
        assertEquals(support.server.getBaseUrl() + "/files/" + routes.videos.get(0).clips.get(1).id, video.toString());
        assertTrue(play.getBooleanExtra("streaming", false));
    }

    @Test
    public void clipWithoutExtensionGoesUpAsVideo() throws Exception {
        submitOneClip("harbour", 1000);
        await(() -> routes.videos.size() == 1 && routes.videos.get(0).clips.size() == 1);

        // A file name without an extension still goes up with contentType video/mp4.
        assertEquals("video/mp4", routes.videos.get(0).clips.get(0).fields.get("contentType").getAsString());
    }

    @Test
    public void transactionWithoutTagsSendsNoTags() throws Exception {
        // A fresh transaction with no tags set must serialise a tags key holding JSON null. If the
        // key were absent, get would return null and the check would throw.
        JsonObject json = JsonParser.parseString(new TransactionToUpload(UploadManager.instance).toJson()).getAsJsonObject();

        assertTrue(json.get("tags").isJsonNull());
    }

    /**
     * A chunk start answer without its end request fails the upload, and no bytes go out for it.
     */
    @Test
    public void chunkStartAnswerWithoutEndRequestFailsTheUploadAndSendsNoBytes() throws Exception {
        BackendServer server = support.server;
        List<String> puts = new CopyOnWriteArrayList<>();
        // These routes answer the upload creation with one chunk whose startRequest points at
        // /chunk/start. That answer gives an uploadRequest but no endRequest, and the PUT route
        // records any call that reaches it.
        server.route("POST", "/api/uploads", true, call -> BackendServer.Reply.ok(JsonParser.parseString(
                "{\"_id\": \"upload-1\", \"chunks\": [{\"index\": 0, \"byteRangeStart\": 0, \"byteRangeEnd\": 1000, "
                        + "\"startRequest\": {\"method\": \"POST\", \"url\": \"" + server.getBaseUrl() + "/chunk/start\", \"headers\": {}}}]}")));
        server.route("POST", "/chunk/start", true, call -> BackendServer.Reply.ok(JsonParser.parseString(
                "{\"uploadRequest\": {\"method\": \"PUT\", \"url\": \"" + server.getBaseUrl() + "/chunk\", \"headers\": {}}}")));
        server.route("PUT", "/chunk", false, call -> {
            puts.add(call.path);
            return BackendServer.Reply.ok(new JsonObject());
        });
        submitOneClip("first.mp4", 1000);

        await(UploadManager::isFailed);
        settle();
        // No PUT reached the server, so no bytes were sent for a chunk lacking its end request.
        assertTrue(puts.isEmpty());
        assertTrue(UploadManager.isFailed());
    }

    /**
     * A client shut down while its request is on the way ends that request as aborted instead of
     * retrying it on the stopped scheduler.
     */
    @Test
    public void failedRequestAfterShutdownIsReportedAsAborted() throws Exception {
        List<String> errors = new ArrayList<>();
        RetryUploader client = new RetryUploader();
        // The client is shut down right after posting to an unknown endpoint, so its failure
        // arrives after shutdown.
        client.postWithRetry(application, "/api/no-such-endpoint", "{}", result -> errors.add("success"), errors::add);
        client.shutdown();

        await(() -> !errors.isEmpty());
        settle();
        // Exactly one error and no success: after shutdown the failure is reported once as
        // aborted, and no retry adds a second callback.
        assertEquals(List.of("upload.error.aborted"), errors);
    }
}
