/*
 * Converts JSON strings returned by the server into the app's model objects, and also checks for
 * and announces app updates. Most parsers read the top-level "type" field first. When it equals
 * "error" in any letter case, they return an ErrorInfo from getErrorInfo; otherwise they return a
 * model, a List of models, a String, an array or a Map, so callers tell the outcomes apart with
 * instanceof. Parse failures are caught inside each method and usually end as null, though a few
 * methods return an empty string instead. The only shared state is one Gson instance; updateApk
 * also reads and writes a stored server version in SharedPreferences.
 */
package com.pelbetia.parse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.pelbetia.activity.UpdateActivity;
import com.pelbetia.application.RequestManager;
import com.pelbetia.info.AdvertisesUserInfo;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.AskDoctorIndicatorInfo;
import com.pelbetia.info.AskDoctorMessageInfo;
import com.pelbetia.info.AskPagersInfo;
import com.pelbetia.info.ChatInfo;
import com.pelbetia.info.CollretListInfo;
import com.pelbetia.info.DoctorPackageInfo;
import com.pelbetia.info.DoctorPackageInfoBody;
import com.pelbetia.info.DoctorYuYueInfo;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.info.FamilyDoctorInfo;
import com.pelbetia.info.GroupDetailNewsInfo;
import com.pelbetia.info.GroupDoctorInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.info.HealthEvaluationInfo;
import com.pelbetia.info.HealthRecordInfo;
import com.pelbetia.info.HealthrecordTeaInfo;
import com.pelbetia.info.HerbalistArticleInfo;
import com.pelbetia.info.LoginInfo;
import com.pelbetia.info.MyDoctorListInfo;
import com.pelbetia.info.OfficeInfo;
import com.pelbetia.info.OrderListInfo;
import com.pelbetia.info.OrderMessageInfo;
import com.pelbetia.info.PhoneYuyueInfo;
import com.pelbetia.info.PhysicalChangesInfo;
import com.pelbetia.info.PrivateClinicInfo;
import com.pelbetia.info.ProductFamilyInfo;
import com.pelbetia.info.PushInfo;
import com.pelbetia.info.RegisterInfo;
import com.pelbetia.info.ReportAnalyzeInfo;
import com.pelbetia.info.SaveHealthRecordInfo;
import com.pelbetia.info.ServiceExpireInfo;
import com.pelbetia.info.UpdateVersionInfo;
import com.pelbetia.info.UseOrderMessageInfo;
import com.pelbetia.info.UserCommentInfo;
import com.pelbetia.info.UserInfo;
import com.pelbetia.info.UserYuYueInfo;
import com.pelbetia.info.VipLimitsInfo;
import com.pelbetia.info.VipPersonalInfo;
import com.pelbetia.manager.SPManager;
import com.pelbetia.utils.ToastUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json解析集合类
 */

public class ParserManager {

	/**
	 * One Gson instance reused by every parser below that maps JSON onto a model class with
	 * fromJson, instead of creating a new one per call.
	 */
	private static final Gson mGson = new Gson();

	/**
	 * Maps a whole response onto ErrorInfo. Any exception, such as malformed JSON, is swallowed
	 * and yields null, so a parser that delegates here can return null even for an error response.
	 */
	public static ErrorInfo getErrorInfo(String s) {
		ErrorInfo info = null;
		try {
			info = mGson.fromJson(s, ErrorInfo.class);
		} catch (Exception e) {
		}
		return info;
	}

	/**
	 * 登陆信息解析
	 */
	public static Object loginParse(String s) {
		// Only JSONException is caught, so an exception thrown by Gson while building LoginInfo is
		// not handled here and reaches the caller. Text that is not a JSON object returns null.
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			String type = jsonobject.optString("type");
			// The comparison ignores case, so "error", "Error" and "ERROR" all match. An absent
			// "type" reads as the empty string through optString and counts as success.
			if ("error".equalsIgnoreCase(type)) {
				object = getErrorInfo(s);
			} else {
				object = mGson.fromJson(s, LoginInfo.class);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * 检查是否包含错误
	 * 
	 * @param s
	 *            服务器返回的json数据
	 * @return true.包含 false.不包含
	 */
	public static boolean checkError(String s) {
		// Any failure to parse, including text that is not a JSON object, leaves the result false,
		// so malformed input is reported as containing no error.
		boolean isError = false;
		try {
			JSONObject jsonobject = new JSONObject(s);
			String type = jsonobject.optString("type");
			if ("error".equalsIgnoreCase(type)) {
				isError = true;
			}
		} catch (Exception e) {
		}
		return isError;
	}

	/**
	 * 注册信息解析
	 */
	public static Object registerParse(String s) {
		// Follows the same flow as loginParse: ErrorInfo for an error type, RegisterInfo
		// otherwise, and null when the text is not a JSON object. Gson exceptions are likewise not
		// caught.
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			String type = jsonobject.optString("type");
			if ("error".equalsIgnoreCase(type)) {
				object = getErrorInfo(s);
			} else {
				object = mGson.fromJson(s, RegisterInfo.class);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * 用户头像解析
	 * 
	 * @param s
	 *            服务器返回的json数据
	 */
	public static Object getUserPhotoParse(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			String type = jsonobject.optString("type");
			if ("error".equalsIgnoreCase(type)) {
				object = getErrorInfo(s);
			} else {
				// The success result is a bare String taken from "photo". optString gives "" when
				// the key is absent, so callers then see an empty string rather than null.
				object = jsonobject.optString("photo");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * 用户信息解析
	 * 
	 * @param s
	 *            服务器返回的json数据
	 */
	public static Object getUserParse(String s) {
		// Returns UserInfo mapped from the whole response. As in loginParse, only JSONException is
		// caught here.
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			String type = jsonobject.optString("type");
			if ("error".equalsIgnoreCase(type)) {
				object = getErrorInfo(s);
			} else {
				object = mGson.fromJson(s, UserInfo.class);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Builds one ChatInfo per entry of "comments", in array order; a missing array yields an empty
	 * list, not null. Each entry may carry a "YangSheng" array, whose objects become YangShengInfo
	 * instances attached to that message. Any exception, for instance from a non-object element,
	 * ends in the catch, and the method then returns null.
	 */
	public static Object getChatDataParser(String s) {
		Object object = null;
		try {
			List<ChatInfo> list = new ArrayList<ChatInfo>();
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				JSONArray commentList = jsonobject.optJSONArray("comments");
				if (commentList != null) {
					for (int j = 0; j < commentList.length(); j++) {
						JSONObject commentObj = commentList.getJSONObject(j);
						ChatInfo messageInfo = new ChatInfo();
						messageInfo.cid = commentObj.optString("cid");
						messageInfo.uid = commentObj.optString("uid");
						messageInfo.doctor = commentObj.optString("doctor");
						messageInfo.msgid = commentObj.optString("msgid");
						messageInfo.rating = commentObj.optString("rating");
						messageInfo.createtime = commentObj.optString("createtime");
						messageInfo.content = commentObj.optString("content");
						messageInfo.floor = commentObj.optString("floor");
						// The message is added before its YangSheng entries are filled in. The
						// list holds the same reference, so the later additions still show up
						// through it.
						list.add(messageInfo);
						JSONArray YangShengList = commentObj.optJSONArray("YangSheng");
						if (YangShengList != null && YangShengList.length() != 0) {
							for (int i = 0; i < YangShengList.length(); i++) {
								JSONObject YangShengObject = YangShengList.getJSONObject(i);
								// YangShengInfo is an inner class, so each instance is created
								// through its owning ChatInfo object.
								ChatInfo.YangShengInfo yangShengInfo = messageInfo.new YangShengInfo();
								yangShengInfo.tizhi = YangShengObject.optString("tizhi");
								yangShengInfo.zangfu = YangShengObject.optString("zangfu");
								yangShengInfo.bianzhen = YangShengObject.optString("bianzhen");
								yangShengInfo.yuanzhe = YangShengObject.optString("yuanzhe");
								yangShengInfo.yinshi = YangShengObject.optString("yinshi");
								yangShengInfo.shiliao = YangShengObject.optString("shiliao");
								yangShengInfo.qiju = YangShengObject.optString("qiju");
								yangShengInfo.baojian = YangShengObject.optString("baojian");
								yangShengInfo.yaocha = YangShengObject.optString("yaocha");
								yangShengInfo.chengyao = YangShengObject.optString("chengyao");
								yangShengInfo.baojianping = YangShengObject.optString("baojianping");
								messageInfo.YangShengList.add(yangShengInfo);
							}
						}
					}
				}
				object = list;
			}
			return object;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses a response that is itself a single comment object rather than a "comments" array.
	 * Unlike getChatDataParser, it also reads "vip" and "gvip", and it does not read YangSheng
	 * data.
	 */
	public static Object getChatDataSingleParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				ChatInfo messageInfo = new ChatInfo();
				messageInfo.cid = jsonobject.optString("cid");
				messageInfo.uid = jsonobject.optString("uid");
				messageInfo.doctor = jsonobject.optString("doctor");
				messageInfo.msgid = jsonobject.optString("msgid");
				messageInfo.rating = jsonobject.optString("rating");
				messageInfo.createtime = jsonobject.optString("createtime");
				messageInfo.content = jsonobject.optString("content");
				messageInfo.floor = jsonobject.optString("floor");
				messageInfo.vip = jsonobject.optString("vip");
				messageInfo.gvip = jsonobject.optString("gvip");
				object = messageInfo;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Groups the "classfication" values under their "category". For example, [{A,x},{A,y},{B,z}]
	 * ends as A→[x,y] and B→[z]. Repeated pairs are kept as repeated list entries. If the
	 * "categories" array is missing, length() is called on null, and the catch leaves the result
	 * null.
	 */
	public static Object getAskDoctorMainParser(String s) {
		Object object = null;
		try {
			AskDoctorIndicatorInfo info = new AskDoctorIndicatorInfo();
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				JSONArray categories = jsonobject.optJSONArray("categories");
				for (int k = 0; k < categories.length(); k++) {
					JSONObject iObject = categories.getJSONObject(k);
					String category = iObject.optString("category");
					String classfication = iObject.optString("classfication");
					if (info.getMap().containsKey(category)) {
						info.getMap().get(category).add(classfication);
					} else {
						List<String> list = new ArrayList<String>();
						list.add(classfication);
						info.getMap().put(category, list);
					}
				}
				object = info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Parses the "groupmessages" array into AskDoctorMessageInfo objects field by field, with
	 * optional "files" attachments. The field set matches getAskDoctorListParser, which reads
	 * "messages" instead. Absent string fields become empty strings through optString.
	 */
	public static Object getGroupMessageListParser(String s) {
		Object object = null;
		try {
			List<AskDoctorMessageInfo> list = new ArrayList<AskDoctorMessageInfo>();
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				JSONArray messageList = jsonobject.optJSONArray("groupmessages");
				for (int j = 0; j < messageList.length(); j++) {
					JSONObject messageObj = messageList.getJSONObject(j);
					AskDoctorMessageInfo messageInfo = new AskDoctorMessageInfo();
					messageInfo.type = messageObj.optString("type");
					messageInfo.uid = messageObj.optString("uid");
					messageInfo.did = messageObj.optString("did");
					messageInfo.msgid = messageObj.optString("msgid");
					messageInfo.question = messageObj.optString("question");
					messageInfo.pn = messageObj.optString("pn");
					messageInfo.ps = messageObj.optString("ps");
					messageInfo.pa = messageObj.optString("pa");
					messageInfo.category = messageObj.optString("category");
					messageInfo.classfication = messageObj.optString("classfication");
					messageInfo.createtime = messageObj.optString("createtime");
					messageInfo.updatetime = messageObj.optString("updatetime");
					messageInfo.reply = messageObj.optString("reply");
					messageInfo.replyid = messageObj.optString("replyid");
					messageInfo.replymsg = messageObj.optString("replymsg");
					messageInfo.replytime = messageObj.optString("replytime");
					messageInfo.closed = messageObj.optString("closed");
					messageInfo.rated = messageObj.optString("rated");
					messageInfo.vip = messageObj.optString("vip");
					messageInfo.gvip = messageObj.optString("gvip");
					messageInfo.tizhi = messageObj.optString("tizhi");
					// Files are optional: a message without a "files" array gets no attachments
					// added, while each file object present becomes an inner FileInfo tied to its
					// message.
					JSONArray fileList = messageObj.optJSONArray("files");
					if (fileList != null) {
						for (int i = 0; i < fileList.length(); i++) {
							JSONObject fileObject = fileList.getJSONObject(i);
							AskDoctorMessageInfo.FileInfo fileInfo = messageInfo.new FileInfo();
							fileInfo._id = fileObject.optString("_id");
							fileInfo.name = fileObject.optString("name");
							fileInfo.uid = fileObject.optString("uid");
							fileInfo.module = fileObject.optString("module");
							fileInfo.objectid = fileObject.optString("objectid");
							fileInfo.filename = fileObject.optString("filename");
							fileInfo.size = fileObject.optString("size");
							fileInfo.updatetime = fileObject.optString("updatetime");
							messageInfo.files.add(fileInfo);
						}
					}
					list.add(messageInfo);
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Uses the same per-message mapping as getGroupMessageListParser, read from "messages". A
	 * response without that array fails at length() and returns null.
	 */
	public static Object getAskDoctorListParser(String s) {
		Object object = null;
		try {
			List<AskDoctorMessageInfo> list = new ArrayList<AskDoctorMessageInfo>();
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				JSONArray messageList = jsonobject.optJSONArray("messages");
				for (int j = 0; j < messageList.length(); j++) {
					JSONObject messageObj = messageList.getJSONObject(j);
					AskDoctorMessageInfo messageInfo = new AskDoctorMessageInfo();
					messageInfo.type = messageObj.optString("type");
					messageInfo.uid = messageObj.optString("uid");
					messageInfo.did = messageObj.optString("did");
					messageInfo.msgid = messageObj.optString("msgid");
					messageInfo.question = messageObj.optString("question");
					messageInfo.pn = messageObj.optString("pn");
					messageInfo.ps = messageObj.optString("ps");
					messageInfo.pa = messageObj.optString("pa");
					messageInfo.category = messageObj.optString("category");
					messageInfo.classfication = messageObj.optString("classfication");
					messageInfo.createtime = messageObj.optString("createtime");
					messageInfo.updatetime = messageObj.optString("updatetime");
					messageInfo.reply = messageObj.optString("reply");
					messageInfo.replyid = messageObj.optString("replyid");
					messageInfo.replymsg = messageObj.optString("replymsg");
					messageInfo.replytime = messageObj.optString("replytime");
					messageInfo.closed = messageObj.optString("closed");
					messageInfo.rated = messageObj.optString("rated");
					messageInfo.vip = messageObj.optString("vip");
					messageInfo.gvip = messageObj.optString("gvip");
					messageInfo.tizhi = messageObj.optString("tizhi");
					JSONArray fileList = messageObj.optJSONArray("files");
					if (fileList != null) {
						for (int i = 0; i < fileList.length(); i++) {
							JSONObject fileObject = fileList.getJSONObject(i);
							AskDoctorMessageInfo.FileInfo fileInfo = messageInfo.new FileInfo();
							fileInfo._id = fileObject.optString("_id");
							fileInfo.name = fileObject.optString("name");
							fileInfo.uid = fileObject.optString("uid");
							fileInfo.module = fileObject.optString("module");
							fileInfo.objectid = fileObject.optString("objectid");
							fileInfo.filename = fileObject.optString("filename");
							fileInfo.size = fileObject.optString("size");
							fileInfo.updatetime = fileObject.optString("updatetime");
							messageInfo.files.add(fileInfo);
						}
					}
					list.add(messageInfo);
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Maps a single message object with Gson and then adds its "files" by hand. The result is
	 * returned inside a one-element list, the same shape the list parsers return.
	 */
	public static Object getAskDoctorSingleParser(String s) {
		Object object = null;
		try {
			List<AskDoctorMessageInfo> list = new ArrayList<AskDoctorMessageInfo>();
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				AskDoctorMessageInfo
						messageInfo = mGson.fromJson(s, AskDoctorMessageInfo.class);
				JSONArray fileList = jsonobject.optJSONArray("files");
				if (fileList != null) {
					for (int i = 0; i < fileList.length(); i++) {
						JSONObject fileObject = fileList.getJSONObject(i);
						AskDoctorMessageInfo.FileInfo fileInfo = messageInfo.new FileInfo();
						fileInfo._id = fileObject.optString("_id");
						fileInfo.name = fileObject.optString("name");
						fileInfo.uid = fileObject.optString("uid");
						fileInfo.module = fileObject.optString("module");
						fileInfo.objectid = fileObject.optString("objectid");
						fileInfo.filename = fileObject.optString("filename");
						fileInfo.size = fileObject.optString("size");
						fileInfo.updatetime = fileObject.optString("updatetime");
						messageInfo.files.add(fileInfo);
					}
				}
				list.add(messageInfo);
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Parses one group expert object by hand. The "subject" array is required here; without it the
	 * loop throws and the method returns null.
	 */
	public static Object getGroupExpertDetailParser(String s) {
		Object object = null;
		try {
			JSONObject jsonObject = new JSONObject(s);
			if (jsonObject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				GroupExpertInfo group = new GroupExpertInfo();
				group.uuid = jsonObject.optString("uuid");
				group.price = jsonObject.optString("price");
				group.orgnization = jsonObject.optString("orgnization");
				group.skill = jsonObject.optString("skill");
				group.phone = jsonObject.optString("phone");
				group.brief = jsonObject.optString("brief");
				group.bphoto = jsonObject.optString("bphoto");
				group.updatetime = jsonObject.optString("updatetime");
				group.updatesource = jsonObject.optString("updatesource");
				JSONArray array_sub = jsonObject.optJSONArray("subject");
				for (int i = 0; i < array_sub.length(); i++) {
					group.subject.add(array_sub.optString(i));
				}
				group.bought = jsonObject.optString("bought");
				// An empty or absent "bought" is replaced with "0", so a count missing from the
				// reply reads as "0" instead of "".
				if (TextUtils.isEmpty(group.bought)) group.bought = "0";
				group.rated = jsonObject.optString("rated");
				group.rate = jsonObject.optString("rate");
				group.rating = jsonObject.optString("rating");
				group.hidden = jsonObject.optString("hidden");
				group.status = jsonObject.optString("status");
				group.area = jsonObject.optString("area");
				group.gvip = jsonObject.optString("gvip");
				group.family = jsonObject.optString("family");
				group.family_weekprice = jsonObject.optString("family_weekprice");
				group.family_monthprice = jsonObject.optString("family_monthprice");
				group.family_yearprice = jsonObject.optString("family_yearprice");
				group.family_start = jsonObject.optString("family_start");
				group.family_end = jsonObject.optString("family_end");
				object = group;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * List form of getGroupExpertDetailParser over "groupinfoes". It also reads "callenable" for
	 * each entry. One entry lacking "subject" makes the whole result null.
	 */
	public static Object getGroupExpertParser(String s) {
		Object object = null;
		try {
			List<GroupExpertInfo> list = new ArrayList<GroupExpertInfo>();
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				JSONArray groupList = jsonobject.optJSONArray("groupinfoes");
				for (int j = 0; j < groupList.length(); j++) {
					JSONObject groupObject = groupList.getJSONObject(j);
					GroupExpertInfo group = new GroupExpertInfo();
					group.uuid = groupObject.optString("uuid");
					group.price = groupObject.optString("price");
					group.orgnization = groupObject.optString("orgnization");
					group.skill = groupObject.optString("skill");
					group.phone = groupObject.optString("phone");
					group.brief = groupObject.optString("brief");
					group.bphoto = groupObject.optString("bphoto");
					group.updatetime = groupObject.optString("updatetime");
					group.updatesource = groupObject.optString("updatesource");
					JSONArray array_sub = groupObject.optJSONArray("subject");
					for (int i = 0; i < array_sub.length(); i++) {
						group.subject.add(array_sub.optString(i));
					}
					group.bought = groupObject.optString("bought");
					if (TextUtils.isEmpty(group.bought)) group.bought = "0";
					group.rated = groupObject.optString("rated");
					group.rate = groupObject.optString("rate");
					group.rating = groupObject.optString("rating");
					group.hidden = groupObject.optString("hidden");
					group.status = groupObject.optString("status");
					group.area = groupObject.optString("area");
					group.gvip = groupObject.optString("gvip");
					group.family = groupObject.optString("family");
					group.family_weekprice = groupObject.optString("family_weekprice");
					group.family_monthprice = groupObject.optString("family_monthprice");
					group.family_yearprice = groupObject.optString("family_yearprice");
					group.family_start = groupObject.optString("family_start");
					group.family_end = groupObject.optString("family_end");
					group.callenable = groupObject.optString("callenable");
					list.add(group);
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Each element of "groupdoctors" is turned back into text with toString() and mapped onto
	 * GroupDoctorInfo by Gson, keeping array order.
	 */
	public static Object getGroupDoctorParser(String str) {
		Object object = null;
		try {
			List<GroupDoctorInfo> list = new ArrayList<GroupDoctorInfo>();
			JSONObject jsonObj = new JSONObject(str);
			if (jsonObj.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(str);
			} else {
				JSONArray doctorList = jsonObj.optJSONArray("groupdoctors");
				for (int j = 0; j < doctorList.length(); j++) {
					list.add(mGson.fromJson(doctorList.getJSONObject(j).toString(),
							GroupDoctorInfo.class));
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Reads experts from "doctorinfoes" and falls back to "groupdoctors" when that key is absent,
	 * so one parser serves both reply shapes. When neither array exists, length() is called on
	 * null and the result is null.
	 */
	public static Object getAskDoctorExpertParser(String s) {
		Object object = null;
		try {
			List<AskDoctorExpertInfo> list = new ArrayList<AskDoctorExpertInfo>();
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				JSONArray doctorList = jsonobject.optJSONArray("doctorinfoes");
				if (doctorList == null) doctorList = jsonobject.optJSONArray("groupdoctors");
				for (int j = 0; j < doctorList.length(); j++) {
					AskDoctorExpertInfo expertInfo = mGson.fromJson(
							doctorList.getString(j), AskDoctorExpertInfo.class);
					// Gson maps the element's own text first. "subject" is then copied in
					// separately, and an entry without it simply gets nothing added.
					JSONArray array_sub = doctorList.getJSONObject(j).optJSONArray("subject");
					if (array_sub != null) {
						for (int i = 0; i < array_sub.length(); i++) {
							expertInfo.subject.add(array_sub.optString(i));
						}
					}
					if (TextUtils.isEmpty(expertInfo.bought)) expertInfo.bought = "0";
					list.add(expertInfo);
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Single-expert form of getAskDoctorExpertParser. Here "subject" is not optional: its absence
	 * throws, and the result is null.
	 */
	public static Object getAskDoctorInfoExpertParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				AskDoctorExpertInfo expertInfo = mGson.fromJson(s, AskDoctorExpertInfo.class);
				JSONArray array_sub = jsonobject.optJSONArray("subject");
				for (int i = 0; i < array_sub.length(); i++) {
					expertInfo.subject.add(array_sub.optString(i));
				}
				if (TextUtils.isEmpty(expertInfo.bought)) expertInfo.bought = "0";
				object = expertInfo;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Returns the "value" string. On a parse failure it returns "" instead of null, so an empty
	 * string means either a blank value or unreadable input.
	 */
	public static Object getHealthPlanMeasurrParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				object = jsonobject.optString("value");
			}
		} catch (Exception e) {
			e.printStackTrace();
			object = "";
		}
		return object;
	}

	/**
	 * Returns "msgid" as a String. Failures are swallowed without logging and leave the result
	 * null.
	 */
	public static Object getMsgIdParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				object = jsonobject.optString("msgid");
			}
		} catch (Exception e) {
		}
		return object;
	}

	/**
	 * Collects only the "category" field of each element, in order; repeated categories are kept.
	 */
	public static Object getHerbalistIndicatorParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				JSONArray categories = jsonobject.optJSONArray("categories");
				List<String> list = new ArrayList<String>();
				for (int k = 0; k < categories.length(); k++) {
					JSONObject iObject = categories.getJSONObject(k);
					list.add(iObject.optString("category"));
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Builds HerbalistArticleInfo objects from "articles". optJSONObject returns null for a
	 * non-object element, so the next optString call throws and the whole result becomes null.
	 */
	public static Object getHerbalistHealthListParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<HerbalistArticleInfo> list = new ArrayList<HerbalistArticleInfo>();
				JSONArray articles = jsonobject.optJSONArray("articles");
				for (int k = 0; k < articles.length(); k++) {
					JSONObject iObject = articles.optJSONObject(k);
					HerbalistArticleInfo info = new HerbalistArticleInfo();
					info.aid = iObject.optString("aid");
					info.title = iObject.optString("title");
					info.body = iObject.optString("body");
					info.category = iObject.optString("category");
					info.cover = iObject.optString("cover");
					info.updatetime = iObject.optString("updatetime");
					list.add(info);
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Reads one article from the top-level object, using the same six fields as the list parser.
	 * getChatServiceParser reuses it for "News" payloads.
	 */
	public static Object getHerbalistHealthDetailParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				HerbalistArticleInfo info = new HerbalistArticleInfo();
				info.aid = jsonobject.optString("aid");
				info.title = jsonobject.optString("title");
				info.body = jsonobject.optString("body");
				info.category = jsonobject.optString("category");
				info.cover = jsonobject.optString("cover");
				info.updatetime = jsonobject.optString("updatetime");
				object = info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Returns the "doctors" array as a list of strings. optString converts any element that is not
	 * a string to its text form.
	 */
	public static Object getDoctorOnlineParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<String> list = new ArrayList<String>();
				JSONArray doctors = jsonobject.optJSONArray("doctors");
				for (int k = 0; k < doctors.length(); k++) {
					list.add(doctors.optString(k));
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * 软件更新
	 */
	public static void updateApk(final Context context, String url,
			final int versionCode, final boolean isShow) {
		// Sends a GET to url through RequestManager and handles the reply in the response
		// listener; the method itself returns nothing. versionCode is the installed build's
		// number, and isShow selects the branch that may also report that no update exists.
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {

					public void onResponse(String responseStr) {
						try {
							// A null context returns before any preference is read or any activity
							// is started.
							if (context == null) return;
							JSONObject jsonobject = new JSONObject(responseStr);
							// An error response is ignored entirely: no toast is shown, no
							// activity is started and nothing is stored.
							if (!jsonobject.optString("type")
									.equalsIgnoreCase("Error")) {
								UpdateVersionInfo version = new UpdateVersionInfo();
								version.version = jsonobject.optString("version");
								version.url = jsonobject.optString("url");
								version.updatetime = jsonobject.optString("updatetime");
								version.md5 = jsonobject.optString("md5");
								StringBuilder stringBuilder = new StringBuilder();
								JSONArray changelogs = jsonobject.optJSONArray("changelog");
								// Joins the changelog lines with newlines and no trailing newline,
								// so ["a","b"] gives "a\nb". A missing "changelog" array throws at
								// length(), and the whole response is dropped.
								for (int k = 0; k < changelogs.length(); k++) {
									if (k != changelogs.length() - 1) {
										stringBuilder.append(changelogs.optString(k) + "\n");
									} else {
										stringBuilder.append(changelogs.optString(k));
									}
								}
								version.changelog = stringBuilder.toString();
								SharedPreferences sp = context.getSharedPreferences(SPManager.sp_name, Context.MODE_PRIVATE);
								// server_version is the highest version stored by earlier silent
								// checks, or 0 when none has been stored yet.
								int server_version = sp.getInt("server_version", 0);
								// Integer.parseInt throws NumberFormatException for a version that
								// is not numeric. The catch below then drops the response without
								// any screen or toast.
								int remote_version = Integer.parseInt(version.version);
								if (isShow) {
									// On a user-asked check, the update screen opens whenever the
									// installed versionCode is older than the stored server
									// version or than this response. For example, with installed 4
									// and stored 6, it opens even if this response says 5.
									if (versionCode < server_version || versionCode < remote_version) {
										Intent intent = new Intent(context, UpdateActivity.class);
										// UpdateVersionInfo travels as an Intent extra, so it must
										// be Serializable or Parcelable.
										intent.putExtra("info", version);
										context.startActivity(intent);
									} else if (versionCode >= remote_version) {
										// A toast is shown only when the installed build is at
										// least the version in this response.
										ToastUtil.show(context, "当前已经是最新版本",
												true);
									}
								} else {
									// The silent path compares the stored value with the response.
									// With stored 5 and response 6, it stores 6, and opens the update
									// screen when the installed build is older than 6. On the next
									// run 6 equals 6, so nothing happens. A response lower than the
									// stored value is also ignored.
									if (server_version < remote_version) {
										SharedPreferences prefs = context.getSharedPreferences(SPManager.sp_name,
												Context.MODE_PRIVATE);
										SPManager.putInt(prefs,
												"server_version",
												remote_version);
										if (versionCode < remote_version) {
											Intent intent = new Intent(
													context,
													UpdateActivity.class);
											intent.putExtra("info", version);
											context.startActivity(intent);
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					public void onErrorResponse(VolleyError error) {
					}
				});
		// The request is only queued here. Parsing, storing and any screen launch happen later,
		// inside the response listener.
		RequestManager.addRequest(request);
	}

	/**
	 * Same contract as getHealthPlanMeasurrParser: the "value" string on success, an ErrorInfo for
	 * an error type, and "" when the text cannot be parsed.
	 */
	public static Object getSubmitParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				object = jsonobject.optString("value");
			}
		} catch (Exception e) {
			e.printStackTrace();
			object = "";
		}
		return object;
	}

	/**
	 * Returns true only when "type" is "Comment" or "GroupComment" in any case. Any other type,
	 * and any text that cannot be parsed, gives false.
	 */
	public static boolean getCommentType(String s) {
		try {
			JSONObject jsonobject = new JSONObject(s);
			String type = jsonobject.optString("type");
			if (type.equalsIgnoreCase("Comment")
					|| type.equalsIgnoreCase("GroupComment")) return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Companion to getCommentType. It returns "msgid" for the same two types and "" for any other
	 * type or a parse failure; a comment without "msgid" also yields "".
	 */
	public static String getCommentMsgId(String s) {

		try {
			JSONObject jsonobject = new JSONObject(s);
			String type = jsonobject.optString("type");
			if (type.equalsIgnoreCase("Comment")
					|| type.equalsIgnoreCase("GroupComment")) return jsonobject.optString("msgid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Dispatches a payload by "type": "Comment" and "GroupComment" become a PushInfo, "News" an
	 * article (or whatever that parser returns), "Order" a fixed confirmation string, and
	 * "ServiceExpire" a ServiceExpireInfo. Matching ignores case, and the branches exclude each
	 * other, so their order does not matter.
	 */
	public static Object getChatServiceParser(String s) {
		Object obj = null;
		try {
			// Any unrecognised type returns this plain Object, so a non-null result does not mean
			// the type was understood. Only a JSON parse failure returns null.
			obj = new Object();
			JSONObject object = new JSONObject(s);
			String type = object.optString("type");
			if (type.equalsIgnoreCase("Comment")) {
				obj = getChatParser(s);
			} else if (type.equalsIgnoreCase("GroupComment")) {
				obj = getGroupChatParser(s);
			} else if (type.equalsIgnoreCase("News")) {
				obj = getHerbalistHealthDetailParser(s);
			} else if (type.equalsIgnoreCase("Order")) {
				obj = "您已成功购买示例健康的服务";
			} else if (type.equalsIgnoreCase("ServiceExpire")) {
				obj = getServiceExpireInfo(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}

	/**
	 * Returns null unless the type is "ServiceExpire" in any case. "Msg" is read with a capital M,
	 * exactly as spelled in the key.
	 */
	public static ServiceExpireInfo getServiceExpireInfo(String s) {
		ServiceExpireInfo info = null;
		try {
			JSONObject object = new JSONObject(s);
			String type = object.optString("type");
			if (type.equalsIgnoreCase("ServiceExpire")) {
				info = new ServiceExpireInfo();
				info.type = type;
				info.expire = object.optString("expire");
				info.Msg = object.optString("Msg");
			}
		} catch (Exception e) {
		}
		return info;
	}

	/**
	 * Always builds a PushInfo first, so a valid JSON object whose type is not "Comment" yields an
	 * empty PushInfo rather than null. Only a parse failure returns null.
	 */
	public static PushInfo getChatParser(String s) {
		PushInfo info = null;
		try {
			info = new PushInfo();
			JSONObject object = new JSONObject(s);
			String type = object.optString("type");
			if (type.equalsIgnoreCase("Comment")) {
				info.type = type;
				info.uid = object.optString("uid");
				info.title = object.optString("uid");
				info.msgid = object.optString("msgid");
				info.content = object.optString("content");
			}
		} catch (Exception e) {
			info = null;
		}
		return info;
	}

	/**
	 * Mirror of getChatParser for "GroupComment" payloads, with the same empty-PushInfo result for
	 * other types.
	 */
	public static PushInfo getGroupChatParser(String s) {
		PushInfo info = null;
		try {
			info = new PushInfo();
			JSONObject object = new JSONObject(s);
			String type = object.optString("type");
			if (type.equalsIgnoreCase("GroupComment")) {
				info.type = type;
				info.uid = object.optString("uid");
				info.title = object.optString("uid");
				info.msgid = object.optString("msgid");
				info.content = object.optString("content");
			}
		} catch (Exception e) {
			info = null;
		}
		return info;
	}

	/**
	 * Each element of "testrecords" becomes a PhysicalChangesInfo with four string fields. A
	 * missing array gives an empty list, and getJSONObject(i) fetches the same element again for
	 * every field.
	 */
	public static Object getPhysicalParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<PhysicalChangesInfo> list = new ArrayList<PhysicalChangesInfo>();
				JSONArray records = jsonobject.optJSONArray("testrecords");
				if (records != null) {
					for (int i = 0; i < records.length(); i++) {
						PhysicalChangesInfo info = new PhysicalChangesInfo();
						info.uid = records.getJSONObject(i).optString("uid");
						info.score = records.getJSONObject(i).optString("score");
						info.createtime = records.getJSONObject(i).optString("createtime");
						info.tizhi = records.getJSONObject(i).optString("tizhi");
						list.add(info);
					}
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Returns the "id" string, or "" when the key is absent.
	 */
	public static Object getOrderPreorder(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				object = jsonobject.optString("id");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Reads "doctoryuyues", or "groupyuyues" when the first key is missing, into DoctorYuYueInfo.
	 * If neither exists, the loop throws and null is returned.
	 */
	public static Object getQueryDoctorYuyue(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<DoctorYuYueInfo> list = new ArrayList<DoctorYuYueInfo>();
				JSONArray doctoryuyues = jsonobject.optJSONArray("doctoryuyues");
				if (doctoryuyues == null) doctoryuyues = jsonobject.optJSONArray("groupyuyues");
				for (int i = 0; i < doctoryuyues.length(); i++) {
					DoctorYuYueInfo info = new DoctorYuYueInfo();
					info._id = doctoryuyues.getJSONObject(i).optString("_id");
					info.uuid = doctoryuyues.getJSONObject(i).optString("uuid");
					info.address = doctoryuyues.getJSONObject(i).optString("address");
					info.price = doctoryuyues.getJSONObject(i).optString("price");
					info.date = doctoryuyues.getJSONObject(i).optString("date");
					info.time = doctoryuyues.getJSONObject(i).optString("time");
					info.number = doctoryuyues.getJSONObject(i).optString("number");
					info.yuyuenumber = doctoryuyues.getJSONObject(i).optString("yuyuenumber");
					list.add(info);
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Success returns a three-element String array in the order id, yuyueid, charge. A parse
	 * failure returns "" rather than null, so callers must check the type before casting.
	 */
	public static Object getYuyueParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				String id = jsonobject.optString("id");
				String yuyueid = jsonobject.optString("yuyueid");
				String charge = jsonobject.optString("charge");
				object = new String[] { id, yuyueid, charge };
			}
		} catch (Exception e) {
			e.printStackTrace();
			object = "";
		}
		return object;
	}

	/**
	 * Builds UserYuYueInfo entries from "yuyue". A non-empty "did" takes precedence: the entry's
	 * "doctor" JSON becomes doctorInfo and its "subject" is copied in. Otherwise a non-empty "gid"
	 * does the same with "group". An entry whose linked value is the string "undefined" is
	 * skipped, and an entry with neither id is kept without doctorInfo.
	 */
	public static Object getQueryUserYuyue(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<UserYuYueInfo> list = new ArrayList<UserYuYueInfo>();
				JSONArray yuyue = jsonobject.optJSONArray("yuyue");
				for (int k = 0; k < yuyue.length(); k++) {
					UserYuYueInfo info = new UserYuYueInfo();
					info._id = yuyue.getJSONObject(k).optString("_id");
					info.uuid = yuyue.getJSONObject(k).optString("uuid");
					info.address = yuyue.getJSONObject(k).optString("address");
					info.price = yuyue.getJSONObject(k).optString("price");
					info.date = yuyue.getJSONObject(k).optString("date");
					info.time = yuyue.getJSONObject(k).optString("time");
					info.name = yuyue.getJSONObject(k).optString("name");
					info.age =  yuyue.getJSONObject(k).optString("age");
					info.phone = yuyue.getJSONObject(k).optString("phone");
					info.did = yuyue.getJSONObject(k).optString("did");
					info.gid = yuyue.getJSONObject(k).optString("gid");
					info.payid = yuyue.getJSONObject(k).optString("payid");
					info.status = yuyue.getJSONObject(k).optString("status");
					info.createtime = yuyue.getJSONObject(k).optString("createtime");
					if (!TextUtils.isEmpty(info.did)) {
						// getString throws when "doctor" is absent, and that aborts the whole
						// list, not just this entry.
						if ("undefined".equalsIgnoreCase(yuyue.getJSONObject(k).getString("doctor"))) {
							continue;
						} else {
							info.doctorInfo = mGson.fromJson(yuyue.getJSONObject(k).getString("doctor"),
									AskDoctorExpertInfo.class);
							// The doctor text is parsed a second time as a JSONObject only to read
							// "subject", so it must be a JSON object; a JSON array here throws.
							JSONArray array_sub = new JSONObject(yuyue.getJSONObject(k).getString("doctor")).optJSONArray("subject");
							if (array_sub != null) {
								for (int i = 0; i < array_sub.length(); i++) {
									info.doctorInfo.subject.add(array_sub.optString(i));
								}
							}
						}
					} else if (!TextUtils.isEmpty(info.gid)) {
						if ("undefined".equalsIgnoreCase(yuyue.getJSONObject(k).getString("group"))) {
							continue;
						} else {
							info.doctorInfo = mGson.fromJson(yuyue.getJSONObject(k).getString("group"),
									AskDoctorExpertInfo.class);
							JSONArray array_sub = new JSONObject(yuyue.getJSONObject(k).getString("group")).optJSONArray("subject");
							if (array_sub != null) {
								for (int i = 0; i < array_sub.length(); i++) {
									info.doctorInfo.subject.add(array_sub.optString(i));
								}
							}
						}
					}
					list.add(info);
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Each favorite needs a "doctor" value. "undefined" skips the entry, while a missing key
	 * throws and makes the whole result null. For example, three favorites with the middle doctor
	 * undefined give a two-element list.
	 */
	public static Object getFavoriteData(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<CollretListInfo> list = new ArrayList<CollretListInfo>();
				JSONArray favorites = jsonobject.optJSONArray("favorites");

				for (int j = 0; j < favorites.length(); j++) {
					CollretListInfo info = new CollretListInfo();
					info.uuid = favorites.getJSONObject(j).optString("uuid");
					info.objectid = favorites.getJSONObject(j).optString("objectid");
					info.type = favorites.getJSONObject(j).optString("type");
					info.createtime = favorites.getJSONObject(j).optString("createtime");
					if (!"undefined".equalsIgnoreCase(favorites.getJSONObject(j).getString("doctor"))) {
						info.doctorInfo = mGson.fromJson(favorites.getJSONObject(j).getString("doctor"), AskDoctorExpertInfo.class);
					} else
						continue;
					JSONArray array_sub = new JSONObject(favorites.getJSONObject(j).getString("doctor")).optJSONArray("subject");
					if (array_sub != null) {
						for (int i = 0; i < array_sub.length(); i++) {
							info.doctorInfo.subject.add(array_sub.optString(i));
						}
					}
					list.add(info);
				}

				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Maps each element of "offices" to an OfficeInfo holding only price, address and time.
	 */
	public static Object getChuzhenParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<OfficeInfo> list = new ArrayList<OfficeInfo>();
				JSONArray offices = jsonobject.optJSONArray("offices");
				for (int k = 0; k < offices.length(); k++) {
					OfficeInfo info = new OfficeInfo();
					info.price = offices.getJSONObject(k).optString("price");
					info.address = offices.getJSONObject(k).optString("address");
					info.time = offices.getJSONObject(k).optString("time");
					list.add(info);
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Gson maps each order, and then "did" or "gid" chooses which linked object fills doctorInfo,
	 * as in getQueryUserYuyue. Here the text "[]" is skipped as well as "undefined", so an order
	 * that links to an empty array is left out instead of reaching new JSONObject.
	 */
	public static Object getOrderListParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<OrderListInfo> list = new ArrayList<OrderListInfo>();
				JSONArray orders = jsonobject.optJSONArray("orders");
				for (int i = 0; i < orders.length(); i++) {
					OrderListInfo info = mGson.fromJson(orders.getJSONObject(i).toString(),
							OrderListInfo.class);
					if (!TextUtils.isEmpty(info.did)) {
						String json_doctor = orders.getJSONObject(i).getString("doctor");
						if ("undefined".equalsIgnoreCase(json_doctor)||"[]".equalsIgnoreCase(json_doctor)) {
							continue;
						} else {
							info.doctorInfo = mGson.fromJson(json_doctor,
									AskDoctorExpertInfo.class);
							JSONArray array_sub = new JSONObject(json_doctor).optJSONArray("subject");
							if (array_sub != null) {
								for (int j = 0; j < array_sub.length(); j++) {
									info.doctorInfo.subject.add(array_sub.optString(j));
								}
							}
						}
					} else if (!TextUtils.isEmpty(info.gid)) {
						String json_group = orders.getJSONObject(i).getString("group");
						if ("undefined".equalsIgnoreCase(json_group)||"[]".equalsIgnoreCase(json_group)) {
							continue;
						} else {
							info.doctorInfo = mGson.fromJson(json_group,
									AskDoctorExpertInfo.class);
							JSONArray array_sub = new JSONObject(json_group).optJSONArray("subject");
							if (array_sub != null) {
								for (int j = 0; j < array_sub.length(); j++) {
									info.doctorInfo.subject.add(array_sub.optString(j));
								}
							}
						}
					}
					list.add(info);
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * The "content" field holds JSON as a string, and Gson maps that text to HealthrecordTeaInfo.
	 * If the text is not valid JSON, Gson throws and the whole list comes back null.
	 */
	public static Object getHealthrecordListParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<HealthRecordInfo> list = new ArrayList<HealthRecordInfo>();
				JSONArray vipcustom = jsonobject.optJSONArray("vipcustom");
				for (int i = 0; i < vipcustom.length(); i++) {
					HealthRecordInfo info = new HealthRecordInfo();
					JSONObject recordObject = vipcustom.getJSONObject(i);
					info._id = recordObject.optString("_id");
					info.uuid = recordObject.optString("uuid");
					info.type = recordObject.optString("type");
					info.createtime = recordObject.optString("createtime");
					info.content = recordObject.optString("content");
					info.teaInfo = mGson.fromJson(info.content, HealthrecordTeaInfo.class);
					info.status = recordObject.optString("status");
					list.add(info);
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Reads a reply whose type is "save_healthrecord". There is no error check: any other type
	 * still returns a SaveHealthRecordInfo with its fields left unset, and only unparsable text
	 * gives null.
	 */
	public static Object saveHealthrecord(String s) {
		Object object = null;
		try {
			SaveHealthRecordInfo info = new SaveHealthRecordInfo();
			JSONObject jsonobject = new JSONObject(s);
			String type = jsonobject.optString("type");
			if (type.equalsIgnoreCase("save_healthrecord")) {
				info.type = type;
				info._id = jsonobject.optString("_id");
				info.uuid = jsonobject.optString("uuid");
			}
			object = info;
		} catch (Exception e) {
			object = null;
		}
		return object;
	}

	/**
	 * Maps the whole response onto OrderMessageInfo. The next two parsers repeat this
	 * ErrorInfo-or-model pattern with other classes.
	 */
	public static Object getOrderMessageParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				object = mGson.fromJson(s, OrderMessageInfo.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	public static Object getUseOrderMessageParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				object = mGson.fromJson(s, UseOrderMessageInfo.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	public static Object getMyVipLimit(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				object = mGson.fromJson(s, VipLimitsInfo.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Returns a List of VipLimitsInfo from "vips". Every exit is an explicit return, so a parse
	 * failure falls through to the final null. A non-object element makes optJSONObject return
	 * null, and then toString throws.
	 */
	public static Object getVipSetmeal(String s) {
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				return getErrorInfo(s);
			} else {
				List<VipLimitsInfo> list = new ArrayList<VipLimitsInfo>();
				JSONArray array = jsonobject.optJSONArray("vips");
				for (int j = 0; j < array.length(); j++) {
					list.add(mGson.fromJson(array.optJSONObject(j).toString(),
							VipLimitsInfo.class));
				}
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each "health_service" element is mapped by Gson and then parsed again to fill yinshi_list,
	 * familydisease_list and suglist by hand. All three arrays are required for every element, and
	 * one missing array makes the result null; a missing "health_service" gives an empty list.
	 */
	public static Object getPrivateDoctorHealthInfo(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<VipPersonalInfo> list = new ArrayList<VipPersonalInfo>();
				JSONArray array = jsonobject.optJSONArray("health_service");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						VipPersonalInfo info = mGson.fromJson(array.getString(i), VipPersonalInfo.class);
						JSONObject serviceObject = new JSONObject(array.getString(i));
						JSONArray yinshiArray = serviceObject.optJSONArray("yinshi");
						for (int j = 0; j < yinshiArray.length(); j++) {
							info.yinshi_list.add(yinshiArray.getString(j));
						}
						JSONArray familydiseaseArray = serviceObject.optJSONArray("familydisease");
						for (int j = 0; j < familydiseaseArray.length(); j++) {
							info.familydisease_list.add(familydiseaseArray.getString(j));
						}
						JSONArray suggestionArray = serviceObject.optJSONArray("health_suggestion");
						for (int j = 0; j < suggestionArray.length(); j++) {
							VipPersonalInfo.Health_suggestion sug = mGson.fromJson(suggestionArray.getString(j), VipPersonalInfo.Health_suggestion.class);
							info.suglist.add(sug);
						}
						list.add(info);
					}
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Single-record form of getPrivateDoctorHealthInfo, without suggestions. "yinshi" and
	 * "familydisease" must both be present, or the result is null.
	 */
	public static Object getHealthInfo(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				VipPersonalInfo info = mGson.fromJson(s, VipPersonalInfo.class);
				JSONArray yinshiArray = jsonobject.optJSONArray("yinshi");
				for (int j = 0; j < yinshiArray.length(); j++) {
					info.yinshi_list.add(yinshiArray.getString(j));
				}
				JSONArray familydiseaseArray = jsonobject.optJSONArray("familydisease");
				for (int j = 0; j < familydiseaseArray.length(); j++) {
					info.familydisease_list.add(familydiseaseArray.getString(j));
				}
				object = info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Like getPrivateDoctorHealthInfo, but builds HealthEvaluationInfo and treats
	 * "health_suggestion" as optional. "yinshi" and "familydisease" are still required.
	 */
	public static Object getHealthEvaluationList(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<HealthEvaluationInfo> list = new ArrayList<HealthEvaluationInfo>();
				JSONArray array = jsonobject.optJSONArray("health_service");
				for (int i = 0; i < array.length(); i++) {
					JSONObject evaluationObject = array.getJSONObject(i);
					HealthEvaluationInfo info = mGson.fromJson(evaluationObject.toString(), HealthEvaluationInfo.class);
					// The info is listed before its arrays are filled. Since an exception discards
					// the whole list, a half-built entry is never returned.
					list.add(info);
					JSONObject serviceObject = new JSONObject(array.getString(i));
					JSONArray yinshiArray = serviceObject.optJSONArray("yinshi");
					for (int j = 0; j < yinshiArray.length(); j++) {
						info.yinshi.add(yinshiArray.getString(j));
					}
					JSONArray familydiseaseArray = serviceObject.optJSONArray("familydisease");
					for (int j = 0; j < familydiseaseArray.length(); j++) {
						info.familydisease.add(familydiseaseArray.getString(j));
					}
					JSONArray suggestionArray = serviceObject.optJSONArray("health_suggestion");
					if (suggestionArray != null) {
						for (int j = 0; j < suggestionArray.length(); j++) {
							HealthEvaluationInfo.Health_suggInfo sug = mGson.fromJson(suggestionArray.getString(j),
									HealthEvaluationInfo.Health_suggInfo.class);
							info.suglist.add(sug);
						}
					}
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Prefers "custom_service" and falls back to "vipcustom". When neither exists, the result is
	 * an empty list.
	 */
	public static Object getReportAnalyzeList(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<ReportAnalyzeInfo> list = new ArrayList<ReportAnalyzeInfo>();
				JSONArray vipcustom = jsonobject.optJSONArray("custom_service");
				if (vipcustom == null) {
					vipcustom = jsonobject.optJSONArray("vipcustom");
				}
				if (vipcustom != null) {
					for (int i = 0; i < vipcustom.length(); i++) {
						ReportAnalyzeInfo info = new ReportAnalyzeInfo();
						list.add(info);
						JSONObject recordObject = vipcustom.getJSONObject(i);
						info._id = recordObject.optString("_id");
						info.uuid = recordObject.optString("uuid");
						info.type = recordObject.optString("type");
						info.createtime = recordObject.optString("createtime");
						info.status = recordObject.optString("status");
						info.suggestion = recordObject.optString("suggestion");
						// content is itself JSON text, and its inner "content" and photo1 to
						// photo3 are unpacked from it. An empty content leaves those fields unset;
						// text that is not a JSON object makes the whole result null.
						String content = recordObject.optString("content");
						if (!TextUtils.isEmpty(content)) {
							JSONObject contentObject = new JSONObject(content);
							info.content = contentObject.optString("content");
							info.photo1 = contentObject.optString("photo1");
							info.photo2 = contentObject.optString("photo2");
							info.photo3 = contentObject.optString("photo3");
						}
						JSONArray suggestionArray = recordObject.optJSONArray("custom_suggestion");
						if (suggestionArray != null) {
							for (int j = 0; j < suggestionArray.length(); j++) {
								ReportAnalyzeInfo.SuggestionInfo suggestion = mGson.fromJson(suggestionArray.getString(j),
										ReportAnalyzeInfo.SuggestionInfo.class);
								info.infos.add(suggestion);
							}
						}
					}
				}
				object = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Collects the id, call_yuyueid and charge of a phone booking. "type" is copied too; on this
	 * branch it is never an error type.
	 */
	public static Object submitPhoneYuyue(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				PhoneYuyueInfo info = new PhoneYuyueInfo();
				info.type = jsonobject.optString("type");
				info.id = jsonobject.optString("id");
				info.call_yuyueid = jsonobject.optString("call_yuyueid");
				info.charge = jsonobject.optString("charge");
				object = info;
			}
		} catch (Exception e) {
			object = null;
		}
		return object;
	}

	public static Object getPhoneYuyue(String s) {
		// Starts as "", so any exception leaves an empty string rather than null. On success, the
		// whole reply is mapped onto PhoneYuyueInfo with Gson.
		Object object = "";
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				object = mGson.fromJson(s, PhoneYuyueInfo.class);
			}
		} catch (Exception e) {
		}
		return object;
	}

	/**
	 * Maps "familydoctors" field by field into MyDoctorListInfo. Failures are swallowed without
	 * logging and give null.
	 */
	public static Object getDoctorData(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<MyDoctorListInfo> list = new ArrayList<MyDoctorListInfo>();
				JSONArray familyDoctors = jsonobject.optJSONArray("familydoctors");
				for (int k = 0; k < familyDoctors.length(); k++) {
					MyDoctorListInfo info = new MyDoctorListInfo();
					JSONObject doctorObject = familyDoctors.getJSONObject(k);
					info._id = doctorObject.optString("_id");
					info.uuid = doctorObject.optString("uuid");
					info.did = doctorObject.optString("did");
					info.title = doctorObject.optString("title");
					info.orgnization = doctorObject.optString("orgnization");
					info.name = doctorObject.optString("name");
					info.sex = doctorObject.optString("sex");
					info.createtime = doctorObject.optString("createtime");
					list.add(info);
				}
				object = list;
			}
		} catch (Exception e) {
			object = null;
		}
		return object;
	}

	/**
	 * Each element of "messages" is mapped whole onto UserCommentInfo. getFreeGroupParser does the
	 * same for "groupmessages".
	 */
	public static Object getFreeDoctorParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<UserCommentInfo> list = new ArrayList<UserCommentInfo>();
				JSONArray messages = jsonobject.optJSONArray("messages");
				for (int i = 0; i < messages.length(); i++) {
					JSONObject jsonobject2 = messages.getJSONObject(i);
					UserCommentInfo info = mGson.fromJson(jsonobject2.toString(), UserCommentInfo.class);
					list.add(info);
				}
				object = list;
			}
		} catch (Exception e) {
			object = null;
		}
		return object;
	}

	/**
	 * A missing "groupmessages" array throws at length(), and the result is then null.
	 */
	public static Object getFreeGroupParser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<UserCommentInfo> list = new ArrayList<UserCommentInfo>();
				JSONArray groupMessages = jsonobject.optJSONArray("groupmessages");
				for (int i = 0; i < groupMessages.length(); i++) {
					JSONObject jsonobject2 = groupMessages.getJSONObject(i);
					UserCommentInfo info = mGson.fromJson(jsonobject2.toString(), UserCommentInfo.class);
					list.add(info);
				}
				object = list;
			}
		} catch (Exception e) {
			object = null;
		}
		return object;
	}

	/**
	 * A missing "packages" array returns null directly. The numeric fields use optInt and optLong,
	 * so an absent or non-numeric price or order reads as 0, and the times read as 0L.
	 */
	public static Object getDoctorPackage(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.optString("type").equalsIgnoreCase("Error")) {
				return getErrorInfo(json);
			} else {
				JSONArray jsonArray = jsonObject.optJSONArray("packages");
				if (jsonArray == null) return null;
				List<DoctorPackageInfo> list = new ArrayList<>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject infoObject = jsonArray.optJSONObject(i);
					DoctorPackageInfo info = new DoctorPackageInfo();
					// The entry is added before its fields are set. The list holds the same
					// object, so the filled values are what callers see.
					list.add(info);
					info._id = infoObject.optString("_id");
					info.name = infoObject.optString("name");
					info.alias = infoObject.optString("alias");
					info.type = infoObject.optString("type");
					info.image = infoObject.optString("image");
					info.price = infoObject.optInt("price");
					info.order = infoObject.optInt("order");
					info.createtime = infoObject.optLong("createtime");
					info.updatetime = infoObject.optLong("updatetime");
					info.info = infoObject.optString("info");
				}
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * There is no error check: the reply must carry a "body" array of title, content and image
	 * entries. Without it, length() throws and null comes back through the catch.
	 */
	public static Object getDoctorPackageBody(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray bodyArray = jsonObject.optJSONArray("body");
			List<DoctorPackageInfoBody> list = new ArrayList<>();
			for (int j = 0; j < bodyArray.length(); j++) {
				JSONObject bodyObject = bodyArray.optJSONObject(j);
				DoctorPackageInfoBody body = new DoctorPackageInfoBody();
				body.title = bodyObject.optString("title");
				body.content = bodyObject.optString("content");
				body.image = bodyObject.optString("image");
				list.add(body);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps each "products" element onto ProductFamilyInfo with Gson, keeping order.
	 */
	public static Object getProductFamilyData(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<ProductFamilyInfo> list = new ArrayList<ProductFamilyInfo>();
				JSONArray products = jsonobject.optJSONArray("products");
				for (int k = 0; k < products.length(); k++) {
					JSONObject jsonobject2 = products.getJSONObject(k);
					ProductFamilyInfo bean = mGson.fromJson(jsonobject2.toString(),
							ProductFamilyInfo.class);
					list.add(bean);
				}
				object = list;
			}
		} catch (Exception e) {
			object = null;
		}
		return object;
	}

	/**
	 * Returns the "paystatus" string, or "" when the key is absent.
	 */
	public static Object getUsableFamilydoctor(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				object = jsonobject.optString("paystatus");
			}
		} catch (Exception e) {
			object = null;
		}
		return object;
	}

	/**
	 * Maps each family doctor with Gson and appends its "sub_type" strings. It then copies skill,
	 * updatetime, area and subject from the owning object, using "group" first and "doctor" only
	 * when group is absent. "sub_type" is required, and so is "subject" once an owner is found; if
	 * either is missing, the result is null.
	 */
	public static Object getFamilyDoctorData(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<FamilyDoctorInfo> list = new ArrayList<FamilyDoctorInfo>();
				JSONArray familyDoctors = jsonobject.optJSONArray("familydoctors");
				for (int k = 0; k < familyDoctors.length(); k++) {
					JSONObject doctorObject = familyDoctors.getJSONObject(k);
					FamilyDoctorInfo bean = mGson.fromJson(doctorObject.toString(),
							FamilyDoctorInfo.class);
					list.add(bean);
					JSONArray subTypes = doctorObject.optJSONArray("sub_type");
					for (int j = 0; j < subTypes.length(); j++) {
						bean.sub_types.add(subTypes.getString(j));
					}
					JSONObject ownerObject = doctorObject.optJSONObject("group");
					if (ownerObject == null) ownerObject = doctorObject.optJSONObject("doctor");
					if (ownerObject != null) {
						bean.skill = ownerObject.optString("skill");
						bean.updatetime = ownerObject.optString("updatetime");
						bean.area = ownerObject.optString("area");
						JSONArray array_sub = ownerObject.optJSONArray("subject");
						for (int i = 0; i < array_sub.length(); i++) {
							bean.subject.add(array_sub.optString(i));
						}
					}
				}
				object = list;
			}
		} catch (Exception e) {
			object = null;
		}
		return object;
	}

	/**
	 * A missing "news" array gives an empty list, whereas getVipPrivateClinicData returns null in
	 * that case.
	 */
	public static Object getNewsInfoData(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				List<GroupDetailNewsInfo> list = new ArrayList<GroupDetailNewsInfo>();
				JSONArray news = jsonobject.optJSONArray("news");
				if (news != null) {
					for (int k = 0; k < news.length(); k++) {
						JSONObject jsonobject2 = news.getJSONObject(k);
						GroupDetailNewsInfo bean = mGson.fromJson(
								jsonobject2.toString(), GroupDetailNewsInfo.class);
						list.add(bean);
					}
				}
				object = list;
			}
		} catch (Exception e) {
			object = null;
		}
		return object;
	}

	/**
	 * Builds an insertion-ordered map. Its first key is the all-regions label, mapped to a list
	 * holding only that label. Each province then maps to a list that starts with the all-cities
	 * label, followed by its trimmed city names. For [{province:" P ", city:["a"]}] the map
	 * becomes {all-regions:[all-regions], P:[all, a]}. A repeated province replaces its earlier
	 * list but keeps its first position. An empty or missing areas array returns null, not an
	 * empty map.
	 */
	public static Object getDoctorAreas(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				JSONArray areas = jsonobject.optJSONArray("areas");
				if (areas != null && areas.length() != 0) {
					Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
					List<String> alllist = new ArrayList<>();
					alllist.add("全部地区");
					map.put("全部地区", alllist);
					for (int k = 0; k < areas.length(); k++) {
						JSONObject jsonobject2 = areas.optJSONObject(k);
						String province = jsonobject2.optString("province").trim();
						JSONArray cities = jsonobject2.optJSONArray("city");
						List<String> citylist = new ArrayList<String>();
						citylist.add("全部");
						for (int j = 0; j < cities.length(); j++) {
							citylist.add(cities.getString(j).trim());
						}
						map.put(province, citylist);
					}
					object = map;
				}
			}
		} catch (Exception e) {
			object = null;
		}
		return object;
	}

	/**
	 * A missing "familydoctors" array returns null early; elements are mapped onto
	 * PrivateClinicInfo with Gson.
	 */
	public static Object getVipPrivateClinicData(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				JSONArray familyDoctors = jsonobject.optJSONArray("familydoctors");
				if (familyDoctors == null) return object;
				List<PrivateClinicInfo> list = new ArrayList<PrivateClinicInfo>();
				for (int k = 0; k < familyDoctors.length(); k++) {
					JSONObject jsonobject2 = familyDoctors.getJSONObject(k);
					PrivateClinicInfo bean = mGson.fromJson(
							jsonobject2.toString(), PrivateClinicInfo.class);
					list.add(bean);
				}
				object = list;
			}
		} catch (Exception e) {
			object = null;
		}
		return object;
	}

	/**
	 * A missing "advertises" array returns null early; each element is mapped whole onto
	 * AdvertisesUserInfo.
	 */
	public static Object getadvertisesUser(String s) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(s);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(s);
			} else {
				JSONArray advertises = jsonobject.optJSONArray("advertises");
				if (advertises == null) return object;
				List<AdvertisesUserInfo> list = new ArrayList<AdvertisesUserInfo>();
				for (int k = 0; k < advertises.length(); k++) {
					JSONObject jsonobject2 = advertises.getJSONObject(k);
					AdvertisesUserInfo bean = mGson.fromJson(jsonobject2.toString(), AdvertisesUserInfo.class);
					list.add(bean);
				}
				object = list;
			}
		} catch (Exception e) {
			object = null;
		}
		return object;
	}

	/**
	 * Returns "vip_title" as a String, or "" when the key is absent.
	 */
	public static Object getVisitStatusData(String str) {
		Object object = null;
		try {
			JSONObject jsonobject = new JSONObject(str);
			if (jsonobject.optString("type").equalsIgnoreCase("Error")) {
				object = getErrorInfo(str);
			} else {
				object = jsonobject.optString("vip_title");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Maps each "askpagers" element with Gson and then splits every option string by position. The
	 * first character goes to hide_options, and everything from index 2 on goes to show_options.
	 * For "B.Yes", hide gets "B" and show gets "Yes"; the character at index 1 is dropped. An
	 * option shorter than two characters throws, and so does an element without "options"; either
	 * way the result is null.
	 */
	public static Object getAskPackagesData(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.optString("type").equalsIgnoreCase("Error")) {
				return getErrorInfo(json);
			} else {
				JSONArray jsonArray = jsonObject.optJSONArray("askpagers");
				if (jsonArray == null) return null;
				List<AskPagersInfo> list = new ArrayList<>();
				for (int i = 0; i < jsonArray.length(); i++) {
					AskPagersInfo info = mGson.fromJson(jsonArray.getString(i), AskPagersInfo.class);
					list.add(info);
					JSONArray optionArray = jsonArray.getJSONObject(i).getJSONArray("options");
					for (int j = 0; j < optionArray.length(); j++) {
						String optionstr = optionArray.getString(j);
						info.show_options.add(optionstr.substring(2));
						info.hide_options.add(optionstr.substring(0, 1));
					}
				}
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns a two-element list. Its first item is the List of AskPagersInfo from "askpager"; its
	 * second is the "answers" string of "answerpager", or "" when that object is absent. A missing
	 * "askpager" returns null.
	 */
	public static Object getAskPackagesAnswerData(String json) {
		Object obj = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.optString("type").equalsIgnoreCase("Error")) {
				return getErrorInfo(json);
			} else {
				JSONArray jsonArray = jsonObject.optJSONArray("askpager");
				if (jsonArray == null) return null;
				List<Object> result = new ArrayList<>();
				obj = result;
				List<AskPagersInfo> list = new ArrayList<>();
				for (int i = 0; i < jsonArray.length(); i++) {
					list.add(mGson.fromJson(jsonArray.getString(i), AskPagersInfo.class));
				}
				result.add(list);
				JSONObject answerPager = jsonObject.optJSONObject("answerpager");
				if (answerPager != null) {
					result.add(answerPager.optString("answers"));
				} else {
					result.add("");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// obj already points at the partly filled result list, so the catch resets it to keep
			// a failed parse from returning partial data.
			obj = null;
		}
		return obj;
	}
}
