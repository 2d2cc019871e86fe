/*
 * Shows a product for purchase and places a payment order for it, then hands the order details to
 * the next page. createContent reads the product and settings from the page arguments;
 * variable-amount products (type 2) also get a sorted grid of preset amount buttons and a decimal
 * input. The buy button checks the amount, writes it into the product as its price, shows a
 * progress dialog and creates the order on a ThreadPool thread. The worker stores the reply in
 * orderResult and posts a message to handler, which dismisses the dialog and either shows an error
 * or sends page message 10011. The selectingAmount flag links button taps with the input's text
 * watcher, which onAttach adds only after createContent has built amountInput.
 */
package com.brivovia.payment.page;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.device.ProgressDialogFactory;
import com.brivovia.payment.device.ThreadPool;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.api.WapOrderCreate;
import com.brivovia.payment.sdk.codes.PaymentChannel;
import com.brivovia.payment.sdk.codes.ProductType;
import com.brivovia.payment.sdk.codes.WapOrderResponse;
import com.brivovia.payment.sdk.dialog.DialogFactory;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.resource.style.DrawableFactory;
import com.brivovia.payment.resource.style.LayoutDimens;
import com.brivovia.payment.resource.style.PayColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PaymentWallPayPage extends BasePage {
	private EditText					amountInput;
	private LinearLayout				amountButtonsLayout;
	/**
	 * Each amount button gets the id buttonIdBase plus its index in the sorted amountList, so
	 * highlightAmountButton can find it by id; for example, the third button (index 2) gets
	 * 1000002.
	 */
	private static int					buttonIdBase	=1000000;
	/**
	 * This is the number of amount buttons left after zero amounts are removed, and it bounds the
	 * id scan in highlightAmountButton.
	 */
	private	int							amountCount;
	private Product product;
	// set when the input text is changed by tapping an amount button
	private boolean selectingAmount=false;
	private String logTag="PaymentWallPayPage";
	private ProgressDialog progressDialog;
	/**
	 * The worker thread posts these codes to handler, which runs them on the handler's looper
	 * thread.
	 */
	private final int MSG_SHOW_MESSAGE=5,MSG_ORDER_CREATED=6;
	/**
	 * The worker thread writes this before it sends MSG_ORDER_CREATED, so handler reads the
	 * finished reply when it builds the next page's bundle.
	 */
	WapOrderResponse orderResult;
	/**
	 * These are the "pay_type" argument values; they choose both the title key and the payment
	 * channel name, and any other value leaves both empty.
	 */
	private final int PAY_TYPE_GOOGLE_WALLET=2,PAY_TYPE_PAYMENTWALL=3,PAY_TYPE_TEST=4;
	/**
	 * Each dialog is built on first use and reused afterwards.
	 */
	private Dialog amountTipsDialog,invalidMoneyDialog;
	private String titleKey="";
	
	/**
	 * 最小和最大充值金额
	 */
	private ArrayList<String> minAndMaxValues;
	/**
	 * This holds the "amt_list" argument with zero amounts removed, sorted by numeric value.
	 */
	private ArrayList<String>amountList;
	/**
	 * 充值大于最大金额或小于最小金额的提示
	 */
	private String rangeHint;

	/**
	 * pageId 10004 is sent as the sender id when this page forwards the order to page 10011.
	 */
	public PaymentWallPayPage() {
		super();
		exitTag="PaymentWallPayPage";
		pageId=10004;
	}

	@Override
	protected void onCreateView(Context context) {
		
	}

	@Override
	protected void bindTitle(TextView titleView) {
		// The three checks are independent; if none matches, titleKey stays empty, and handler
		// later reuses that key for "pay_title".
		if(getArguments().getInt("pay_type")==PAY_TYPE_PAYMENTWALL){
			titleKey="bankCardPayTitleTxt";
		}
		if(getArguments().getInt("pay_type")==PAY_TYPE_GOOGLE_WALLET){
			titleKey="googleWalletTitleTxt";
		}
		if(getArguments().getInt("pay_type")==PAY_TYPE_TEST){
			titleKey="menuBrivoViaTestPayTxt";
		}
		titleView.setText(LanguageLoader.getString(titleKey));
	}


	@Override
	protected View createContent(Context context) {
		RelativeLayout.LayoutParams contentLayoutParams=new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		LinearLayout contentLayout=new LinearLayout(context);
		contentLayout.setLayoutParams(contentLayoutParams);
		contentLayout.setGravity(Gravity.CENTER);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		Bundle data=getArguments();	
		if (data!=null) {
			// The arguments must carry a serialized Product under "productInfo"; without it, page
			// creation fails at once.
			product=(Product)data.getSerializable("productInfo");
			if (product==null) {
				throw new RuntimeException("No Product Selected");
			}
			// A type 1 product shows one price row with name, price and currency, while a type 2
			// product shows only the app-name message and then gets the amount section.
			if (product.getType()==1   ){
				contentLayout.addView(ViewBuilder.buildPriceRow(context, data.getString("app_name"), product.getName(), product.getPrice()+" "+product.getCurrencyId()));
			}
			if (product.getType()==2   ){
				contentLayout.addView(ViewBuilder.buildMessageView(context, data.getString("app_name")));
			}
		}
		// Only type 2 builds the amount section, so amountInput and amountButtonsLayout stay null
		// for other types; the buy handler and onAttach test amountInput for null to tell the two
		// cases apart.
		if (product.getType()==2   )
		contentLayout.addView(createAmountLayout(context));
		contentLayout.addView(createBuyButtonLayout(context));
		return contentLayout;
	}
	
	private LinearLayout createAmountLayout(Context context) {	
		LayoutParams mainLayoutParams=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// All sizes go through PaymentUtils.scale with screenWidth, so spacing follows the screen
		// width.
		mainLayoutParams.setMargins(0, PaymentUtils.scale(LayoutDimens.getTopMargin(screenWidth), screenWidth), 0, PaymentUtils.scale(10,screenWidth));
		LinearLayout mainLayout=new LinearLayout(context);
		mainLayout.setLayoutParams(mainLayoutParams);
		mainLayout.setGravity(Gravity.CENTER_VERTICAL);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundDrawable(DrawableFactory.normalBackground());
		
		LinearLayout.LayoutParams contentLayoutParams=new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		int marginLeftRight=PaymentUtils.scale(30, screenWidth);
		contentLayoutParams.setMargins(marginLeftRight, PaymentUtils.scale(15,screenWidth), 
				marginLeftRight, PaymentUtils.scale(15,screenWidth));
		LinearLayout contentLayout=new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(contentLayoutParams);

		if (product==null) {
			throw new RuntimeException("No Product Selected");
		}
		if (product.getType()==2   )
		contentLayout.addView(createAmountTitleView(context));
		if (product.getType()==2   )
		contentLayout.addView(createRateView(context));
		if (product.getType()==2   )
			contentLayout.addView(createAmountButtonsView(context));
		
		LayoutParams amountInputTitleParams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		TextView amountInputTitle=new TextView(context);
		amountInputTitle.setText(LanguageLoader.getString("amountInputTitleTxt")+"("+product.getCurrencyId()+")");
		amountInputTitle.setTextSize(17.0F);
		amountInputTitle.setTextColor(PayColors.TITLE_TEXT);
		amountInputTitle.setLayoutParams(amountInputTitleParams);
		
		LayoutParams inputParams=new LayoutParams(LayoutParams.MATCH_PARENT, PaymentUtils.scale(70,screenWidth));
		amountInput=new EditText(context);
		inputParams.setMargins(0, PaymentUtils.scale(15,screenWidth),0,0);
		amountInput.setLayoutParams(inputParams);
		amountInput.setBackgroundDrawable(
				DrawableFactory.createBorderedDrawable(PayColors.BACKGROUND, PayColors.INPUT_TEXT, 
						2, 4));
		amountInput.setHintTextColor(PayColors.INPUT_TEXT);
		amountInput.setTextSize(17.0F);
		amountInput.setTextColor(PayColors.INPUT_TEXT);
		// When the "minAndMaxValue" list has entries, index 0 is read as the minimum and index 1
		// as the maximum; for example, ["10","500"] gives rangeHint "(10-500)", which is added to
		// the input hint and to the invalid-amount dialog.
		minAndMaxValues=new ArrayList<String>();
		if(getArguments().getStringArrayList("minAndMaxValue")!=null){
			minAndMaxValues.addAll(getArguments().getStringArrayList("minAndMaxValue"));
		}
		if(minAndMaxValues.size()>0){
			rangeHint="("+minAndMaxValues.get(0)+"-"+minAndMaxValues.get(1)+")";
			amountInput.setHint(LanguageLoader.getString("orderInputHint")+rangeHint);
		}else{
			rangeHint="";
			amountInput.setHint(LanguageLoader.getString("orderInputHint"));
		}
		amountInput.setPadding(PaymentUtils.scale(20,screenWidth), 0, 0, 0);
		amountInput.setGravity(Gravity.CENTER_VERTICAL);
		// Typing is limited to digits and the decimal point; the text watcher added in onAttach
		// caps the number of decimal places.
		amountInput.setKeyListener(new NumberKeyListener() {
			 
	            @Override
	            protected char[] getAcceptedChars() {
	                return new char[] {'1','2','3','4','5','6','7','8','9','0','.'};
	            }
	 
	            @Override
	            public int getInputType() {
	                return InputType.TYPE_NUMBER_FLAG_DECIMAL;
	            }
	        });
		// The title and input are built for every type but attached only for type 2.
		if (product.getType()==2   ){
			contentLayout.addView(amountInputTitle);
			contentLayout.addView(amountInput);
		}
		mainLayout.addView(contentLayout);
		return mainLayout;
	}
	
	private View createAmountTitleView(Context context) {
		LayoutParams amountTitleParams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		TextView amountTitle=new TextView(context);
		amountTitle.setText(LanguageLoader.getString("chooseAmountTitle")+"("+product.getCurrencyId()+")");
		amountTitle.setTextSize(17.0F);
		amountTitle.setTextColor(PayColors.TITLE_TEXT);
		amountTitle.setLayoutParams(amountTitleParams);
		return amountTitle;
	}
	
	private View createRateView(Context context) {
		LayoutParams amountTitleParams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		TextView rate=new TextView(context);
		rate.setText("1"+product.getCurrencyId()+" = "+product.getRate()+ product.getName());
		rate.setTextSize(17.0F);
		rate.setTextColor(PayColors.ACCENT);
		rate.setLayoutParams(amountTitleParams);
		return rate;
	}
	
	private View createAmountButtonsView(Context context){
		LayoutParams  amountButtonsParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);  
		amountButtonsParams.setMargins(0, PaymentUtils.scale(15,screenWidth), 0, PaymentUtils.scale(15,screenWidth));
		amountButtonsLayout=new LinearLayout(context);  
		amountButtonsLayout.setLayoutParams(amountButtonsParams);
		amountButtonsLayout.setOrientation(LinearLayout.VERTICAL);
		
		LayoutParams  buttonLineParams=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);  
		buttonLineParams.setMargins(0,PaymentUtils.scale(5,screenWidth),0,PaymentUtils.scale(5,screenWidth));
		amountList=new ArrayList<String>();
		if(getArguments().getStringArrayList("amt_list")!=null){
			amountList.addAll(getArguments().getStringArrayList("amt_list"));
		}
		// After a removal, i-- keeps the index on the element that moved into the freed slot, so
		// two zeros in a row are both removed; Double.valueOf throws on a non-numeric entry.
		for(int i=0;i<amountList.size();i++){
			if(Double.valueOf(amountList.get(i))==0){
				amountList.remove(i);
				i--;
			}
		}
		// Sorting compares parsed numbers, not strings, so "20" comes before "100".
		Collections.sort(amountList,new Comparator<String>(){
			@Override
			public int compare(String value1, String value2){
				return Double.valueOf(value1).compareTo(Double.valueOf(value2));
			}
		});
		
		amountCount=amountList.size();
		// Buttons are laid out three per row, with the row count rounded up; for example, 7
		// amounts give 7/3+1 = 3 rows.
		int amountLineCount =(amountCount%3==0)?(amountCount/3):(amountCount/3+1);
		for(int i=0;i<amountLineCount;i++ )
		{   
			LinearLayout amountButtonsLine=new LinearLayout(context);
			amountButtonsLine.setLayoutParams(buttonLineParams);
			amountButtonsLine.setOrientation(LinearLayout.HORIZONTAL);
			// Cells past the last amount get empty spacers with the same weight, so a short last
			// row keeps its buttons the same width as the full rows.
			for(int j=0;j<3;j++)
			{
				LayoutParams amountButtonParams=new LayoutParams(LayoutParams.MATCH_PARENT,PaymentUtils.scale(60,screenWidth));
				amountButtonParams.setMargins(3, 0, 3, 0);  
				amountButtonParams.weight=1; 
				
				if(3*i+j<amountCount)
				{
					if(Double.valueOf(amountList.get(3*i+j))!=0){
						Button amountButton=new Button(context);
						// The id uses the same index the button's text is taken from, which
						// matches the k loop in highlightAmountButton.
						amountButton.setId(buttonIdBase + 3*i+j);
						amountButton.setLayoutParams(amountButtonParams);
						amountButton.setText(""+amountList.get(3*i+j));
						amountButton.setBackgroundDrawable(
								DrawableFactory.createBorderedDrawable(PayColors.BACKGROUND,PayColors.ACCENT, 
										2, 4));
						amountButton.setTextColor(PayColors.ACCENT);
						amountButton.setTextSize(17.0F);
						amountButton.setGravity(Gravity.CENTER);
						amountButton.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view) {
								highlightAmountButton(amountButtonsLayout,view.getId());
							}
						});
						amountButtonsLine.addView(amountButton); 
					}
				}
				else
				{
					LinearLayout emptyView=new LinearLayout(context);
					emptyView.setLayoutParams(amountButtonParams);	
					amountButtonsLine.addView(emptyView); 
				}
			}
			amountButtonsLayout.addView(amountButtonsLine);
		}
		return amountButtonsLayout;
	}
	
	/**
	 * 按键点亮
	 * @param layout
	 * @param buttonId
	 */
	private void highlightAmountButton(View layout,int buttonId){
		// The loop visits ids buttonIdBase to buttonIdBase+amountCount-1 and fills only the
		// matching button; passing -1 matches none, so every button goes back to the outlined
		// style.
		for(int k=0;k<amountCount;k++)
		{
			int id=buttonIdBase+k;
			Button button=(Button)layout.findViewById(id);
			if(id==buttonId)
			{
				// The flag is set before setText so the text watcher's onTextChanged knows the
				// change came from a tap and keeps the highlight instead of clearing it.
				selectingAmount=true;
				button.setBackgroundDrawable(DrawableFactory.createBorderedDrawable(PayColors.ACCENT, PayColors.ACCENT, 2, 4));
				button.setTextColor(PayColors.BACKGROUND);
				amountInput.setText(""+button.getText());
			}
			else
			{
				button.setBackgroundDrawable(
						DrawableFactory.createBorderedDrawable(PayColors.BACKGROUND, PayColors.ACCENT, 
								2, 4));
				button.setTextColor(PayColors.ACCENT);
			}
		}
	}
	
	/**
	 * The Handler is bound to the looper of the thread that builds the page, so dismissing
	 * dialogs, showing errors and moving to another page run there rather than on the worker
	 * thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_MESSAGE:				
				if (progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			
					// msg.obj holds either the fixed key "orderCreatintgFailTips" or the server's
					// error code, and showError turns both into text.
					showError(msg.obj.toString());
				break;
			case MSG_ORDER_CREATED:
				if (progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The order fields are added to this page's own arguments bundle, which is then
				// forwarded whole as message 10011, so the next page also receives the original
				// arguments.
				Bundle bundle=getArguments();
				bundle.putString("pay_title", LanguageLoader.getString(titleKey));
				bundle.putString("order_time", orderResult.getOrderInfo().getOrderTime());
				bundle.putString("ext_info", product.getExtInfo()==null?"":product.getExtInfo());
				
				bundle.putString("pay_url", orderResult.getOrderInfo().getPayUrl());
				bundle.putString("trade_id", orderResult.getOrderInfo().getTradeId());
				sendPageMessage(10011,bundle,pageId);
				
				break;
			}
		}
	};
	
	private void showSelectAmountTips() {
		// On repeated taps the same dialog is shown again, and the isShowing check keeps a second
		// copy from stacking.
		if (amountTipsDialog==null) {
			amountTipsDialog=DialogFactory.showMessageDialog(context, screenWidth, LanguageLoader.getString("tips"), LanguageLoader.getString("amountSelectTips"), LanguageLoader.getString("OkBtnTxt"), new Callback(){

				@Override
				public void dispatch(Object... params) {
					amountTipsDialog.dismiss();
				}});
		}
		if (!amountTipsDialog.isShowing()) {		
				amountTipsDialog.show();
		}
	}
	
	/**
	 * 下单金额非法时提示框，并显示金额范围
	 */
	private void showInvalidMoneyTips() {
		if (invalidMoneyDialog==null) {
			// The message text, including rangeHint, is fixed when the dialog is first built.
			invalidMoneyDialog=DialogFactory.showMessageDialog(context, screenWidth, LanguageLoader.getString("tips"),LanguageLoader.getString("moneyInvalidTips")+rangeHint, LanguageLoader.getString("OkBtnTxt"), new Callback(){

				@Override
				public void dispatch(Object... params) {
					invalidMoneyDialog.dismiss();
				}});
		}
		if (!invalidMoneyDialog.isShowing()) {		
				invalidMoneyDialog.show();
		}
	}
	
	private LinearLayout createBuyButtonLayout(Context context) {
		LayoutParams buttonParams=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(PaymentUtils.scale(30, screenWidth), 
				PaymentUtils.scale(10,screenWidth),
				PaymentUtils.scale(30, screenWidth), 
				PaymentUtils.scale(15,screenWidth));
		LinearLayout buttonLayout=new LinearLayout(context);
		buttonLayout.setLayoutParams(buttonParams);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		buttonLayout.setGravity(Gravity.CENTER);
		
		LayoutParams buyButtonParams=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buyButtonParams.setMargins(0, PaymentUtils.scale(10,screenWidth), 0, 0);
		Button button=new Button(context);
		button.setText(LanguageLoader.getString("buyBtnTxt"));
		button.setBackgroundDrawable(DrawableFactory.createStateDrawable(
				DrawableFactory.createRoundRectDrawable(PayColors.ACCENT, 
						PaymentUtils.scale(33,screenWidth)), 
				DrawableFactory.createRoundRectDrawable(-1338617, 
						PaymentUtils.scale(33,screenWidth))));
		button.setTextColor(Color.WHITE);
		button.setTextSize(18.5F);
		button.setLayoutParams(buyButtonParams);
		
		// The button width is set to 80% of the screen; measure(0,0) uses unspecified specs to get
		// its natural height, and the height used is the larger of that and scale(60); for
		// example, 48 measured against 60 required gives 60.
		button.setWidth((int) (screenWidth * 0.8));
		button.measure(0, 0);
		int buttonHeight = button.getMeasuredHeight();
		int theRequiredHeight = PaymentUtils.scale(60, screenWidth);
		if (buttonHeight<=theRequiredHeight) {
			buyButtonParams.height=theRequiredHeight;
		} else {
			buyButtonParams.height=buttonHeight;
		}
		
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// a fixed-price product (type 1) has no amount input: it is bought at its price
				if (amountInput!=null&&(amountInput.getText()==null||"".equalsIgnoreCase(amountInput.getText().toString()))){
					showSelectAmountTips();
					return;
				}
				// With no input (not type 2), the product's own price is the amount sent.
				String money=amountInput==null?product.getPrice():amountInput.getText().toString();
				try {
					String min=minAndMaxValues.get(0);
					String max=minAndMaxValues.get(1);
					// The amount must lie within [min, max] inclusive; for example, min 10 and max
					// 500 reject "600", because 600 compared to 500 is greater than zero.
					if (Double.valueOf(money).compareTo(Double.valueOf(max))>0||Double.valueOf(money).compareTo(Double.valueOf(min))<0) {
						showInvalidMoneyTips();
						return;
					}
				} catch (Exception e) {
					// no range configured or the amount is not a number: go on without the range check
				}
				// The product's price is replaced by the entered amount, so the order request and
				// any later error text use that value.
				product.setPrice(money);
				 
				// The progress dialog cannot be cancelled, so it stays up until handler dismisses
				// it on either outcome.
				if (progressDialog==null) {
					progressDialog=ProgressDialogFactory.createProgressDialog(PaymentWallPayPage.this.context, LanguageLoader.getString("progressDialogTxt"), LanguageLoader.getString("orderCreatintgTips"));
					progressDialog.setCancelable(false);
				}
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
				// The order request runs off the UI thread, and its results reach the views only
				// through handler messages.
				ThreadPool.execute(new Runnable(){
				 
					@Override
					public void run() {
						Bundle bundle=getArguments();
						String notifyUrl=bundle.getString("notify_url");
						String backUrl=bundle.getString("back_url");
						String attachInfo=bundle.getString("attach_info");
						String type="";
						if (bundle.getInt("pay_type")==PAY_TYPE_PAYMENTWALL) {
							type=PaymentChannel.PAYMENTWALL.name();
						}
						if (bundle.getInt("pay_type")==PAY_TYPE_GOOGLE_WALLET) {
							type=PaymentChannel.GOOGLEWALLET.name();
						}
						if (bundle.getInt("pay_type")==PAY_TYPE_TEST) {
							type=PaymentChannel.NINEGAMETEST.name();
						}
						// The product type int is passed as its decimal string, so type 2 becomes
						// ProductType.fromCode("2").
						orderResult=WapOrderCreate.createWapOrder(PaymentChannel.valueOf(type),
								product.getName(),
								product.getId(),
								ProductType.fromCode(Integer.toString(product.getType())),
								product.getPrice(),
								product.getRate(),
								bundle.getString("cp_order_id"),
								notifyUrl,
								backUrl,product.getCurrencyId(),attachInfo);
						Message msg;
						// There are three outcomes: a null reply gives the generic failure key, a
						// status other than "ok" (case ignored) gives the server error code, and
						// anything else counts as success.
						if (orderResult == null){
							msg = new Message();
							msg.what = MSG_SHOW_MESSAGE;
							msg.obj = "orderCreatintgFailTips";
							// The failure message is sent before logging, and each log call is
							// wrapped in its own try, so a logging error cannot hold back the
							// result.
							handler.sendMessage(msg);
							try {
								Logger.logActionDetail(logTag, "Place Order", "pt=301&rs=Fail&desc=Network Error Or Other Unknow Reason");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else if(!orderResult.getStatus().equalsIgnoreCase("ok")){
							msg = new Message();
							msg.what = MSG_SHOW_MESSAGE;
							msg.obj = orderResult.getErrorCode();
							handler.sendMessage(msg);
							try {
								String info=DialogFactory.getErrorMessage(orderResult.getErrorCode(), minAndMaxValues, product);
								Logger.logActionDetail(logTag, "Place Order", "pt=301&rs=Fail&desc="+info);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							try {
								Logger.logActionDetail(logTag, "Place Order", "pt=301&rs=Succ&desc="+orderResult.getOrderInfo().getTradeId());
								   
							} catch (Exception e) {
								e.printStackTrace();
							}
							// On success, the message is sent only after the trade id is logged;
							// handler then reads orderResult to build the next page's bundle.
							handler.sendEmptyMessage(MSG_ORDER_CREATED);
						}
					}});
				}
		});
		buttonLayout.addView(button);
		return buttonLayout;
	}
	
	private void showError(String errorCode){
		// The range list and product are passed so DialogFactory can use them when it builds the
		// message for the code.
		showErrorMessage(DialogFactory.getErrorMessage(errorCode,minAndMaxValues,product));
	}

	@Override
	protected void onAttach(Context context) {
		// This returns early when there is no amount input (not type 2); otherwise it relies on
		// createContent having already built amountInput.
		if (amountInput==null) {
			return;
		}
		amountInput.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable arg0) {
				// keep at most two digits after the decimal point
				String value = arg0.toString();
				// If the text has more than two digits after the point, the extra digits are
				// deleted; for example, "12.345" has its point at 2 and length 6, so 6-2=4≥3
				// deletes from 5 to 6, leaving "12.34".
				if(value.indexOf('.') != -1 && value.length() - value.indexOf('.') >= 3)
				{
					arg0.delete(value.indexOf('.') + 3, value.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// The flag covers only the single change made by setText in highlightAmountButton;
				// any typed change instead clears every button's highlight.
				if(selectingAmount)
				{
					selectingAmount=false;
				}
				else
				{
					highlightAmountButton(amountButtonsLayout, -1);
				}
				
			}});
	}

	@Override
	public boolean isBackBlocked() {
		// Back is always blocked when the page was opened from page 10010; otherwise the base
		// class decides.
		boolean back=true;
		if (fromPageId!=10010) {
			back=super.isBackBlocked();
		}
		return back;
	}

	@Override
	public void onResume(Context context) {
	}
	
	@Override
	protected void refreshLayout(LinearLayout footer) {
		// The footer back button is added only when the page was not opened from page 10010, which
		// matches the back blocking in isBackBlocked.
		if (fromPageId!=10010) {
			footer.removeAllViews();
			footer.addView(createBackButton(context));
		}
	}

}
