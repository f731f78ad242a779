/*
 * Shows a loading dialog as soon as it is built, using a centred custom layout that carries the
 * given message, and dismisses it when its window loses focus.
 */
package com.cysalio.buygo.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.cysalio.buygo.R;

public class MyProgressDialog extends ProgressDialog {
    public MyProgressDialog(Context context,String strMessage) {
        this(context, R.style.loading_dialog,strMessage);
    }

    public MyProgressDialog(Context context, int theme,String strMessage) {
        super(context, theme);
        // Showing first runs the dialog's own creation, so the custom layout set next is not
        // replaced by it.
        show();
        setContentView(R.layout.loading_dialog);
        getWindow().getAttributes().gravity=Gravity.CENTER;
        TextView mTv= (TextView) findViewById(R.id.tipTextView);
        if (mTv!=null){
            mTv.setText(strMessage);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            dismiss();
        }
    }
}
