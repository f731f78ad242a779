/*
 * Hosts the add-order screen: it loads the layout, makes the title view's back area fully
 * transparent and places an AddOrderFragment in the FlayGetTask container.
 */
package com.cysalio.buygo.activity;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseFragmentActivity;
import com.cysalio.buygo.fragment.AddOrderFragment;
import com.cysalio.buygo.view.TitleView;

public class AddOrderActivity extends BaseFragmentActivity {

    private TitleView myTitle;
    private RelativeLayout mRlayParent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_order);
        myTitle = (TitleView) findViewById(R.id.myTitle);
        myTitle.setBackAlpha(0);
        mRlayParent=(RelativeLayout)findViewById(R.id.RlayParent);
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the earlier one from the saved state and adding it again would stack a
        // second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.FlayGetTask,new AddOrderFragment()).commit();
        }
    }
}
