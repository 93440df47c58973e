/*
 * Collects an email and a password typed twice, checks them locally, and sends a registration
 * request on a background thread. The outcome reaches the UI through mainHandler. Numbered
 * messages open and close a shared progress dialog or show a generic error, while a posted
 * Runnable shows the server's answer. On success the panel removes itself from the view animator,
 * so the previous panel shows again.
 */
package com.calterio.voiceguide.mini.ui.record;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.data.request.Register;
import com.calterio.voiceguide.mini.data.response.ResponseDataException;
import com.calterio.voiceguide.mini.data.response.UserInfo;
import com.calterio.voiceguide.mini.service.api.ServiceException;
import com.calterio.voiceguide.mini.service.api.ServiceImp;
import com.calterio.voiceguide.mini.ui.ViewElement;

public final class RegisterPanel extends ViewElement implements
		View.OnClickListener {

	private Button backButton;
	private Button reg1Button;
	private Button reg2Button;

	private EditText emailTxt;
	private EditText passwordTxt;
	private EditText confirmTxt;

	// progress dialog
	private final static int MSG_OPEN_PROGRESSDIALOG = 1;
	private final static int MSG_CLOSE_PROGRESSDIALOG = 2;
	private final static int MSG_REGISTER_ERROR = 3;
	/**
	 * Built on the first open message and reused for later attempts.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Messages run in the order sent, so for one attempt the result or the error is shown before
	 * the close message cancels the dialog.
	 */
	private final Handler mainHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RegisterPanel.MSG_OPEN_PROGRESSDIALOG:
				if (progressDialog == null) {
					progressDialog = createProgressDialog(context
							.getString(R.string.registing));

				}
				progressDialog.show();
				break;
			case RegisterPanel.MSG_CLOSE_PROGRESSDIALOG:
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				break;
			case RegisterPanel.MSG_REGISTER_ERROR:
				showMessageBox(context.getString(R.string.warning),
						context.getString(R.string.exception));
				break;
			}
		}
	};

	public RegisterPanel(Context context, int layoutResId,
			ViewAnimator dstViewAnimator) {
		super(context, layoutResId, dstViewAnimator);

		// back button
		backButton = (Button) view.findViewById(R.id.record_register_back);
		backButton.setOnClickListener(this);

		reg1Button = (Button) view.findViewById(R.id.record_register_reg1);
		reg1Button.setOnClickListener(this);
		reg2Button = (Button) view.findViewById(R.id.record_register_reg2);
		reg2Button.setOnClickListener(this);

		emailTxt = (EditText) view.findViewById(R.id.record_register_email);
		passwordTxt = (EditText) view
				.findViewById(R.id.record_register_password);
		confirmTxt = (EditText) view
				.findViewById(R.id.record_register_confirmpassword);

	}

	@Override
	public void onClick(View v) {
		// Both register buttons start the same flow.
		if (v == reg1Button || v == reg2Button) {
			register();
		} else if (v == backButton) {
			contentPanel.showPrevious();
			contentPanel.removeView(view);
		}
	}

	/**
	 * Fields are trimmed before the checks, so input of only spaces counts as empty and
	 * surrounding spaces never reach the password.
	 */
	private void register() {
		String email = emailTxt.getText().toString().trim();
		String password = passwordTxt.getText().toString().trim();
		String confirmpwd = confirmTxt.getText().toString().trim();
		if (email.length() == 0 || password.length() == 0
				|| confirmpwd.length() == 0) {
			showMessageBox(context.getString(R.string.warning),
					context.getString(R.string.err_pleaseinputcompleteinfo));
			return;
		} else {
			if (!password.equals(confirmpwd)) {
				showMessageBox(context.getString(R.string.warning),
						context.getString(R.string.err_passwordnotsame));
				// On a mismatch both password fields are cleared so the user retypes them, while
				// the email is kept.
				passwordTxt.setText("");
				confirmTxt.setText("");
				return;
			}
		}
		final Register r = new Register(Config.DEVICE_ID, email, password);
		// The request runs off the UI thread; the progress dialog and the outcome reach the UI
		// through mainHandler.
		mainHandler.sendEmptyMessage(MSG_OPEN_PROGRESSDIALOG);
		new Thread() {
			@Override
			public void run() {
				try {
					// A blocking network call, kept off the UI thread; its result is handed back
					// by posting a Runnable to mainHandler.
					final UserInfo userinfo = ServiceImp.getInstance().register(r);
					mainHandler.post(new Runnable() {
						public void run() {
							// getRet decides the outcome; on failure the server's error text is
							// shown unchanged.
							if (userinfo.getRet()) {
								// register ok
								showMessageBox(context.getString(R.string.registoktitle),
										context.getString(R.string.registok));
								contentPanel.showPrevious();
								contentPanel.removeView(view);
							} else {
								// register failed
								showMessageBox(context.getString(R.string.registfailedtitle),
										userinfo.getError());
							}
						}
					});

				} catch (ServiceException e) {
					e.printStackTrace();
					mainHandler.sendEmptyMessage(MSG_REGISTER_ERROR);
				} catch (ResponseDataException e) {
					e.printStackTrace();
					mainHandler.sendEmptyMessage(MSG_REGISTER_ERROR);
				} finally {
					// Runs on every exit, including unchecked exceptions. It is sent after the
					// result post or the error message, so it is handled after them.
					mainHandler.sendEmptyMessage(MSG_CLOSE_PROGRESSDIALOG);
				}
			}
		}.start();

	}
}
