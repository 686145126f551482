/*
 * Builds the informational screen: it inflates the layout, fills in the version label, shows the
 * package id only in staging builds and upper-cases the social-media header. It then wires each
 * link to a handler that opens an external URL or composes a feedback email. Link handlers all
 * pass through openLink to AppUtils.openExternalLink. The one piece of state is a tap counter on
 * the version label, kept for the life of the fragment instance; after enough taps it switches the
 * host MainActivity to LogsFragment.
 */
package app.profile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;

import app.constants.AppConstants;

import app.core.AppConfig;

import app.util.AppUtils;

public class MoreInfoFragment extends ScreenFragment {
	/**
	 * Taps on the version label are counted here, starting at zero for each fragment instance;
	 * nothing lowers it, so once it reaches 5 every further tap also opens the logs screen.
	 */
	private int versionTapCount = 0;

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.screen_title_more_info);
	}

	/**
	 * Each link handler funnels through here, passing a display name along with the URL;
	 * requireActivity throws if the fragment is no longer attached.
	 */
	private void openLink(String name, String url) {
		AppUtils.openExternalLink(requireActivity(), name, url);
	}

	private void onFacebookClick(View v) {
		openLink("Facebook", AppConstants.facebookUrl);
	}

	private void onYoutubeClick(View v) {
		openLink("Youtube", AppConstants.youtubeUrl);
	}

	private void onTwitterClick(View v) {
		openLink("Twitter", AppConstants.twitterUrl);
	}

	private void onBlogClick(View v) {
		openLink(AppConstants.appName + " blog", "http://blog.example/");
	}

	private void onPrivacyClick(View v) {
		// These pages are paths appended to AppConstants.websiteUrl, so a websiteUrl ending in "/"
		// would produce a double slash.
		openLink("Acme Privacy Policy", AppConstants.websiteUrl + "/privacy");
	}

	private void onTermsClick(View v) {
		openLink("Acme Terms of Service", AppConstants.websiteUrl + "/terms");
	}

	private void onContributorClick(View v) {
		openLink("Acme Contributor Agreement", AppConstants.websiteUrl + "/contributoragreement");
	}

	/**
	 * Composes the feedback email. The body starts with blank lines, leaving room for the user's
	 * text above a dashed footer that gives app version, manufacturer and model, SDK level and
	 * battery percent.
	 */
	private void onFeedbackClick(View v) {
		String[] recipients = {AppConstants.supportEmail};
		String feedbackEmailSubject = "Feedback on the " + AppConstants.appName + " Android App";

		final String manufacturer = Build.MANUFACTURER;
		final String model = Build.MODEL;
		String device = manufacturer + ", " + model;

		final String version = AppConfig.getVersionName();
		final String systemVersion = String.valueOf(Build.VERSION.SDK_INT);
		// A percent sign is appended to whatever number AppUtils returns, e.g. 57 becomes "57%".
		String batteryLevelString = AppUtils.getBatteryLevelPercent(requireActivity()) + "%";

		String feedbackEmailMessageBody = "\n\n\n--------------------\n";
		feedbackEmailMessageBody = feedbackEmailMessageBody + AppConstants.appName + " Android version " + version + "\n";
		feedbackEmailMessageBody = feedbackEmailMessageBody + "Running on a device " + device + "\n";
		feedbackEmailMessageBody = feedbackEmailMessageBody + "Running system version: " + systemVersion + "\n";
		feedbackEmailMessageBody = feedbackEmailMessageBody + "With the battery at " + batteryLevelString + "\n";

		// ACTION_SENDTO with a bare "mailto:" URI restricts the chooser to mail handlers; the
		// recipient goes in EXTRA_EMAIL as an array, as that extra expects.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:"))
					.putExtra(Intent.EXTRA_EMAIL, recipients)
					.putExtra(Intent.EXTRA_SUBJECT, feedbackEmailSubject)
					.putExtra(Intent.EXTRA_TEXT, feedbackEmailMessageBody);

		// If no activity can take the intent, the resulting ActivityNotFoundException is turned
		// into a short toast instead of crashing the screen.
		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_more_info, container, false);

		TextView version = (TextView) v.findViewById(R.id.tvVersion);
		version.setText(AppConfig.getVersionName());
		// The version label is also the hidden entry point to the logs screen through
		// onVersionClick.
		version.setOnClickListener(this::onVersionClick);

		TextView packageId = (TextView) v.findViewById(R.id.tvPackageId);
		// Outside staging the label is GONE rather than INVISIBLE, so it takes up no space in the
		// layout.
		if(AppConfig.isStaging()) {
			packageId.setVisibility(View.VISIBLE);
			packageId.setText(AppConfig.getPackageName());
		} else {
			packageId.setVisibility(View.GONE);
		}

		TextView socialMediaHeader = (TextView) v.findViewById(R.id.tvSocialMedia);
		socialMediaHeader.setText(
				AppUtils
						.getAppNamedString(
								requireContext(),
								R.string.more_info_title_social)
						.toUpperCase());

		v.findViewById(R.id.imgBtnFacebook).setOnClickListener(this::onFacebookClick);
		// The view with id imgBtnGoogle opens the YouTube link, and imgBtnTweeter opens the
		// Twitter link.
		v.findViewById(R.id.imgBtnGoogle).setOnClickListener(this::onYoutubeClick);
		v.findViewById(R.id.imgBtnTweeter).setOnClickListener(this::onTwitterClick);
		v.findViewById(R.id.tvBtnBlog).setOnClickListener(this::onBlogClick);

		((TextView)v.findViewById(R.id.tvBtnBlogPart1)).setText(AppUtils.getAppNamedString(requireContext(), R.string.more_info_blog_title_part_1));

		v.findViewById(R.id.tvPrivacy).setOnClickListener(this::onPrivacyClick);
		v.findViewById(R.id.tvTerms).setOnClickListener(this::onTermsClick);
		v.findViewById(R.id.tvContributor).setOnClickListener(this::onContributorClick);
		v.findViewById(R.id.tvBtnSendFeedback).setOnClickListener(this::onFeedbackClick);

		// Runs after the listeners are attached, so views hidden here keep their listeners but
		// cannot be tapped.
		hideUnusedSections(v);

		return v;
	}

	/**
	 * The blog section is always hidden; in debugMode the tips block and the contributor link are
	 * hidden as well.
	 */
	private void hideUnusedSections(View v) {
		//hide the blog section
		v.findViewById(R.id.llBlog).setVisibility(View.GONE);

		if(AppConstants.debugMode) {
			v.findViewById(R.id.tvTipsTitle).setVisibility(View.GONE);
			v.findViewById(R.id.tvTips1).setVisibility(View.GONE);
			v.findViewById(R.id.tvTips2).setVisibility(View.GONE);
			v.findViewById(R.id.tvTips3).setVisibility(View.GONE);
			v.findViewById(R.id.tvContributor).setVisibility(View.GONE);
		}
	}

	private void onVersionClick(View view) {
		versionTapCount += 1;
		// Taps one to four do nothing; on the fifth, with the count at 5, the host is cast to
		// MainActivity and switched to LogsFragment.
		if (versionTapCount >= 5) {
			MainActivity mainActivity = (MainActivity) requireActivity();
			mainActivity.selectFragmentClass(LogsFragment.class);
		}
	}
}
