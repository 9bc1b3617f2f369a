/*
 * Shows one doctor's profile and runs the paid consultation flow for that doctor. onCreate
 * resolves the doctor id, then either renders a passed AskDoctorExpertInfo with setData or fetches
 * it with getData, whose reply reaches onResponse. Favorite, order, price, clinic and charge
 * requests go through requestData with a Message whose what code routes the reply into the shared
 * handler. That handler switches the star buttons and stores mInfo, productValue and price. The
 * pay row's click reads mInfo, which getChargeInfo refreshes on create, on restart and after a
 * payment result, to choose between reopening the form, opening chat or starting payment.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.application.RequestManager;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.info.OfficeInfo;
import com.pelbetia.info.UseOrderMessageInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.CurstomAlertDiaLog;
import com.pelbetia.utils.ImageLoaderUtils;
import com.pelbetia.utils.ToastUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import zjtr.client.android.R;

/**
 * 医生专家详情界面；
 */
public class DoctorExpertDetailActivity extends BaseActivity implements View.OnClickListener, Response.Listener<String> {
    
    /**
     * Message what codes: each request sets one, and the handler uses it to choose the parser and
     * the views for that reply.
     */
    private final static int save_favorite = 1;
    private final static int delete_favorite = 2;
    private final static int select_favorite = 3;
    private final static int chuzhen = 4;
    private final static int msg_order = 5;
    private final static int zixun_price_flag = 6;
    private final static int yangsheng_price_flag = 7;
    private final static int getcharge = 10;
    private CurstomAlertDiaLog dialog;
    /**
     * Null until it is passed in the intent or returned by getData; setData and most click actions
     * read its fields.
     */
    private AskDoctorExpertInfo doctorExpertInfo = null;
    private TextView tv_phone_xixun, tv_rate;
    private TextView tv_name, tv_buy_count, tv_hospital, tv_content, tv_doctorType, tv_solution;
    private TextView tv_title;
    private ImageView iv_back, iv_image, iv_solution, iv_pay_solution;
    private Button bt_question, bt_right, bt_right2;
    private LinearLayout ll, ll_content, ll_yuyue, ll_subscribe_time, ll_subscribe_phone, ll_private_service, ll_pay, ll_chuzhen, ll_chuzhen_top;
    private TextView tv_chuzhen, tv_money;
    private RatingBar rg_bar;
    /**
     * Doctor id placed in every request URL and parameter map; onCreate resolves it before any
     * request is sent.
     */
    private String did = "";
    private String payid = "";
    /**
     * Service kind from the caller, default 2. With 2, setData looks up the consult price; 3
     * switches getChargeInfo to the other order path; the value is forwarded to the payment and
     * submit screens.
     */
    private int flag = 2;
    private int collectFlag = 1;// 1表示初次进入页面；2表示在该界面取消过收藏，返回时通知收藏界面；
    /**
     * Product id from the latest price reply, sent as product by pay_submit; it is empty when the
     * reply has no _id.
     */
    private String productValue = "";
    /**
     * Latest usable order from the msg_order reply; an error or empty reply leaves the previous
     * value in place.
     */
    private UseOrderMessageInfo mInfo;
    
    /**
     * Runs on the main thread; the isFinishing check keeps late replies from touching the views of
     * a closing screen. Each case reads the string form of msg.obj as the JSON reply to the
     * request that set the matching what code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing()) {
                String json = msg.obj.toString();
                switch (msg.what) {
                case save_favorite:
                    dismissDialogFragment();
                    // onHandleErrorMessage turns an ErrorInfo into null, so a failed call shows no
                    // toast and the star stays as saveFavorite set it before the request.
                    Object result = onHandleErrorMessage(ParserManager.getSubmitParser(json));
                    if (result != null) {
                        String value = result.toString();
                        if ("true".equalsIgnoreCase(value)) {
                            ToastUtil.show(mContext, "收藏成功", true);
                            bt_right.setVisibility(View.GONE);
                            bt_right2.setVisibility(View.VISIBLE);
                        } else {
                            ToastUtil.show(mContext, "收藏失败", true);
                            bt_right.setVisibility(View.VISIBLE);
                            bt_right2.setVisibility(View.GONE);
                        }
                    }
                    break;
                case delete_favorite:
                    dismissDialogFragment();
                    Object cancelResult = onHandleErrorMessage(ParserManager.getSubmitParser(json));
                    if (cancelResult != null) {
                        String value = cancelResult.toString();
                        if ("true".equalsIgnoreCase(value)) {
                            ToastUtil.show(mContext, "取消收藏成功", true);
                            bt_right.setVisibility(View.VISIBLE);
                            bt_right2.setVisibility(View.GONE);
                            // collectFlag lets the back button repeat this result; code 1 with the
                            // collect extra goes back to the caller.
                            collectFlag = 2;
                            setResult(1, new Intent().putExtra("collect", "collect"));
                        } else {
                            ToastUtil.show(mContext, "取消收藏失败", true);
                            bt_right.setVisibility(View.GONE);
                            bt_right2.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Only sets the initial star state; a true reply means the doctor is already a
                // favorite, so the filled star bt_right2 is shown.
                case select_favorite:
                    dismissDialogFragment();
                    Object selectResult = onHandleErrorMessage(ParserManager.getSubmitParser(json));
                    if (selectResult != null) {
                        String value = selectResult.toString();
                        if ("true".equalsIgnoreCase(value)) {
                            bt_right.setVisibility(View.GONE);
                            bt_right2.setVisibility(View.VISIBLE);
                        } else {
                            bt_right.setVisibility(View.VISIBLE);
                            bt_right2.setVisibility(View.GONE);
                        }
                    }
                    break;
                case chuzhen:
                    dismissDialogFragment();
                    Object chuzhenResult = onHandleErrorMessage(ParserManager.getChuzhenParser(json));
                    if (chuzhenResult != null) {
                        // The clinic header appears only after a successful reply; each OfficeInfo
                        // becomes one inflated row, appended to ll_chuzhen without clearing
                        // earlier rows.
                        ll_chuzhen_top.setVisibility(View.VISIBLE);
                        List<OfficeInfo> list = (List<OfficeInfo>) chuzhenResult;
                        for (OfficeInfo info : list) {
                            View view = getLayoutInflater().inflate(R.layout.doctorexpert_detail_chuzhen, null);
                            TextView tv_address = (TextView) view.findViewById(R.id.tv_address);
                            TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
                            TextView tv_number = (TextView) view.findViewById(R.id.tv_number);
                            
                            tv_address.setText(info.address);
                            tv_time.setText(info.time);
                            tv_number.setText(info.price);
                            
                            ll_chuzhen.addView(view);
                        }
                    }
                    break;
                case msg_order:
                    if (!isFinishing()) {
                        dismissDialogFragment();
                        Object orderResult = onHandleErrorMessage(ParserManager.getUseOrderMessageParser(json));
                        // Null means an error reply; the icon shows not bought and mInfo keeps its
                        // old value.
                        if (orderResult == null) {
                            iv_pay_solution.setBackgroundResource(R.drawable.no_buy_solution);
                        } else {
                            iv_pay_solution.setBackgroundResource(R.drawable.buy_solution);
                            mInfo = (UseOrderMessageInfo) orderResult;
                            if (!TextUtils.isEmpty(mInfo._id)) {
                                iv_pay_solution.setBackgroundResource(R.drawable.buy_solution);
                                // arg1 carries the tag given to getChargeInfo. Tag 1, after a
                                // payment or a charge, opens the question form with the new order
                                // id; tag 0 only sets the icon.
                                if (!TextUtils.isEmpty(mInfo._id) && !isFinishing() && msg.arg1 == 1) {
                                    Intent intent = new Intent(mContext, AskDoctorSubmitActivity.class);
                                    intent.putExtra("doctorInfo", doctorExpertInfo);
                                    intent.putExtra("flag", flag);
                                    intent.putExtra("payid", mInfo._id);// 首次支付后这个ID就有了；
                                    startActivity(intent);
                                } else if (!TextUtils.isEmpty(mInfo._id) && !isFinishing() && msg.arg1 == 0) {
                                    iv_pay_solution.setBackgroundResource(R.drawable.buy_solution);
                                }
                            } else {
                                iv_pay_solution.setBackgroundResource(R.drawable.no_buy_solution);
                            }
                            
                        }
                    }
                    break;
                case zixun_price_flag:
                    dismissDialogFragment();
                    // The price arrives in hundredths: "1999" becomes 19.99 and shows ￥19.99;
                    // "1500" becomes 15.0 and the #.## pattern shows ￥15. This case stores the
                    // price in the field the pay click checks. A missing or unparsable price
                    // throws and leaves the old text.
                    try {
                        JSONObject j_obj = new JSONObject(json);
                        productValue = j_obj.optString("_id");
                        if (TextUtils.isEmpty(productValue)) {
                            productValue = "";
                        }
                        price = j_obj.optString("price");
                        float f_price = (float) (Float.parseFloat(price) / 100.0);
                        tv_money.setText("￥" + new DecimalFormat("#.##").format(f_price));
                    } catch (Exception e) {
                        
                    }
                    break;
                case yangsheng_price_flag:
                    dismissDialogFragment();
                    // Same conversion as the consult case, but the price is a local here, so the
                    // price field stays as it was.
                    try {
                        JSONObject j_obj = new JSONObject(json);
                        productValue = j_obj.optString("_id");
                        if (TextUtils.isEmpty(productValue)) {
                            productValue = "";
                        }
                        String price = j_obj.optString("price");
                        float f_price = (float) (Float.parseFloat(price) / 100.0);
                        tv_money.setText("￥" + new DecimalFormat("#.##").format(f_price));
                    } catch (Exception e) {
                        
                    }
                    break;
                case getcharge:
                    // The charge reply restores the pay-row listener that pay_submit removed, then
                    // queries the order with tag 1 so that a non-empty order id opens the question
                    // form.
                    try {
                        JSONObject j_obj = new JSONObject(json);
                        ll_pay.setOnClickListener(DoctorExpertDetailActivity.this);
                        getChargeInfo(1); // 调用此接口后更改状态；
                    } catch (Exception e) {
                        
                    }
                    break;
                default:
                    break;
                }
            }
        }
        
    };
    /**
     * Empty until a consult price reply arrives; the pay click treats empty as "no price set" and
     * does not open payment.
     */
    private String price = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The doctor id is overwritten step by step: first the uuid extra, then the id inside a
        // passed info object, then the did query parameter of a VIEW link. A link without that
        // parameter leaves did null.
        flag = getIntent().getIntExtra("flag", 2);
        did = getIntent().getStringExtra("uuid");
        if (getIntent().getSerializableExtra("info") != null) {
            doctorExpertInfo = (AskDoctorExpertInfo) getIntent().getSerializableExtra("info");
            did = doctorExpertInfo.uuid;
        }
        
        Intent i_getvalue = getIntent();
        String action = i_getvalue.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = i_getvalue.getData();
            if (uri != null) {
                did = uri.getQueryParameter("did");
            }
        }
        setContentView(R.layout.activity_ask_expert_detail);
        ll_chuzhen_top = (LinearLayout) findViewById(R.id.ll_chuzhen_top);
        ll_chuzhen = (LinearLayout) findViewById(R.id.ll_chuzhen);
        ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
        // The home shortcut is shown only when activityCount is at least 3 or equals -1.
        if (activityCount >= 3 || activityCount == -1) {
            iv_home.setVisibility(View.VISIBLE);
        }
        iv_home.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                screenManager.backMainActivity();
            }
        });
        
        // initView must run first, because setData and the handler write into the views it looks
        // up.
        initView();
        // With a passed info object the screen renders at once; otherwise getData fetches it and
        // onResponse calls setData.
        if (doctorExpertInfo != null) {
            setData();
        } else {
            getData();
        }
        // Tag 0 only updates the pay icon and mInfo; selectFavorite then sets the star.
        getChargeInfo(0);// 主要是判断按钮是否绿色；
        selectFavorite();
    }
    
    /**
     * Paired with onPause so the analytics agent records a page start and a page end around each
     * visible period.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // 页面调试统计
        MobclickAgent.onPageStart(DoctorExpertDetailActivity.class.getSimpleName());
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // 页面调试统计
        MobclickAgent.onPageEnd(DoctorExpertDetailActivity.class.getSimpleName());
        MobclickAgent.onPause(this);
    }
    
    /**
     * Looks up the views and registers this activity as their click listener. The content block
     * stays hidden until setData shows it. bt_right is the empty star and bt_right2 the filled
     * one; the code keeps only one of them visible.
     */
    public void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
        
        tv_phone_xixun = (TextView) findViewById(R.id.tv_phone_xixun);
        
        tv_rate = (TextView) findViewById(R.id.tv_rate);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        bt_right = (Button) findViewById(R.id.bt_right);
        bt_right.setBackgroundResource(R.drawable.ic_uncollect);
        bt_right.setOnClickListener(this);
        bt_right2 = (Button) findViewById(R.id.bt_right2);
        bt_right2.setBackgroundResource(R.drawable.ic_collect);
        bt_right2.setOnClickListener(this);
        ll_content = (LinearLayout) findViewById(R.id.ll_content);
        ll_content.setVisibility(View.GONE);
        
        ll = (LinearLayout) findViewById(R.id.ll);
        ll.setOnClickListener(this);
        iv_image = (ImageView) findViewById(R.id.iv_image);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_hospital = (TextView) findViewById(R.id.tv_hospital);
        tv_doctorType = (TextView) findViewById(R.id.tv_doctorType);
        
        tv_buy_count = (TextView) findViewById(R.id.tv_buy_count);
        rg_bar = (RatingBar) findViewById(R.id.rg_bar);
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_money = (TextView) findViewById(R.id.tv_money);
        iv_solution = (ImageView) findViewById(R.id.iv_solution);
        iv_pay_solution = (ImageView) findViewById(R.id.iv_pay_solution);
        tv_solution = (TextView) findViewById(R.id.tv_solution);
        bt_question = (Button) findViewById(R.id.bt_question);
        bt_question.setOnClickListener(this);
        bt_question.setVisibility(View.VISIBLE);
        
        ll_yuyue = (LinearLayout) findViewById(R.id.ll_yuyue);
        ll_subscribe_time = (LinearLayout) findViewById(R.id.ll_subscribe_time);
        ll_subscribe_time.setOnClickListener(this);
        ll_subscribe_phone = (LinearLayout) findViewById(R.id.ll_subscribe_phone);
        ll_subscribe_phone.setOnClickListener(this);
        ll_private_service = (LinearLayout) findViewById(R.id.ll_private_service);
        ll_private_service.setOnClickListener(this);
        ll_pay = (LinearLayout) findViewById(R.id.ll_pay);
        ll_pay.setOnClickListener(this);
        
        tv_chuzhen = (TextView) findViewById(R.id.tv_chuzhen);
        
    }
    
    /**
     * Requires doctorExpertInfo to be non-null. If vip is empty or false, it hides the booking
     * rows and the custom icon, shows the ask button and a fixed price, and makes the pay row
     * unclickable. If vip is true, it shows the booking rows and makes the pay row clickable. Any
     * other vip value leaves the layout as inflated.
     */
    private void setData() {
        
        if (TextUtils.isEmpty(doctorExpertInfo.vip) || "false".equalsIgnoreCase(doctorExpertInfo.vip)) {
            ll_yuyue.setVisibility(View.GONE);
            bt_question.setVisibility(View.VISIBLE);
            
            // 非vip时隐藏专属定制图标；
            iv_pay_solution.setVisibility(View.GONE);
            ll_pay.setClickable(false);
            // This price is an integer in hundredths: "2500" shows ￥25 and "250" shows ￥2.5. An
            // empty value or "0" shows free, and a non-integer string throws.
            if (!TextUtils.isEmpty(doctorExpertInfo.price) && !"0".equalsIgnoreCase(doctorExpertInfo.price)) {
                float f_price = (float) (Integer.parseInt(doctorExpertInfo.price) / 100.0);
                tv_money.setText("￥" + new DecimalFormat("#.##").format(f_price));
            } else {
                tv_money.setText("免费");
            }
            
            findViewById(R.id.iv_arrow).setVisibility(View.GONE);
            
        } else if ("true".equalsIgnoreCase(doctorExpertInfo.vip)) {
            ll_yuyue.setVisibility(View.VISIBLE);
            bt_question.setVisibility(View.GONE);
            iv_pay_solution.setVisibility(View.VISIBLE);
            ll_pay.setClickable(true);
        }
        
        tv_title.setText(doctorExpertInfo.name);
        ll_content.setVisibility(View.VISIBLE);
        
        // The update time is appended as a query, so the image URL changes whenever updatetime
        // changes.
        ImageLoaderUtils.displayImage("http://images.example/" + doctorExpertInfo.uuid + "?"
                + doctorExpertInfo.updatetime, iv_image, R.drawable.pic_nomal);
        tv_name.setText(doctorExpertInfo.name);
        tv_hospital.setText(doctorExpertInfo.orgnization);
        tv_buy_count.setText(doctorExpertInfo.bought);
        if (TextUtils.isEmpty(doctorExpertInfo.title)) {
            tv_doctorType.setVisibility(View.GONE);
        } else {
            tv_doctorType.setText(doctorExpertInfo.title);
        }
        // The average rating is the rate total divided by the rated count: rate "45" and rated
        // "10" give 4.5, shown as "4.5". The #.0 pattern drops the leading zero, so 0.5 shows
        // ".5". Empty fields, a zero count or a parse failure keep 0 and "0".
        float f_rate = 0;
        String str_rate = "0";
        try {
            if (!TextUtils.isEmpty(doctorExpertInfo.rated) && !TextUtils.isEmpty(doctorExpertInfo.rate) && Float.parseFloat(doctorExpertInfo.rated) != 0) {
                f_rate = Integer.parseInt(doctorExpertInfo.rate) / Float.parseFloat(doctorExpertInfo.rated);
                str_rate = new DecimalFormat("#.0").format(f_rate);
            }
        } catch (Exception e) {
        }
        tv_rate.setText(str_rate);
        rg_bar.setRating(f_rate);
        tv_content.setText(doctorExpertInfo.skill);
        
        // Only flag 2 fetches the consult price, whose reply also fills productValue and price for
        // payment.
        if (flag == 2) {
            iv_solution.setImageResource(R.drawable.buy_message_solution);
            tv_solution.setText("图文咨询");
            getZixunPrice();
        }
        
        tv_chuzhen.setText(doctorExpertInfo.visit);
    }
    
    /**
     * Re-queries the order with tag 0 each time the screen comes back, so mInfo and the pay icon
     * are current before the next pay click.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        getChargeInfo(0);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Request 1 comes from the dialog in showWarnDialog and needs no action; request 2 comes
        // from the payment list opened by the pay row.
        switch (requestCode) {
        
        case 1:
            break;
        
        case 2:
            // Any returned intent counts as a payment. After 300 ms the order is queried with tag
            // 1, and that reply opens the question form once an order id exists; no intent resets
            // the icon.
            if (data != null) {
                iv_pay_solution.setBackgroundResource(R.drawable.buy_solution);
                new Handler().postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        getChargeInfo(1);// 提交支付后加载数据获得payid;
                    }
                }, 300);
                
            } else {
                iv_pay_solution.setBackgroundResource(R.drawable.no_buy_solution);
            }
            
            break;
        default:
            break;
        }
    }
    
    /**
     * Runs only with a non-empty inherited uuid. The star flips before the reply arrives, and the
     * save_favorite case then confirms or reverses it.
     */
    private void saveFavorite() {
        
        if (!TextUtils.isEmpty(uuid)) {
            bt_right2.setVisibility(View.VISIBLE);
            bt_right.setVisibility(View.GONE);
            Map<String, String> params = new HashMap<String, String>();
            params.put("uuid", uuid);
            params.put("objectid", did);
            params.put("objecttype", "doctor");
            Message msg = handler.obtainMessage();
            msg.what = save_favorite;
            requestData(Request.Method.POST, "http://203.0.113.10/save_favorite", params, msg);
        }
    }
    
    /**
     * Same pattern as saveFavorite in reverse; a confirmed removal also marks collectFlag so the
     * caller is told on exit.
     */
    private void removeFavorite() {
        if (!TextUtils.isEmpty(uuid)) {
            bt_right2.setVisibility(View.GONE);
            bt_right.setVisibility(View.VISIBLE);
            Map<String, String> params = new HashMap<String, String>();
            params.put("uid", uuid);
            params.put("objectid", did);
            Message msg = handler.obtainMessage();
            msg.what = delete_favorite;
            requestData(Request.Method.POST, "http://203.0.113.10/remove_favorite", params, msg);
        }
    }
    
    /**
     * Read-only query for the initial star; it runs only with a non-empty uuid while the screen is
     * open, and it changes no state until the select_favorite reply.
     */
    private void selectFavorite() {
        if (!TextUtils.isEmpty(uuid) && !isFinishing()) {
            String url = "http://203.0.113.10/favorite_status/" + uuid + "/doctor/" + did;
            Message msg = handler.obtainMessage();
            msg.what = select_favorite;
            requestData(Request.Method.GET, url, null, msg);
        }
    }
    
    /**
     * Every action except opening the profile and going back runs only when isStartLogin(true)
     * returns false.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
        case R.id.ll:
            intent = new Intent(this, DoctorExpertInfoActivity.class);
            intent.putExtra("info", doctorExpertInfo);
            startActivity(intent);
            break;
        
        // An existing order decides the target. Status new reopens the question form with its id.
        // Status inprocess shows a review notice while msgstatus is new, or opens chat when it is
        // assign. Any other status opens chat. Without an order, payment opens only if a consult
        // price was loaded.
        case R.id.ll_pay:
            if (!isStartLogin(true)) {
                
                if (mInfo != null && !TextUtils.isEmpty(mInfo._id)) {
                    if ("new".equalsIgnoreCase(mInfo.status)) {// 订单状态为new,而且有id；
                        intent = new Intent(mContext, AskDoctorSubmitActivity.class);
                        intent.putExtra("doctorInfo", doctorExpertInfo);
                        intent.putExtra("flag", flag);
                        intent.putExtra("payid", mInfo._id);// 首次支付后这个ID就有了；
                        startActivity(intent);
                    } else if ("inprocess".equalsIgnoreCase(mInfo.status)) {
                        if ("new".equalsIgnoreCase(mInfo.msgstatus)) {// 已支付但医生还未接单；
                            ToastUtil.show(mContext, "您的问题正在审核中...", true);
                        } else if ("assign".equalsIgnoreCase(mInfo.msgstatus)) {// 医生接单进入聊天界面；
                            intent = new Intent(mContext, ChatActivity.class);
                            intent.putExtra("msgId", mInfo.msgid);
                            startActivity(intent);
                        }
                    } else {
                        intent = new Intent(mContext, ChatActivity.class);
                        intent.putExtra("msgId", mInfo.msgid);
                        startActivity(intent);
                    }
                } else {
                    
                    if (TextUtils.isEmpty(price)) {
                        ToastUtil.show(mContext, "未设置价格", true);
                    } else {
                        intent = new Intent(mContext, PaymentListActivity.class);
                        intent.putExtra("did", did);
                        intent.putExtra("f_type", flag);
                        // Request code 2 makes onActivityResult refresh the order after payment.
                        startActivityForResult(intent, 2);
                    }
                }
                
            }
            break;
        
        case R.id.bt_question:
            if (!isStartLogin(true)) {
                intent = new Intent(mContext, AskDoctorSubmitActivity.class);
                intent.putExtra("doctorInfo", doctorExpertInfo);
                // The ask button always sends flag 5, whatever flag this screen received.
                intent.putExtra("flag", 5);
                startActivity(intent);
            }
            break;
        
        case R.id.ll_subscribe_time:
            if (!isStartLogin(true)) {
                intent = new Intent(mContext, SubscribeSelectActivity.class);
                intent.putExtra("doctorInfo", doctorExpertInfo);
                startActivity(intent);
            }
            break;
        
        case R.id.ll_subscribe_phone:
            if (!isStartLogin(true)) {
                // Phone booking is offered only when callenable is "true", in any letter case;
                // otherwise a notice says the doctor has not enabled the service.
                if ("true".equalsIgnoreCase(doctorExpertInfo.callenable)) {
                    
                    intent = new Intent(mContext, TelephonyActivity.class);
                    intent.putExtra("doctorInfo", doctorExpertInfo);
                    startActivity(intent);
                } else {
                    ToastUtil.show(mContext, "该医生未开通此项服务", true);
                }
            }
            break;
        
        case R.id.ll_private_service:
            if (!isStartLogin(true)) {
                // Private service follows the same rule with the family field.
                if ("true".equalsIgnoreCase(doctorExpertInfo.family)) {
                    intent = new Intent(mContext, GroupPrivateServiceActivity.class);
                    intent.putExtra("doctorInfo", doctorExpertInfo);
                    startActivity(intent);
                } else {
                    ToastUtil.show(mContext, "该医生未开通此项服务", true);
                }
            }
            break;
        
        case R.id.iv_back:
            // Repeats the result set in the delete_favorite case, so the caller sees the change
            // even if it was made earlier in this visit.
            if (collectFlag == 2) {// 如果在该界面中取消过收藏，传值给收藏界面更改；
                intent = new Intent();
                intent.putExtra("collect", "collect");
                setResult(1, intent);
            }
            finish();
            break;
        
        case R.id.bt_right:
            if (!isStartLogin(true)) {
                saveFavorite();
            }
            break;
        
        case R.id.bt_right2:
            if (!isStartLogin(true)) {
                removeFavorite();
            }
            break;
        }
        
    }
    
    /**
     * 弹出框；
     */
    public void showWarnDialog(String msg) {
        // Confirm opens the constitution screen with sub_question "1" for request 1, which
        // onActivityResult ignores. Both buttons dismiss the dialog held in the dialog field,
        // which buyDoctorService also reuses.
        dialog = new CurstomAlertDiaLog(mContext, R.style.MyDialog, msg, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ConstitutionSelfActivity.class);
                intent.putExtra("sub_question", "1");
                startActivityForResult(intent, 1);
                dialog.dismiss();
            }
        }, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    /**
     * Shows the progress dialog and sends a plain request with this activity as listener. Success
     * reaches onResponse and failure reaches onErrorResponse, and both paths close the dialog.
     */
    public void getData() {
        showDialogFragment("");
        String url = "http://203.0.113.10/doctor/getinfo/" + did;
        StringRequest stringRequest = getStringRequest(Request.Method.GET, url, this, null);
        RequestManager.addRequest(stringRequest);
    }
    
    /**
     * The reply goes to the chuzhen case, which shows the clinic header and adds one row per
     * returned entry.
     */
    private void getChuzhen() {
        String url = "http://203.0.113.10/doctor/chuzhen/" + did;
        Message msg = handler.obtainMessage();
        msg.what = chuzhen;
        requestData(Request.Method.GET, url, null, msg);
    }
    
    /**
     * Queries the user's usable order for this doctor: flag 3 uses the ysfa order path and any
     * other flag the question path. The tag travels in arg1 and decides what the msg_order case
     * does; only tag 2 shows the progress dialog.
     */
    private void getChargeInfo(int tag) {
        String url;
        if (flag == 3) {
            url = "http://203.0.113.10/query/order/usable/ysfa/" + uuid + "/" + did;
        } else {
            url = "http://203.0.113.10/query/order/usable/question/" + uuid + "/" + did;// 获取是否付款成功信息；
        }
        if (tag == 2) {
            showDialogFragment("");
        }
        Message msg = handler.obtainMessage();
        msg.what = msg_order;
        msg.arg1 = tag;
        requestData(Request.Method.GET, url, null, msg);
    }
    
    /**
     * The reply to the consult price query sets productValue, the price field and the shown
     * amount.
     */
    private void getZixunPrice() {
        Message msg = handler.obtainMessage();
        msg.what = zixun_price_flag;
        String url = "http://203.0.113.10/query/product/question/" + did;
        requestData(Request.Method.GET, url, null, msg);
    }
    
    /**
     * Ignores replies after finishing. A parsed doctor replaces doctorExpertInfo and is rendered;
     * an error reply shows a failure toast and the content stays hidden.
     */
    @Override
    public void onResponse(String response) {
        if (!isFinishing()) {
            Object object = onHandleErrorMessage(ParserManager.getAskDoctorInfoExpertParser(response));
            if (object != null) {
                doctorExpertInfo = (AskDoctorExpertInfo) object;
                
                setData();
                
            } else {
                ToastUtil.show(mContext, "获取数据失败", true);
            }
        }
    }
    
    @Override
    public Object onHandleErrorMessage(Object object) {
        dismissDialogFragment();
        if (object != null) {
            if (object instanceof ErrorInfo) {
                object = null;
            }
        }
        return object;
    }
    
    @Override
    public void onErrorResponse(VolleyError error) {
        // Closes the dialog on the main thread; a network failure shows no message and leaves the
        // views unchanged.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                dismissDialogFragment();
            }
        });
        
    }
    
    /**
     * Removes the pay-row listener so repeated taps cannot send a second charge; the getcharge
     * case puts it back. productValue comes from a price reply and is sent empty if none arrived.
     */
    private void pay_submit() {
        showDialogFragment("请稍候...");
        ll_pay.setOnClickListener(null);
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uuid);
        params.put("type", "question");
        params.put("product", productValue);
        params.put("channel", "bfb");
        params.put("did", did);
        Message msg = handler.obtainMessage();
        msg.what = getcharge;
        requestData(Request.Method.POST, "http://203.0.113.10/order/charge", params, msg);
    }
    
    public void buyDoctorService() {
        // Confirm closes the dialog before pay_submit opens its own progress dialog; cancel only
        // closes it.
        dialog = new CurstomAlertDiaLog(mContext, R.style.MyDialog, "是否购买该医生的服务？",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        pay_submit();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }
    
}
