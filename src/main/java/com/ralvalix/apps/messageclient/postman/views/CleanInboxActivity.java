/*
 * Runs the inbox cleanup as a dialog-only activity that must make itself the default SMS app first
 * and hands that role back afterwards. onResume drives the flow: the first visit shows a one-time
 * intro, then cleanInbox either asks the system to make Postman the default (request 654) or, when
 * it already is, cleans on a background thread and asks to restore the previous app (request 777).
 * onActivityResult reacts to each prompt. The shared progress dialog both reports progress and,
 * through isShowing, marks whether a cleanup is running.
 */
package com.ralvalix.apps.messageclient.postman.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.ActivityHelper;
import com.ralvalix.apps.messageclient.postman.AndroidVersionDetector;
import com.ralvalix.apps.messageclient.postman.DefaultSMSApp;
import com.ralvalix.apps.messageclient.postman.InboxCleaner;
import com.ralvalix.apps.messageclient.postman.PostmanApplication;
import com.ralvalix.apps.messageclient.postman.PostmanSharedPreference;
import com.ralvalix.apps.messageclient.postman.notifications.NotificationHelper;
import com.ralvalix.apps.messageclient.postman.service.PostmanService;
import com.ralvalix.apps.messageclient.postman.views.folders.SpamFolderView;

/**
 * This activity helps coordinate the whole clean inbox logic.
 * 
 */
public class CleanInboxActivity extends Activity {

	/**
	 * Stays null until the first onResume, which is how onResume tells a first visit from a
	 * return; the worker thread and InboxCleaner also write its message.
	 */
	ProgressDialog progressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get tracker.
		((PostmanApplication) getApplication()).getTracker(
	        PostmanApplication.TrackerName.APP_TRACKER);
		
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.clean_inbox_activity);
		
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// Only launches from the widget send the extra screen view; any other launch reads the
		// default false.
		boolean from_widget  = getIntent().getBooleanExtra("from_widget", false);
		if (from_widget) {
			PostmanApplication.sendScreenViewToAnalytics(this, "CleanInboxActivity via Widget");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On the first resume, show the intro message once and clean only after it is seen. On
		// later resumes, such as coming back from the system default-app prompt, run cleanInbox
		// again, unless a cleanup still runs behind its dialog. By then Postman may be the
		// default, so cleanup starts.
		if (progressDialog == null) {
			progressDialog = this.initProgressDialog();
			if (!hasSeenKitKatMessage()) {
				showKitKatMessage();
			} else {
				this.cleanInbox();
			}
		} else {
			if (hasSeenKitKatMessage() && !progressDialog.isShowing()) {
				this.cleanInbox();
			}
		}

	}
	
	/**
	 * Cancel finishes without saving the seen flag, so the intro appears again on the next launch.
	 */
	private void showKitKatMessage() {

		new AlertDialog.Builder(this)
				.setTitle("Clean SMS Inbox")
				.setMessage(
						"To clean your SMS Inbox, Postman "
						+ "temporarily needs to be set as the Default SMS app.\n"
						+ "You will be prompted to change back to your SMS app when done."
						+ "\n\n"
						+ "The Clean Inbox feature will smartly detect spam in your "
						+ "inbox and move them to Postman. Don't worry, your messages "
						+ "will never be deleted without your confirmation.")
				.setPositiveButton("Continue",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {

									dialog.dismiss();
									// The flag is saved before cleaning, so any later onResume
									// goes straight to cleanInbox.
									setSeenKitKatMessage();
									cleanInbox();

								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						CleanInboxActivity.this.getActivity().finish();
					}

				}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Look for spam in your SMS inbox and move them to the postman spam folder.
	 * Automatically switches the default sms app to postman so that we can do
	 * our thing. Then change it back to their actual app. If no previous app is
	 * set, the activity just finishes.
	 */
	@SuppressWarnings("deprecation")
	private void cleanInbox() {

		// When Postman is not the default, this call only asks the system to switch; the cleanup
		// itself runs from the onResume that follows an accepted switch.
		DefaultSMSApp defaultApp = new DefaultSMSApp(this);
		if (defaultApp.isPostman()) {
			progressDialog.show();
			try {

				// kicks in async task
				final Thread mThread = new Thread() {
					@Override
					public void run() {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.setMessage("Cleanup started                                                                ");
							}
						});
						// Runs on the worker thread, leaving the UI thread free to redraw the
						// dialog this call updates.
						InboxCleaner.clean(CleanInboxActivity.this.getActivity(),
								progressDialog);

						// An empty package name means there is no previous app to hand the role
						// back to, so the activity just closes.
						final String previousDefaultSMSApp = PostmanService.realDefaultSMSAppPackageName;
						if (!"".equals(previousDefaultSMSApp)) {
							// run on ui thread to change text.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.setMessage("Switching back to your Default SMS App                                     ");

									final Handler mHandler = new Handler();
									// The restore prompt opens 500 ms after the message changes,
									// so the message is visible for half a second first.
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											Intent changeIntent = new Intent(
													Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
											changeIntent
													.putExtra(
															Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
															previousDefaultSMSApp);
											// The answer returns to onActivityResult under request
											// code 777.
											startActivityForResult(changeIntent, 777);
										}
									}, 500);

								}
							});

						} else {
							finishActivity();
						}

					}
				};

				final Handler mHandler = new Handler();
				// The worker starts 500 ms after the dialog is shown.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mThread.start();
					}
				}, 500);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The dialog stays up while the prompt is pending; the 654 handler dismisses it on
			// success, which lets the next onResume call cleanInbox again, now as the default app.
			progressDialog.show();
			final Thread mThread = new Thread() {
				@Override
				public void run() {
					Intent changeIntent = new Intent(
							Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
					changeIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
							getPackageName());
					// The answer returns to onActivityResult under request code 654.
					startActivityForResult(changeIntent, 654);
				}
			};

			final Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mThread.start();
				}
			}, 500);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Success only notifies and hides the dialog; cleaning starts from the onResume that
		// follows. Result codes other than OK or CANCELED do nothing here.
		if (requestCode == 654) {
			if (resultCode == Activity.RESULT_OK) {
				PostmanService.defaultAppNotify(this);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

			}
			
			// Declining leaves Postman non-default, so the activity shows why and closes.
			if (resultCode == Activity.RESULT_CANCELED) {
				showPostmanShouldBeDefaultAppMessage();
				finishActivity();
			}
		}
		
		
		// Reached after cleaning, whatever the user chose; the service is notified in both cases.
		if (requestCode == 777) {

			// okay reset the default back
			PostmanService.defaultAppNotify(this);

			if (resultCode == Activity.RESULT_OK) {

				DefaultSMSApp currentSMSApp = new DefaultSMSApp(this);
				// If the user accepted and the restored app is the one in use, it is brought
				// forward instead of any Postman screen.
				if (!currentSMSApp.isPostman() && currentSMSApp.isCurrentlyOpen()) {
					// only if the user is currently using his default sms app
					startActivity(getPackageManager().getLaunchIntentForPackage(
							currentSMSApp.getPackageName()));
					finishActivity();
					return;
				}

			}
			
			// Otherwise the spam folder opens unless a Postman screen is already open, and this
			// activity closes either way.
			if (NotificationHelper.isPostmanOpen(this)) {
				// nothing to do.
			} else {
				// send to folder screen.
				ActivityHelper.startActivity(new Intent(this,
						SpamFolderView.class), getActivity());
			}
			finishActivity();
			
		}


	}

	/**
	 * Dismisses the dialog before finishing, so its window does not outlive the activity.
	 */
	private void finishActivity() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		finish();
	}

	private Activity getActivity() {
		return this;
	}
	
	/**
	 * Init and return progress bar dialog.
	 */
	private ProgressDialog initProgressDialog() {
		// From Honeycomb on, the horizontal bar is indeterminate with no number format, so it
		// shows motion without counts; being non-cancelable, back cannot dismiss it mid-cleanup.
		ProgressDialog progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		if (AndroidVersionDetector.isGreaterThanOrEqual_HONEYCOMB()) {
			progress.setProgressNumberFormat(null);
			progress.setIndeterminate(true);
		}
		progress.setTitle("Cleaning your SMS inbox");
		progress.setMessage("Verifying that Postman is the Default SMS App                                                ");
		progress.setCancelable(false);
		return progress;
	}

	private void showPostmanShouldBeDefaultAppMessage() {
		LayoutInflater inflater = getLayoutInflater();
		// The custom layout becomes the view of a long-duration toast shown at the vertical
		// centre.
		View layout = inflater.inflate(R.layout.not_default_app_toast,
				(ViewGroup) findViewById(R.id.not_default_app_layout_root));

		Toast toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	private boolean hasSeenKitKatMessage() {
		SharedPreferences settings = getSharedPreferences(
				PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE);

		// Defaults to false, so a fresh install sees the intro.
		return settings.getBoolean(
				"kitkat-message-clean-activity",
				false);
	}

	/**
	 * Set the flag that indicates that user has seen the KitKat Message
	 */
	private void setSeenKitKatMessage() {

		SharedPreferences settings = getSharedPreferences(
				PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE);

		// commit writes synchronously, so the flag is stored before cleanInbox runs.
		settings.edit()
				.putBoolean("kitkat-message-clean-activity",
						true).commit();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop for analytics.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
}
