/*
 * Lets the user create a new address entry (name, phone, address) or edit an existing one, send it
 * to the server, and close with RESULT_OK once the server accepts it. The "isAdd" extra decides
 * whether a blank AddressInfo is used or the passed-in "info" is loaded into the three fields.
 * Saving validates the fields, shows a progress dialog and posts the form. The network callbacks
 * hop back onto the handler, where the reply is parsed and the dialog is dismissed.
 */
package com.zaltatia.youkangbaby.ui.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.AddressInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.SmallTools;
import com.zaltatia.youkangbaby.ui.BaseActivity;

import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressAddActivity extends BaseActivity implements View.OnClickListener {

    /**
     * True when creating a new entry; it is read from the "isAdd" extra in initView and stays
     * false when the extra is absent.
     */
    private boolean isAdd;

    private Handler handler;
    private ImageView ivBack;
    private TextView tvSave;
    private EditText etName;
    private EditText etPhone;
    private EditText etAddress;
    private ProgressDialog pd;

    private AddressInfo info;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_addressadd);
        initHandler();
        initView();
        setListener();
    }

    private void initHandler() {
        // The handler is created on the UI thread in onCreate, so runnables posted to it from
        // network callbacks run on the UI thread; handleMessage adds nothing.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvSave = (TextView) findViewById(R.id.tv_save);
        etName = (EditText) findViewById(R.id.et_addressAdd_name);
        etPhone = (EditText) findViewById(R.id.et_addressAdd_phone);
        etAddress = (EditText) findViewById(R.id.et_addressAdd_address);

        isAdd = getIntent().getBooleanExtra("isAdd", isAdd);
        if (isAdd) {
            info = new AddressInfo();
        } else {
            // In edit mode the caller must supply the "info" extra, since its fields are read
            // straight away.
            info = (AddressInfo) getIntent().getSerializableExtra("info");
            etName.setText("" + info.name);
            etPhone.setText("" + info.phone);
            etAddress.setText("" + info.address);
        }
    }

    private void setListener() {
        ivBack.setOnClickListener(this);
        tvSave.setOnClickListener(this);
    }

    private void setData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_save:
                saveAddressData();
                break;
            default:
                break;
        }
    }

    private void saveAddressData() {
        // Fields are copied into info before validation, so a rejected save still leaves info
        // holding the typed values.
        info.name = etName.getText().toString().trim();
        info.phone = etPhone.getText().toString().trim();
        info.address = etAddress.getText().toString().trim();

        // Checks run in order and only the first failure is reported: a name of at least 2
        // characters, a phone of exactly 11 characters, and an address of at least 6. For example,
        // a 10-digit phone gets the phone message even if the address is also too short.
        if (info.name == null || info.name.length() < 2) {
            Toast.makeText(this, "请输入正确的名称。", Toast.LENGTH_SHORT).show();
        } else if (info.phone == null || info.phone.length() != 11) {
            Toast.makeText(this, "请输入正确的电话号码。", Toast.LENGTH_SHORT).show();
        } else if (info.address == null || info.address.length() < 6) {
            Toast.makeText(this, "请输入正确的地址。", Toast.LENGTH_SHORT).show();
        } else {

            //隐藏键盘
            SmallTools.hideInput(AddressAddActivity.this);

            pd = ProgressDialog.show(AddressAddActivity.this, "", "加载中...");
            String url = HttpTool.EIT_ADDRESS;

            HashMap<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("ua.userInfo.id", MyApp.user.getId());
            paramMap.put("ua.name", info.name);
            paramMap.put("ua.phone", info.phone);
            paramMap.put("ua.address", info.address);
            // Only an entry that already has an id sends ua.id, so new entries are posted without
            // one and edited ones carry their existing id.
            if (info.id != null && info.id.length() > 0) {
                paramMap.put("ua.id", info.id);
            }

            // Adding and editing post to the same EIT_ADDRESS URL; whether ua.id is present is the
            // only difference in the request.
            HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, paramMap, "post");
            HttpTool.request(AddressAddActivity.this, req, new ResultInterface() {
                @Override
                public void success(final String data) {
                    handler.post(new Runnable() {
                        @Override

                        public void run() {
                            dealAddressData(data);
                        }
                    });
                }

                @Override
                public void failed(int errorCode, String errorMsg) {
                    // On failure only the dialog is closed; the form stays open with its values
                    // for another try.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (pd != null && pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs on the UI thread through the handler. The server's message is shown whatever returnFlag
     * is; only returnFlag 1 sets RESULT_OK and finishes, which lets the opening activity reload
     * its list.
     */
    private void dealAddressData(String data) {
        Out.println("data:" + data);
        try {
            JSONObject json = new JSONObject(data);
            final int returnFlag = json.getInt("returnFlag");
            String returnMsg = json.getString("returnMsg");
            Toast.makeText(AddressAddActivity.this, returnMsg, Toast.LENGTH_SHORT).show();
            if (returnFlag == 1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after both success and a JSON parse error, so the dialog does not stay up once a
        // reply has arrived.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog still showing when the activity is destroyed, for example while a
        // request is in flight.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        pd = null;
    }
}
