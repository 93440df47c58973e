/*
 * Turns a reply's "list" array into ShareListItem objects, one per element in array order.
 * getShareList hands out that same list, which stays null until processJsonMessage has run.
 */
package com.calterio.voiceguide.mini.data.response;

import com.calterio.voiceguide.mini.data.request.ShareListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's share topics; none of them counts as recorded on this device.
 */
public class ShareList extends ResponseData {

	private ArrayList<ShareListItem> shareList;

	public ShareList(String json) throws ResponseDataException {
		super(json);
	}

	@Override
	protected void processJsonMessage(JSONObject jsonMsg) throws JSONException {
		// getJSONArray, getString and getInt throw JSONException on a missing or mistyped key, so
		// one incomplete entry fails the whole reply.
		JSONArray list = jsonMsg.getJSONArray("list");
		shareList = new ArrayList<ShareListItem>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject obj = list.getJSONObject(i);
			shareList.add(new ShareListItem(obj.getString("lang_id"), obj.getString("lang_name"),
					obj.getString("subject"), obj.getString("text"), obj.getInt("share_user_count"), false));
		}
	}

	public ArrayList<ShareListItem> getShareList() {
		return shareList;
	}
}
