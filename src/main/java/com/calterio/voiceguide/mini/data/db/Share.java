package com.calterio.voiceguide.mini.data.db;

import android.text.TextUtils;

import com.calterio.voiceguide.mini.data.request.ShareListItem;
import com.calterio.voiceguide.mini.utility.file.FileHandler;

import java.io.File;
import java.util.ArrayList;

/**
 * Topics recorded on this device. The list is kept serialized in the file "share"; the voice of
 * the item at index n is kept beside it as "share_n". An item is known by its subject and
 * language id, so recording a topic again replaces its voice.
 */
public class Share {

	private static final String SHARE_PATH = "/sdcard/mfo/voiceguide";
	private static final String SHARE_FILE = "share";

	public Share() {
	}

	/**
	 * Stores a recorded copy of the item and the bytes of its voice file. Failures are only
	 * logged.
	 */
	public void addShareItem(ShareListItem item, File voiceFile) {
		try {
			ArrayList<ShareListItem> list = getShareList();
			ShareListItem recorded = new ShareListItem(item.getLangId(),
					item.getLangName(), item.getSubject(), item.getText(),
					item.getShareUserCount(), true);
			int index = indexOf(list, item);
			if (index < 0) {
				list.add(recorded);
				index = list.size() - 1;
			} else {
				list.set(index, recorded);
			}
			FileHandler.writeRawDataToFile(getVoiceFile(index),
					FileHandler.readRawDataFromFile(voiceFile));
			FileHandler.writeObjectToFile(new File(SHARE_PATH, SHARE_FILE), list);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty when nothing has been stored yet or the file cannot be read.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<ShareListItem> getShareList() {
		File file = new File(SHARE_PATH, SHARE_FILE);
		if (file.exists()) {
			try {
				return (ArrayList<ShareListItem>) FileHandler.readObjectFromFile(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new ArrayList<ShareListItem>();
	}

	/**
	 * Null when the item was not recorded here.
	 */
	public byte[] getItemVoice(ShareListItem item) {
		int index = indexOf(getShareList(), item);
		if (index >= 0) {
			try {
				return FileHandler.readRawDataFromFile(getVoiceFile(index));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private File getVoiceFile(int index) {
		return new File(SHARE_PATH, SHARE_FILE + "_" + index);
	}

	private int indexOf(ArrayList<ShareListItem> list, ShareListItem item) {
		for (int i = 0; i < list.size(); i++) {
			ShareListItem stored = list.get(i);
			if (TextUtils.equals(stored.getSubject(), item.getSubject())
					&& TextUtils.equals(stored.getLangId(), item.getLangId())) {
				return i;
			}
		}
		return -1;
	}
}
