/*
 * Binds a JSONArray of purchase orders to list rows, drawing one order layout per row and a single
 * placeholder row when the array is empty. setData and appendData feed mJSONArray. getView reads
 * each order's type and status by position to choose a status label and the action views to show,
 * and it reattaches click handlers on every bind. Handlers read the same array when tapped and
 * either start payment, matching or chat screens, or post API requests after a confirmation
 * dialog. Successful receipt confirmations patch the row's status in place and redraw, while
 * delete and resend broadcast a refresh action instead. Payment and chat handlers also write order
 * details into static Const fields before starting their screen.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-row state outside the array. Every bound row and every click handler looks orders
 * up in mJSONArray by the position captured at bind time, so the array must stay aligned with what
 * the list currently shows.
 */
public class MyBuyListAdapter extends BaseAdapter {
    /**
     * Created once in the constructor from the supplied context and reused for every row
     * inflation.
     */
    private LayoutInflater mInflater = null;
    /**
     * Each element is an order JSONObject read by string keys such as type, status and order_id. A
     * missing key makes getString throw a JSONException, which the callers catch.
     */
    private JSONArray mJSONArray;
    /**
     * Used for inflation, dialogs, starting activities, broadcasts and API callbacks. Because
     * AlertDialog is built on it, it needs to be an Activity context.
     */
    private Context context;

    public MyBuyListAdapter(Context context, JSONArray array) {
        this.context = context;
        this.mJSONArray = array;
        mInflater = LayoutInflater.from(context);

    }

    /**
     * Swaps in the new array reference and redraws. Listeners on rows that are already bound keep
     * their old positions, which now index into the new array.
     */
    public void setData(JSONArray array) {
        this.mJSONArray = array;

        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own array, so a caller that edits it changes what rows show on the
     * next redraw.
     */
    public JSONArray getData() {
        return mJSONArray;
    }

    /**
     * Joins the next page onto the current orders through CommonUtils.joinJSONArray. If the join
     * throws, the old array stays and the list is still notified, so the redraw shows unchanged
     * data.
     */
    public void appendData(JSONArray array) {
        try {
            mJSONArray = CommonUtils.joinJSONArray(mJSONArray, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty array still reports one row so getView can draw the placeholder. For example, 0
        // orders gives a count of 1, and 3 orders gives 3.
        return mJSONArray.length() == 0 ? 1 : mJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        JSONObject jsonObject = null;
        try {
            jsonObject = mJSONArray.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public int getItemViewType(int position) {

        int p = 2;
        try {
            if (mJSONArray.getJSONObject(position).getString("type").equals("GOODS")) {
                p = 0;
            } else {
                p = 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return p;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        // On first use, inflates the order layout without a parent and looks up every child view
        // once, caching them in the holder stored as the view's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_mybuy_order, null);
            holder.mIvItemIcon = (RoundedImageView) convertView.findViewById(R.id.IvItemIcon);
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
            holder.mCvTime = (CountdownView) convertView.findViewById(R.id.CvTime);
            holder.mTvRsend3 = (TextView) convertView.findViewById(R.id.TvRsend3);
            holder.mTvTime = (TextView) convertView.findViewById(R.id.TvTime);
            holder.mTvRsend2 = (TextView) convertView.findViewById(R.id.TvRsend2);
            holder.mTvWaitPrice = (TextView) convertView.findViewById(R.id.TvWaitPrice);
            holder.mTvToPayGood = (TextView) convertView.findViewById(R.id.TvToPayGood);
            holder.mTvSureGood = (TextView) convertView.findViewById(R.id.TvSureGood);
            holder.mTvDeleteOrderGood = (TextView) convertView.findViewById(R.id.TvDeleteOrderGood);
            holder.mTvToImGood = (TextView) convertView.findViewById(R.id.TvToImGood);


            holder.mLlayNormal = (AutoLinearLayout) convertView.findViewById(R.id.LlayNormal);

            holder.mLlayEmpty = (LinearLayout) convertView.findViewById(R.id.LlayEmpty);
            convertView.setTag(holder);
        } else {
            // For a recycled row, reuses the cached child views instead of searching the hierarchy
            // again.
            holder = (ViewHolder) convertView.getTag();
        }
        // Empty array: the single row shows only the placeholder container and hides the order
        // container.
        if (mJSONArray.length() == 0) {
            holder.mLlayEmpty.setVisibility(View.VISIBLE);
            holder.mLlayNormal.setVisibility(View.GONE);
            // Setting even a no-op listener makes the placeholder clickable, so taps on it are
            // consumed there.
            holder.mLlayEmpty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        } else {
            // Shows the order container. Every field below is read fresh from the array at this
            // position.
            holder.mLlayEmpty.setVisibility(View.GONE);
            holder.mLlayNormal.setVisibility(View.VISIBLE);
            // A JSONException anywhere in this block skips the rest of it, including the listener
            // setup further down.
            try {
                holder.mTvItemName.setText(mJSONArray.getJSONObject(position).getString("product_name"));
                holder.mTvItemCount.setText(mJSONArray.getJSONObject(position).getString("purchase_quantity"));
                // Universal Image Loader fetches the picture URL and sets it into the rounded icon
                // asynchronously.
                ImageLoader.getInstance().displayImage(mJSONArray.getJSONObject(position).getString("picture_url"),
                        holder.mIvItemIcon);
                // GOODS orders put a fixed label in mTvBuy and hide the buyer alias. Each status
                // then clears all action views and shows exactly one: mTvToPayGood for WAIT_PAY,
                // mTvToImGood for WAIT_DELIVER and DONE, mTvSureGood for WAIT_RECEIVE, and
                // mTvDeleteOrderGood for CLOSED.
                if (mJSONArray.getJSONObject(position).getString("type").equals("GOODS")) {
                    holder.mTvBuy.setText("自营");
                    holder.mTvBuyHand.setVisibility(View.GONE);
                    if (mJSONArray.getJSONObject(position).getString("status").equals("WAIT_PAY")) {
                        holder.mTvItemOrderState.setText(R.string.waitpay);
                        // goneAll has to run before the single view is made visible; in the
                        // reverse order, the reset would hide it again.
                        goneAll(holder);
                        holder.mTvToPayGood.setVisibility(View.VISIBLE);

                    } else if (mJSONArray.getJSONObject(position).getString("status").equals("WAIT_DELIVER")) {
                        holder.mTvItemOrderState.setText("待发货");
                        goneAll(holder);
                        holder.mTvToImGood.setVisibility(View.VISIBLE);
                    } else if (mJSONArray.getJSONObject(position).getString("status").equals("WAIT_RECEIVE")) {
                        holder.mTvItemOrderState.setText(R.string.receiptgood);
                        goneAll(holder);
                        holder.mTvSureGood.setVisibility(View.VISIBLE);

                    } else if (mJSONArray.getJSONObject(position).getString("status").equals("DONE")) {
                        holder.mTvItemOrderState.setText(R.string.mis_action_done);
                        goneAll(holder);
                        holder.mTvToImGood.setVisibility(View.VISIBLE);

                    } else if (mJSONArray.getJSONObject(position).getString("status").equals("CLOSED")) {
                        holder.mTvItemOrderState.setText("交易关闭");
                        goneAll(holder);
                        holder.mTvDeleteOrderGood.setVisibility(View.VISIBLE);

                    }


                } else {
                    // For every other type, the buyer alias is shown, with "--" substituted when
                    // the alias is an empty string.
                    holder.mTvBuy.setText("买手:");
                    holder.mTvBuyHand.setVisibility(View.VISIBLE);
                    if (mJSONArray.getJSONObject(position).getString("buyer_user_alias").equals("")) {
                        holder.mTvBuyHand.setText("--");
                    } else {
                        holder.mTvBuyHand.setText(mJSONArray.getJSONObject(position).getString("buyer_user_alias"));
                    }
                    // While no one has taken the order, the row shows a live countdown to the
                    // deadline or, once it has passed, an expired text with a republish action.
                    if (mJSONArray.getJSONObject(position).getString("status").equals("WAIT_REPORT_COMMISSION")) {
                        holder.mTvItemOrderState.setText("待抢单");
                        goneAll(holder);
                        // orders expire 12 hours after creation
                        long revTime = (mJSONArray.getJSONObject(position).getLong("create_time") + 3600 * 12) * 1000;
                        long oldTime = System.currentTimeMillis();
                        // create_time is in seconds, so the deadline is converted to milliseconds
                        // before comparing it with the clock. For example, create_time 1,000,000
                        // gives a deadline of 1,043,200,000 ms. At a clock reading of
                        // 1,040,000,000 ms, time is 3,200,000 ms, about 53 minutes, so the
                        // countdown branch runs.
                        long time = revTime - oldTime;
                        if (time > 0) {
                            holder.mTvWaitPrice.setVisibility(View.VISIBLE);
                            holder.mCvTime.setVisibility(View.VISIBLE);
                            // When the countdown reaches zero, the list redraws. The recomputed
                            // time is then zero or negative, so the expired branch replaces the
                            // timer. The listener is replaced on each bind because the holder's
                            // view is reused.
                            holder.mCvTime.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
                                @Override
                                public void onEnd(CountdownView cv) {
                                    notifyDataSetChanged();

                                }
                            });
                            // The countdown restarts from the freshly computed remaining time on
                            // every bind, so redraws don't drift from the deadline.
                            holder.mCvTime.start(time);
                        } else {
                            holder.mTvTime.setText("已过期");
                            holder.mTvTime.setVisibility(View.VISIBLE);
                            holder.mTvRsend2.setVisibility(View.VISIBLE);
                        }

                    } else if (mJSONArray.getJSONObject(position).getString("status").equals("WAIT_TALK")) {
                        holder.mTvItemOrderState.setText("待抢单");
                        goneAll(holder);
                        long revTime = (mJSONArray.getJSONObject(position).getLong("create_time") + 3600 * 12) * 1000;
                        long oldTime = System.currentTimeMillis();
                        long time = revTime - oldTime;
                        holder.mTvLookPrice.setVisibility(View.VISIBLE);

                        if (time > 0) {
                            holder.mCvTime.setVisibility(View.VISIBLE);
                            holder.mCvTime.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
                                @Override
                                public void onEnd(CountdownView cv) {
                                    notifyDataSetChanged();

                                }
                            });
                            holder.mCvTime.start(time);
                        } else {
                            holder.mTvTime.setText("已过期");
                            holder.mTvTime.setVisibility(View.VISIBLE);
                            holder.mTvRsend3.setVisibility(View.VISIBLE);
                        }

                    } else if (mJSONArray.getJSONObject(position).getString("status").equals("TALKING")) {
                        holder.mTvItemOrderState.setText("聊一聊");
                        goneAll(holder);
                        holder.mTvToIm.setVisibility(View.VISIBLE);

                    } else if (mJSONArray.getJSONObject(position).getString("status").equals("TALK_CANCELED")) {
                        holder.mTvItemOrderState.setText("对话取消");
                        goneAll(holder);
                        holder.mTvRsend.setVisibility(View.VISIBLE);

                    } else if (mJSONArray.getJSONObject(position).getString("status").equals("CANCELED")) {
                        holder.mTvItemOrderState.setText("订单取消");
                        goneAll(holder);
                        holder.mTvRsend.setVisibility(View.VISIBLE);

                    } else if (mJSONArray.getJSONObject(position).getString("status").equals("APPLYING_FOR_CANCEL")) {
                        holder.mTvItemOrderState.setText("订单取消中");
                        goneAll(holder);
                        holder.mTvToIm.setVisibility(View.VISIBLE);

                    } else if (mJSONArray.getJSONObject(position).getString("status").equals("WAIT_PAY_COMMISSION")) {
                        holder.mTvItemOrderState.setText("待付跑腿费");
                        goneAll(holder);
                        holder.mTvToPay.setVisibility(View.VISIBLE);

                    } else if (mJSONArray.getJSONObject(position).getString("status").equals("WAIT_PURCHASE")) {
                        holder.mTvItemOrderState.setText("购物中");
                        goneAll(holder);
                        holder.mTvToIm.setVisibility(View.VISIBLE);

                    } else if (mJSONArray.getJSONObject(position).getString("status").equals("WAIT_PAY_REMAIN_MONEY")) {
                        holder.mTvItemOrderState.setText("待付余款");
                        goneAll(holder);
                        holder.mTvPayOther.setVisibility(View.VISIBLE);

                    } else if (mJSONArray.getJSONObject(position).getString("status").equals("WAIT_DELIVER")) {
                        holder.mTvItemOrderState.setText("待发货");
                        goneAll(holder);
                        holder.mTvToIm.setVisibility(View.VISIBLE);

                    } else if (mJSONArray.getJSONObject(position).getString("status").equals("WAIT_RECEIVE")) {
                        holder.mTvItemOrderState.setText("待收货");
                        goneAll(holder);
                        holder.mTvSure.setVisibility(View.VISIBLE);

                    } else if (mJSONArray.getJSONObject(position).getString("status").equals("DONE")) {
                        holder.mTvItemOrderState.setText("完成");
                        goneAll(holder);
                        holder.mTvToIm.setVisibility(View.VISIBLE);

                    } else if (mJSONArray.getJSONObject(position).getString("status").equals("WAIT_CUSTOMER_SERVICE")) {
                        holder.mTvItemOrderState.setText("订单取消中");
                        goneAll(holder);
                        holder.mTvToIm.setVisibility(View.VISIBLE);

                    }

                }
                // Listeners are attached to every action view whatever the status, and only the
                // visible one can be tapped. Confirming receipt asks first, then calls sureGet for
                // this row's position.
                holder.mTvSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setMessage("确认收货吗？");

                        builder.setTitle("提示");

                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The dialog is dismissed before the request starts, so the
                                // progress of the call isn't hidden behind it.
                                sureGet(position);
                            }
                        });

                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();

                    }
                });
                // Pays the remaining money. Tribe id, product name and order id are written into
                // Const, with order type 0 and PAYFROM 2, before startActivity. The order id and
                // should_pay_remain_money also travel as extras.
                holder.mTvPayOther.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PayOtherActivity.class);
                        try {
                            intent.putExtra("reqOrderId", mJSONArray.getJSONObject(position).getString("order_id"));
                            Const.GROUPNAME =mJSONArray.getJSONObject(position).getString("tribe_id");
                            Const.PRODUCTNAME =mJSONArray.getJSONObject(position).getString("product_name");
                            Const.REQURE_ORDER_ID =mJSONArray.getJSONObject(position).getString("order_id");
                            Const.REQURE_ORDER_YYPE = 0;
                            intent.putExtra("money", mJSONArray.getJSONObject(position).getString("should_pay_remain_money"));
                            Const.PAYFROM=2;
                            context.startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Marks this order in Const, then opens the RongIM group chat named by tribe_id
                // with the product name as its title. No server call comes before it, unlike
                // reconnection.
                holder.mTvToIm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        try {
                            Const.REQURE_ORDER_ID = mJSONArray.getJSONObject(position).getString("order_id");
                            Const.REQURE_ORDER_YYPE = 0;
                            String groupId = mJSONArray.getJSONObject(position).getString("tribe_id");
                            String title = mJSONArray.getJSONObject(position).getString("product_name");
                            RongIM.getInstance().startGroupChat(context, groupId, title);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Opens the matching screen with the order id, name, quantity and region taken
                // from this order.
                holder.mTvLookPrice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, MatchingActivity.class);
                        try {
                            intent.putExtra("reqOrderId", mJSONArray.getJSONObject(position).getString("order_id"));
                            intent.putExtra("name", mJSONArray.getJSONObject(position).getString("product_name"));
                            intent.putExtra("count", mJSONArray.getJSONObject(position).getString("purchase_quantity"));
                            intent.putExtra("location", mJSONArray.getJSONObject(position).getString("region"));
                            context.startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // mTvRsend3, mTvRsend2 and mTvRsend all confirm and then call ReSend for this
                // position. Only their prompt text differs.
                holder.mTvRsend3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setMessage("确认重新发布吗？");

                        builder.setTitle("提示");

                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ReSend(position);
                            }
                        });

                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                });
                // Republish action for an expired WAIT_REPORT_COMMISSION order.
                holder.mTvRsend2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setMessage("确认重新发布吗？");

                        builder.setTitle("提示");

                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ReSend(position);
                            }
                        });

                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                });
                // Resend action for cancelled or talk-cancelled orders.
                holder.mTvRsend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setMessage("确认一键重发吗？");

                        builder.setTitle("提示");

                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ReSend(position);
                            }
                        });

                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();

                    }
                });
                // Commission payment uses the same Const setup as the remaining-money path. It
                // differs by the fixed comOfferId extra and by sending should_pay_commission as
                // the amount.
                holder.mTvToPay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PayOtherActivity.class);
                        try {
                            Const.GROUPNAME =mJSONArray.getJSONObject(position).getString("tribe_id");
                            Const.PRODUCTNAME =mJSONArray.getJSONObject(position).getString("product_name");
                            Const.REQURE_ORDER_ID =mJSONArray.getJSONObject(position).getString("order_id");
                            Const.REQURE_ORDER_YYPE = 0;
                            intent.putExtra("comOfferId", "comoff");
                            intent.putExtra("reqOrderId", mJSONArray.getJSONObject(position).getString("order_id"));
                            intent.putExtra("money", mJSONArray.getJSONObject(position).getString("should_pay_commission"));
                            Const.PAYFROM=2;
                            context.startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Goods payment goes to PayActivity with orderId and should_pay_money, setting
                // PAYFROM to 4 and no Const order fields.
                holder.mTvToPayGood.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PayActivity.class);
                        try {
                            intent.putExtra("orderId", mJSONArray.getJSONObject(position).getString("order_id"));
                            intent.putExtra("money", mJSONArray.getJSONObject(position).getString("should_pay_money"));
                            Const.PAYFROM=4;
                            context.startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Deleting a closed goods order asks for confirmation before calling
                // deleteOrderGood.
                holder.mTvDeleteOrderGood.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setMessage("确认删除吗？");

                        builder.setTitle("提示");

                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                deleteOrderGood(position);
                            }
                        });

                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                });
                // Unlike the other receipt path, this one posts the confirmation at once, with no
                // dialog.
                holder.mTvSureGood.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sureGetGood(position);
                    }
                });
                // Hands the chat action for goods orders to CommonUtils.startRobot rather than a
                // group chat.
                holder.mTvToImGood.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtils.startRobot(context);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return convertView;
    }

    /**
     * Hides every action view that a status branch may show, since a recycled row can still carry
     * the previous order's buttons. Name, count, icon, state label and buyer alias are not
     * touched, because each bind sets them directly.
     */
    private void goneAll(ViewHolder holder) {
        holder.mTvTime.setVisibility(View.GONE);
        holder.mTvRsend2.setVisibility(View.GONE);
        holder.mTvRsend3.setVisibility(View.GONE);
        holder.mTvWaitPrice.setVisibility(View.GONE);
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
    }

    /**
     * Posts Goods_Order.ConfirmReceipt with the stored user id and this order's id. On code 0, the
     * order's status is set to DONE in the array and the list redraws, so the row moves to the
     * GOODS DONE branch showing mTvToImGood. Any other code shows the server message.
     */
    private void sureGetGood(final int position) {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Goods_Order.ConfirmReceipt");
        String userId = "";
        // Both params sit in one try block. If reading user_id throws, orderId is not added
        // either, and the post still goes out with only the service name.
        try {
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
            param.addParam("userId", userId);
            param.addParam("orderId", mJSONArray.getJSONObject(position).getString("order_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.post("", param, new ApiCallback(context, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {

                if (result.getCode() == 0) {
                    try {
                        // Edits the order in place rather than reloading. position is the one
                        // captured at bind time, so it indexes whatever array the adapter holds
                        // now.
                        mJSONArray.getJSONObject(position).put("status", "DONE");
                        notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    ToastKit.showShort(context, result.getMsg());
                }
            }
        }, context);
    }


    /**
     * Posts Goods_Order.Delete for this order. On success it does not remove the row itself; it
     * broadcasts the freshenOrderMyBuy action so that whatever listens for it can reload the list.
     */
    private void deleteOrderGood(final int position) {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Goods_Order.Delete");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
            param.addParam("userId", userId);
            param.addParam("orderId", mJSONArray.getJSONObject(position).getString("order_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.post("", param, new ApiCallback(context, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {

                if (result.getCode() == 0) {
                    Intent intent = new Intent("freshenOrderMyBuy");
                    context.sendBroadcast(intent);
                } else {
                    ToastKit.showShort(context, result.getMsg());
                }
            }
        }, context);
    }

    /**
     * Takes the order and group ids directly instead of a position. It posts Req_Order.ReConnectIM
     * and opens the group chat only when the server returns code 0. Failures and other codes show
     * the message as a toast.
     */
    private void reconnection(final String orderId,final String groupId,final String title) {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.ReConnectIM");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
            param.addParam("userId", userId);
            param.addParam("reqOrderId", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.post("", param, new ApiCallback(context) {
            @Override
            public void handleFailure(Exception e, String msg) {
                ToastKit.showShort(context, msg);
            }

            @Override
            public void handleSuccess(ApiResult result) {

                if (result.getCode() == 0) {
                    RongIM.getInstance().startGroupChat(context, groupId, title);

                } else {
                    ToastKit.showShort(context, result.getMsg());
                }
            }
        }, context);
    }

    /**
     * Posts Req_Order.ReCreate for this order. On code 0 it shows the server message and
     * broadcasts freshenOrderMyBuy to trigger a reload. Failures and other codes show their
     * message too.
     */
    private void ReSend(final int position) {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.ReCreate");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
            param.addParam("userId", userId);
            param.addParam("reqOrderId", mJSONArray.getJSONObject(position).getString("order_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.post("", param, new ApiCallback(context) {
            @Override
            public void handleFailure(Exception e, String msg) {
                ToastKit.showShort(context, msg);
            }

            @Override
            public void handleSuccess(ApiResult result) {

                if (result.getCode() == 0) {
                    ToastKit.showShort(context, result.getMsg());
                    Intent intent = new Intent("freshenOrderMyBuy");
                    context.sendBroadcast(intent);

                } else {
                    ToastKit.showShort(context, result.getMsg());
                }
            }
        }, context);
    }

    /**
     * Confirms receipt with Req_Order.ConfirmReceipt. On code 0 the status becomes DONE locally
     * and the redraw picks the non-goods DONE branch, which shows mTvToIm.
     */
    private void sureGet(final int position) {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.ConfirmReceipt");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
            param.addParam("userId", userId);
            param.addParam("reqOrderId", mJSONArray.getJSONObject(position).getString("order_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.post("", param, new ApiCallback(context, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {

                if (result.getCode() == 0) {
                    try {
                        mJSONArray.getJSONObject(position).put("status", "DONE");
                        notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    ToastKit.showShort(context, result.getMsg());
                }
            }
        }, context);
    }

    /**
     * Caches one row's child views after the first findViewById pass. It is stored as the row
     * view's tag and read back when the view is recycled.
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
        /**
         * Reused across rows as the view recycles, so each bind replaces its end listener and
         * restarts it with the remaining time.
         */
        public CountdownView mCvTime;
        public TextView mTvRsend3;
        public TextView mTvTime;
        public TextView mTvRsend2;
        public TextView mTvWaitPrice;
        public TextView mTvToPayGood;
        public TextView mTvSureGood;
        public TextView mTvDeleteOrderGood;
        public TextView mTvToImGood;
        /**
         * The order container, shown whenever the array has elements.
         */
        public AutoLinearLayout mLlayNormal;
        /**
         * The placeholder container, shown only for the single row drawn when the array is empty.
         */
        public LinearLayout mLlayEmpty;
    }
}
