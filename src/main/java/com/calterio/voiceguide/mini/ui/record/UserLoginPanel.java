/*
 * Logs a user in by e-mail and password through ServiceImp, and logs them out, switching between
 * two layouts in one view: loginLayout with the form and successLayout with the name. A successful
 * login writes isLogin, loginUid and loginUname to the app_setting preferences and copies the uid
 * and name into Config, which showLoginSuccessUI then reads. Logout clears both places and shows
 * the form again. The register button pushes a RegisterPanel onto the same animator, and either
 * back button pops this panel.
 */
package com.calterio.voiceguide.mini.ui.record;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.data.request.Register;
import com.calterio.voiceguide.mini.data.response.ResponseDataException;
import com.calterio.voiceguide.mini.service.api.ServiceException;
import com.calterio.voiceguide.mini.service.api.ServiceImp;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.ViewElement;
import com.calterio.voiceguide.mini.ui.share.connectUserInfo;

/**
 * Log-in form and, once logged in, the user's name with a log-out button. The log-in state lives
 * in the app_setting preferences (isLogin, loginUid, loginUname) and in Config.Uid/Uname.
 */
public class UserLoginPanel extends ViewElement implements
		View.OnClickListener {

	private Button backButton;
	private Button successBackButton;
	private Button loginButton;
	private Button registerButton;
	private Button logoutButton;

	private EditText emailTxt;
	private EditText passwordTxt;

	private View loginLayout;
	private View successLayout;
	private TextView userInfo;

	public UserLoginPanel(Context context, int layoutResId,
			ViewAnimator dstViewAnimator) {
		super(context, layoutResId, dstViewAnimator);

		loginLayout = view.findViewById(R.id.userlogin);
		successLayout = view.findViewById(R.id.userlogin_success);
		userInfo = (TextView) view.findViewById(R.id.userlogin_info);

		backButton = (Button) view.findViewById(R.id.recording_userlogin_back);
		backButton.setOnClickListener(this);
		successBackButton = (Button) view
				.findViewById(R.id.recording_userlogin_success_back);
		successBackButton.setOnClickListener(this);

		loginButton = (Button) view.findViewById(R.id.record_userlogin_login1);
		loginButton.setOnClickListener(this);
		registerButton = (Button) view
				.findViewById(R.id.record_userlogin_register);
		registerButton.setOnClickListener(this);
		logoutButton = (Button) view.findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(this);

		emailTxt = (EditText) view.findViewById(R.id.record_login_email);
		passwordTxt = (EditText) view.findViewById(R.id.record_login_password);
	}

	/**
	 * Public, and it shows whatever name Config.Uname holds, so Config.Uname must be set before it
	 * is called, as login does.
	 */
	public void showLoginSuccessUI() {
		loginLayout.setVisibility(View.GONE);
		successLayout.setVisibility(View.VISIBLE);
		userInfo.setText(Config.Uname);
	}

	private void showLoginUI() {
		successLayout.setVisibility(View.GONE);
		loginLayout.setVisibility(View.VISIBLE);
		// Clears the password so the form never shows the previous one again; the e-mail field is
		// kept.
		passwordTxt.setText("");
	}

	@Override
	public void onClick(View v) {
		if (v == loginButton) {
			login();
		} else if (v == logoutButton) {
			logout();
		} else if (v == registerButton) {
			RegisterPanel registerPanel = new RegisterPanel(context,
					R.layout.view_record_register, contentPanel);
			contentPanel.addView(registerPanel.getView(),
					MainTab.LayoutParamsFillParent);
			contentPanel.showNext();
		} else if (v == backButton || v == successBackButton) {
			// Both back buttons leave the same way, whichever layout is showing: previous page,
			// drop this view, notify the showing listener.
			contentPanel.showPrevious();
			contentPanel.removeView(view);
			invokeOnShowingListener();
		}
	}

	private void login() {
		// Inputs are trimmed like RegisterPanel does, so whitespace-only fields count as empty.
		String email = emailTxt.getText().toString().trim();
		String password = passwordTxt.getText().toString().trim();
		// Empty fields stop here with a warning, and no request is sent.
		if (email.length() == 0 || password.length() == 0) {
			showMessageBox(context.getString(R.string.warning),
					context.getString(R.string.err_pleaseinputcompleteinfo));
			return;
		}
		try {
			Register r = new Register(Config.DEVICE_ID, email, password);
			// Runs synchronously inside the click handler.
			connectUserInfo info = ServiceImp.getInstance().login(r);
			// A false ret is a refusal from the server, shown as a hint with its error text;
			// transport and parsing failures arrive as the two exceptions below instead.
			if (info.getRet()) {
				// The name shown is the part of the e-mail before '@'.
				int at = email.indexOf('@');
				String uname = at > 0 ? email.substring(0, at) : email;

				SharedPreferences.Editor editor = context.getSharedPreferences(
						"app_setting", Context.MODE_PRIVATE).edit();
				editor.putBoolean("isLogin", true);
				editor.putString("loginUid", info.getUid());
				editor.putString("loginUname", uname);
				// commit writes synchronously, so the preferences hold the login before Config and
				// the UI change.
				editor.commit();

				Config.Uid = info.getUid();
				Config.Uname = uname;
				showLoginSuccessUI();
			} else {
				showMessageBox(context.getString(R.string.hint),
						info.getError());
			}
		} catch (ServiceException e) {
			e.printStackTrace();
			showMessageBox(context.getString(R.string.warning),
					context.getString(R.string.exception));
		} catch (ResponseDataException e) {
			e.printStackTrace();
			showMessageBox(context.getString(R.string.warning),
					context.getString(R.string.exception));
		}
	}

	private void logout() {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"app_setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean("isLogin", false);
		// The keys are removed rather than blanked, and isLogin is explicitly written as false.
		editor.remove("loginUid");
		editor.remove("loginUname");
		editor.commit();

		// Nulled so that anything reading Config after logout sees no user.
		Config.Uid = null;
		Config.Uname = null;
		showLoginUI();
	}
}
