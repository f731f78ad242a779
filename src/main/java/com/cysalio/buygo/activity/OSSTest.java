/*
 * Screen that shows the activity_osstest layout and looks up the button with id Btn; it attaches
 * no handlers and its init body is empty.
 */
package com.cysalio.buygo.activity;

import android.os.Bundle;
import android.widget.Button;

import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseActivity;

public class OSSTest extends BaseActivity {

    Button mBtn;

    // 上传到OSS 的bucket、key及文件的本地路径
    private String bucketName;
    private String objectKey;
    private String uploadFilePath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout first, then super.onCreate, in the same order as the other screens.
        setContentView(R.layout.activity_osstest);
        super.onCreate(savedInstanceState);

        mBtn = (Button) findViewById(R.id.Btn);

    }

    @Override
    protected void init() {

    }
}
