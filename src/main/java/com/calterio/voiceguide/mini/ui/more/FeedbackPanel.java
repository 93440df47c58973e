/*
 * Shows the user's feedback conversation and lets them send new feedback. The constructor starts a
 * worker thread that fetches the history through requestFeedback and posts the marker
 * "feedbacklist" to mainHandler, which then binds a listAdapter on the thread that built the
 * panel. A submit tap checks the network and the text, then sends the feedback on another worker
 * thread. On success it stores the send time in "app_setting" and posts a toast text that the same
 * handler shows. Back hides the keyboard, removes this view from contentPanel and returns to the
 * previous child.
 */
package com.calterio.voiceguide.mini.ui.more;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.response.ResponseDataException;
import com.calterio.voiceguide.mini.push.RequestPush;
import com.calterio.voiceguide.mini.push.ResponsePush;
import com.calterio.voiceguide.mini.service.api.ServiceException;
import com.calterio.voiceguide.mini.service.api.ServiceImp;
import com.calterio.voiceguide.mini.ui.ViewElement;
import com.calterio.voiceguide.mini.utility.helper.NetStatusHelper;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackPanel extends ViewElement implements View.OnClickListener {

	/**
	 * Written by the loader thread and read by mainHandler. It stays null until loading finishes,
	 * and also when requestFeedback returns null.
	 */
	private ArrayList<ResponsePush> list;
	/**
	 * Set from the response's "ret" before any message is parsed, so processJsonMessage copies the
	 * same value into every ResponsePush of one load.
	 */
	private boolean ret;

	/**
	 * Set by the send thread before it posts the success text, so the handler clears the input box
	 * only after an accepted submission.
	 */
	private boolean hasSubmitted = false;

	/**
	 * Guards against double submission. It is raised before the send thread starts and cleared at
	 * the end of that thread on every path.
	 */
	private boolean isSending = false;

	/**
	 * Holds the server's "message" string when it is not an array; processJsonMessage copies it
	 * into each parsed item.
	 */
	private String error = "";

	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so list binding and
	 * toasts run there. The "msg" string is either the marker "feedbacklist" or text to show in a
	 * toast.
	 */
	private final Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String txt = msg.getData().getString("msg");
			if (txt.equals("feedbacklist")) {
				// A null list means the response carried no message array, so the list view is
				// left without an adapter.
				if (list != null) {
					feedbacklist.setAdapter(new listAdapter(context, list));
				}
			} else {
				Toast.makeText(context, txt, Toast.LENGTH_LONG).show();
				// The flag is reset here so that a later error toast does not also wipe text the
				// user is retyping.
				if (hasSubmitted) {
					feedbacktext.setText("");
					hasSubmitted = false;
				}
			}
		}
	};

	private Button back, submit;

	private EditText feedbacktext;
	private ListView feedbacklist;

	public FeedbackPanel(Context context, int layoutResId,
			ViewAnimator contentPanel) {
		super(context, layoutResId, contentPanel);
		feedbacktext = (EditText) view.findViewById(R.id.more_feedback_text);
		feedbacklist = (ListView) view.findViewById(R.id.more_feedback_list);

		// Network loading runs off the constructing thread; its only result is handed over through
		// the list field plus the marker message.
		new Thread() {
			@Override
			public void run() {
				list = requestFeedback();
				Message msg = new Message();
				msg.getData().putString("msg", "feedbacklist");
				mainHandler.sendMessage(msg);
			}
		}.start();

		back = (Button) view.findViewById(R.id.more_back);
		back.setOnClickListener(this);
		submit = (Button) view.findViewById(R.id.more_feedback_submit);
		submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is dismissed before the view is removed so it does not stay open over
			// the previous panel.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			contentPanel.removeView(view);
			contentPanel.showPrevious();
			invokeOnShowingListener();
		} else if (v == submit && !isSending) {
			boolean network = NetStatusHelper.checkNetwork(context);
			if (!network) {
				new AlertDialog.Builder(context)
						.setTitle(R.string.hint)
						.setMessage(R.string.noNetwork)
						.setNegativeButton(R.string.confirm, null).create()
						.show();
				return;
			}

			// Trimming makes whitespace-only input count as empty, which is rejected below without
			// sending anything.
			final String feedback = feedbacktext.getText().toString().trim();

			if (feedback.length() == 0) {
				new AlertDialog.Builder(context).setTitle(R.string.hint)
						.setMessage("请输入反馈信息")
						.setNegativeButton(R.string.confirm, null).create()
						.show();

				return;
			}

			final VoiceGuideBusiness business = new VoiceGuideBusiness();
			// Set before the thread starts, so a second tap arriving during the send is rejected
			// at once.
			isSending = true;
			new Thread() {

				@Override
				public void run() {
					try {
						String versionName = context.getPackageManager()
								.getPackageInfo(context.getPackageName(), 0).versionName;
						// A true ret from the business call means the server accepted the
						// feedback; anything else posts the retry text.
						if (business.sendFeedback(feedback).getRet()) {
							SharedPreferences preference = context
									.getSharedPreferences("app_setting",
											Context.MODE_PRIVATE);
							preference.getLong("lastTime_feedback", 0);

							SharedPreferences.Editor edit = preference.edit();
							// Stored as whole seconds: for example, 5,250 ms becomes 5.
							edit.putLong("lastTime_feedback",
									System.currentTimeMillis() / 1000);
							edit.commit();

							hasSubmitted = true;
							Message msg = new Message();
							msg.getData().putString("msg", "意见反馈已提交！");
							mainHandler.sendMessage(msg);

						} else {
							Message msg = new Message();
							msg.getData().putString("msg", "意见反馈提交时出错，请重试");
							mainHandler.sendMessage(msg);
							hasSubmitted = false;
						}
						isSending = false;
					} catch (Exception e) {
						Message msg = new Message();
						msg.getData().putString("msg", "意见反馈提交时出错，请重试");
						mainHandler.sendMessage(msg);
						isSending = false;
					}

				}
			}.start();
		}
	}

	/**
	 * One row per ResponsePush. Rows written by the user are right-aligned and labelled with a
	 * "me" prefix; other rows get the reply label. Both show the formatted time.
	 */
	public class listAdapter extends BaseAdapter {

		ArrayList<ResponsePush> list;
		LayoutInflater inflater;

		public listAdapter(Context context, ArrayList<ResponsePush> list) {
			this.list = list;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.more_feedbook_list, parent,
					false);
			LinearLayout linearLayout = (LinearLayout) view
					.findViewById(R.id.feedback_list_item);
			TextView msg = (TextView) view.findViewById(R.id.feedback_list_msg);
			TextView from = (TextView) view
					.findViewById(R.id.feedback_list_from);
			ResponsePush res = list.get(position);
			if (res.getFrom_user()) {
				// Right alignment is applied by replacing the item's layout params, which assumes
				// feedback_list_item sits inside a RelativeLayout.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				linearLayout.setLayoutParams(params);

				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// Server timestamps are in seconds, so they are multiplied by 1000 for
				// milliseconds: 5 becomes 5000 ms. The text is formatted in the device's default
				// time zone.
				Timestamp stamp1 = new Timestamp(res.getTimestamp() * 1000);
				String atime = df.format(stamp1);

				from.setText("我  " + atime);

			} else {
				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Timestamp stamp1 = new Timestamp(res.getTimestamp() * 1000);
				String atime = df.format(stamp1);
				from.setText("示例团队回复" + "  " + atime);

			}
			msg.setText(res.getMsgContent());
			return view;
		}

	}

	/**
	 * Sends a RequestPush built from the device id, the app's versionName and the device model,
	 * then parses a reply of the form {"data":{"ret":...,"message":[...]}}. It returns null when
	 * "message" is not an array. Package, service or format errors are logged and whatever was
	 * already collected is returned, so the result can be empty or partial.
	 */
	public ArrayList<ResponsePush> requestFeedback() {
		ServiceImp service = ServiceImp.getInstance();
		ArrayList<ResponsePush> list = new ArrayList<ResponsePush>();
		try {
			PackageManager pkManager = context.getPackageManager();
			PackageInfo packageInfo = pkManager.getPackageInfo(
					context.getPackageName(), 0);

			int version = packageInfo.versionCode; // 取版本号
			String s = version + "";

			String Version = packageInfo.versionName;
			String Json = service
					.requestfeedback(new RequestPush(Config.DEVICE_ID,
							"voiceguide", Version, Build.MODEL,
							"feedback", 0L));
			JSONObject JsonData;
			try {
				JsonData = new JSONObject(Json);
			} catch (JSONException e) {
				throw new ResponseDataException(
						"Response root json format error :" + e.getMessage());
			}

			try {
				JSONObject Data = JsonData.getJSONObject("data");
				// The string is compared numerically: "2" gives true and "0" gives false.
				ret = Integer.parseInt(Data.getString("ret")) >= 1;
				Log.e("Main", "----------" + ret);
				try {
					JSONArray json = Data.getJSONArray("message");
					try {
						// The loop walks the array backwards, so the list is reversed: a server
						// array [a,b,c] becomes [c,b,a].
						for (int i = json.length() - 1; i >= 0; i--) {
							JSONObject message = json.getJSONObject(i);
							ResponsePush res = processJsonMessage(message);
							list.add(res);
						}
					} catch (JSONException e) {
						throw new ResponseDataException(
								"Message data json format error : "
										+ e.getMessage());
					}
				} catch (JSONException e) {
					// When "message" is not an array, its text is kept in error and null is
					// returned, which makes the handler skip binding.
					try {
						error = Data.getString("message");
						return null;
					} catch (JSONException ee) {
						return null;
					}
				}

			} catch (JSONException e) {
				throw new ResponseDataException(
						"Response data json format error :" + e.getMessage());
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		} catch (ResponseDataException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Each element needs "from_user", "msg_content" and "timestamp" keys. A missing key throws
	 * JSONException, which the caller wraps as a message-format ResponseDataException.
	 */
	protected ResponsePush processJsonMessage(JSONObject message)
			throws JSONException {
		ResponsePush response = new ResponsePush();
		response.setRet(ret);
		response.setError(error);
		response.setFrom_user(message.getBoolean("from_user"));
		response.setMsgContent(message.getString("msg_content"));
		// The timestamp is read as a string and parsed to a long of seconds.
		response.setTimestamp(Long.parseLong(message.getString("timestamp")));
		return response;
	}

}
