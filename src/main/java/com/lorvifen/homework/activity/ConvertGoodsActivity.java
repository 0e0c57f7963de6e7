/*
 * Lets the user exchange a mall item, received in the launching intent, by filling in contact
 * details and submitting them. onCreate binds the views, shows the item summary and prefills QQ
 * and phone from UserInfo. A submit click passes a 2-second debounce and a required-field check,
 * then opens a progress dialog and posts the form through NetworkManager2.mallExchange. The
 * callback either shows a result message and, after DELAY_MS, opens the exchange record page and
 * finishes, or shows a failure message and, after DELAY_MS, re-enables the button.
 */
package com.lorvifen.homework.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.basicclass.MallItem;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.ApiCallback;
import unnamed.NetworkManager2;
import unnamed.ImageLoader2;
import unnamed.LogUtil;
import unnamed.ResultCodeParser;
import unnamed.ToastUtil;
import unnamed.UserInfoTask;

public class ConvertGoodsActivity extends BackActionBarActivity {

	/**
	 * Intent extra key under which the caller must put a Parcelable MallItem; showGoodsItem stores
	 * it in goodsItem, which every later step reads.
	 */
	public static final String EXTRA_GOODS_ITEM = "GOODSITEM";
	
	private EditText etName = null, etPhone = null, etQQ = null, etAddress = null, etComment = null;

	private TextView tvName = null, tvDetails = null, tvPrice = null;

	private Button btnSubmit = null;

	private ImageView ivImg = null;

	private LinearLayout llAddress = null;

	private MallItem goodsItem = null;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_convert_goods;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are looked up in initViews, so it must run before showGoodsItem and
		// setupForm, which both use the fields.
		super.onCreate(savedInstanceState);
		setTitle("兑换商品");
		initViews();
		showGoodsItem();
		setupForm();
	}	

	private void showGoodsItem() {
		Intent intent = getIntent();
		goodsItem = (MallItem) intent.getParcelableExtra(EXTRA_GOODS_ITEM);
		tvDetails.setText(goodsItem.getDetails() + "");
		tvName.setText(goodsItem.getName() + "");
		tvPrice.setText(goodsItem.getPrice() + "");

		if(goodsItem.getImageUrl() != null) {
			ImageLoader2.display(ivImg, goodsItem.getImageUrl(), true);
		}
	}

	/**
	 * With isSent true it opens the progress dialog and locks the button while the request runs.
	 * With false it puts failureMsg in the dialog, or the success text with the item price when
	 * failureMsg is null, and keeps the dialog up until the timer fires.
	 */
	private void showApplyResult(boolean isSent,String failureMsg){
		if (isSent) {
			showProgress("提交申请中");
			btnSubmit.setEnabled(false);
			btnSubmit.setText("正在申请");
		} else {
			if(failureMsg != null) {
				updateProgressMessage(failureMsg);
			} else {
				updateProgressMessage("申请成功，等待审核，学币-" + goodsItem.getPrice());
			}
			// 等待几秒再进入兑换记录
			(new Timer()).schedule(new TimerTask() {

				@Override
				public void run() {
					// Timer tasks run on the timer's own thread, so the dialog and activity calls
					// are posted back to the UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dismissProgress();
							startActivity(new Intent(ConvertGoodsActivity.this, MallActivity.class)
							.putExtra("HAS_HISTORY", false)
							.putExtra("TARGET_URL", LejentUtils.BASE_URL+"/get_mall_record/"));
							finish();
						}
					});
				}
			}, DELAY_MS);

		}
	}

	/**
	 * A null field or one holding only whitespace counts as not filled.
	 */
	private boolean isFilled(EditText editText) {
		if(editText == null || editText.getText().toString().trim().equals("")) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns true only when name, phone and QQ are filled, plus the address for type 1 items. It
	 * always adds exactly one entry to list: the prompt with each missing label appended, for
	 * example the prompt followed by 姓名 and QQ when those two are empty. The caller shows
	 * list.get(0) only when the result is false.
	 */
	private boolean checkRequiredFields(ArrayList<String> list) {
		boolean isComplete = true;
		StringBuilder sb = new StringBuilder();

		sb.append("请将以下信息补充完整：");
		if (!isFilled(etName)) {
			sb.append(" 姓名 ");
			isComplete = false;
		}
		if (!isFilled(etPhone)) {
			sb.append(" 电话 ");
			isComplete = false;
		}
		if (!isFilled(etQQ)) {
			sb.append(" QQ ");
			isComplete = false;
		}
		// 如果是实物
		if (goodsItem.getType() == 1) {
			if (!isFilled(etAddress)) {
				sb.append(" 收货地址 ");
				isComplete = false;
			}
		}
		list.add(sb.toString());
		return isComplete;
	}
	
	private long lastClickTime = 0;
	/**
	 * Used by both the click debounce and the two result timers.
	 */
	private static final long DELAY_MS = 2000L;

	private void initViews(){
		etName = (EditText) findViewById(R.id.etConvertGoodsName);
		etPhone = (EditText) findViewById(R.id.etConvertGoodsPhone);
		etQQ = (EditText) findViewById(R.id.etConvertGoodsQQ);
		etAddress = (EditText) findViewById(R.id.etConvertGoodsAddress);
		etComment = (EditText) findViewById(R.id.etConvertGoodsCommons);
		llAddress = (LinearLayout) findViewById(R.id.llConvertGoodsAddress);
		tvName = (TextView) findViewById(R.id.tvConvertGoodsName);
		tvDetails = (TextView) findViewById(R.id.tvConvertGoodsDetails);
		tvPrice = (TextView) findViewById(R.id.tvConvertGoodsPrice);
		ivImg = (ImageView) findViewById(R.id.ivConvertGoodsImg);
		btnSubmit = (Button) findViewById(R.id.btnConvertGoodsSubmit);
	}

	/**
	 * Called only after showApplyResult(true, null) has opened the dialog whose text it changes.
	 */
	private void showApplyFailure(){
		updateProgressMessage("申请失败！请稍后重试");
		// 等待几秒后对话框消失，恢复可点击状态
		(new java.util.Timer()).schedule(new java.util.TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();
						btnSubmit.setEnabled(true);
						btnSubmit.setText("申请兑换");
					}
				});
			}
		}, DELAY_MS);
	}
	
	/**
	 * Accepts a click only if at least DELAY_MS has passed since the last accepted one, and
	 * rejected clicks leave lastClickTime unchanged. Example: after a click accepted at 10000 ms,
	 * a click at 11500 is rejected (1500 < 2000) and one at 12000 is accepted.
	 */
	private boolean isClickAllowed(){
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastClickTime >= DELAY_MS) {
			lastClickTime = currentTime;
			return true;
		} else {
			return false;
		}
	}
	
	private void setupForm(){
		String qq = UserInfo.getInstance().getQQ();
		// A non-numeric or null QQ makes the parse throw; it is only logged and the field stays
		// empty. A numeric value such as 007 is shown as 7.
		try {
			etQQ.setText(Integer.parseInt(qq) + "");
		} catch(Exception e) {
			LogUtil.e("ConvertGoodsActivity", "qq error: " + e.toString());
		}
		etPhone.setText(UserInfo.getInstance().getTelephone());

		// Type 1 items show the address block and types 2 and 3 hide it; any other type keeps the
		// layout's own visibility.
		switch (goodsItem.getType()) {
		case 1:
			llAddress.setVisibility(View.VISIBLE);
			break;
		case 2:
		case 3:
			llAddress.setVisibility(View.GONE);
			break;
		default:
		}

		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isClickAllowed()) {
					ArrayList<String> list = new ArrayList<String>();
					boolean isComplete = checkRequiredFields(list);
					if (!isComplete) {
						String tip = list.get(0);
						ToastUtil.show(tip);
					} else {
						int userId = UserInfo.getInstance().getUserId();
						int goodsId = goodsItem.getId();
						String telephone = etPhone.getText().toString();
						String qq = etQQ.getText().toString();
						String userName = etName.getText().toString();
						String address = etAddress.getText().toString();
						String note = etComment.getText().toString();

						showApplyResult(true,null);

						Map<String,String> params = new HashMap<String, String>();
						params.put("user_id", String.valueOf(userId));
						params.put("goods_id", String.valueOf(goodsId));
						params.put("telephone", telephone);
						params.put("qq", qq);
						params.put("user_name", userName);
						params.put("address", address);
						params.put("note", note);
						
						NetworkManager2.getInstance().mallExchange(params, new ApiCallback<String>() {
							
							@Override
							public void onError(VolleyError e) {
								LogUtil.d(ConvertGoodsActivity.class.getSimpleName(),"mallExchange request ERROR");
								showApplyFailure();
							}
							
							@Override
							public void onSuccess(String result) {
								// 重新获取用户信息
								new UserInfoTask().fetchUserInfo();
								// The user info refresh and RESULT_OK happen on every successful
								// response, whatever the body says.
								setResult(Activity.RESULT_OK);
								// A body containing Timeout sends the user to the record page with
								// a network warning. Only a parsed status of 0 counts as success;
								// anything else takes the failure path that re-enables the button.
								if (!TextUtils.isEmpty(result) && result.contains("Timeout")) {
									showApplyResult(false,"网络异常，请在网络良好情况查看“我的物品”");
								} else if(!TextUtils.isEmpty(result) && ResultCodeParser.getStatus(result) == 0) {
									showApplyResult(false,null);
								} else {
									showApplyFailure();
								}
							}
						});
					}
				}
			}
		});
	}
}
