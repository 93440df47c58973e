/*
 * Serves the app's business operations: it reads language packages, categories, voices, hot items
 * and favourites from the local SQLite database, and it forwards license, vote, favourite,
 * feedback, invite and upload requests to the ServiceImp singleton. Most query methods open their
 * own DBAdapter, walk a Cursor by column position, build model objects, and close the cursor and
 * adapter in a finally block. Failures in these readers are printed and swallowed, so callers get
 * a partial list or null. The private comparators at the end order the lists those readers return,
 * and they throw when a numeric text field does not parse.
 */
package com.calterio.voiceguide.mini.business;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.data.db.Cat;
import com.calterio.voiceguide.mini.data.db.Hot;
import com.calterio.voiceguide.mini.data.db.Lang;
import com.calterio.voiceguide.mini.data.db.Pkg;
import com.calterio.voiceguide.mini.data.db.Voice;
import com.calterio.voiceguide.mini.data.request.GetKeyCode;
import com.calterio.voiceguide.mini.data.request.Invite;
import com.calterio.voiceguide.mini.data.request.License;
import com.calterio.voiceguide.mini.data.request.RecordItem;
import com.calterio.voiceguide.mini.data.request.RequestData;
import com.calterio.voiceguide.mini.data.request.ShareListItem;
import com.calterio.voiceguide.mini.data.request.VoteAndFav;
import com.calterio.voiceguide.mini.data.response.ResponseData;
import com.calterio.voiceguide.mini.data.response.ResponseDataException;
import com.calterio.voiceguide.mini.data.response.ShareList;
import com.calterio.voiceguide.mini.data.response.UploadVoiceResponse;
import com.calterio.voiceguide.mini.db.DBAdapter;
import com.calterio.voiceguide.mini.db.TransCacheInfo;
import com.calterio.voiceguide.mini.push.RequestFeedback;
import com.calterio.voiceguide.mini.service.api.ServiceException;
import com.calterio.voiceguide.mini.service.api.ServiceImp;
import com.calterio.voiceguide.mini.utility.audio.MusicPlayback;
import com.calterio.voiceguide.mini.utility.audio.MusicPlaybackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class VoiceGuideBusiness implements IBusiness {
	//日志log
    private static final String LOG_TAG = "VoiceGuideBusiness";
    
	//广告信息缓存首选项
	private static final String AD_INFO_PRE = "ad_info";

	//将字符串转为SQL字符串字面量
	private static String sqlLiteral(String value) {
		// sqlEscapeString wraps the text in single quotes and doubles any inner quote, so O'Neil
		// becomes 'O''Neil'. Because of String.valueOf, a null argument becomes the four-letter
		// literal 'null' instead of SQL NULL.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}


	//是否拥有初始语言包
	@Override
	public boolean hasPackageList(){
		// Any stored package row counts, whatever its type or install state.
		ArrayList<Pkg> pkgList = Pkg.loadAllFromDb(null);
		int pkgCount = pkgList.size();
		if(pkgCount > 0){
			return true;
		}
		return false;
	}
	
	@Override
	public ArrayList<Pkg> getNewestPackageList(){
		ArrayList<Pkg> tempList = Pkg.loadAllFromDb(null);
		// SortPkgByTime puts installed packages first and sorts the rest by lasttime, newest
		// first.
		Collections.sort(tempList, new SortPkgByTime());
		return tempList;
	}
	
	@Override
	public ArrayList<Pkg> getChinaPackageList(){
		ArrayList<String> filter = new ArrayList<String>();
		//1为国内，2为海外
		filter.add(String.format("%s='%s'", "type", 1));
		// The format yields the clause type='1'. Only domestic rows are loaded and then ordered
		// the same way as the full list.
		ArrayList<Pkg> tempList = Pkg.loadAllFromDb(filter);
		Collections.sort(tempList, new SortPkgByTime());
		return tempList;
	}
	
	@Override
	public ArrayList<Pkg> getAbroadPackageList(){
		ArrayList<String> filter = new ArrayList<String>();
		// Same as the domestic list, but with the clause type='2'.
		filter.add(String.format("%s='%s'", "type", 2));
		ArrayList<Pkg> tempList = Pkg.loadAllFromDb(filter);
		Collections.sort(tempList,new SortPkgByTime());
		return tempList;
	}
	
	//得到推荐语言包
	@Override
	public ArrayList<Pkg> getCommendPackageList(){
		ArrayList<String> filter = new ArrayList<String>();
		// Selects rows whose isCommend is '1'.
		filter.add(String.format("%s='%s'", "isCommend", "1"));
		ArrayList<Pkg> tempList = Pkg.loadAllFromDb(filter);
		//要根据安装时间排序
		Collections.sort(tempList, new SortPkgByInstall());
		return tempList;
	}
	
	//根据参数得到子类
	@Override
	public ArrayList<Cat> getCatList(String pkgUid){
		ArrayList<String> filter = new ArrayList<String>();
		// Children of the package whose icon is set are the ones treated as top-level categories.
		// getSubCatList splits off the icon-null siblings.
		filter.add(String.format("%s=%s", "parentId", sqlLiteral(pkgUid)));
		filter.add(String.format("%s is not null", "icon"));
		ArrayList<Cat> result = Cat.loadAllFromDb(filter);
		//要排序
		Collections.sort(result, new SortCat());
		return result;
	}
	
	//根据二级目录uid找到某二级目录所有的三级子目录
	@Override
	public ArrayList<Cat> getSubCatList(String parentCatUid){
		ArrayList<String> filter = new ArrayList<String>();
		filter.add(String.format("%s=%s", "parentId", sqlLiteral(parentCatUid)));
		filter.add(String.format("%s is null", "icon"));
		// Returned in database order and unsorted, unlike getCatList.
		return Cat.loadAllFromDb(filter);
	}
	
	//得到某一分类下面的语音
	@Override
	public ArrayList<Voice> getVoiceList(String catUid){
		ArrayList<String> filter = new ArrayList<String>();
		filter.add(String.format("%s=%s", "parentId", sqlLiteral(catUid)));
		return Voice.loadAllFromDb(filter);
	}
	
	//得到Lang列表
	public ArrayList<Lang> getLangList()
	{
		// Keeps every type-1 language plus the single type-2 language whose id is '2'.
		String sql = "select id, type, name from lang where type='1' or (type='2' and id='2')";
		ArrayList<Lang> result = null;
		Cursor cursor = null;
		DBAdapter dbAdapter = null;

		try {
			dbAdapter = new DBAdapter();
			dbAdapter.openDb();
			cursor = dbAdapter.select(sql);
			result = new ArrayList<Lang>();

			// If an exception is thrown mid-loop, the rows read so far are still returned. If it
			// happens before the list is created, the method returns null.
			while (cursor.moveToNext()) {
				String langId = cursor.getString(0);
				String langType = cursor.getString(1);
				String langName = cursor.getString(2);
				
				Lang tmp = new Lang();
				tmp.setId(langId);
				tmp.setType(langType);
				tmp.setName(langName);
				
				//过滤掉名称为“中文”的语言
				if (langName.equals("中文")) {
					continue;
				}
				result.add(tmp);
				
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (dbAdapter != null) {
				dbAdapter.closeDb();
			}
		}
		return result;		
	}
	
	//搜索语音（按照语言Id查询，再按原文过滤）
	/**
	 * 
	 * @param langId 语言id
	 * @param strSearch 原文中要包含的文本
	 */
	public ArrayList<Voice> getSearchVoiceList(String langId, String strSearch)
	{
		// Only the language filter runs in SQL. The text match happens row by row in Java.
		String sql = "select * from voice where lanId = " + sqlLiteral(langId);
		
		ArrayList<Voice> result = null;
		Cursor cursor = null;
		DBAdapter dbAdapter = null;
		
		
		try {
			dbAdapter = new DBAdapter();
			dbAdapter.openDb();
			cursor = dbAdapter.select(sql);
			result = new ArrayList<Voice>();

			while (cursor.moveToNext()) {
				String original = cursor.getString(2);
				// A case-sensitive substring test on column 2. An empty strSearch matches every
				// row of the language.
				if(!original.contains(strSearch)){
					continue;
				}
				
				Voice voice = new Voice(cursor.getString(0));
				voice.setParentId(cursor.getString(1));
				voice.setOriginal(cursor.getString(2));
				voice.setTranslation(cursor.getString(3));
				voice.setHot(cursor.getString(4));
				voice.setCollection(cursor.getString(5));
				voice.setAuthor(cursor.getString(6));
				// The reads depend on the physical column order of the voice table: index 7 is
				// never read, and index 9 holds the audio blob.
				voice.setVoiceLen(cursor.getString(8));
				voice.setVoice(cursor.getBlob(9));

				result.add(voice);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (dbAdapter != null) {
				dbAdapter.closeDb();
			}
		}
		return result;
	}
	
	public Pkg getPkg(String pkgLangId){
		// Only the name column is read, so the returned Pkg carries nothing else from the row.
		String sql = "select name from pkg where uId = " + sqlLiteral(pkgLangId) + ";";
		Pkg result = null;
		Cursor cursor = null;
		DBAdapter dbAdapter = null;
		
		
		try {
			dbAdapter = new DBAdapter();
			dbAdapter.openDb();
			cursor = dbAdapter.select(sql);
			// A Pkg is returned even when no row matches, with its name left unset. If several
			// rows match, the last one's name wins.
			result = new Pkg();
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				result.setName(name);
				

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (dbAdapter != null) {
				dbAdapter.closeDb();
			}
		}
		return result;
	}
	
	
	
	public ArrayList<Hot> getHotList(int hotType)
	{
		// The query always fetches both hottype 0 and hottype 1 rows. The hotType argument only
		// stamps each item and picks the sort order below.
		String sql = "select l.name, h.uid, h.author, h.collection, h.hot, h.original, h.translation, h.voiceLen, h.vote, h.fav from lang as l, hot as h  where l.id=h.langid and (h.hottype=0 or h.hottype=1)";
		ArrayList<Hot> result = null;
		Cursor cursor = null;
		DBAdapter dbAdapter = null;

		try {
			dbAdapter = new DBAdapter();
			dbAdapter.openDb();
			cursor = dbAdapter.select(sql);
			result = new ArrayList<Hot>();

			while (cursor.moveToNext()) {
				
				//字段顺序要跟查询语句一致
				String langtext = cursor.getString(0);
				String uid = cursor.getString(1);
				String author = cursor.getString(2);
				String collection = cursor.getString(3);
				String hot = cursor.getString(4);
				String original = cursor.getString(5);
				String trans = cursor.getString(6);
				String voicelen = cursor.getString(7);
				
				String vote = cursor.getString(8);
				String fav = cursor.getString(9);

				
				Hot tmp = new Hot(uid);
				tmp.setLangText(langtext);
				tmp.setAuthor(author);
				tmp.setCollection(collection);
				tmp.setHot(hot);
				tmp.setOriginal(original);
				tmp.setTranslation(trans);
				tmp.setVoiceLen(voicelen);
				
				tmp.setVote(vote);
				tmp.setFav(fav);
				
				tmp.setHotType(hotType);
				result.add(tmp);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (dbAdapter != null) {
				dbAdapter.closeDb();
			}
		}
		
		// 0 sorts by vote count and 1 by favourite count, both descending. Any other value leaves
		// database order.
		if(hotType == 0)
		{
			Collections.sort(result, new SortByVote());
		}
		else if(hotType == 1)
		{
			Collections.sort(result, new SortByFav());
		}
		
		
		return result;
	}
	
	
	// 得到收藏
	public ArrayList<Voice> getFavoriteVoiceList() {
		// Walks lang→pkg→cat→cat→voice, so only voices two category levels below a package are
		// found. No blob is selected, so these items carry no audio.
		String sql = "select l.name, v.uId, v.parentId, v.author, v.collection, v.hot, v.original, v.translation, v.voiceLen from lang as l, pkg as p, cat as c, cat as c1, voice as v where l.id=p.lanId and p.uId=c.parentId and c.uId=c1.parentId and c1.uId=v.parentId and v.collection='1'";
		
		//hot表中已收藏的语音
		String sqlHot = "select l.name, h.uid, h.author, h.collection, h.hot, h.original, h.translation, h.voicelen, h.voice from lang as l, hot as h where l.id=h.langid and h.collection='1'";	
		
		// Runs against a separate database file opened further down, not through DBAdapter.
		final String sqlLocalism = "select uId, original, translation, voiceLen, voice from voice where collection='1';";
		ArrayList<Voice> result = null;
		Cursor cursor = null;
		DBAdapter dbAdapter = null;
		SQLiteDatabase localismDB = null;

		try {
			dbAdapter = new DBAdapter();
			dbAdapter.openDb();
			cursor = dbAdapter.select(sql);
			result = new ArrayList<Voice>();

			while (cursor.moveToNext()) {
				String langtext = cursor.getString(0);
				String uid = cursor.getString(1);
				String parentid = cursor.getString(2);
				String author = cursor.getString(3);
				String collection = cursor.getString(4);
				String hot = cursor.getString(5);
				String original = cursor.getString(6);
				String trans = cursor.getString(7);
				String voicelen = cursor.getString(8);
				
				Voice tmp = new Voice(uid);
				tmp.setLangText(langtext);
				tmp.setParentId(parentid);
				tmp.setAuthor(author);
				tmp.setCollection(collection);
				tmp.setHot(hot);
				tmp.setOriginal(original);
				tmp.setTranslation(trans);
				tmp.setVoiceLen(voicelen);
				
				result.add(tmp);
			}
			
			// Each cursor is closed before the variable is reassigned. Otherwise the earlier
			// cursor would stay open, because finally only closes the last one.
			cursor.close();
			cursor = dbAdapter.select(sqlHot);
			while (cursor.moveToNext()) {
				String langtext = cursor.getString(0);
				String uid = cursor.getString(1);
				String author = cursor.getString(2);
				String collection = cursor.getString(3);
				String original = cursor.getString(5);
				String trans = cursor.getString(6);
				String voicelen = cursor.getString(7);
				byte[] voice = cursor.getBlob(8);
				
				//点赞率强制设置成5
				Voice tmp = new Voice(uid);
				tmp.setLangText(langtext);
				tmp.setAuthor(author);
				tmp.setCollection(collection);
				// Hot-table favourites get the fixed hot value "5" and local-dialect ones get "6",
				// which marks where each item came from. Main-database items keep their stored hot
				// value.
				tmp.setHot("5");
				tmp.setOriginal(original);
				tmp.setTranslation(trans);
				tmp.setVoiceLen(voicelen);
				tmp.setVoice(voice);
				
				result.add(tmp);
			}
			
			// Opened from a fixed external-storage path. If the file cannot be opened, the
			// exception skips this section but keeps the rows already collected.
			localismDB = SQLiteDatabase.openDatabase("/sdcard/mfo/voiceguide/localism", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			cursor.close();
			cursor = localismDB.rawQuery(sqlLocalism, null);
			while(cursor.moveToNext()){
				Voice tmp = new Voice(cursor.getString(0));
				tmp.setOriginal(cursor.getString(1));
				tmp.setTranslation(cursor.getString(2));
				tmp.setVoiceLen(cursor.getString(3));
				tmp.setVoice(cursor.getBlob(4));
				tmp.setHot("6");
				result.add(tmp);
			}
			// Closed here on success. The isOpen check in finally prevents a second close and
			// still covers the path where the query threw.
			localismDB.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (localismDB != null && localismDB.isOpen()) {
				localismDB.close();
			}

			if (dbAdapter != null) {
				dbAdapter.closeDb();
			}
		}
		return result;
	}
	
	@Override
	public void saveAdInfo(Context context, String text, String url) {
		//保存到首选项中
		SharedPreferences preferences = context.getSharedPreferences(AD_INFO_PRE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("text", text);
		editor.putString("url", url);
		// commit writes synchronously, so loadAdInfo sees both values as soon as this returns.
		editor.commit();
	}

	@Override
	public String[] loadAdInfo(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(AD_INFO_PRE, Activity.MODE_PRIVATE);
		String text = preferences.getString("text", "");
		String url = preferences.getString("url", "");
		
		// Both values must be non-empty. If only one was saved, the method returns null just as if
		// nothing was saved.
		if (!text.equals("") && !url.equals(""))
			return new String[]{text, url};
		
		return null;
	}
	
	@Override
	public boolean verifyLiscense(String pkgLangId, String liscense) throws Exception{
		//服务器校验
		ServiceImp serviceImp = ServiceImp.getInstance();
		License item = new License(Config.DEVICE_ID, liscense, pkgLangId);
		
		boolean ret_vertify = false;
		//校验完成后需要对pkg表进行修改，标识可用
		ResponseData responseData = serviceImp.verifyLicense(item);
		
		ret_vertify = responseData.getRet();
		if(ret_vertify == true){
			//修改pkg表，avail字段为1
			Pkg pkg = Pkg.loadFromDb(pkgLangId);
			
			// Marks the package usable by setting avail to '1' on the row loaded by pkgLangId.
			// That load happens only after the server confirms.
			ContentValues cv = new ContentValues();
			cv.put("avail", "1");
			
			pkg.openDb();
			pkg.update(cv);
			pkg.closeDb();
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	//播放声音
	@Override
	public void playVoice(Context context, final Voice voiceItem) throws Exception{
		byte[] soundRaw = voiceItem.getVoice();
		// Both object overloads only pull the raw bytes and defer to the byte[] version.
		playVoice(context, soundRaw);
	}
	
	public void playVoice(Context context, TransCacheInfo cacheInfo) throws Exception{
		byte[] soundRaw = cacheInfo.getVoice();
		playVoice(context, soundRaw);
	}
	
	public void playVoice(Context context,byte[] soundRaw) throws Exception{
		// A null byte array plays nothing and creates no file.
		if(soundRaw != null){
			// Each call reuses one fixed cache file, deleting any previous copy first, so
			// MusicPlayback gets an empty file to fill from soundRaw.
			File desFile = new File("/sdcard/mfo/voiceguide/cache", "music.cache");
			//存在临时文件就删除
			if(desFile.exists()){
				desFile.delete();
			}
			desFile.createNewFile();
			
			final MusicPlayback musicPlayer = new MusicPlayback(context, soundRaw, desFile, false);
			musicPlayer.setMusicPlayerbackListener(new MusicPlaybackListener() {
				
				@Override
				public void onProgressUpdate(int totalDuration, int currentProgress) {
				}
				
				@Override
				public void onComplete() {
					// The player closes itself once playback ends. Progress updates are ignored.
					musicPlayer.close();
				}
			});
			musicPlayer.play();
		}
	}
	
	//意见反馈
	@Override
	public ResponseData sendFeedback(String msg) throws Exception{
		ServiceImp serviceImp = ServiceImp.getInstance();
		// Tags the message with the device id and the fixed app name "voiceguide".
		RequestFeedback requestFeedback = new RequestFeedback(Config.DEVICE_ID, "voiceguide", msg);
		
		return serviceImp.sendFeedback(requestFeedback);
	}
	
	@Override
	public void vote(Context context,final Voice voiceItem) throws Exception{
		VoteAndFav voteAndFav = new VoteAndFav(Config.DEVICE_ID, voiceItem.getUId());
		ServiceImp serviceImp = ServiceImp.getInstance();
		boolean voteResult = serviceImp.vote(voteAndFav);
		// Local state changes only after the server accepts the vote. A refusal is just logged and
		// the item stays unmarked.
		if(voteResult == false){
			Log.e(LOG_TAG,"vote deliver to the server failed!");
		}
		else{
			//把状态保存到首选项和本地数据库
			voiceItem.setHot(Voice.TRUE);
			
			// Records the vote in the vote_state preferences keyed by voice uId. The hot column of
			// the voice row is also set to Voice.TRUE.
			SharedPreferences preferences = context.getSharedPreferences("vote_state", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(voiceItem.getUId(), "true");
			editor.commit();
			
			voiceItem.openDb();
			
			ContentValues cv = new ContentValues();
			cv.put("hot", Voice.TRUE);
			
			voiceItem.update(cv);
			
			voiceItem.closeDb();
		}
	}
	
	@Override
	public void fav(Context context,final Voice voiceItem) throws Exception{
		// Unlike vote, the favourite is saved locally in fav_state and the collection column
		// before the server is told. A server refusal or a ServiceException is only logged, so the
		// local favourite stands.
		voiceItem.setCollection(Voice.TRUE);
		
		SharedPreferences preferences = context.getSharedPreferences("fav_state", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(voiceItem.getUId(), "true");
		editor.commit();
		
		//更新本地数据库
		voiceItem.openDb();
		
		ContentValues cv = new ContentValues();
		cv.put("collection", Voice.TRUE);
		voiceItem.setCollection(Voice.TRUE);
		voiceItem.update(cv);
		
		voiceItem.closeDb();
		
		try {
			VoteAndFav voteAndFav = new VoteAndFav(Config.DEVICE_ID, voiceItem.getUId());
			ServiceImp serviceImp = ServiceImp.getInstance();
			boolean favResult = serviceImp.fav(voteAndFav);
			if(favResult == false){
				Log.e(LOG_TAG,"fav deliver to the server failed!");
			}
		} catch (ServiceException e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public boolean joinRecommendPlan(String phonenum)throws Exception{
		ServiceImp serviceImp = ServiceImp.getInstance();
		// Same request type as fillRecommenderPhonenumber. Only the flag differs: 0 here, 1 there.
		Invite invitereq = new Invite(Config.DEVICE_ID,0,phonenum);
		return serviceImp.invite(invitereq);
	}

	@Override
	public boolean fillRecommenderPhonenumber(String phonenum)throws Exception{
		ServiceImp serviceImp = ServiceImp.getInstance();
		Invite invitereq = new Invite(Config.DEVICE_ID,1,phonenum);
		return serviceImp.invite(invitereq);
	}
	
	
	@Override
	public void getKeycodes(String phonenum)throws Exception
	{
		ServiceImp serviceImp = ServiceImp.getInstance();
		GetKeyCode keycodereq = new GetKeyCode(Config.DEVICE_ID,phonenum);
		// The server's response is not returned. Only exceptions reach the caller.
		serviceImp.getKeycode(keycodereq);
	}
	
	//得到分享语音列表
	public ShareList getShareList() throws Exception
	{
		ServiceImp serviceImp = ServiceImp.getInstance();
		RequestData reqData = new RequestData(Config.DEVICE_ID);
		return serviceImp.getShareList(reqData);
	}
	
	//上传语音条目，包含语音文件和语音信息
	public boolean uploadVoiceItem(String fileName,File voiceFile,ShareListItem shareListItem)
	{
		try {
			ServiceImp serviceImp = ServiceImp.getInstance();
			//上传语音并得到返回信息
			RequestData reqData = new RequestData(Config.DEVICE_ID);
			
			// Step one uploads the file. The returned JSON supplies the voice id and name that
			// step two needs.
			String json = serviceImp.upLoadVoiceFile(reqData, fileName, voiceFile);
			
			UploadVoiceResponse res = new UploadVoiceResponse(json);
			if (!res.getRet())
			{
				return false;
			}
			
			// Step two posts the metadata that links the uploaded file to the language, subject
			// and text from shareListItem. ServiceException and ResponseDataException from either
			// step end in false.
			RecordItem recordItem = new RecordItem(Config.DEVICE_ID,Config.Uid,res.getVoiceId(),shareListItem.getLangId(),shareListItem.getSubject(),shareListItem.getText(),res.getVoiceName());
			return serviceImp.postRecordItem(recordItem);
			
		} catch (ServiceException e) {
			e.printStackTrace();
		} catch (ResponseDataException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	//删除语言包
	public boolean deletePkg(Pkg pkg)
	{
		// Voices and categories are matched by lanId against the package's UId.
		String lanIdWhere = "lanId=" + sqlLiteral(pkg.getUId());
		
		DBAdapter dbAdapter = new DBAdapter();
		dbAdapter.openDb();

		// Only the voice delete count decides the result, so a package with categories but no
		// voices reports false.
		int voiceRet = dbAdapter.delete("voice", lanIdWhere);
		dbAdapter.delete("cat", lanIdWhere);
		
		ContentValues newRowValues = new ContentValues();
		newRowValues.put("isInstalled", "0");
		// The package row is kept and only flagged as not installed, so it still appears in the
		// package lists.
		dbAdapter.update("pkg", pkg.getWhereClause(), newRowValues);

		if (dbAdapter != null) {
			dbAdapter.closeDb();
		}

		return voiceRet > 0;
	}
	
	//得到已安装的包列表
	public ArrayList<Pkg> getInstalledPkgList(){
		String sql = "select uId, lanId, name, iconLen from pkg where isInstalled='1'";
		// Created before the try, so callers get an empty list instead of null when the query
		// fails.
		ArrayList<Pkg> pkgList = new ArrayList<Pkg>();
		Cursor cursor = null;
		DBAdapter dbAdapter = null;
		try{
			dbAdapter = new DBAdapter();
			dbAdapter.openDb();
			
			cursor = dbAdapter.select(sql);
			while(cursor.moveToNext()){
				String uId = cursor.getString(0);
				String lanId = cursor.getString(1);
				String name = cursor.getString(2);
				String iconLen = cursor.getString(3);
				
				Pkg temp = new Pkg(uId);
				temp.setLanId(lanId);
				temp.setName(name);
				temp.setIconLen(iconLen);
				pkgList.add(temp);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			if(cursor != null)
			{
				cursor.close();
			}
			
			if(dbAdapter != null)
			{
				dbAdapter.closeDb();
			}
		}
		return pkgList;
	}

	
	////////排序定义///////////
    private class SortPkgByInstall implements Comparator<Pkg>
    {

		@Override
		public int compare(Pkg object1, Pkg object2) {
			// Long.parseLong throws NumberFormatException on a missing or non-numeric lasttime,
			// and that aborts the whole sort.
			Long lastTime1 = Long.parseLong(object1.getLasttime());
			Long lastTime2 = Long.parseLong(object2.getLasttime());
			
			//时间较大（较新）的排在前面
			return lastTime1 > lastTime2 ? -1 : lastTime1 < lastTime2 ? 1 : 0;
		}
    	
    }
    private class SortPkgByTime implements Comparator<Pkg>
    {

		@Override
		public int compare(Pkg object1, Pkg object2) {
			Long lastTime1 = Long.parseLong(object1.getLasttime());
			Long lastTime2 = Long.parseLong(object2.getLasttime());
			
			//已安装的排在前面，其余按时间较大（较新）的排在前面
			if(object1.isInstalled().equals("1") && !object2.isInstalled().equals("1")){
				return -1;
			}
			else if(!object1.isInstalled().equals("1") && object2.isInstalled().equals("1")){
				return 1;
			}
			else
			{
				return lastTime1 > lastTime2 ? -1 : lastTime1 < lastTime2 ? 1 : 0;
			}
		}
    	
    }
    
    private class SortCat implements Comparator<Cat>
    {

		@Override
		public int compare(Cat object1, Cat object2) {
			int uId1 = Integer.parseInt(object1.getUId());
			int uId2 = Integer.parseInt(object2.getUId());
			
			return uId1 > uId2 ? 1 : uId1 < uId2 ? -1 : 0;
		}
    }

    
    private class SortByVote implements Comparator<Hot>
    {

		@Override
		public int compare(Hot object1, Hot object2) {
			int vote1 = Integer.parseInt(object1.getVote());
			int vote2 = Integer.parseInt(object2.getVote());
			// Descending order: votes 3, 12 and 7 come out 12, 7, 3.
			return vote1 < vote2 ? 1 : vote1 > vote2 ? -1 : 0;
		}
    	
    }
    

    
    private class SortByFav implements Comparator<Hot>
    {

		@Override
		public int compare(Hot object1, Hot object2) {
			int fav1 = Integer.parseInt(object1.getFav());
			int fav2 = Integer.parseInt(object2.getFav());
			// Same descending rule applied to the favourite count.
			return fav1 < fav2 ? 1 : fav1 > fav2 ? -1 : 0;
		}
    	
    }
}
