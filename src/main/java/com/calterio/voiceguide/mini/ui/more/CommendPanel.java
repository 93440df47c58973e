/*
 * Form for two phone-number actions: joining the recommend plan and entering one's recommender's
 * number. Each submit checks the number, then checks connectivity together with the user's network
 * switch, then shows a non-cancelable progress dialog. The VoiceGuideBusiness call runs on a new
 * thread, and every outcome is posted back through mainHandler to close the progress dialog and,
 * on failure or exception, show a hint. The refresh button only logs.
 */
package com.calterio.voiceguide.mini.ui.more;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.ui.ViewElement;
import com.calterio.voiceguide.mini.utility.helper.NetStatusHelper;

public class CommendPanel extends ViewElement implements View.OnClickListener {
	/**
	 * Built on the constructing UI thread, so posted runnables may touch dialogs.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Initialized after super(...) returns, when view is available.
	 */
	private Button back = (Button)view.findViewById(R.id.more_back);
	private Button becommender_submit;
	private Button mycommender_submit;
	private Button refresh;
	private EditText becommender_text;
	private EditText mycommender_text;

	public CommendPanel(Context context, int layoutID, ViewAnimator contentPanel) {
		super(context, layoutID, contentPanel);
		back.setOnClickListener(this);
        becommender_text = (EditText)view.findViewById(R.id.more_commend_becommender_text);
        becommender_submit = (Button)view.findViewById(R.id.more_commend_becommender_submit);
		becommender_submit.setOnClickListener(this);
		mycommender_text = (EditText)view.findViewById(R.id.more_commend_mycommender_text);
		mycommender_submit = (Button)view.findViewById(R.id.more_commend_mycommender_submit);
		mycommender_submit.setOnClickListener(this);
		refresh = (Button)view.findViewById(R.id.more_commend_refresh);
		refresh.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == back) {
			contentPanel.removeView(view);
			contentPanel.showPrevious();
			invokeOnShowingListener();
		} else if (v == becommender_submit) {
			Log.i("Voiceguid", "be commender submit");
			final String phone = becommender_text.getText().toString().trim();
			// verifyPhoneNumber shows its own hint on failure, so a bad number simply ends the
			// click here.
			if (verifyPhoneNumber(phone)) {
			    if (!verifyNetwork()) {
					showDialog(R.string.hint, R.string.noNetwork,
							R.string.confirm);
				} else {
				    final ProgressDialog progressDialog = createProgressDialog();
					progressDialog.show();
					// The network call runs off the UI thread; all dialog work is posted back
					// through mainHandler.
					Thread thread = new Thread() {
						public void run() {
							try {
								VoiceGuideBusiness business = new VoiceGuideBusiness();
								boolean succ = business.joinRecommendPlan(phone);
								// Success only closes the progress dialog; no confirmation is
								// shown.
								if (succ) {
									mainHandler.post(new Runnable() {
										public void run() {
											progressDialog.cancel();

										}
									});

								} else {
									mainHandler.post(new Runnable() {
										public void run() {
											progressDialog.cancel();
											showDialog(R.string.hint,
													R.string.verifyfail,
													R.string.confirm);

										}
									});

								}

							} catch (Exception e) {
								e.printStackTrace();
								mainHandler.post(new Runnable() {
									public void run() {
										progressDialog.cancel();
										showDialog(R.string.warning,
												R.string.exception,
												R.string.confirm);

									}
								});
							}
						}
					};
					thread.start();

				}
			}
		} else if (v == mycommender_submit) {
			Log.i("Voiceguid", "my commender submit");
			final String phone = mycommender_text.getText().toString().trim();
			if (verifyPhoneNumber(phone)) {
			    if (!verifyNetwork()) {
					showDialog(R.string.hint, R.string.noNetwork,
							R.string.confirm);
				} else {
				    final ProgressDialog progressDialog = createProgressDialog();
					progressDialog.show();
					Thread thread = new Thread() {
						public void run() {
							try {
								VoiceGuideBusiness business = new VoiceGuideBusiness();
								boolean succ = business
										.fillRecommenderPhonenumber(phone);
								// The close is posted before succ is checked. Both posts go to the
								// same handler in order, so the failure hint appears after the
								// progress dialog is gone.
								mainHandler.post(new Runnable() {
									public void run() {
										progressDialog.cancel();

									}
								});

								if (!succ) {

									mainHandler.post(new Runnable() {
										public void run() {
											showDialog(R.string.hint,
													R.string.verifyfail,
													R.string.confirm);

										}
									});

								}

							} catch (Exception e) {
								e.printStackTrace();
								mainHandler.post(new Runnable() {
									public void run() {
										progressDialog.cancel();
										showDialog(R.string.warning,
												R.string.exception,
												R.string.confirm);

									}
								});
							}
						}
					};
					thread.start();

				}
			}
		} else if (v == refresh) {
			Log.i("Voiceguid", "commend refresh");
		}
	}

	private boolean verifyNetwork() {
        // Both must hold: a live connection and Config.isEnableNetwork, which StartCover loads
        // from the app_setting preferences.
        return NetStatusHelper.checkNetwork(context) && Config.isEnableNetwork;
    }

	private ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(context);

        dialog.setMessage("\u6b63\u5728\u9a8c\u8bc1,\u8bf7\u7a0d\u5019...");
        // Not cancelable by the user, so it closes only through the cancel calls posted from each
        // thread path.
        dialog.setCancelable(false);

        return dialog;
    }

	private boolean verifyPhoneNumber(String phone) {
		boolean ret = false;

		// Only emptiness and Long.parseLong are checked. For example, "12a" fails, a 20-digit
		// number overflows long and fails, and "-5" passes.
		if (phone.length() == 0) {
			showDialog(R.string.hint, R.string.nophonenumber, R.string.confirm);
		} else {
			try {
				Long.parseLong(phone);
				ret = true;
			} catch (Exception e) {
				showDialog(R.string.hint, R.string.nophonenumber,
						R.string.confirm);
			}
		}
		return ret;
	}

	/**
	 * buttonText is a string resource id for a single negative button with no listener, so the
	 * button only closes the dialog.
	 */
	private void showDialog(int title, int message, int buttonText) {
		// Uses the panel's context and must run on the UI thread, which is why the worker threads
		// post their calls.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(title).setMessage(message)
				.setNegativeButton(buttonText, null).create().show();
	}
}
