/*
 * Shows the user's upload transactions in a list. On view creation it starts two background loads:
 * the list saved on disk and a fresh list from the server requested with the session token. The
 * server response is parsed off the main thread into UploadTransaction objects, stored in the
 * persistence manager, saved to disk and then shown. The field uploads holds the list currently
 * shown; the disk load checks it to avoid replacing server data, and clicks use it to find the
 * tapped row. Tapping a finished transaction plays its single video or opens a dialog listing its
 * objects, and the bar button fetches again.
 */
package app.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.VideoPlayerActivity;
import com.eldaza.android.stringr.model.entity.UploadObject;
import com.eldaza.android.stringr.model.entity.UploadTransaction;
import com.eldaza.android.stringr.model.entity.User;

import app.logs.StringrLogger;
import app.persistence.PersistenceManagerProvider;
import app.ui.list.UploadObjectAdapter;
import app.ui.list.UploadTransactionAdapter;
import app.network.ServerResult;
import app.network.ViewStateSwitcher;
import app.util.NetworkErrorDialog;

import app.result.TaskResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.task.BackgroundTask;
import tasks.ProgressResultCallback;
import app.task.TaskObserver;

import app.common.ConnectivityChecker;
import app.common.DialogHelper;

import app.auth.AuthToken;
import app.session.SessionStore;

import requests.TransactionListRequest;

public class UploadListFragment extends ScreenFragment {
	private ListView uploadsList;
	/**
	 * These views are handed to both the request's ViewStateSwitcher and the parse task's
	 * ProgressResultCallback to show loading state.
	 */
	View progressLayout;
	TextView progressMessage;

	/**
	 * Null until a list is first shown. onUploadClick indexes it by row position, which lines up
	 * because the adapter gets a copy of this same sorted list.
	 */
	private List uploads = null;

	/**
	 * Opens a dialog with one row per object; a row tap goes to onUploadObjectClick with the same
	 * list, so positions match. Returns when the fragment is detached.
	 */
	private void showTransactionObjects(List items) {
		if(getActivity() == null) {
			return;
		}
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_upload_objects_for_transaction);
		ListView lview = (ListView) dialog.findViewById(R.id.lvUploadObjects);
		lview.setOnItemClickListener(
				(parent, view, position, id) -> {
					onUploadObjectClick(items, parent, view, position, id);
				});
		lview.setAdapter(new UploadObjectAdapter(getActivity(), items));
		dialog.show();
	}

	private void playVideo(Uri video) {
		Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
		// The URI goes under "video", with "streaming" set to true for VideoPlayerActivity.
		intent.putExtra("video", video);
		intent.putExtra("streaming", true);
		startActivity(intent);
	}

	private void showUploads(List items) {
		// A null list hides the ListView but leaves uploads and the old adapter as they are.
		if(items == null) {
			uploadsList.setVisibility(View.GONE);
			return;
		}

		// Skip the adapter update when this list is the one already shown
		if(uploads != null && items == uploads) {
			return;
		}

		// The passed list itself is sorted, not a copy. If its elements are not mutually
		// comparable, the exception is logged and the list is shown in its existing order.
		try {
			//sort the list
			Collections.sort(items);
		} catch (Exception e) {
			StringrLogger.error("UploadListFragment.initUploads: Exception when trying to sort the uploadList");
		}

		uploads = items;
		uploadsList.setVisibility(View.VISIBLE);
		UploadTransactionAdapter adapter = new UploadTransactionAdapter(
				getActivity(),
				R.layout.list_item_upload_ready,
				new ArrayList<UploadTransaction>(items));
		uploadsList.setAdapter(adapter);
	}

	private List loadUploads() {
		// Runs inside a BackgroundTask from loadUploadsFromDisk, so the disk read happens off the
		// main thread.
		return PersistenceManagerProvider.getManager().loadUploadList(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_upload_list, container, false);
		uploadsList = (ListView) rootView.findViewById(R.id.lstUploads);
		progressLayout = rootView.findViewById(R.id.llProgress);
		progressMessage = (TextView) rootView.findViewById(R.id.progressStatusMessage);
		uploadsList.setOnItemClickListener(
				(parent, view, position, id) -> {
					onUploadClick(parent, view, position, id);
				});
		// Both loads run in the background. The disk list is shown only while no list is, so it
		// never replaces a server list that arrived first.
		loadUploadsFromDisk();
		fetchUploadsFromServer();
		return rootView;
	}

	/**
	 * Only transactions with DONE status respond, and only with a network connection. More than
	 * one object opens the chooser dialog, exactly one plays directly, and zero does nothing.
	 */
	private void onUploadClick(AdapterView<?> parent, View view, int position, long id) {
		UploadTransaction upload = (UploadTransaction) uploads.get(position);

		if (UploadTransaction.UploadTransactionStatus.DONE == upload.getStatus()) {

			if(!ConnectivityChecker.isConnected(getActivity())) {
				NetworkErrorDialog.showNoNetworkError(getActivity());
				return;
			}

			if (upload.getUploadObjectList().size() > 1) {
				List<UploadObject> objList = upload.getUploadObjectList();
				showTransactionObjects(objList);
			} else if (upload.getUploadObjectList().size() == 1) {
				UploadObject obj = upload.getUploadObjectList().get(0);
				String urlToPlay = obj.getVideoUrlToPlay();

				if (urlToPlay == null) {
					new DialogHelper(getActivity()).showError("There is a problem with the URL of this video. It cannot be played.");
				} else {
					playVideo(Uri.parse(urlToPlay));
				}
			}

		}
	}

	/**
	 * Reads the stored session token and sends the list request. The ViewStateSwitcher shows the
	 * loading text in progressLayout while it runs. Results are observed against the view
	 * lifecycle, so calling this before the view exists throws.
	 */
	public void fetchUploadsFromServer() {
		AuthToken session = SessionStore.loadSession(requireContext());
		TransactionListRequest request = new TransactionListRequest(session.getToken());

		request.execute(getContext()).observe(getViewLifecycleOwner(),
				new ViewStateSwitcher(
						getActivity(),
						null,
						progressMessage,
						requireContext().getString(R.string.lbl_loading),
						progressLayout) {

					// Loads the user, parses the body into transactions, replaces the manager's
					// in-memory list and writes it to disk, so the next disk load returns this
					// data. An IOException here ends up in the task's onError.
					private List parseTransactions(ServerResult result)
							throws IOException {

						User user = PersistenceManagerProvider.getManager()
										.loadUser(UploadListFragment.this.getContext());

						List<UploadTransaction> items = UploadTransaction
								.transactionListFromJson(
										result.getResponseBody(), user);

						PersistenceManagerProvider.getManager().setUploadList(
										items);

						PersistenceManagerProvider.getManager().saveUploadList(
										UploadListFragment.this.getContext());
						return items;
					}

					@Override
					protected void onSuccess(ServerResult result) {
						super.onSuccess(result);
						// Parsing and saving run as a second background task so JSON and disk work
						// stay off the main thread.
						BackgroundTask parseTask = new BackgroundTask();
						parseTask
								.execute(() -> parseTransactions(result))
								.observe(UploadListFragment.this.getViewLifecycleOwner(),
										new ProgressResultCallback(UploadListFragment.this.requireContext(),
												UploadListFragment.this.progressMessage,
												UploadListFragment.this.progressLayout) {

							@Override
							protected void onError(TaskResult taskResult) {
								// The message is set before calling super so the base handler
								// shows this title and text.
								taskResult.setErrorMessage(com.dorsara.streamer.R.string.error_title_general,
										R.string.error_message_fetch_uploads_read_response);
								super.onError(taskResult);
							}

							@Override
							protected void onSuccess(TaskResult taskResult) {
								super.onSuccess(taskResult);
								List items = (List) taskResult.value;
								// The server list is always shown, replacing any list loaded from
								// disk.
								showUploads(items);
							}
						});
					}
			});
	}

	/**
	 * A failed disk read is only logged after the base handling, e.g. on a fresh install with
	 * nothing saved yet. A successful one is shown only if no list is on screen, so it never
	 * overwrites server data that arrived first.
	 */
	private void loadUploadsFromDisk() {
		BackgroundTask task = new BackgroundTask();
		task.execute(this::loadUploads)
				.observe(getViewLifecycleOwner(),
						new TaskObserver(getContext()) {

							@Override
							protected void onError(TaskResult result) {
								super.onError(result);
								StringrLogger.error("Could not load upload list from storage. This is not a fatal error. It can happen on fresh installed apps, when the upload list hasn't been persisted yet. Exception: " + result.getError());
							}

							@Override
							protected void onSuccess(TaskResult result) {
								super.onSuccess(result);
								StringrLogger.info("loadUploadsFromDisk on success");
								List items = (List) result.value;
								if (uploads == null) {
									showUploads(items);
								}
							}
						});
	}

	/**
	 * Plays the tapped object's URL, or shows the video-not-available error when the URL is null.
	 */
	private void onUploadObjectClick(List uploadObjectList, AdapterView<?> parent, View view, int position, long id) {
		UploadObject obj = (UploadObject) uploadObjectList.get(position);

		if (obj.getVideoUrlToPlay() != null) {
			playVideo(Uri.parse(obj.getVideoUrlToPlay()));
		} else {
			new DialogHelper(getActivity()).showErrorResource(R.string.error_message_video_not_available);
		}
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.screen_title_my_uploads);
	}

	@Override
	public View.OnClickListener getRightBarButtonListener() {
		// The right bar button, labeled by getSubtitle, triggers a refresh.
		return this::onRefreshClick;
	}

	@Override
	public String getSubtitle(Context context) {
		return context.getString(R.string.btn_refresh);
	}

	private void onRefreshClick(View v) {
		// Sends a new request; showUploads then replaces the shown list unless it gets the very
		// same list object.
		fetchUploadsFromServer();
	}
}
