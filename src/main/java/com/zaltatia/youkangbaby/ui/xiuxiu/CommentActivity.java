/*
 * Shows a comment-writing screen with a text box and two actions. Publishing finishes the activity
 * with RESULT_OK and going back finishes it with RESULT_CANCELED. A caller that starts it for a
 * result tells the two apart only by that code.
 */
package com.zaltatia.youkangbaby.ui.xiuxiu;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.ui.BaseActivity;

/**
 * 评论页面
 */
public class CommentActivity extends BaseActivity implements View.OnClickListener {

    private EditText edtContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_comment);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.txtPublish).setOnClickListener(this);
        edtContent = (EditText) findViewById(R.id.edtContent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txtPublish:
                //发表
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.iv_back:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }
}
