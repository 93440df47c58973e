/*
 * Lists the installed packages, each row showing a cached icon, the package name and a delete
 * button, and lets the user remove one after confirming. A delete click stores the chosen Pkg in
 * shared fields, and deletePkg reads it on a worker thread. The worker reports back through
 * mProgressHandler's message codes. That handler shows or dismisses the shared progress dialog,
 * reloads the list from the business layer on success, and shows a result dialog. The back button
 * returns the ViewAnimator to its previous child and removes this panel from it.
 */
package com.calterio.voiceguide.mini.ui.more;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.db.DBData;
import com.calterio.voiceguide.mini.data.db.Pkg;
import com.calterio.voiceguide.mini.ui.ViewElement;
import com.calterio.voiceguide.mini.ui.official.AbstractListAdapter;
import com.calterio.voiceguide.mini.utility.helper.ImageHelper;

import java.util.ArrayList;

public class PackageManagerPanel extends ViewElement
    implements View.OnClickListener {

    /**
     * Message codes for mProgressHandler: BEGIN is sent from the UI side before the worker starts,
     * and COMPLETE or FAILED are sent by the worker.
     */
    private static final int MSG_DELETE_BEGIN = 0;
    private static final int MSG_DELETE_COMPLETE = 1;
    private static final int MSG_DELETE_FAILED = 2;
    
    private Button mBackBt;
    private ListView mPackageListView;
    private ProgressDialog mDeleteDialog;
    /**
     * Set by each delete-button click and read later by deletePkg and its worker thread to name
     * and delete the package.
     */
    private Pkg mCurItem;
    private View mCurItemView;
    
    /**
     * Built while the panel is constructed, so it handles messages on that thread's looper; all
     * dialog and list changes happen there rather than on the deletion worker.
     */
    private Handler mProgressHandler = new Handler() {
        public void handleMessage(Message msg) {
            // A builder is made for every message, but only COMPLETE and FAILED configure and show
            // it.
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle(R.string.hint);
            switch(msg.what) {
            case MSG_DELETE_BEGIN:
                if (!mDeleteDialog.isShowing()) {
                    mDeleteDialog.show();
                }
                break;
            case MSG_DELETE_COMPLETE:
                if (mDeleteDialog.isShowing()) {
                    mDeleteDialog.dismiss();
                }
                // The adapter is rebuilt from a freshly fetched installed list rather than
                // removing one row, so the list shows whatever the business layer now reports.
                VoiceGuideBusiness busi = new VoiceGuideBusiness();
                mPackageListView.setAdapter(new PackageListAdapter(context, busi.getInstalledPkgList()));
                b.setMessage(R.string.package_delete_ok);
                // The empty listener means the confirm button only closes the dialog.
                b.setPositiveButton(context.getString(R.string.confirm),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        
                    }});
                b.show();
                break;
            case MSG_DELETE_FAILED:
                if (mDeleteDialog.isShowing()) {
                    mDeleteDialog.dismiss();
                }
                b.setMessage(R.string.package_delete_fail);
                b.setNegativeButton(context.getString(R.string.cancel), null);
                b.show();
                break;
            }
        }
    };
    
    public PackageManagerPanel(Context context, int layoutId,
            ViewAnimator contentPanel) {
        // The list is filled once here; later refreshes happen only after a successful delete.
        super(context, layoutId, contentPanel);
        mBackBt = (Button) view.findViewById(R.id.more_package_back);
        mBackBt.setOnClickListener(this);
        
        mPackageListView = (ListView) view.findViewById(R.id.more_package_list);
        VoiceGuideBusiness busi = new VoiceGuideBusiness();
        mPackageListView.setAdapter(new PackageListAdapter(context, busi.getInstalledPkgList()));
        
        mDeleteDialog = new ProgressDialog(context);
        
        mDeleteDialog.setTitle(R.string.hint);
        // Not cancelable, so the user cannot dismiss it while the worker runs; only the COMPLETE
        // or FAILED message dismisses it.
        mDeleteDialog.setCancelable(false);
        mDeleteDialog.setIndeterminate(true);
    }

    public void onClick(View v) {
        if(v == mBackBt) {
            // The panel is dropped from the animator after going back, so returning here needs a
            // new PackageManagerPanel.
            contentPanel.showPrevious();
            contentPanel.removeView(view);           
          } else if (v instanceof Button) {
            mCurItemView = v;
            mCurItem = (Pkg) v.getTag();
            // Deletion starts only from the confirm button; cancel does nothing.
            new AlertDialog.Builder(context).setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    deletePkg();
                }})
                .setNegativeButton(context.getString(R.string.cancel), null)
                .setTitle(R.string.hint)
                .setMessage(context.getString(R.string.package_delete_confirm1)+ mCurItem.getName() + context.getString(R.string.package_delete_confirm2))
                .show();
        }
    }

    private void deletePkg() {
        // The message is set before BEGIN shows the dialog, so it names the package being removed.
        mDeleteDialog.setMessage(context.getString(R.string.package_deleting) + mCurItem.getName());
        mProgressHandler.sendEmptyMessage(MSG_DELETE_BEGIN);
        Thread t = new Thread(){
            public void run(){
                // Exceptions are turned into a FAILED message so the non-cancelable progress
                // dialog still gets dismissed.
                try {
                    VoiceGuideBusiness busi = new VoiceGuideBusiness();
                    if(busi.deletePkg(mCurItem)){
                        mProgressHandler.sendEmptyMessage(MSG_DELETE_COMPLETE);
                    } else {
                        mProgressHandler.sendEmptyMessage(MSG_DELETE_FAILED);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    mProgressHandler.sendEmptyMessage(MSG_DELETE_FAILED);
                }
            }
        };
        t.start();
        
    }
    
    private void updateListItemView(View convertView, Pkg pkgObj) {
        ImageView flagImage = (ImageView) convertView
                .findViewById(R.id.more_pkg_list_item_flag);
        // Decoded icons are cached by package UId, so each icon byte array is turned into a bitmap
        // once. With no cached bitmap and a null icon, the row's image is cleared.
        Bitmap cacheBitmap = bitmapManager.get(pkgObj.getUId());
        if (cacheBitmap == null) {
            byte[] iconRaw = pkgObj.getIcon();
            if (iconRaw != null) {
                cacheBitmap = ImageHelper.bytesToBitmap(pkgObj.getIcon());
                bitmapManager.put(pkgObj.getUId(), cacheBitmap);
            }
            flagImage.setImageBitmap(cacheBitmap);
        } else {
            flagImage.setImageBitmap(cacheBitmap);
        }

        TextView langText = (TextView) convertView
                .findViewById(R.id.more_pkg_list_item_lang_name);
        langText.setText(pkgObj.getName());

        Button deleteBt = (Button) convertView
                .findViewById(R.id.more_pkg_delete_bt);
        // The tag carries the Pkg to onClick; a recycled row gets its tag overwritten with the Pkg
        // of its new position.
        deleteBt.setTag(pkgObj);
        deleteBt.setOnClickListener(this);

    }
    
    /**
     * getView casts each element to Pkg, so the list passed in must hold Pkg objects whatever E is
     * declared as.
     */
    private class PackageListAdapter<E extends DBData> extends
            AbstractListAdapter<E> {
        public PackageListAdapter(Context context,
                ArrayList<E> packageList) {
            super(context, packageList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Pkg pkgObj = (Pkg) list.get(position);
            // A recycled row is reused as-is, and updateListItemView resets its icon, name and
            // button tag.
            if (convertView == null) {
                convertView = inflater
                        .inflate(R.layout.more_pkg_list, parent, false);
            }
            updateListItemView(convertView, pkgObj);
            return convertView;
        }
    }
}
