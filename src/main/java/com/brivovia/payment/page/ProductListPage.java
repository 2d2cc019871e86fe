/*
 * Builds a payment page that lists the product catalog, sorted by product type, and hands the
 * tapped product on to another page. createContent builds the header, a title and an empty
 * ListView held in productList, so it has to run before onCreateView and onAttach, which both use
 * that field. onCreateView loads and sorts the products, attaches ProductAdapter and fixes the
 * list height to fit every row. ProductAdapter builds rows with createItemView and finds their
 * text views by two fixed view ids. The click listener from onAttach puts the chosen Product into
 * the page arguments and sends page message 10010.
 */
package com.brivovia.payment.page;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.resource.style.DrawableFactory;
import com.brivovia.payment.resource.style.LayoutDimens;
import com.brivovia.payment.resource.style.PayColors;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.api.ProductCatalog;
import com.brivovia.payment.sdk.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProductListPage extends BasePage{

    ListView productList;
	/**
	 * Shared by the adapter and the click listener, so a list position is always an index into
	 * this list.
	 */
	List<Product> products;
	/**
	 * These ids are set on the row text views in createItemView and looked up again in getView, so
	 * both places must use the same values.
	 */
	private int nameViewId = 10007001;
	private int priceViewId = 10007002;
	private String pageName = "ProductListPage";
	/**
	 * Unscaled row height; PaymentUtils.scale turns it into pixels for the screen width, both for
	 * each row and for the list height total.
	 */
	private int itemHeight = 80;
	
	public ProductListPage(){
		exitTag=pageName;
		pageId=10007;
	}

	
	/**
	 * Makes the ListView tall enough for all rows, which suits a list placed inside another
	 * layout. The height is count times the scaled itemHeight plus one divider between each pair
	 * of rows: 4 products with a scaled row of 120 give 480 plus three divider heights. It returns
	 * unchanged when no adapter is set.
	 */
	public void setListHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int count=listAdapter.getCount();
		for (int i = 0; i < count; i++){
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			// every row has the fixed item height, not its measured one
			totalHeight += PaymentUtils.scale(itemHeight, screenWidth);
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}
	
	
	@Override
	protected void bindTitle(TextView title) {
		title.setText(LanguageLoader.getString("productListPageTitleTxt"));
	}

	@Override
	protected View createContent(Context context) {

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		LinearLayout listLayout = new LinearLayout(context);
		listLayout.setLayoutParams(lp);
		listLayout.setOrientation(LinearLayout.VERTICAL);

		// Falls back to the localized default name when the arguments have no "app_name".
		String gameName = this.getArguments().getString("app_name");
		if(gameName==null)
		    gameName=LanguageLoader.getString("templeRun");
		listLayout.addView(ViewBuilder.buildMessageView(context, gameName));
		

		LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				PaymentUtils.scale(60, screenWidth));
		lpTitle.setMargins(0, PaymentUtils.scale(LayoutDimens.getTopMargin(screenWidth), screenWidth), 0,
				PaymentUtils.scale(5, screenWidth));
		TextView title = new TextView(context);
		title.setText(LanguageLoader.getString("chooseItemTxt"));
		title.setLayoutParams(lpTitle);
		title.setTextColor(PayColors.textColor);
		title.setTextSize(17);
    	title.setPadding(PaymentUtils.scale(40, screenWidth), 0, 0, 0);
    	title.setBackgroundColor(PayColors.titleBackgroundColor);
    	title.setGravity(Gravity.CENTER_VERTICAL);
		listLayout.addView(title);

		LinearLayout.LayoutParams lp_list = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		productList = new ListView(context);
		productList.setLayoutParams(lp_list);
	    // No divider is drawn; the 3-unit top and bottom margins in createItemView space the rows
	    // instead.
	    productList.setDivider(null);
		listLayout.addView(productList);
		return listLayout;
	}
	

	
	@Override
	protected void onAttach(Context context) {
		productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A failure while logging is printed and swallowed, so the selection still goes on
				// to the message below.
				try {
	                Logger.logActionDetail(pageName, "Select Product", "pid="
	                            + products.get(position).getId());
                } catch (Exception e) {
	                e.printStackTrace();
                }
				// Reuses this page's own argument bundle, so entries such as "app_name" travel
				// with the product. Product must be Serializable for putSerializable.
				Bundle args = getArguments();
				args.putSerializable("productInfo", products.get(position));
				// Sends message code 10010 with the bundle and this page's pageId.
				sendPageMessage(10010, args, pageId);

			}
		});
		
	}

	@Override
	protected void onCreateView(Context context) {
		// A null catalog becomes an empty list, so the adapter reports zero rows.
		products = ProductCatalog.getProducts();
		if (products == null) {
			products = new ArrayList<Product>();
		}
		// Sorts in place by ascending type, so type 1 items come before type 2 items.
		// Collections.sort is stable, so products of the same type keep their catalog order.
		Collections.sort(products, new Comparator<Product>() {
		    
            @Override
            public int compare(Product lhs, Product rhs) {
                return compareProducts(lhs, rhs);
            }
		    
		    public int compareProducts(Product product1, Product product2) {
		        return product1.getType()-product2.getType();
		    }

		});
		ProductAdapter productAdapter = new ProductAdapter();
		productList.setAdapter(productAdapter);
		// Runs after the adapter is set, because setListHeight reads the row count from it.
		setListHeight(productList);
		productList.scrollTo(0, 0);
	}

	@Override
	public void onResume(Context context) {

	}

	/**
	 * Reads the products field directly, so that field must be filled before the list asks for
	 * rows.
	 */
	class ProductAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return products.size();
		}

		@Override
		public Object getItem(int position) {
			return products.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is built and its views are cached in a ViewHolder tag; a recycled row
			// reuses the cached views.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = createItemView(context);
				viewHolder = new ViewHolder();
				viewHolder.nameView = (TextView) convertView.findViewById(nameViewId);
				viewHolder.priceView = (TextView) convertView.findViewById(priceViewId);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Product product = products.get(position);
			// Type 1 shows the name with a right-aligned price. Other types hide the name and show
			// a left-aligned rate. Both branches set visibility and gravity because a recycled row
			// still holds the previous row's state.
			if(product.getType()==1){
				viewHolder.nameView.setVisibility(View.VISIBLE);
				viewHolder.priceView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			}else{
				viewHolder.nameView.setVisibility(View.GONE);
				viewHolder.priceView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			}
			viewHolder.nameView.setText(product.getName());
            if (products.get(position).getType() == 1) {
                viewHolder.priceView.setText(product.getPrice() + " " + product.getCurrencyId());
            } else {
                // For example, currency "USD", rate 100 and name "Gems" give "1 USD=100 Gems".
                viewHolder.priceView.setText("1 "+product.getCurrencyId() + "=" + product.getRate() + " "
                        + product.getName());
            }
			return convertView;
		}
	}

	class ViewHolder {
		TextView nameView;
		TextView priceView;
	}
	

	/**
	 * Each row is a vertical wrapper with a fixed scaled height. It holds a horizontal strip with
	 * the name, the price and an arrow icon, and the strip has a pressed-state background.
	 */
	public LinearLayout createItemView(Context context) {
		AbsListView.LayoutParams listItemLp = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout itemLayout = new LinearLayout(context);
		itemLayout.setLayoutParams(listItemLp);
		itemLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp.setMargins(0, PaymentUtils.scale(3, screenWidth), 0, PaymentUtils.scale(3, screenWidth));
		LinearLayout listItemLayout = new LinearLayout(context);
		listItemLayout.setLayoutParams(lp);
		listItemLayout.setOrientation(LinearLayout.HORIZONTAL);
		listItemLayout.setGravity(Gravity.CENTER_VERTICAL);

		listItemLayout.setBackgroundDrawable(DrawableFactory.createStateDrawable(DrawableFactory.normalBackground(), DrawableFactory.pressedBackground()));

		int margin = PaymentUtils.scale(40, screenWidth);
		LayoutParams lp_name = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		lp_name.setMargins(margin, 0, 0, 0);
		TextView nameView = new TextView(context);
		nameView.setId(nameViewId);
		nameView.setLayoutParams(lp_name);
		nameView.setGravity(Gravity.CENTER_VERTICAL);
		nameView.setTextSize(17);
		nameView.setTextColor(PayColors.textColor);

		LayoutParams lp_price = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		// Weight 1 lets the price take the remaining width, so right gravity puts its text next to
		// the arrow.
		lp_price.weight = 1;
		lp_price.setMargins(PaymentUtils.scale(40, screenWidth), 0, 0, 0);
		TextView priceView = new TextView(context);
		priceView.setId(priceViewId);
		priceView.setLayoutParams(lp_price);
		priceView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		priceView.setTextSize(17);
		priceView.setTextColor(PayColors.priceTextColor);

		LayoutParams lp_icon = new LinearLayout.LayoutParams(PaymentUtils.scale(15, screenWidth), PaymentUtils.scale(25, screenWidth));
		lp_icon.setMargins(PaymentUtils.scale(25, screenWidth), 0, margin, 0);
		ImageView rightArrow = new ImageView(context);
		rightArrow.setScaleType(ImageView.ScaleType.CENTER_CROP);
		rightArrow.setImageDrawable(loadDrawable(context, "uc.9game.rightarrow.png"));
		rightArrow.setLayoutParams(lp_icon);

		listItemLayout.addView(nameView);
		listItemLayout.addView(priceView);
		listItemLayout.addView(rightArrow);

		// Changes the params object already attached to itemLayout, so every row gets the same
		// height that setListHeight adds up.
		listItemLp.height=PaymentUtils.scale(itemHeight, screenWidth);
		itemLayout.addView(listItemLayout);
		return itemLayout;
	}
	
	
	
}
