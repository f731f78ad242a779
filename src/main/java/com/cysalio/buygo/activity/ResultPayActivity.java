/*
 * Shows the outcome of a payment and offers follow-up buttons that depend on where the payment
 * started. The "result" intent extra picks the image: "成功" for success, "失败" for failure. The
 * shared static Const.PAYFROM, expected to be 0 to 7, picks which of the four buttons are visible.
 * Each click handler checks both values again to choose its target screen. The chat button is the
 * only one that closes this screen and earlier payment screens before opening a group chat.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.base.BaseApplication;
import com.cysalio.buygo.view.TitleView;

import io.rong.imkit.RongIM;

public class ResultPayActivity extends BaseActivity {
    /**
     * Read once in init() and shared by every click handler, which compare it with the same two
     * literal strings. Any other value leaves the image and buttons as the layout defines them,
     * and every handler does nothing.
     */
    String result;

    TitleView mTitleView;
    ImageView mIvPayResult;
    TextView mTvLookOrder;
    TextView mTvIKnow;
    TextView mTvStroll;
    TextView mTvIM;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pay_result);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        // The title's left image is hidden on this screen.
        mTitleView.goneTitleLeftImage();
        mIvPayResult = (ImageView) findViewById(R.id.IvPayResult);
        mTvLookOrder = (TextView) findViewById(R.id.TvLookOrder);
        mTvIKnow = (TextView) findViewById(R.id.TvIKnow);
        mTvStroll = (TextView) findViewById(R.id.TvStroll);
        mTvIM = (TextView) findViewById(R.id.TvIM);
        result = getIntent().getStringExtra("result");
        if (result.equals("成功")) {
            mIvPayResult.setImageResource(R.mipmap.bg_payment_succed);
            // Const.PAYFROM is a static global set outside this class. It is read here at creation
            // and read again inside each handler at click time, so a change in between would make
            // a handler use a newer value than the layout shows.
            if (Const.PAYFROM == 0) {
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
            } else if (Const.PAYFROM == 1) {
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.GONE);
                mTvStroll.setVisibility(View.GONE);
                mTvIM.setVisibility(View.VISIBLE);
            } else if (Const.PAYFROM == 2) {
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.GONE);
                mTvStroll.setVisibility(View.GONE);
                mTvIM.setVisibility(View.VISIBLE);
            } else if (Const.PAYFROM == 3) {
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
            } else if (Const.PAYFROM == 4) {
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
            } else if (Const.PAYFROM == 5) {
                mTvIM.setVisibility(View.VISIBLE);
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.GONE);
                mTvStroll.setVisibility(View.GONE);
            } else if (Const.PAYFROM == 6) {
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
            } else if (Const.PAYFROM == 7) {
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.GONE);
                mTvStroll.setVisibility(View.GONE);
                mTvIM.setVisibility(View.VISIBLE);
            }
        } else if (result.equals("失败")) {
            mIvPayResult.setImageResource(R.mipmap.bg_payment_failure);
            if (Const.PAYFROM == 0) {
                mTvLookOrder.setVisibility(View.VISIBLE);
                mTvIKnow.setVisibility(View.GONE);
                mTvStroll.setVisibility(View.VISIBLE);
            } else if (Const.PAYFROM == 1) {
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
                mTvIM.setVisibility(View.GONE);
            } else if (Const.PAYFROM == 2) {
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
                mTvIM.setVisibility(View.GONE);
            } else if (Const.PAYFROM == 3) {
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
            } else if (Const.PAYFROM == 4) {
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
            } else if (Const.PAYFROM == 5) {
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
            } else if (Const.PAYFROM == 6) {
                mTvLookOrder.setVisibility(View.VISIBLE);
                mTvIKnow.setVisibility(View.GONE);
                mTvStroll.setVisibility(View.VISIBLE);
            } else if (Const.PAYFROM == 7) {
                mTvLookOrder.setVisibility(View.GONE);
                mTvIKnow.setVisibility(View.VISIBLE);
                mTvStroll.setVisibility(View.GONE);
                mTvIM.setVisibility(View.GONE);
            }
        }

        // Acts only on failure with PAYFROM 0 or 6, which are the only cases where this button is
        // made visible. Both open the purchase list with extra from=PAY. The empty branches are
        // for states in which the button is hidden.
        mTvLookOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (result.equals("成功")) {//成功
                    if (Const.PAYFROM == 0) {
                    } else if (Const.PAYFROM == 1) {
                    } else if (Const.PAYFROM == 2) {
                    } else if (Const.PAYFROM == 3) {
                    } else if (Const.PAYFROM == 4) {
                    } else if (Const.PAYFROM == 5) {

                    }
                } else if (result.equals("失败")) {//失败
                    if (Const.PAYFROM == 0) {
                        Intent intent = new Intent(ResultPayActivity.this,MyBuyActivity.class);
                        intent.putExtra("from","PAY");
                        startActivity(intent);
                    } else if (Const.PAYFROM == 1) {
                    } else if (Const.PAYFROM == 2) {
                    } else if (Const.PAYFROM == 3) {
                    } else if (Const.PAYFROM == 4) {
                    }else if (Const.PAYFROM == 5) {

                    }else if (Const.PAYFROM == 6) {
                        Intent intent = new Intent(ResultPayActivity.this,MyBuyActivity.class);
                        intent.putExtra("from","PAY");
                        startActivity(intent);
                    }
                }
            }
        });

        // Routing example: on success with PAYFROM 3 this opens MyBuyActivity. On failure with
        // PAYFROM 3 it opens OrderDetailsActivity. On success, 0 and 6 go to the goods detail
        // screen and 3 and 4 go to the purchase list.
        mTvIKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (result.equals("成功")) {//成功
                    if (Const.PAYFROM == 0) {
                        Intent intent = new Intent(ResultPayActivity.this,GoodDetalisActivity.class);
                        startActivity(intent);
                    } else if (Const.PAYFROM == 1) {
                    } else if (Const.PAYFROM == 2) {
                    } else if (Const.PAYFROM == 3) {
                        Intent intent = new Intent(ResultPayActivity.this,MyBuyActivity.class);
                        startActivity(intent);
                    } else if (Const.PAYFROM == 4) {
                        Intent intent = new Intent(ResultPayActivity.this,MyBuyActivity.class);
                        startActivity(intent);
                    }else if (Const.PAYFROM == 5) {

                    }else if (Const.PAYFROM == 6) {
                        Intent intent = new Intent(ResultPayActivity.this,GoodDetalisActivity.class);
                        startActivity(intent);
                    }
                } else if (result.equals("失败")) {//失败
                    // On failure each origin returns to its own screen. PAYFROM 1 opens the
                    // order-info screen, 2 and 4 the purchase list, 3 order details, 5 matching
                    // and 7 the conversation screen. PAYFROM 0 and 6 do nothing because the button
                    // is hidden in those cases.
                    if (Const.PAYFROM == 0) {
                    } else if (Const.PAYFROM == 1) {
                        Intent intent = new Intent(ResultPayActivity.this,MyBuyOrderInfoupActivity.class);
                        startActivity(intent);
                    } else if (Const.PAYFROM == 2) {
                        Intent intent = new Intent(ResultPayActivity.this,MyBuyActivity.class);
                        startActivity(intent);
                    } else if (Const.PAYFROM == 3) {
                        Intent intent = new Intent(ResultPayActivity.this,OrderDetailsActivity.class);
                        startActivity(intent);
                    } else if (Const.PAYFROM == 4) {
                        Intent intent = new Intent(ResultPayActivity.this,MyBuyActivity.class);
                        startActivity(intent);
                    }else if (Const.PAYFROM == 5) {
                        Intent intent = new Intent(ResultPayActivity.this,MatchingActivity.class);
                        startActivity(intent);
                    }else if (Const.PAYFROM == 6) {
                    }else if (Const.PAYFROM == 7) {
                        Intent intent = new Intent(ResultPayActivity.this,ConversationActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        // Like "look order", this button acts only on failure with PAYFROM 0 or 6, opening the
        // goods detail screen in both cases.
        mTvStroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (result.equals("成功")) {//成功
                    if (Const.PAYFROM == 0) {
                    } else if (Const.PAYFROM == 1) {
                    } else if (Const.PAYFROM == 2) {
                    } else if (Const.PAYFROM == 3) {
                    } else if (Const.PAYFROM == 4) {
                    } else if (Const.PAYFROM == 5) {

                    }
                } else if (result.equals("失败")) {//失败
                    if (Const.PAYFROM == 0) {
                        Intent intent = new Intent(ResultPayActivity.this,GoodDetalisActivity.class);
                        startActivity(intent);
                    } else if (Const.PAYFROM == 1) {
                    } else if (Const.PAYFROM == 2) {
                    } else if (Const.PAYFROM == 3) {
                    } else if (Const.PAYFROM == 4) {
                    }else if (Const.PAYFROM == 5) {

                    }else if (Const.PAYFROM == 6) {
                        Intent intent = new Intent(ResultPayActivity.this,GoodDetalisActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        // The two payment screens are closed by name through BaseApplication before the group chat
        // opens with Const.GROUPNAME and Const.PRODUCTNAME. This screen then finishes, so the
        // payment flow is not left on the back stack behind the chat.
        mTvIM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseApplication.finishActivity("PayOtherActivity");
                BaseApplication.finishActivity("PayActivity");
                RongIM.getInstance().startGroupChat(ResultPayActivity.this, Const.GROUPNAME, Const.PRODUCTNAME);
                ResultPayActivity.this.finish();

            }
        });
    }
}
