/*
 * Favorites screen built on VoicePanel. onInit wires the title and back button and fills the list
 * from VoiceGuideBusiness.getFavoriteVoiceList. removeFavListItem clears a voice's collection flag
 * in the database or table chosen by its hot value, then reloads the list through updateListView.
 * The list, adapter and selectedItemIndex are inherited state shared with VoicePanel.
 */
package com.calterio.voiceguide.mini.ui.fav;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.db.Cat;
import com.calterio.voiceguide.mini.data.db.Voice;
import com.calterio.voiceguide.mini.db.DBAdapter;
import com.calterio.voiceguide.mini.ui.official.VoicePanel;

import java.util.ArrayList;

public final class FavlistPanel extends VoicePanel {
    public FavlistPanel(Context context, int layoutID,
            ViewAnimator contentPanel, Cat cat) {
        super(context, layoutID, contentPanel, cat, null, null);
        mStyle = 1;
    }

    @Override
    protected void onInit() {
        Log.e("Mian", "==============fav");
        title = (TextView) view.findViewById(R.id.official_voice_title_text);
        title.setText(context.getString(R.string.myfavorite));
        back = (Button) view.findViewById(R.id.official_voice_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any open popup is closed before the panel removes itself; unlike the More
                // panels, no showPrevious is called here.
                if (mPopup != null && mPopup.isShowing())
                    mPopup.dismiss();

                contentPanel.removeView(view);
            }
        });

        business = new VoiceGuideBusiness();

        voiceList = (ListView) view
                .findViewById(R.id.official_voice_list_view);

        ArrayList<Voice> tempList = business.getFavoriteVoiceList();

        // When the business call returns null, no adapter is set and the list stays empty.
        if (tempList != null) {
            adapter = new VoiceListAdapter<Voice>(context, tempList);
            voiceList.setAdapter(adapter);
        }

        voiceList.setOnItemClickListener(this);
    }

    @Override
    public void removeFavListItem(Voice voice) {

        // The hot value picks the storage. "6" uses the separate localism database file, "5" the
        // hot table, and anything else, including null, the voice table. For example, hot "5" with
        // uId 12 runs an update on hot where uId='12'.
        if (voice.getHot() != null && voice.getHot().equals("6")) {
            // Localism voices live in their own database
            SQLiteDatabase db = SQLiteDatabase.openDatabase(
                    "/sdcard/mfo/voiceguide/localism", null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            ContentValues values = new ContentValues();

            values.put("uId", voice.getUId());
            values.put("collection", Voice.FALSE);

            // In this branch the list is reloaded whether or not any row matched.
            db.update("voice", values, "uId=?", new String[] { String.valueOf(voice.getUId()) });
            db.close();
            updateListView();
        } else {

            String tableName;

            if ("5".equals(voice.getHot())) {
                tableName = "hot";
            } else {
                tableName = "voice";

            }

            DBAdapter dbAdapter = new DBAdapter();
            dbAdapter.openDb();

            ContentValues value = new ContentValues();
            value.put("uId", voice.getUId());
            value.put("collection", Voice.FALSE);

            int row = dbAdapter.update(tableName, "uId='" + voice.getUId()
                    + "'", value);

            if (dbAdapter != null) {
                dbAdapter.closeDb();
            }

            // Here the reload happens only when at least one row changed.
            if (row > 0) {
                updateListView();
            }
        }
    }

    private void updateListView() {
        // Reset because the reloaded list can shift rows, so an old index could point at another
        // voice or past the end.
        selectedItemIndex = -1;
        ArrayList<Voice> tempList = business.getFavoriteVoiceList();

        // On a null result the previous adapter stays, so the rows shown before the reload remain.
        if (tempList != null) {
            adapter = new VoiceListAdapter<Voice>(context, tempList);
            voiceList.setAdapter(adapter);
        }
    }
}
