/*
 * Shows an overlay where the user enters a license key for one package. open inflates the overlay
 * onto the ViewAnimator's current child, and close removes it again. Submit checks the key and the
 * network state, then verifies the key on a worker thread. Results are posted back through
 * mainHandler, and on success the overlay closes and the official panel refreshes its list.
 * Tapping the overlay background closes it, and the join button pushes a CommendPanel into the
 * animator.
 */
package com.calterio.voiceguide.mini.ui.official;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.db.Pkg;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.more.CommendPanel;
import com.calterio.voiceguide.mini.utility.helper.NetStatusHelper;

public class BuyView implements View.OnClickListener{
	private ViewAnimator parent;
	private Context context;
	private View view;
	private EditText keytext;
	private Button submit;
	private Button join;
	/**
	 * Created along with the object, so runnables posted from the verification thread run on the
	 * constructing thread's looper, where dialogs and views may be touched.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Set by open and cleared only when close removes the view without throwing.
	 */
	private boolean isShown;
	private OfficialPanel officialpanel;
	private Pkg selectedPkg;
	
	public BuyView(Context context,ViewAnimator parent,OfficialPanel officialpanel){
		this.parent = parent;
		this.context = context;
		this.officialpanel = officialpanel;
	}
	
	public void open(Pkg pkg){
		selectedPkg = pkg;
		// close looks up the current child again, so the same child must still be current when
		// closing for removeView to find this overlay.
		ViewGroup root = (ViewGroup) parent.getCurrentView();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each open inflates a fresh overlay and rebinds the fields, so only the latest overlay is
        // tracked.
        view = inflater.inflate(R.layout.view_buy, null);  
        view.setOnClickListener(this);
        
        join = (Button) view.findViewById(R.id.view_buy_join);
        join.setOnClickListener(this);
        keytext = (EditText) view.findViewById(R.id.view_buy_keytext);
        submit = (Button) view.findViewById(R.id.view_buy_submit);
        submit.setOnClickListener(this);
        root.addView(view,MainTab.LayoutParamsFillParent);
        isShown = true;
	}
	
	public boolean isShowing(){
		return isShown;
	}
	
	public void close(){
		try{
			ViewGroup root = (ViewGroup) parent.getCurrentView();
			root.removeView(view);
			isShown = false;
		}catch(Exception e){
			
		}
	}
	
	public void onClick(View v){
		// The overlay root is itself registered as a listener, so taps that miss the buttons close
		// it.
		if(v == view){
			Log.i("Voiceguid","Buy view on clicked");
			close();
		}else if (v == submit){
			final String key = keytext.getText().toString().trim();
			// The key is trimmed first, so a whitespace-only key counts as empty.
			if (key.length() == 0){
				AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.hint)
				.setMessage(R.string.nokey)
				.setNegativeButton(R.string.confirm, null)
				.create();
				dialog.show();
			}else if(NetStatusHelper.checkNetwork(context) && Config.isEnableNetwork){
				final ProgressDialog dialog = new ProgressDialog(context);
				dialog.setMessage("正在验证,请稍候...");
				dialog.setCancelable(false);
				dialog.show();
				Thread t = new Thread(){
					public void run(){
						try{
							VoiceGuideBusiness busi = new VoiceGuideBusiness();
							// Uses the UId of the package passed to open.
							boolean succ = busi.verifyLiscense(selectedPkg.getUId(), key);
							if(succ){
								mainHandler.post(new Runnable(){
									public void run(){
										dialog.cancel();
										close();
										officialpanel.refreshCurrentList();
									}
								});
							}else{
								mainHandler.post(new Runnable(){
									public void run(){
										dialog.cancel();
										// This local AlertDialog shadows the captured progress
										// dialog only from here on; the cancel call above still
										// targets the progress dialog.
										AlertDialog dialog = new AlertDialog.Builder(context)
										.setTitle(R.string.hint)
										.setMessage(R.string.invalidkey)
										.setNegativeButton(R.string.confirm, null)
										.create();
										dialog.show();
										// A rejected key is cleared so the user can type a new
										// one.
										keytext.setText("");
									}
								});
								
							}
						}catch(Exception e){
							e.printStackTrace();
							mainHandler.post(new Runnable(){
								public void run(){
									dialog.cancel();
									AlertDialog dialog = new AlertDialog.Builder(context)
									.setTitle(R.string.warning)
									.setMessage(R.string.exception)
									.setNegativeButton(R.string.confirm, null)
									.create();
									dialog.show();
								}
							});
						}
					}
				};
				t.start();
			}else{
				AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.hint)
				.setMessage(R.string.noNetwork)
				.setNegativeButton(R.string.confirm, null)
				.create();
				dialog.show();
			}
		}else if (v == join){
			CommendPanel commendPanel = new CommendPanel(context, R.layout.view_more_commend, parent);
			// The CommendPanel view is inserted at index 1 of the animator, and showNext then
			// advances the display.
			parent.addView(commendPanel.getView(), 1, MainTab.LayoutParamsFillParent);
			parent.showNext();
		}
	}
	
	
}
