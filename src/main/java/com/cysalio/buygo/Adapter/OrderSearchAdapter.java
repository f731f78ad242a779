/*
 * Binds a JSON array of order rows to a list, inflating one row layout per entry and showing a
 * single placeholder row when the array is empty. getItemViewType sorts each row into a goods
 * order (type 0), an order posted by the signed-in user (type 1) or someone else's order (type 2).
 * getView uses that type plus the row's "status" string to pick the label and the one action
 * button left visible after goneAll hides the rest. Each button opens another screen, starts a
 * RongIM chat, or confirms and then posts a service call through Api.post. Successful calls either
 * patch the row in mJSONArray and redraw, or broadcast "freshenOrderMyBuy" for an outside reload,
 * and several buttons write the row's order details into static fields of Const that the screens
 * they open share.
 */
package com.cysalio.buygo.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.MainActivity;
import com.cysalio.buygo.activity.MatchingActivity;
import com.cysalio.buygo.activity.PayActivity;
import com.cysalio.buygo.activity.PayOtherActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.autolayout.AutoLinearLayout;

import countdownview.CountdownView;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.CSCustomServiceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSearchAdapter extends BaseAdapter {
	
	/**
	 * Created once from the context in the constructor and reused to inflate every new row.
	 */
	private LayoutInflater mInflater = null;
	private Context context;
	/**
	 * The live row list. setData and appendData replace it, deleteOrder replaces it with the array
	 * removeJSONArray returns, and the success handlers of sureGet, sureGetGood and sureBuy edit a
	 * row's status in place. getData hands out this same reference, so callers see those edits.
	 */
	private JSONArray mJSONArray;
	
	/**
	 * data must not be null, because getCount calls length() on it as soon as the list asks for
	 * its size.
	 */
	public OrderSearchAdapter( Context context, JSONArray data ) {
		this.context = context;
		this.mJSONArray = data;
		this.mInflater = LayoutInflater.from( this.context );
	}
	
	/**
	 * Replaces the whole list and redraws; rows of the old array are no longer reachable through
	 * this adapter.
	 */
	public void setData( JSONArray data ) {
		this.mJSONArray = data;
		this.notifyDataSetChanged();
	}
	
	public JSONArray getData( ) {
		return this.mJSONArray;
	}
	
	/**
	 * Concatenates the new page onto the current rows through CommonUtils.joinJSONArray. If that
	 * throws, the assignment never happens, so mJSONArray keeps its old value and the list is
	 * still redrawn.
	 */
	public void appendData( JSONArray data ) {
		try {
			this.mJSONArray = CommonUtils.joinJSONArray( this.mJSONArray, data );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// An empty array still reports one row so getView can draw the empty-state placeholder:
		// with 3 rows the count is 3, with 0 rows it is 1.
		return mJSONArray.length() == 0 ? 1 : mJSONArray.length();
	}

	@Override
	public Object getItem( int position ) {
		// Returns null when no JSON object can be read at position, which includes position 0 of
		// an empty array when the placeholder row is asked for.
		JSONObject jsonObject = null;
		try {
			jsonObject = mJSONArray.getJSONObject( position );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	@Override
	public int getItemViewType(int position) {
		try {
			// Type 0 is any row whose "type" is "GOODS". For every other row the poster's alias is
			// compared with the alias stored under "userinfor" in SharedPreferencesKit: equal
			// gives 1, different gives 2.
			if( mJSONArray.getJSONObject( position ).getString("type").equals("GOODS") ){
				return 0;
			}else{
				if( mJSONArray.getJSONObject( position ).getString("post_user_alias").equals(SharedPreferencesKit.getJsonObject(context, "userinfor").getString("alias")) ){
					return 1;
				}else{
					return 2;
				}
			}
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		// Reached only when a key or the row itself cannot be read, for example position 0 of an
		// empty array.
		return 3;
	}
	
	@Override
	public long getItemId( int position ) {
		return position;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent ) {
		ViewHolder holder = null;
		// Holder reuse: a new row inflates listitem_order and caches its child views in a
		// ViewHolder kept as the view's tag, so a recycled row skips the findViewById lookups.
		// Because rows are recycled, every visibility and listener below must be set again on each
		// call.
		if ( convertView == null ) {
			holder = new ViewHolder();
			// Inflated with a null parent, so the layout root's own layout parameters are not
			// resolved against the list.
			convertView = mInflater.inflate( R.layout.listitem_order, null );
			holder.mIvItemIcon = ( RoundedImageView ) convertView.findViewById( R.id.IvItemIcon );
			holder.mTvItemOrderState = (TextView) convertView.findViewById(R.id.TvItemOrderState);
			holder.mTvItemName = (TextView) convertView.findViewById(R.id.TvItemName);
			holder.mTvItemCount = (TextView) convertView.findViewById(R.id.TvItemCount);
			holder.mTvBuy = (TextView) convertView.findViewById(R.id.TvBuy);
			holder.mTvToPay = (TextView) convertView.findViewById(R.id.TvToPay);
			holder.mTvSure = (TextView) convertView.findViewById(R.id.TvSure);
			holder.mTvDated = (TextView) convertView.findViewById(R.id.TvDated);
			holder.mTvBuyHand = (TextView) convertView.findViewById(R.id.TvBuyHand);
			holder.mTvToIm = (TextView) convertView.findViewById(R.id.TvToIm);
			holder.mTvLookPrice = (TextView) convertView.findViewById(R.id.TvLookPrice);
			holder.mTvRsend = (TextView) convertView.findViewById(R.id.TvRsend);
			holder.mTvPayOther = (TextView) convertView.findViewById(R.id.TvPayOther);
			holder.mTvToPayGood = (TextView) convertView.findViewById(R.id.TvToPayGood);
			holder.mTvSureGood = (TextView) convertView.findViewById(R.id.TvSureGood);
			holder.mCvTime = (CountdownView) convertView.findViewById(R.id.CvTime);
			holder.mTvRsend3 = (TextView) convertView.findViewById(R.id.TvRsend3);
			holder.mTvTime = (TextView) convertView.findViewById(R.id.TvTime);
			holder.mTvRsend2 = (TextView) convertView.findViewById(R.id.TvRsend2);
			holder.mTvWaitPrice = (TextView) convertView.findViewById(R.id.TvWaitPrice);
			holder.mTvDeleteOrderGood = (TextView) convertView.findViewById(R.id.TvDeleteOrderGood);
			holder.mTvToImGood = (TextView) convertView.findViewById(R.id.TvToImGood);
			holder.mLlayNormal = (AutoLinearLayout) convertView.findViewById( R.id.LlayNormal );
			holder.mLlayEmpty = (LinearLayout) convertView.findViewById( R.id.LlayEmpty );
			holder.mIvEmpty = (ImageView) convertView.findViewById( R.id.IvEmpty );
			holder.mTvToImTask = (TextView) convertView.findViewById( R.id.TvToImTask );
			holder.mTvSureBuy = (TextView) convertView.findViewById( R.id.TvSureBuy );
			holder.mTvDeleteOrder = (TextView) convertView.findViewById( R.id.TvDeleteOrder );
			holder.mTvOtherPrice = (TextView) convertView.findViewById( R.id.TvOtherPrice );
			holder.mTvSendGood = (TextView) convertView.findViewById( R.id.TvSendGood );

			convertView.setTag( holder );
		} else {
			holder = ( ViewHolder ) convertView.getTag();
		}
		
		// With no data the row becomes the placeholder: the normal layout is hidden and the
		// search_no image is shown.
		if( mJSONArray.length() == 0 ) {
			holder.mLlayEmpty.setVisibility( View.VISIBLE );
			holder.mLlayNormal.setVisibility( View.GONE );
			holder.mIvEmpty.setImageResource( R.mipmap.search_no );
			// Setting a listener makes the placeholder clickable, so a tap on it is taken by this
			// empty handler and does nothing.
			holder.mLlayEmpty.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {						
				}
			} );			
		} else {
			holder.mLlayEmpty.setVisibility( View.GONE );
			holder.mLlayNormal.setVisibility( View.VISIBLE );
			// Every lookup below re-reads mJSONArray at position, so the row always reflects the
			// current array, including statuses patched in place by the success handlers.
			try {				
				
				holder.mTvItemName.setText(mJSONArray.getJSONObject( position ).getString("product_name"));
				holder.mTvItemCount.setText(mJSONArray.getJSONObject( position ).getString("purchase_quantity"));
				
				// ImageLoader loads picture_url asynchronously into the icon view of this,
				// possibly recycled, row.
				ImageLoader.getInstance().displayImage(mJSONArray.getJSONObject( position ).getString("picture_url"), holder.mIvItemIcon);

				// Goods rows: the label shows fixed text and the counterpart alias view is hidden;
				// each status then shows one action, such as the pay button for WAIT_PAY or the
				// delete button for CLOSED.
				if( getItemViewType(position) == 0 ){
					holder.mTvBuy.setText("自营");
					holder.mTvBuyHand.setVisibility(View.GONE);
					if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_PAY") ){
						holder.mTvItemOrderState.setText(R.string.waitpay);
						// goneAll runs before each single button is shown, so a recycled row does
						// not keep a button from the status it displayed before.
						goneAll(holder);
						holder.mTvToPayGood.setVisibility(View.VISIBLE);
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_DELIVER") ){
						holder.mTvItemOrderState.setText("待发货");
						goneAll(holder);
						holder.mTvToImGood.setVisibility(View.VISIBLE);
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_RECEIVE") ){
						holder.mTvItemOrderState.setText(R.string.receiptgood);
						goneAll(holder);
						holder.mTvSureGood.setVisibility(View.VISIBLE);
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("DONE") ){
						holder.mTvItemOrderState.setText(R.string.mis_action_done);
						goneAll(holder);
						holder.mTvToImGood.setVisibility(View.VISIBLE);
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("CLOSED") ){
						holder.mTvItemOrderState.setText("交易关闭");
						goneAll(holder);
						holder.mTvDeleteOrderGood.setVisibility(View.VISIBLE);
					}
				}else if( getItemViewType(position) == 1 ){
					holder.mTvBuy.setText("买手:");
					holder.mTvBuyHand.setVisibility(View.VISIBLE);
					if( mJSONArray.getJSONObject( position ).getString("buyer_user_alias").equals("") ){
						holder.mTvBuyHand.setText("--");
					}else{
						holder.mTvBuyHand.setText(mJSONArray.getJSONObject( position ).getString("buyer_user_alias"));
					}
					// WAIT_REPORT_COMMISSION and WAIT_TALK both run a countdown to a deadline
					// derived from create_time; the statuses after them each show one label and
					// one action.
					if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_REPORT_COMMISSION") ){
						holder.mTvItemOrderState.setText("待抢单");
						goneAll(holder);
						// the order stays open for 12 hours after creation
						long time = (mJSONArray.getJSONObject( position ).getLong("create_time") + 43200L) * 1000L - System.currentTimeMillis();
						
						if( time > 0 ){//有效
							holder.mTvWaitPrice.setVisibility( View.VISIBLE );
							holder.mCvTime.setVisibility(View.VISIBLE);
							// When the countdown reaches zero the whole list is redrawn; on that
							// pass time is no longer positive, so this row switches to the expired
							// text and its republish button.
							holder.mCvTime.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
								@Override
								public void onEnd(CountdownView cv) {
									notifyDataSetChanged();
								}
							});
							holder.mCvTime.start(time);
						}else{
							// Expired WAIT_REPORT_COMMISSION rows offer mTvRsend2, while expired
							// WAIT_TALK rows below offer mTvRsend3; both confirm and then call
							// ReSend.
							holder.mTvTime.setText("已过期");
							holder.mTvTime.setVisibility(View.VISIBLE);
							holder.mTvRsend2.setVisibility(View.VISIBLE);
						}
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_TALK") ){
						holder.mTvItemOrderState.setText("待抢单");
						goneAll(holder);
						long time = (mJSONArray.getJSONObject( position ).getLong("create_time") + 43200L) * 1000L - System.currentTimeMillis();
						// The view-offers button is shown for WAIT_TALK whether or not the
						// deadline has passed, because it is made visible before the time check.
						holder.mTvLookPrice.setVisibility( View.VISIBLE );
						
						if( time > 0 ){//有效
							holder.mCvTime.setVisibility(View.VISIBLE);
							holder.mCvTime.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
								@Override
								public void onEnd(CountdownView cv) {
									notifyDataSetChanged();
								}
							});
							holder.mCvTime.start(time);
						}else{
							holder.mTvTime.setText("已过期");
							holder.mTvTime.setVisibility(View.VISIBLE);
							holder.mTvRsend3.setVisibility(View.VISIBLE);
						}
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("TALKING") ){
						holder.mTvItemOrderState.setText("聊一聊");
						goneAll(holder);
						holder.mTvToIm.setVisibility(View.VISIBLE);
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("TALK_CANCELED") ){
						holder.mTvItemOrderState.setText("对话取消");
						goneAll(holder);
						holder.mTvRsend.setVisibility(View.VISIBLE);
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("CANCELED") ){
						holder.mTvItemOrderState.setText("订单取消");
						goneAll(holder);
						holder.mTvRsend.setVisibility(View.VISIBLE);
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("APPLYING_FOR_CANCEL") ){
						holder.mTvItemOrderState.setText("订单取消中");
						goneAll(holder);
						holder.mTvToIm.setVisibility(View.VISIBLE);
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_PAY_COMMISSION") ){
						holder.mTvItemOrderState.setText("待付跑腿费");
						goneAll(holder);
						holder.mTvToPay.setVisibility(View.VISIBLE);
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_PURCHASE") ){
						holder.mTvItemOrderState.setText("购物中");
						goneAll(holder);
						holder.mTvToIm.setVisibility(View.VISIBLE);
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_PAY_REMAIN_MONEY") ){
						holder.mTvItemOrderState.setText("待付余款");
						goneAll(holder);
						holder.mTvPayOther.setVisibility( View.VISIBLE );
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_DELIVER") ){
						holder.mTvItemOrderState.setText("待发货");
						goneAll(holder);
						holder.mTvToIm.setVisibility(View.VISIBLE);
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_RECEIVE") ){
						holder.mTvItemOrderState.setText("待收货");
						goneAll(holder);
						holder.mTvSure.setVisibility(View.VISIBLE);
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("DONE") ){
						holder.mTvItemOrderState.setText("完成");
						goneAll(holder);
						holder.mTvToIm.setVisibility(View.VISIBLE);
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_CUSTOMER_SERVICE") ){
						holder.mTvItemOrderState.setText("订单取消中");
						goneAll(holder);
						holder.mTvToIm.setVisibility(View.VISIBLE);
					}
				}else{
					holder.mTvBuy.setText("买家:");
					holder.mTvBuyHand.setVisibility(View.VISIBLE);
					if( mJSONArray.getJSONObject( position ).getString("post_user_alias").equals("") ){
						holder.mTvBuyHand.setText("--");
					}else{
						holder.mTvBuyHand.setText(mJSONArray.getJSONObject( position ).getString("post_user_alias"));
					}
					// For someone else's order the two waiting statuses show the label with no
					// action, TALKING offers purchase confirmation, and six of the later statuses
					// offer the task chat through mTvToImTask.
					if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_REPORT_COMMISSION") || mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_TALK")){
						holder.mTvItemOrderState.setText("待抢单");
						goneAll(holder);
					}
					else if( mJSONArray.getJSONObject( position ).getString("status").equals("TALKING") ){
						holder.mTvItemOrderState.setText("聊一聊");
						goneAll(holder);
						// A successful purchase confirmation sets this row to WAIT_PAY_COMMISSION
						// locally (see sureBuy), so the next bind lands in that branch.
						holder.mTvSureBuy.setVisibility(View.VISIBLE);
					}else if( mJSONArray.getJSONObject( position ).getString("status").equals("TALK_CANCELED") ){
						holder.mTvItemOrderState.setText("对话取消");
						goneAll(holder);
						holder.mTvDeleteOrder.setVisibility(View.VISIBLE);
					}
					else if( mJSONArray.getJSONObject( position ).getString("status").equals("APPLYING_FOR_CANCEL") ){
						holder.mTvItemOrderState.setText("订单取消中");
						goneAll(holder);
						holder.mTvToImTask.setVisibility(View.VISIBLE);
					}
					else if( mJSONArray.getJSONObject( position ).getString("status").equals("CANCELED") ){
						holder.mTvItemOrderState.setText("订单取消");
						goneAll(holder);
						holder.mTvDeleteOrder.setVisibility(View.VISIBLE);
					}
					else if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_PAY_COMMISSION") ){
						holder.mTvItemOrderState.setText("待付跑腿费");
						goneAll(holder);
						holder.mTvToImTask.setVisibility(View.VISIBLE);
					}
					else if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_PURCHASE") ){
						holder.mTvItemOrderState.setText("购物中");
						goneAll(holder);
					}
					else if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_PAY_REMAIN_MONEY") ){
						holder.mTvItemOrderState.setText("待付余款");
						goneAll(holder);
						holder.mTvToImTask.setVisibility(View.VISIBLE);
					}
					else if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_DELIVER") ){
						holder.mTvItemOrderState.setText("待发货");
						goneAll(holder);
						holder.mTvSendGood.setVisibility(View.VISIBLE);
					}
					else if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_RECEIVE") ){
						holder.mTvItemOrderState.setText("待收货");
						goneAll(holder);
						holder.mTvToImTask.setVisibility(View.VISIBLE);
					}
					else if( mJSONArray.getJSONObject( position ).getString("status").equals("DONE") ){
						holder.mTvItemOrderState.setText("完成");
						goneAll(holder);
						holder.mTvToImTask.setVisibility(View.VISIBLE);
					}
					else if( mJSONArray.getJSONObject( position ).getString("status").equals("WAIT_CUSTOMER_SERVICE") ){
						holder.mTvItemOrderState.setText("订单取消");
						goneAll(holder);
						holder.mTvToImTask.setVisibility(View.VISIBLE);
					}
				}

				// Listeners are reattached to every button on each bind, visible or not, each
				// capturing this call's position; only the buttons made visible above can be
				// tapped.
				holder.mTvSure.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Receipt confirmation goes through a dialog; only the positive button
						// calls sureGet.
						AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
						builder.setMessage( "确认收货吗？") ;
						builder.setTitle( "提示" ) ;
						builder.setPositiveButton( "确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog , int which) {
								dialog.dismiss() ;
								sureGet( position ) ;
							}
						} ) ;
						builder.setNegativeButton( "取消", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog , int which) {
								dialog.dismiss() ;
							}
						});
						builder.create() .show();
					}
				});
				
				// Remaining-balance payment: tribe_id, product name and order id go into Const's
				// static fields with order type 0 and PAYFROM 2, and should_pay_remain_money
				// travels as the money extra. A missing key throws before startActivity, so no
				// screen opens.
				holder.mTvPayOther.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,PayOtherActivity.class);
						try {
							intent.putExtra("reqOrderId",mJSONArray.getJSONObject(position).getString("order_id"));
							Const.GROUPNAME = mJSONArray.getJSONObject(position).getString("tribe_id");
							Const.PRODUCTNAME = mJSONArray.getJSONObject(position).getString("product_name");
							Const.REQURE_ORDER_ID = mJSONArray.getJSONObject(position).getString("order_id");
							Const.REQURE_ORDER_YYPE = 0;
							intent.putExtra("money",mJSONArray.getJSONObject(position).getString("should_pay_remain_money"));
							Const.PAYFROM = 2;
							context.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				});
				
				// Opens the row's group chat, using tribe_id as the RongIM group id and the
				// product name as the title, after recording the order id and type 0 in Const.
				holder.mTvToIm.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						try {
							Const.REQURE_ORDER_ID = mJSONArray.getJSONObject(position).getString("order_id");
							Const.REQURE_ORDER_YYPE = 0;
							String groupId = mJSONArray.getJSONObject(position).getString("tribe_id");
							String title = mJSONArray.getJSONObject(position).getString("product_name");
							RongIM.getInstance().startGroupChat(context, groupId, title);
						} catch ( JSONException e ) {
							e.printStackTrace();
						}
					}
				});
				
				// Opens MatchingActivity with the order id, product name, quantity and region as
				// extras.
				holder.mTvLookPrice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,MatchingActivity.class);
						try {
							intent.putExtra("reqOrderId",mJSONArray.getJSONObject(position).getString("order_id"));
							intent.putExtra("name",mJSONArray.getJSONObject(position).getString("product_name"));
							intent.putExtra("count",mJSONArray.getJSONObject(position).getString("purchase_quantity"));
							intent.putExtra("location",mJSONArray.getJSONObject(position).getString("region"));
							context.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						
					}
				});
				
				holder.mTvRsend2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
						builder.setMessage( "确认重新发布吗？") ;
						builder.setTitle( "提示" ) ;
						builder.setPositiveButton( "确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog , int which) {
								dialog.dismiss() ;
								ReSend( position ) ;
							}
						} ) ;
						builder.setNegativeButton( "取消", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog , int which) {
								dialog.dismiss() ;
							}
						});
						builder.create() .show();
					}
				});
				
				holder.mTvRsend3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
						builder.setMessage( "确认重新发布吗？") ;
						builder.setTitle( "提示" ) ;
						builder.setPositiveButton( "确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog , int which) {
								dialog.dismiss() ;
								ReSend(position) ;
							}
						} ) ;
						builder.setNegativeButton( "取消", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog , int which) {
								dialog.dismiss() ;
							}
						});
						builder.create() .show();
					}
				});
				
				// This dialog's message differs from those of mTvRsend2 and mTvRsend3, but all
				// three confirm into the same ReSend call.
				holder.mTvRsend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
						builder.setMessage( "确认一键重发吗？") ;
						builder.setTitle( "提示" ) ;
						builder.setPositiveButton( "确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog , int which) {
								dialog.dismiss() ;
								ReSend( position ) ;
							}
						} ) ;
						builder.setNegativeButton( "取消", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog , int which) {
								dialog.dismiss() ;
							}
						});
						builder.create() .show();
					}
				});
				
				// Commission payment also uses PayOtherActivity; it differs from the
				// remaining-balance button by the fixed comOfferId extra and by sending
				// should_pay_commission as the amount.
				holder.mTvToPay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,PayOtherActivity.class);
						try {
							Const.GROUPNAME = mJSONArray.getJSONObject(position).getString("tribe_id");
							Const.PRODUCTNAME = mJSONArray.getJSONObject(position).getString("product_name");
							Const.REQURE_ORDER_ID = mJSONArray.getJSONObject(position).getString("order_id");
							Const.REQURE_ORDER_YYPE = 0;
							intent.putExtra("comOfferId","comoff");
							intent.putExtra("reqOrderId",mJSONArray.getJSONObject(position).getString("order_id"));
							intent.putExtra("money",mJSONArray.getJSONObject(position).getString("should_pay_commission"));
							Const.PAYFROM = 2;
							context.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
				// Goods payment goes to PayActivity with orderId and should_pay_money, and sets
				// PAYFROM to 4 instead of the 2 used by the other pay buttons.
				holder.mTvToPayGood.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,PayActivity.class);
						try {
							intent.putExtra("orderId",mJSONArray.getJSONObject(position).getString("order_id"));
							intent.putExtra("money",mJSONArray.getJSONObject(position).getString("should_pay_money"));
							Const.PAYFROM = 4;
							context.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
				holder.mTvDeleteOrderGood.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
						builder.setMessage( "确认删除吗？") ;
						builder.setTitle( "提示" ) ;
						builder.setPositiveButton( "确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog , int which) {
								dialog.dismiss() ;
								deleteOrderGood( position ) ;
							}
						} ) ;
						builder.setNegativeButton( "取消", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog , int which) {
								dialog.dismiss() ;
							}
						});
						builder.create() .show();
					}
				});
				
				// Goods receipt is confirmed with no dialog, unlike mTvSure.
				holder.mTvSureGood.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sureGetGood( position );
					}
				});
				
				holder.mTvToImGood.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens a customer-service chat only when RongIM.getInstance returns an
						// instance; otherwise the tap does nothing.
						if( RongIM.getInstance() != null ){
							CSCustomServiceInfo csInfo = new CSCustomServiceInfo.Builder()
							.nickName("融云")
							.build();
							RongIM.getInstance().startCustomerServiceChat(context,"YOUR_CUSTOMER_SERVICE_ID","在线客服", csInfo);
						}
					}
				});
				
				// Same group chat as mTvToIm, but it records order type 1 in Const instead of 0;
				// this is the chat button shown on rows of type 2.
				holder.mTvToImTask.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						try {
							String groupId = mJSONArray.getJSONObject(position).getString("tribe_id");
							String title = mJSONArray.getJSONObject(position).getString("product_name");
							Const.REQURE_ORDER_ID = mJSONArray.getJSONObject(position).getString("order_id");
							Const.REQURE_ORDER_YYPE = 1;
							RongIM.getInstance().startGroupChat( context, groupId, title );
						} catch ( JSONException e ) {
							e.printStackTrace();
						}
					}
				});
				
				holder.mTvSureBuy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
						builder.setMessage( "确认购买吗？") ;
						builder.setTitle( "提示" ) ;
						builder.setPositiveButton( "确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog , int which) {
								dialog.dismiss() ;
								sureBuy(position) ;
							}
						} ) ;
						builder.setNegativeButton( "取消", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog , int which) {
								dialog.dismiss() ;
							}
						});
						builder.create() .show();
					}
				});
				
				// Deleting a non-goods order asks for confirmation first, then calls deleteOrder.
				holder.mTvDeleteOrder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
						builder.setMessage( "确认删除吗？") ;
						builder.setTitle( "提示" ) ;
						builder.setPositiveButton( "确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog , int which) {
								dialog.dismiss() ;
								deleteOrder(position) ;
							}
						} ) ;
						builder.setNegativeButton( "取消", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog , int which) {
								dialog.dismiss() ;
							}
						});
						builder.create() .show();
					}
				});
				
			 } catch ( JSONException e ) {
				// A missing key ends this row's binding here; the exception is only printed, and
				// the row keeps whatever was already set on it.
				e.printStackTrace();
			 }
		 }
		
		return convertView;
	}
	
	/**
	 * Hides every action and time view; callers then show the one view their status needs. Any new
	 * action view added to the row layout has to be hidden here too, or a recycled row can show it
	 * under the wrong status.
	 */
	private void goneAll( ViewHolder holder ) {
		holder.mTvTime.setVisibility( View.GONE );
		holder.mTvRsend2.setVisibility( View.GONE );
		holder.mTvRsend3.setVisibility( View.GONE );
		holder.mTvWaitPrice.setVisibility( View.GONE );
		holder.mCvTime.setVisibility(View.GONE);
		holder.mTvToPay.setVisibility(View.GONE);
		holder.mTvSure.setVisibility(View.GONE);
		holder.mTvDated.setVisibility(View.GONE);
		holder.mTvToIm.setVisibility(View.GONE);
		holder.mTvLookPrice.setVisibility(View.GONE);
		holder.mTvRsend.setVisibility(View.GONE);
		holder.mTvPayOther.setVisibility(View.GONE);
		holder.mTvToPayGood.setVisibility(View.GONE);
		holder.mTvSureGood.setVisibility(View.GONE);
		holder.mTvDeleteOrderGood.setVisibility(View.GONE);
		holder.mTvToImGood.setVisibility(View.GONE);
		holder.mTvToImTask.setVisibility(View.GONE);
		holder.mTvOtherPrice.setVisibility( View.GONE );
		holder.mTvSendGood.setVisibility( View.GONE );
		holder.mTvSureBuy.setVisibility( View.GONE );
		holder.mTvDeleteOrder.setVisibility( View.GONE );
	}
	
	/**
	 * Posts Goods_Order.ConfirmReceipt for the goods order at position with the stored user id. On
	 * result code 0 the row's status is set to DONE in place and the list redraws, so the row
	 * shows its DONE state without a reload; any other code shows the server's message.
	 */
	private void sureGetGood( final int position ) {
		
		ApiParam param = ApiParam.create();
		param.addParam("service","Goods_Order.ConfirmReceipt");
		try {
			String userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
			param.addParam("userId", userId);
			param.addParam("orderId",mJSONArray.getJSONObject(position).getString("order_id"));
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		// A failure shows its message, and the row keeps its current status.
		Api.post("", param, new ApiCallback( context,true ) {
			@Override
			public void handleFailure( Exception e, String msg ) {
				ToastKit.showShort(context, msg);
			}

			@Override
			public void handleSuccess( ApiResult result ) {
				if( result.getCode() == 0 ){
					try {
						mJSONArray.getJSONObject(position).put("status", "DONE");
						notifyDataSetChanged();
					} catch ( JSONException e ) {
						e.printStackTrace();
					}
				}else{
					ToastKit.showShort(context, result.getMsg());
				}
			}
		}, context);
		
	}
	
	/**
	 * Posts Goods_Order.Delete; on success it leaves mJSONArray alone and broadcasts
	 * "freshenOrderMyBuy" so a registered receiver can reload the list.
	 */
	private void deleteOrderGood( final int position ) {
		
		ApiParam param = ApiParam.create();
		param.addParam("service","Goods_Order.Delete");
		try {
			String userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
			param.addParam("userId", userId);
			param.addParam("orderId",mJSONArray.getJSONObject(position).getString("order_id"));
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		Api.post("", param, new ApiCallback( context,true ) {
			@Override
			public void handleFailure( Exception e, String msg ) {
				ToastKit.showShort(context, msg);
			}

			@Override
			public void handleSuccess( ApiResult result ) {
				if( result.getCode() == 0 ){
					Intent intent = new Intent("freshenOrderMyBuy");
					context.sendBroadcast(intent);
				}else{
					ToastKit.showShort(context, result.getMsg());
				}
			}
		}, context);
	}
	
	/**
	 * Asks the server through Req_Order.ReConnectIM for the given order, and opens the group chat
	 * with the passed group id and title only when the result code is 0.
	 */
	private void reconnection( String reqOrderId, final String groupId, final String title ) {
		ApiParam param = ApiParam.create();
		param.addParam("service","Req_Order.ReConnectIM");
		try {
			String userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
			param.addParam("userId", userId);
			param.addParam("reqOrderId", reqOrderId);
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		
		Api.post("", param, new ApiCallback( context ) {
			@Override
			public void handleFailure( Exception e, String msg ) {
				ToastKit.showShort(context, msg);
			}

			@Override
			public void handleSuccess( ApiResult result ) {
				if( result.getCode() == 0 ){
					RongIM.getInstance().startGroupChat(context, groupId, title);
				}else{
					ToastKit.showShort(context, result.getMsg());
				}
			}
		}, context);
	}
	
	/**
	 * Posts Req_Order.ReCreate for the row's order id; success sends the same "freshenOrderMyBuy"
	 * broadcast as deleteOrderGood instead of editing the row.
	 */
	private void ReSend( final int position ) {
		ApiParam param = ApiParam.create();
		param.addParam("service","Req_Order.ReCreate");
		try {
			String userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
			param.addParam("userId", userId);
			param.addParam("reqOrderId",mJSONArray.getJSONObject(position).getString("order_id"));
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		Api.post("", param, new ApiCallback( context ) {
			@Override
			public void handleFailure( Exception e, String msg ) {
				ToastKit.showShort(context, msg);
			}

			@Override
			public void handleSuccess( ApiResult result ) {
				if( result.getCode() == 0 ){
					Intent intent = new Intent("freshenOrderMyBuy");
					context.sendBroadcast(intent);
				}else{
					ToastKit.showShort(context, result.getMsg());
				}
			}
		}, context);
	}
	
	/**
	 * Non-goods counterpart of sureGetGood: posts Req_Order.ConfirmReceipt with reqOrderId and, on
	 * code 0, sets the row's status to DONE in place.
	 */
	private void sureGet( final int position ) {
		
		ApiParam param = ApiParam.create();
		param.addParam("service","Req_Order.ConfirmReceipt");
		try {
			String userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
			param.addParam("userId", userId);
			param.addParam("reqOrderId",mJSONArray.getJSONObject(position).getString("order_id"));
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		Api.post("", param, new ApiCallback( context,true ) {
			@Override
			public void handleFailure( Exception e, String msg ) {
				ToastKit.showShort(context, msg);
			}

			@Override
			public void handleSuccess( ApiResult result ) {
				if( result.getCode() == 0 ){
					try {
						mJSONArray.getJSONObject(position).put("status", "DONE");
						notifyDataSetChanged();
					} catch ( JSONException e ) {
						e.printStackTrace();
					}
				}else{
					ToastKit.showShort(context, result.getMsg());
				}
			}
		}, context);
		
	}
	
	/**
	 * Deletes a non-goods order on the server, then drops it from mJSONArray and from
	 * MainActivity's task message list.
	 */
	private void deleteOrder( final int position ) {
		
		ApiParam param = ApiParam.create();
		param.addParam("service","Req_Order.Delete");
		// The row object is captured before the request so the success handler can find it again
		// by order_id even if the array changed while the request was pending. optJSONObject gives
		// null instead of throwing for a bad position.
		final JSONObject row = mJSONArray.optJSONObject(position);
		try {
			String userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
			param.addParam("userId", userId);
			param.addParam("reqOrderId",mJSONArray.getJSONObject(position).getString("order_id"));
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		Api.post("", param, new ApiCallback( context ) {
			@Override
			public void handleFailure( Exception e, String msg ) {
				ToastKit.showShort(context, msg);
			}

			@Override
			public void handleSuccess( ApiResult result ) {
				if( result.getCode() == 0 ){
					// Looks the order up again by its order_id; a null row or an index below zero
					// means it is gone and nothing is removed. If an earlier row was deleted in
					// the meantime and this order moved from index 5 to 4, current is 4.
					int current = row == null ? -1 : CommonUtils.indexOf(mJSONArray, "order_id", row.optString("order_id"));
					if( current < 0 ) return;
					// removeIM must run before the removal because it reads the order_id at
					// current from mJSONArray; after removal that index holds the next row.
					removeIM(current);
					try {
						mJSONArray = CommonUtils.removeJSONArray(mJSONArray, current);
						notifyDataSetChanged();
					} catch ( JSONException e ) {
						e.printStackTrace();
					}
				}else{
					ToastKit.showShort(context, result.getMsg());
				}
			}
		}, context);
		
	}
	
	/**
	 * Scans MainActivity.myTaskMessageJSONArray for the first entry whose requirement_order_id
	 * equals the order_id of the row at position, removes it, broadcasts "imFreshen" and stops. An
	 * unreadable entry is skipped, and nothing is broadcast when no entry matches.
	 */
	private void removeIM( int position ){
		
		for( int i = 0; i < MainActivity.myTaskMessageJSONArray.length(); i++ ){
			try {
				if( MainActivity.myTaskMessageJSONArray.getJSONObject(i).getString("requirement_order_id").equals(mJSONArray.getJSONObject(position).getString("order_id")) ){
					MainActivity.myTaskMessageJSONArray = CommonUtils.removeJSONArray(MainActivity.myTaskMessageJSONArray, i);
					Intent intent = new Intent("imFreshen");
					context.sendBroadcast(intent);
					// Only the first match is removed; returning here also keeps the loop from
					// going on after the array has shrunk.
					return;
				}
			} catch ( JSONException e ) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Posts Req_Order.InformPayCommission; on code 0 the row's status becomes WAIT_PAY_COMMISSION
	 * in place, so for a type 2 row the redraw shows mTvToImTask instead of mTvSureBuy.
	 */
	private void sureBuy( final int position ) {
		ApiParam param = ApiParam.create();
		param.addParam("service","Req_Order.InformPayCommission");
		try {
			String userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
			param.addParam("userId", userId);
			param.addParam("reqOrderId",mJSONArray.getJSONObject(position).getString("order_id"));
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		Api.post("", param, new ApiCallback( context,true ) {
			@Override
			public void handleFailure( Exception e, String msg ) {
				ToastKit.showShort(context, msg);
			}

			@Override
			public void handleSuccess( ApiResult result ) {
				if( result.getCode() == 0 ){
					try {
						mJSONArray.getJSONObject(position).put("status", "WAIT_PAY_COMMISSION");
						notifyDataSetChanged();
					} catch ( JSONException e ) {
						e.printStackTrace();
					}
				}else{
					ToastKit.showShort(context, result.getMsg());
				}
			}
		}, context);
	}
	
	/**
	 * Holds one row's child views, looked up once when the row is inflated; getView stores it as
	 * the view's tag and reads it back for recycled rows.
	 */
	static class ViewHolder {
		public RoundedImageView mIvItemIcon;
		public TextView mTvItemOrderState;
		public TextView mTvItemName;
		public TextView mTvItemCount;
		public TextView mTvBuy;
		public TextView mTvToPay;
		public TextView mTvSure;
		public TextView mTvDated;
		public TextView mTvBuyHand;
		public TextView mTvToIm;
		public TextView mTvLookPrice;
		public TextView mTvRsend;
		public TextView mTvPayOther;
		public TextView mTvToPayGood;
		public TextView mTvSureGood;
		public CountdownView mCvTime;
		public TextView mTvRsend3;
		public TextView mTvTime;
		public TextView mTvRsend2;
		public TextView mTvWaitPrice;
		public TextView mTvDeleteOrderGood;
		public TextView mTvToImGood;
		public AutoLinearLayout mLlayNormal;
		public LinearLayout mLlayEmpty;
		public ImageView mIvEmpty;
		public TextView mTvToImTask;
		public TextView mTvSureBuy;
		public TextView mTvDeleteOrder;
		public TextView mTvOtherPrice;
		public TextView mTvSendGood;
	}
}
