/*
 * Collects the server roots and the client's relative request paths as static string constants,
 * with no methods and no state that changes. Both roots end in a slash and most paths begin
 * without one, so joining a root and a path by plain concatenation puts one slash between them.
 * Paths ending in a slash act as prefixes: text appended after them starts a new path segment,
 * while paths without one already end in a complete segment.
 */
package com.pelbetia.utils;

/**
 * Every field is a final static String set from a literal, so each is a compile-time constant that
 * Java copies into the classes that read it; editing a value here means rebuilding those classes
 * too.
 */
public class URLUtils {	
	/**
	 * Root for the request paths below; its trailing slash is what separates host from path, so
	 * removing it would merge the host with the first path segment.
	 */
	public final static String base_url = "http://203.0.113.10/";
	/**
	 * A second root, apart from base_url, for photo addresses; it follows the same trailing-slash
	 * convention, so relative names append to it directly.
	 */
	public final static String photo = "http://photos.example/";
	
	public final static String splash = "ui/loadpage/android";
	public final static String query_familydoctors = "query/familydoctors/";
	/**
	 * Holds exactly the same text as query_familydoctors, so both names reach one path; changing
	 * only one of them would make the two names point at different paths.
	 */
	public final static String query_famillydoctors = "query/familydoctors/";
	
	public final static String version = "version";
	public final static String get_favorite = "get_favorite";
	public final static String remove_favorite = "remove_favorite";
	public final static String chk_message = "chk_message/";
	public final static String get_healthinfo = "get_healthinfo/";
	public final static String getinfo = "getinfo/";
	/**
	 * The path is just get_custom/, a prefix; the three save_custom paths that follow instead end
	 * in a fixed category segment with no slash after it.
	 */
	public final static String get_custom_dingzhi = "get_custom/";
	public final static String save_custom_chayin = "save_custom/chayin";
	public final static String save_custom_gaofang = "save_custom/gaofang";
	public final static String save_custom_baogao = "save_custom/baogao";
	public final static String favorite_status = "favorite_status/";
	public final static String save_health_counseling = "save_health_counseling";
	public final static String save_favorite = "save_favorite";
	
	public final static String query_vipservice_baogao = "query/vipservice/baogao/";
	public final static String query_familyservice_baogao = "query/familyservice/baogao/"; 
	public final static String query_familyservice_latest_health = "query/familyservice/latest_health/"; 
	public final static String query_familyservice_latest_baogao = "query/familyservice/latest_baogao/"; 
	public final static String query_familyservice_health = "query/familyservice/health/";
	/**
	 * This path lies under query/vipservice and ends in latest_baogao/, matching the shape of
	 * query_familyservice_latest_baogao above rather than get_custom/.
	 */
	public final static String get_custom_baogao = "query/vipservice/latest_baogao/"; 
	public final static String signup = "signup/promo";
	public final static String login = "login";
	public final static String regcode = "sms/regcode";
	public final static String change_pass = "change_pass";
	public final static String reset_pass = "reset_pass";
	public final static String saveinfo = "saveinfo";
	public final static String my_vip = "vip/";
	public final static String query_order = "query/order/";
	public final static String query_order_message = "query/order/message/";
	public final static String message = "message/";
	public final static String order_show = "order/show/";
	
	//医生列表
	public final static String  query_vipgroupareas = "query/vipgroupareas";
	/**
	 * Each pair here matches an area query ending without a slash with a doctor query ending in
	 * one, so only the doctor paths take a further segment appended.
	 */
	public final static String  query_vipgroupdoctor = "query/vipgroupdoctor/";
	public final static String  query_groupareas = "query/groupareas";
	public final static String  query_groupdoctor = "query/groupdoctor/";
	public final static String doctor_list = "query/list/doctors/"; 
	
	//现在能用的医生
	public final static String query_order_usable_ysfa = "query/order/usable/ysfa/";
	public final static String query_order_usable_question = "query/order/usable/question/";
	public final static String query_order_usable_gquestion = "query/order/usable/gquestion/";
	public final static String query_order_usable_familydoctor_sub_category = "query/order/usable/familydoctor/sub_category/"; 
	public final static String query_order_usable_gfamilydoctor_sub_category = "query/order/usable/gfamilydoctor/sub_category/"; 
	public final static String  post_message = "post_message";
	
	//章节分类
	public final static String herbalist_categories_article = "categories/article";
	/**
	 * The category list path has no trailing slash, while the per-category and single-article
	 * paths end in one, so they take a segment after them.
	 */
	public final static String herbalist_query_articles_category = "query/articles/category/";
	public final static String herbalist_query_article = "article/";
	
	//免费听医生建议
	public final static String ask_doctor_indicator = "categories/question";
	public final static String ask_doctor_classfication_list = "query/messages/classfication/";
	public final static String ask_doctor_category_list = "query/messages/category/";
	public final static String ask_query_doctors_category = "query/doctors/category/";
	public final static String ask_query_doctors_category_bybought = "query/doctors/category/bybought/";
	public final static String ask_doctors_getinfo = "doctor/getinfo/";
	public final static String ask_group_getinfo = "group/getinfo/";

	
	//寻求帮助
	public final static String post_rating = "post_rating";
	public final static String query_charge = "query/charge/";
	public final static String order_preorder = "order/preorder";
	/**
	 * order_preorder and order_charge are complete paths with no trailing slash, unlike
	 * query_charge just above, which ends in one and takes a segment appended.
	 */
	public final static String order_charge = "order/charge";
	public final static String yuyue = "yuyue";
	public final static String query_doctor_yuyue = "query/doctor/yuyue/";
	public final static String sms_yuyuecode = "sms/yuyuecode";
	public final static String sms_resetpwcode = "sms/resetpwcode";
	
	public final static String query_doctorareas = "query/doctorareas";
	public final static String advertises_html = "advertises/html/";
	public final static String advertises_user = "advertises/user/";
	
	public final static String query_is_familydoctor = "query/is_familydoctor/";
	public final static String comments = "comments/";
	
	public final static String group_baseinfo_brief = "group/baseinfo/brief/";

	public final static String doctor_free_comment = "query/messages/bydid/";
	public final static String doctor_free_group_comment = "query/groupmessages/bygid/";
	public final static String group_comment = "group/post_comment";
	public final static String yuyue_list = "yuyue/list/";
	public final static String yuyue_cancel = "yuyue/cancel";
	
	public final static String order_list = "order/list/all/";
	/**
	 * The four order-list paths share order/list/ and differ in one segment, all, question, ysfa
	 * or call, each followed by a slash.
	 */
	public final static String order_list_zx = "order/list/question/";
	public final static String order_list_ysfa = "order/list/ysfa/";
	public final static String order_list_call = "order/list/call/";
	
	public final static String query_product_question = "query/product/question/";
	/**
	 * Each group variant adds a group/ segment after its product path, so query_product_question
	 * joined with group/ yields the same text as query_product_question_group.
	 */
	public final static String query_product_question_group = "query/product/question/group/";
	public final static String query_product_familydoctor = "query/product/familydoctor/";
	public final static String query_product_familydoctor_group = "query/product/familydoctor/group/";
	public final static String query_product_ysfa = "query/product/ysfa/";
	public final static String query_product_call = "query/product/call/";
	public final static String feedback = "feedback";
	public final static String query_groups_byarea = "query/groups/byarea/";
	public final static String query_groups_news_street = "query/groups/news/street/";
	public final static String query_groups_news_studio = "query/groups/news/studio/";
	public final static String query_vip_free_familydoctors = "query/vip_free/familydoctors/";
	public final static String client_comment = "comment";
	public final static String query_doctors_call_price = "query/doctors/call/price/";
	public final static String query_doctor_call = "query/doctor/call/";
	public final static String query_group_call = "query/group/call/";
	
	public final static String query_call_yuyue = "query/call_yuyue/";
	public final static String online =  "online/";	
	/**
	 * Both vipservice health paths end in a slash and mirror the familyservice pair,
	 * query_familyservice_health and query_familyservice_latest_health, defined earlier.
	 */
	public final static String query_healthinfoes = "query/vipservice/health/";
	public final static String query_vipservice_latest_health = "query/vipservice/latest_health/"; 
	public final static String save_healthinfo = "save_healthinfo";
	
	public final static String save_base_family = "users/save_base_family";
	
	//体质测试
	public final static String health_save_testrecord = "save_testrecord";
	public final static String health_search_messages_tizhi = "search/messages/tizhi/";
	public final static String testrecords = "testrecords/";
	public final static String post_portal = "post_portal/";
	
	//广场
	public final static String my_group_message = "query/groupmessages/";
	public final static String group_message = "group/message/";
	
	public final static String query_groups_free = "query/groups/free";
	/**
	 * query_groupmessages_vip extends my_group_message, query/groupmessages/, by one vip/ segment,
	 * so both paths sit in the same tree.
	 */
	public final static String query_groupmessages_vip = "query/groupmessages/vip/";
	public final static String group_message_close = "group/message/close";
	public final static String group_post_message = "group/post_message";
	public final static String group_post_rating = "group/post_rating";
	public final static String group_comments = "group/comments/";
	public final static String group_baseinfo_skill = "group/baseinfo/skill/";  // 关于我们、擅长描述
	public final static String crash = "crash"; // app错误日志
	public final static String message_close = "message/close";
	public final static String call_yuyue = "call_yuyue";
	public final static String my_message = "query/messages/";
	public final static String query_list_vipgroups = "/query/list/vipgroups/";
	public final static String attach_file = "attach_file";
	/**
	 * Two post_file paths exist: v2_post_file adds a v2/ prefix and ends in a slash, while
	 * post_file ends without one.
	 */
	public final static String v2_post_file = "v2/post_file/";
	public final static String post_file = "post_file";
	public final static String users_get_ask_pager = "users/get_ask_pager/";
	public final static String users_get_ask_pager_answer = "users/get_ask_pager_answer/";
	public final static String users_add_answer_pager = "users/add_answer_pager/";
	public final static String vip_choose_familydoctor = "vip/choose_familydoctor";
	public final static String query_list_groups = "/query/list/groups/";
	
	/**
	 * Although their names start with query_, both package paths sit under users/, not query/, and
	 * end in a slash.
	 */
	public final static String query_doctor_packages = "users/doctor/packs/";
	public final static String query_group_packages = "users/group/packs/";
	public final static String query_group_yuyue = "query/group/yuyue/";
	public final static String doctor_chuzhen = "doctor/chuzhen/";
	public final static String doctor_free_list = "query/doctors/free/";
	public final static String vip_system = "vip/system/";
	/**
	 * vip_promo ends without a slash, unlike vip_system above, so text appended to it would
	 * lengthen its last segment instead of adding a new one.
	 */
	public final static String vip_promo = "vip/promo";
}
