/*
 * Shows the task-taking screen: it sets the title bar text and places a GetTaskFragment in the
 * FlayGetTask container.
 */
package com.cysalio.buygo.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseFragmentActivity;
import com.cysalio.buygo.fragment.GetTaskFragment;
import com.cysalio.buygo.view.TitleView;

public class GetTaskActivity extends BaseFragmentActivity {

    private TitleView myTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_task);
        myTitle = (TitleView) findViewById(R.id.myTitle);
        myTitle.setTitle("接任务");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // On recreation the fragment manager restores the earlier fragment, so adding again would
        // stack a second copy. The transaction is committed either way, empty or not.
        if (savedInstanceState == null) {
            ft.add(R.id.FlayGetTask, new GetTaskFragment());
        }
        ft.commit();

    }
}
