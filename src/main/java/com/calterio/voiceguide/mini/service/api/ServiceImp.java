/*
 * Every method is a thin wrapper that names one endpoint, sends its request through post and wraps
 * the reply string in the response class for that endpoint, whose constructor does the parsing.
 * Calls that only report success build a plain ResponseData and return its getRet. requestfeedback
 * and upLoadVoiceFile return the reply unparsed, and upLoadVoiceFile sends raw file bytes instead
 * of JSON. Each call makes its own HttpHandler and blocks until the reply arrives, so callers such
 * as HotPanel run them on a worker thread.
 */
package com.calterio.voiceguide.mini.service.api;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.data.request.Archive;
import com.calterio.voiceguide.mini.data.request.GetKeyCode;
import com.calterio.voiceguide.mini.data.request.GetPackage;
import com.calterio.voiceguide.mini.data.request.Hot;
import com.calterio.voiceguide.mini.data.request.Invite;
import com.calterio.voiceguide.mini.data.request.License;
import com.calterio.voiceguide.mini.data.request.RecordItem;
import com.calterio.voiceguide.mini.data.request.Register;
import com.calterio.voiceguide.mini.data.request.RequestAd;
import com.calterio.voiceguide.mini.data.request.RequestData;
import com.calterio.voiceguide.mini.data.request.Update;
import com.calterio.voiceguide.mini.data.request.VoteAndFav;
import com.calterio.voiceguide.mini.data.response.Advertisement;
import com.calterio.voiceguide.mini.data.response.ArchiveInfo;
import com.calterio.voiceguide.mini.data.response.CheckUpdate;
import com.calterio.voiceguide.mini.data.response.Cover;
import com.calterio.voiceguide.mini.data.response.HotArchiveInfo;
import com.calterio.voiceguide.mini.data.response.LangList;
import com.calterio.voiceguide.mini.data.response.OList;
import com.calterio.voiceguide.mini.data.response.PkgList;
import com.calterio.voiceguide.mini.data.response.ResponseData;
import com.calterio.voiceguide.mini.data.response.ResponseDataException;
import com.calterio.voiceguide.mini.data.response.ShareList;
import com.calterio.voiceguide.mini.data.response.UserInfo;
import com.calterio.voiceguide.mini.push.RequestFeedback;
import com.calterio.voiceguide.mini.push.RequestPush;
import com.calterio.voiceguide.mini.push.ResponsePush;
import com.calterio.voiceguide.mini.ui.share.connectUserInfo;
import com.calterio.voiceguide.mini.utility.file.FileHandler;
import com.calterio.voiceguide.mini.utility.net.HttpHandler;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web service: each call POSTs the request's JSON to Config.SERVICE_URL + "/api/" + name and
 * parses the reply. Network failures and non-200 replies throw ServiceException, replies that do
 * not parse throw ResponseDataException.
 */
public final class ServiceImp implements ServiceIF {

	/**
	 * Built eagerly when the class loads; with the private constructor it stays the only instance.
	 */
	private static final ServiceImp instance = new ServiceImp();

	private ServiceImp() {
	}

	public static ServiceImp getInstance() {
		return instance;
	}

	/**
	 * Example: name "hot" posts to Config.SERVICE_URL + "/api/hot". A JSONException while building
	 * the request body is rethrown as ServiceException with its message, so callers handle a
	 * single type for request-side failures.
	 */
	private String post(String name, RequestData req) throws ServiceException {
		try {
			// The request is encoded as UTF-8 and the reply is decoded as UTF-8, so non-ASCII text
			// goes both ways in the same charset.
			byte[] body = req.toJsonString().getBytes(StandardCharsets.UTF_8);
			return new String(new HttpHandler(Config.SERVICE_URL + "/api/" + name)
					.executePost("application/json", body), StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	public LangList getLangList(RequestData req) throws ServiceException, ResponseDataException {
		return new LangList(post("lang_list", req));
	}

	public PkgList getPackageList(GetPackage req) throws ServiceException, ResponseDataException {
		return new PkgList(post("package_list", req));
	}

	public OList getCommendList(RequestData req) throws ServiceException, ResponseDataException {
		return new OList(post("commend_list", req));
	}

	public HotArchiveInfo getHot(Hot req) throws ServiceException, ResponseDataException {
		return new HotArchiveInfo(post("hot", req));
	}

	public Cover getCover(RequestData req) throws ServiceException, ResponseDataException {
		return new Cover(post("cover", req));
	}

	public Advertisement getAdInfo(RequestAd req) throws ServiceException, ResponseDataException {
		return new Advertisement(post("ad", req));
	}

	/**
	 * vote and fav take the same request type and differ only in the endpoint name.
	 */
	public boolean vote(VoteAndFav req) throws ServiceException, ResponseDataException {
		return new ResponseData(post("vote", req)).getRet();
	}

	public boolean fav(VoteAndFav req) throws ServiceException, ResponseDataException {
		return new ResponseData(post("fav", req)).getRet();
	}

	public ResponseData verifyLicense(License req) throws ServiceException, ResponseDataException {
		return new ResponseData(post("license", req));
	}

	public ResponseData sendFeedback(RequestFeedback req) throws ServiceException, ResponseDataException {
		return new ResponseData(post("feedback_send", req));
	}

	/**
	 * The newest notification or feedback reply after the request's timestamp; ret false with
	 * the server's text as error when there is none.
	 */
	public ResponsePush requestPush(RequestPush req) throws ServiceException, ResponseDataException {
		final ResponsePush res = new ResponsePush();
		// res must be final for the anonymous subclass to capture it. Its processJsonMessage
		// copies msg_content, timestamp and command into res, and a missing key there throws
		// JSONException.
		ResponseData reply = new ResponseData(post("push", req)) {
			@Override
			protected void processJsonMessage(JSONObject message) throws JSONException {
				res.setMsgContent(message.getString("msg_content"));
				res.setTimestamp(message.getLong("timestamp"));
				res.setCommand(message.getString("command"));
			}
		};
		// ret and error come from the common reply fields that ResponseData reads, not from the
		// override above.
		res.setRet(reply.getRet());
		res.setError(reply.getError());
		return res;
	}

	/**
	 * The raw reply of feedback_list; FeedbackPanel parses it.
	 */
	public String requestfeedback(RequestPush req) throws ServiceException {
		// The reply is not parsed here, so only ServiceException can come out of this call.
		return post("feedback_list", req);
	}

	public CheckUpdate checkUpdate(Update req) throws ServiceException, ResponseDataException {
		return new CheckUpdate(post("check_update", req));
	}

	public boolean invite(Invite req) throws ServiceException, ResponseDataException {
		return new ResponseData(post("invite", req)).getRet();
	}

	public boolean getKeycode(GetKeyCode req) throws ServiceException, ResponseDataException {
		return new ResponseData(post("keycode", req)).getRet();
	}

	public ShareList getShareList(RequestData req) throws ServiceException, ResponseDataException {
		return new ShareList(post("share_list", req));
	}

	/**
	 * Sends the file's bytes as the body; returns the raw reply for UploadVoiceResponse.
	 */
	public String upLoadVoiceFile(RequestData req, String fileName, File file) throws ServiceException {
		// Only the request's device id is used, sent in the query string beside the file name.
		byte[] body;
		String url;
		try {
			body = FileHandler.readRawDataFromFile(file);
			// Both values are URL-encoded as UTF-8, so "my voice.amr" becomes my+voice.amr. A null
			// device id or file name throws inside the try and also becomes a ServiceException.
			url = Config.SERVICE_URL + "/api/upload_voice?device_id=" + URLEncoder.encode(req.getDeviceId(), "UTF-8")
					+ "&file_name=" + URLEncoder.encode(fileName, "UTF-8");
		} catch (Exception e) {
			throw new ServiceException("Upload of " + file + " failed : " + e);
		}
		// The POST sits outside the try, so its own exceptions pass through unwrapped rather than
		// with the file's name.
		return new String(new HttpHandler(url).executePost("application/octet-stream", body), StandardCharsets.UTF_8);
	}

	public boolean postRecordItem(RecordItem req) throws ServiceException, ResponseDataException {
		return new ResponseData(post("record_item", req)).getRet();
	}

	public UserInfo register(Register req) throws ServiceException, ResponseDataException {
		return new UserInfo(post("register", req));
	}

	/**
	 * login reuses the Register request type; only the endpoint differs.
	 */
	public connectUserInfo login(Register req) throws ServiceException, ResponseDataException {
		return new connectUserInfo(post("login", req));
	}

	@Override
	public ArchiveInfo downloadArchive(Archive req) throws ServiceException, ResponseDataException {
		return new ArchiveInfo(post("archive", req));
	}

	/**
	 * Sends the same Archive request as downloadArchive, to archive_confirm, and returns only the
	 * reply's ret.
	 */
	public boolean confirmArchive(Archive req) throws ServiceException, ResponseDataException {
		return new ResponseData(post("archive_confirm", req)).getRet();
	}
}
