/*
 * Declares the operations the screens rely on. They cover Pkg lists in four groupings, Cat lists
 * by package or by parent category, and Voice lists by category. They also save and load an
 * advertisement's text and address per Context, and make calls that verify a license, play, vote
 * for or favourite a voice, send feedback and handle the recommend plan. Methods that declare
 * Exception leave failures to the caller.
 */
package com.calterio.voiceguide.mini.business;

import android.content.Context;

import com.calterio.voiceguide.mini.data.db.Cat;
import com.calterio.voiceguide.mini.data.db.Pkg;
import com.calterio.voiceguide.mini.data.db.Voice;
import com.calterio.voiceguide.mini.data.response.ResponseData;

import java.util.ArrayList;

public interface IBusiness {
	boolean hasPackageList();

	ArrayList<Pkg> getNewestPackageList();

	ArrayList<Pkg> getChinaPackageList();

	ArrayList<Pkg> getAbroadPackageList();

	ArrayList<Pkg> getCommendPackageList();

	/**
	 * Takes a package uid for top-level categories, while getSubCatList takes a category uid; this
	 * matches the two kinds of parentId a Cat row holds.
	 */
	ArrayList<Cat> getCatList(String pkgUid);

	ArrayList<Cat> getSubCatList(String parentCatUid);

	ArrayList<Voice> getVoiceList(String catUid);

	void saveAdInfo(Context context, String text, String url);

	String[] loadAdInfo(Context context);

	boolean verifyLiscense(String pkgLangId, String liscense) throws Exception;

	void playVoice(Context context, Voice voiceItem) throws Exception;

	ResponseData sendFeedback(String msg) throws Exception;

	void vote(Context context, Voice voiceItem) throws Exception;

	void fav(Context context, Voice voiceItem) throws Exception;

	boolean joinRecommendPlan(String phonenum) throws Exception;

	boolean fillRecommenderPhonenumber(String phonenum) throws Exception;

	void getKeycodes(String phonenum) throws Exception;
}
