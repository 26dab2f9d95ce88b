/*
 * Sends HTTP requests to the news and plugin servers and parses their JSON replies, plus one flat
 * XML reply, into lists, maps and objects that the caller passes in. Every request goes through
 * request(), which returns the whole body as UTF-8 text, or "" on any failure. The parsers read
 * that text with the lenient org.json opt methods, so an empty or unparsable reply leaves lists
 * unchanged and maps at their defaults. Paged lists report their position through the caller's
 * NextPageInfo, which page() updates from each reply. All members are static, and the only shared
 * field is the compiled XML pattern.
 */
package com.belvenix.mobile.zs.ntclient.model;

import com.android.waterfall.ProgramItem;
import com.belvenix.mobile.zs.common.VoteDetail;
import com.belvenix.mobile.zs.ntclient.activity.LiveListActivity;
import com.belvenix.mobile.zs.ntclient.activity.VoteActivity;
import com.belvenix.mobile.zs.ntclient.fragment.NewsFragment;
import com.belvenix.mobile.zs.ntclient.model.news.CategoryInfo;
import com.belvenix.mobile.zs.ntclient.model.news.CommentInfo;
import com.belvenix.mobile.zs.ntclient.model.news.LiveInfo;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.belvenix.mobile.zs.ntclient.model.news.NextPageInfo;
import com.belvenix.mobile.zs.ntclient.model.news.SpecialInfo;
import com.belvenix.mobile.zs.ntclient.model.news.TopNewsInfo;
import com.belvenix.mobile.zs.ntclient.model.news.VoteInfo;
import com.belvenix.mobile.zs.ntclient.model.shake.CheckCodeResponse;
import com.belvenix.mobile.zs.ntclient.model.shake.RegistSuccessResponse;
import com.belvenix.mobile.zs.ntclient.model.shake.RegisterResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 网络接口：请求服务器并把返回的 json 解析进调用者给出的列表、Map 和对象。
 * 返回格式见各解析方法；列表类返回统一为 {"page":1,"pages":3,"count":10,"count_total":25,"posts":[...]}。
 */
public class WAPI {

	/** 用户中心、反馈、投票等插件接口的前缀 */
	private static final String API = "http://api.example/plugin.php?id=nantong_source:";

	/**
	 * Matches one flat element whose closing tag has the same name as its opening tag, through the
	 * \1 backreference, and whose text holds no '<'. Group 1 is the tag name and group 2 the text.
	 * An element that wraps other elements, such as response in the example below, never matches
	 * as a whole.
	 */
	private static final Pattern XML_ITEM = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

	/************************************** http **********************************************/

	/**
	 * GET 请求，timeout 为连接和读取的毫秒数（0 为不限）。失败时返回空串。
	 */
	public static String get_content_from_remote_url(String url, int timeout) {
		// A null post body makes request() send a plain GET.
		return request(url, null, timeout);
	}

	/**
	 * 以表单方式 POST，input 形如 "mobile=138...&code=1234"。失败时返回空串。
	 */
	public static String postParamDes(String url, String input) {
		// Form posts always use a fixed 10-second connect and read timeout.
		return request(url, input, 10000);
	}

	/**
	 * Opens the connection and, when post is not null, sends it as a UTF-8 form body with POST. It
	 * then reads the whole response into memory and decodes it. Every exception becomes "" in the
	 * catch, including a bad URL, a timeout or an error status.
	 */
	private static String request(String url, String post, int timeout) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			if (post != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				// The charset here matches the bytes written below and the UTF-8 percent-encoding
				// done by form().
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(post.getBytes("UTF-8"));
				os.close();
			}
			// HttpURLConnection throws here for 4xx and 5xx statuses, so those replies also end in
			// the catch and give "".
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			is.close();
			// Decoding only after the whole body is buffered keeps a multi-byte UTF-8 character
			// from being split across two 4096-byte reads.
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			// Returning "" rather than null lets callers pass the result straight to a parser,
			// where json("") yields null and the parser keeps its defaults.
			return "";
		} finally {
			// conn is still null when new URL(...) or openConnection() threw, so there is nothing
			// to disconnect.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 拼表单：form("a", "1", "b", "x y") 得到 "a=1&b=x+y" */
	private static String form(String... pairs) {
		// pairs alternates names and values, so it must have an even length; an odd count makes
		// pairs[i + 1] throw ArrayIndexOutOfBoundsException. Names are appended raw and only
		// values are encoded.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(pairs[i]).append('=').append(encode(pairs[i + 1]));
		}
		return sb.toString();
	}

	private static String encode(String value) {
		try {
			// A null value is sent as an empty value, so form("a", null) gives "a=". URLEncoder
			// turns a space into '+'.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/************************************** requests **********************************************/

	public static String getLoginResult(String username, String password) {
		return postParamDes(API + "api_user_login", form("username", username, "password", password));
	}

	public static String getRegisterResult(String username, String password, String email) {
		return postParamDes(API + "api_user_register",
				form("username", username, "password", password, "email", email));
	}

	public static String getChangePwdResult(String uid, String oldPassword, String newPassword) {
		return postParamDes(API + "api_user_password",
				form("uid", uid, "oldpassword", oldPassword, "newpassword", newPassword));
	}

	public static String getAddTelephone(String uid, String mobile, String shakeuid) {
		return postParamDes(API + "api_user_mobile", form("uid", uid, "mobile", mobile, "shakeuid", shakeuid));
	}

	public static String getFeedbackResult(String username, String uid, String content, String name, String phone,
			String version, String osversion, String device) {
		return postParamDes(API + "api_post_feedback", form("username", username, "uid", uid, "content", content,
				"name", name, "phone", phone, "version", version, "osversion", osversion, "device", device));
	}

	/** pids 为逗号分隔的选项编号 */
	public static String getVoteUpResult(String pids, String tid, String uid, String username) {
		// This is the same host and path prefix as API, because port 80 is the default for http.
		return postParamDes("http://api.example:80/plugin.php?id=nantong_source:api_post_poll",
				form("tid", tid, "pids", pids, "uid", uid, "username", username));
	}

	/** 搜索第一页的地址，以页码结尾以便 NextPageInfo 翻页 */
	public static String get_search_list_url(String words) {
		return "http://news.example/?json=get_search_results&search=" + encode(words) + "&page=1";
	}

	/************************************** json helpers **********************************************/

	private static JSONObject json(String content) {
		// Any parse failure gives null. That includes the "" that request() returns on error and a
		// reply whose top level is an array. Callers either check for null or go through array()
		// and page(), which accept it.
		try {
			return new JSONObject(content);
		} catch (Exception e) {
			return null;
		}
	}

	/** o 中的数组，没有时为空数组 */
	private static JSONArray array(JSONObject o, String name) {
		// A null object, a missing key or a key that is not an array all give an empty array, so
		// loops over the result run zero times.
		JSONArray a = o == null ? null : o.optJSONArray(name);
		return a == null ? new JSONArray() : a;
	}

	/** 把返回的顶层键值都放进 map；status 缺省 "error"，message 缺省 "" */
	private static void parse_map(String content, HashMap<String, String> map) {
		// The defaults are written before parsing, so callers can test status and message even
		// when the reply is unreadable. Every top-level key then overwrites them as text, so
		// {"status":"ok","uid":12} gives status "ok" and uid "12". The map is never cleared, so a
		// reused map keeps keys from an earlier reply unless the new one overwrites them.
		map.put("status", "error");
		map.put("message", "");
		JSONObject o = json(content);
		if (o == null) {
			return;
		}
		Iterator<String> keys = o.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, o.optString(key));
		}
	}

	/** 读出列表返回并把 next 翻到下一页（没有下一页时为空串） */
	private static JSONObject page(String content, NextPageInfo next) {
		// next is only touched when the reply parsed. A missing page defaults to 1, and the other
		// counts default to 0.
		JSONObject o = json(content);
		if (o != null) {
			next.setNextPage(o.optInt("count"), o.optInt("pages"), o.optInt("count_total"), o.optInt("page", 1));
		}
		return o;
	}

	/** 用 json 中有的字段覆盖 ni 的对应字段 */
	private static NewsInfo news(JSONObject o, NewsInfo ni) {
		// Each opt call falls back to the field's current value, so a key absent from o keeps what
		// ni already held. This is how parse_information_detail_content lays a detail reply over
		// an item taken from a list.
		ni.id = o.optInt("id", ni.id);
		ni.fid = o.optInt("fid", ni.fid);
		ni.title = o.optString("title", ni.title);
		ni.publishtime = o.optString("publishtime", ni.publishtime);
		ni.source = o.optString("source", ni.source);
		ni.thumburl = o.optString("thumburl", ni.thumburl);
		ni.desc = o.optString("desc", ni.desc);
		ni.type = o.optString("type", ni.type);
		ni.pictures = o.optString("pictures", ni.pictures);
		ni.picpath = o.optString("picpath", ni.picpath);
		ni.playurl = o.optString("playurl", ni.playurl);
		ni.downurl = o.optString("downurl", ni.downurl);
		ni.detailurl = o.optString("detailurl", ni.detailurl);
		ni.duration = o.optString("duration", ni.duration);
		ni.size = o.optString("size", ni.size);
		ni.comment_count = o.optString("comment_count", ni.comment_count);
		ni.content = o.optString("content", ni.content);
		ni.staticfile = o.optString("staticfile", ni.staticfile);
		ni.picnum = o.optInt("picnum", ni.picnum);
		ni.thumbnum = o.optInt("thumbnum", ni.thumbnum);
		ni.userName = o.optString("userName", ni.userName);
		ni.previewimages = o.optString("previewimages", ni.previewimages);
		return ni;
	}

	private static void news_list(JSONObject o, ArrayList<NewsInfo> list) {
		JSONArray posts = array(o, "posts");
		for (int i = 0; i < posts.length(); i++) {
			// Every element of posts must be a JSON object: optJSONObject gives null for anything
			// else, and news() would then throw NullPointerException. A fresh NewsInfo keeps its
			// own defaults for keys the post lacks.
			list.add(news(posts.optJSONObject(i), new NewsInfo()));
		}
	}

	private static CategoryInfo category(JSONObject o) {
		CategoryInfo ci = new CategoryInfo();
		// Missing keys give id 0 and empty title and listurl.
		ci.id = o.optInt("id");
		ci.title = o.optString("title");
		ci.listurl = o.optString("listurl");
		return ci;
	}

	/************************************** lists **********************************************/

	public static void parse_fwz_detail_list_content(String content, ArrayList<NewsInfo> list, NextPageInfo next) {
		// Five list parsers share this body: they advance next, then append one NewsInfo per
		// element of "posts". They differ only in their callers.
		news_list(page(content, next), list);
	}

	public static void parse_search_list_content(String content, ArrayList<NewsInfo> list, NextPageInfo next) {
		news_list(page(content, next), list);
	}

	public static void parse_picture_detail_list_content(String content, ArrayList<NewsInfo> list,
			NextPageInfo next) {
		news_list(page(content, next), list);
	}

	/** 投票列表：每条的 id 为投票编号，comment_count 为已投人数 */
	public static void parse_vote_detail_list_content(String content, ArrayList<NewsInfo> list, NextPageInfo next) {
		news_list(page(content, next), list);
	}

	/** 列表返回中的 "top" 为头条 */
	public static void parse_category_detail_list_content(String content, ArrayList<NewsInfo> list,
			NextPageInfo next, TopNewsInfo top) {
		JSONObject o = page(content, next);
		news_list(o, list);
		// top is replaced only when the reply has a "top" object; otherwise it keeps whatever it
		// held.
		if (o != null && o.optJSONObject("top") != null) {
			top.setNewsInfo(news(o.optJSONObject("top"), new NewsInfo()));
		}
	}

	/** 取出列表中 id 为 postId 的文章的评论 */
	public static void parse_comment_detail_list_content(String content, ArrayList<CommentInfo> list,
			NextPageInfo next, int postId) {
		// next is advanced from this reply even though only the post whose id matches postId
		// supplies comments.
		JSONArray posts = array(page(content, next), "posts");
		for (int i = 0; i < posts.length(); i++) {
			JSONObject post = posts.optJSONObject(i);
			// Posts with another id are skipped. If several posts share postId, the comments of
			// each are appended in order.
			if (post.optInt("id") != postId) {
				continue;
			}
			JSONArray comments = array(post, "comments");
			for (int j = 0; j < comments.length(); j++) {
				JSONObject c = comments.optJSONObject(j);
				CommentInfo ci = new CommentInfo();
				ci.userName = c.optString("userName");
				ci.content = c.optString("content");
				ci.publishtime = c.optString("publishtime");
				list.add(ci);
			}
		}
	}

	/** 图片墙：列表中每条的标题、缩略图和可选的 width、height */
	public static void parse_picture_wall_list_content(String content, ArrayList<ProgramItem> list, NextPageInfo next) {
		JSONArray posts = array(page(content, next), "posts");
		for (int i = 0; i < posts.length(); i++) {
			JSONObject o = posts.optJSONObject(i);
			ProgramItem item = new ProgramItem();
			item.programTitle = o.optString("title");
			item.programThumbpicurl = o.optString("thumburl");
			// A missing width or height gives 0.
			item.programImagewidth = o.optInt("width");
			item.programImageheight = o.optInt("height");
			list.add(item);
		}
	}

	/** 直播频道的节目：标题和 playurl */
	public static void parse_live_list(String content, ArrayList<LiveInfo> list) {
		// This reply is not paged, so no NextPageInfo is updated.
		JSONArray posts = array(json(content), "posts");
		for (int i = 0; i < posts.length(); i++) {
			LiveInfo li = new LiveInfo();
			li.title = posts.optJSONObject(i).optString("title");
			li.playUrl = posts.optJSONObject(i).optString("playurl");
			list.add(li);
		}
	}

	/** 栏目返回 {"categories":[{"id":..,"title":..,"listurl":..}]}，每个栏目一个新闻标签页 */
	public static void parse_category_content(String content, List<NewsFragment> list) {
		// The list is appended to, not cleared, so the tabs follow the order of "categories" in
		// the reply. Each fragment carries that category's id, title and listurl.
		JSONArray a = array(json(content), "categories");
		for (int i = 0; i < a.length(); i++) {
			NewsFragment f = new NewsFragment();
			f.setInfo(category(a.optJSONObject(i)));
			list.add(f);
		}
	}

	/** 同上，每个直播频道一个标签页 */
	public static void parse_category_content_live(String content, List<LiveListActivity.LiveListFragment> list) {
		JSONArray a = array(json(content), "categories");
		for (int i = 0; i < a.length(); i++) {
			LiveListActivity.LiveListFragment f = new LiveListActivity.LiveListFragment();
			f.setInfo(category(a.optJSONObject(i)));
			list.add(f);
		}
	}

	/** {"topics":[{"fid":..,"name":..,"description":..,"icon":..}]} */
	public static void parse_special_list(String content, ArrayList<SpecialInfo> list) {
		JSONArray a = array(json(content), "topics");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			SpecialInfo si = new SpecialInfo();
			si.fid = o.optInt("fid");
			si.name = o.optString("name");
			si.description = o.optString("description");
			si.icon = o.optString("icon");
			list.add(si);
		}
	}

	/** {"banner":"图片地址"} */
	public static void parse_banner(String content, HashMap<String, String> map) {
		parse_map(content, map);
	}

	/** {"post":{...}}：更新 ni，并把 pictures 中逗号分隔的图片地址放进 urls */
	public static void parse_information_detail_content(String content, ArrayList<String> urls, NewsInfo ni) {
		JSONObject o = json(content);
		// Without a "post" object, both ni and urls are left as they were.
		if (o == null || o.optJSONObject("post") == null) {
			return;
		}
		news(o.optJSONObject("post"), ni);
		// The comma-split list is trimmed and blank entries are dropped, so "a.jpg, ,b.jpg " adds
		// "a.jpg" and "b.jpg".
		for (String url : ni.pictures.split(",")) {
			if (!"".equals(url.trim())) {
				urls.add(url.trim());
			}
		}
	}

	/************************************** votes **********************************************/

	/** {"tids":[..]}：每个投票一页 */
	public static void parse_vote_count(String content, ArrayList<VoteActivity.VoteFragment> list, boolean isLogin) {
		JSONArray tids = array(json(content), "tids");
		for (int i = 0; i < tids.length(); i++) {
			VoteInfo vi = new VoteInfo();
			// An entry that is neither a number nor a numeric string gives id 0.
			vi.id = tids.optInt(i);
			vi.isLogin = isLogin;
			VoteActivity.VoteFragment f = new VoteActivity.VoteFragment();
			f.setVoteInfo(vi);
			list.add(f);
		}
	}

	/** 一个投票的内容和选项，选项列表先清空再填 */
	public static void parse_vote_data(String content, VoteInfo vi) {
		// The options are cleared before parsing, so an unreadable reply leaves no stale options.
		// The other fields of vi keep their earlier values in that case.
		vi.list.clear();
		JSONObject o = json(content);
		if (o == null) {
			return;
		}
		vi.title = o.optString("title");
		vi.content = o.optString("content");
		vi.attachment = o.optString("attachment");
		vi.maxchoices = o.optInt("maxchoices");
		vi.expiration = o.optString("expiration");
		vi.visible = o.optInt("visible");
		vi.votecount = o.optInt("votecount");
		vi.total = o.optInt("total");
		JSONArray options = array(o, "options");
		for (int i = 0; i < options.length(); i++) {
			JSONObject op = options.optJSONObject(i);
			VoteInfo.Option option = new VoteInfo.Option();
			option.polloptionid = op.optString("polloptionid");
			option.polloption = op.optString("polloption");
			// A missing count reads as "0", so the text can still be read as a number.
			option.votes = op.optString("votes", "0");
			option.imageUrl = op.optString("imageUrl");
			vi.list.add(option);
		}
	}

	/** {"answers":[{"polla_aid":..,"polla_qid":..,"polla_answers":..,"polla_votes":..}]} */
	public static void parse_vote_detail_content(String content, ArrayList<VoteDetail> list) {
		JSONArray answers = array(json(content), "answers");
		for (int i = 0; i < answers.length(); i++) {
			JSONObject o = answers.optJSONObject(i);
			VoteDetail vd = new VoteDetail();
			vd.setPolla_aid(o.optInt("polla_aid"));
			vd.setPolla_qid(o.optInt("polla_qid"));
			vd.setPolla_answers(o.optString("polla_answers"));
			// As with options above, a missing vote count defaults to "0".
			vd.setPolla_votes(o.optString("polla_votes", "0"));
			list.add(vd);
		}
	}

	/************************************** results **********************************************/

	/** 登录：status 为 "ok" 成功，另有 uid、mobile、shakeuid */
	public static void parse_ucenter_result_login(String content, HashMap<String, String> map) {
		parse_map(content, map);
	}

	/** 注册：status 为 "ok" 成功，另有 uid、telephone、shakeid */
	public static void parse_ucenter_result_regist(String content, HashMap<String, String> map) {
		parse_map(content, map);
	}

	/** 修改密码：status 为空串成功，另有 username、mobile、shakeuid */
	public static void parse_ucenter_result_password(String content, HashMap<String, String> map) {
		parse_map(content, map);
	}

	/** 绑定手机：status 为空串成功，另有 mobile、shakeuid */
	public static void parse_ucenter_result_telephone(String content, HashMap<String, String> map) {
		parse_map(content, map);
	}

	/** 提交类的结果（反馈、投票、爆料）：调用者以 message 非空为成功，失败时 message 为空串 */
	public static void parse_commentupload_result(String content, HashMap<String, String> map) {
		parse_map(content, map);
		// Any status other than "ok", including the "error" default for an unreadable reply,
		// blanks message. The callers' message-not-empty test can therefore pass only on success:
		// {"status":"error","message":"busy"} leaves message "".
		if (!"ok".equals(map.get("status"))) {
			map.put("message", "");
		}
	}

	/** 推送：有新文章时含 tid、subject、type、dateline；返回 0 表示读到了正常的返回 */
	public static int parse_push_result(String content, HashMap<String, String> map) {
		parse_map(content, map);
		// Only status "ok" gives 0. An unreadable reply keeps the "error" default and gives -1.
		return "ok".equals(map.get("status")) ? 0 : -1;
	}

	/** UGC 服务器的 xml 返回，如 <response><result>0</result><offset>0</offset></response>，result 缺省为空串 */
	public static void parse_upload_result(String content, HashMap<String, String> map) {
		// The default means result reads "" when the tag is absent. For the example reply, the
		// loop adds result "0" and offset "0", and response itself never matches.
		map.put("result", "");
		Matcher m = XML_ITEM.matcher(content);
		while (m.find()) {
			map.put(m.group(1), m.group(2));
		}
	}

	/************************************** phone **********************************************/

	public static void parse_checkcode(CheckCodeResponse response, String content) {
		// The response fields not set by parse_map's defaults are null when the reply lacks them,
		// because map.get returns null for an absent key.
		HashMap<String, String> map = new HashMap<String, String>();
		parse_map(content, map);
		response.status = map.get("status");
		response.message = map.get("message");
		response.code = map.get("code");
		response.codeurl = map.get("codeurl");
	}

	public static void parse_checkcode_sms(RegisterResponse response, String content) {
		HashMap<String, String> map = new HashMap<String, String>();
		parse_map(content, map);
		response.status = map.get("status");
		response.message = map.get("message");
	}

	public static void parse_regist_success(RegistSuccessResponse response, String content) {
		HashMap<String, String> map = new HashMap<String, String>();
		parse_map(content, map);
		response.status = map.get("status");
		response.message = map.get("message");
		response.shakeuid = map.get("shakeuid");
	}
}
