/*
 * Shows the current user's saved addresses in a list and returns the one the user taps. onCreate
 * sets up views and listeners and then fetches the list; the reply is parsed into the shared list
 * field, which a fresh MyListViewAdapter then displays. Each row has edit and delete actions: edit
 * opens AddressAddActivity for a result, and delete calls the server and removes the row. Adding
 * or editing that ends with RESULT_OK makes onActivityResult fetch the whole list again. Tapping a
 * row stores that address in shared preferences and sends it back to the caller as the "info"
 * extra.
 */
package com.zaltatia.youkangbaby.ui.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.AddressInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.ui.BaseActivity;
import com.zaltatia.youkangbaby.view.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressChooseActivity extends BaseActivity implements View.OnClickListener {


    private Handler handler;

    private ImageView ivBack;
    private XListView xlv;

    /**
     * Backs the adapter. dealAddressData fills it and dealDelAddressData shrinks it, both on the
     * UI thread through the handler.
     */
    private List<AddressInfo> list = new ArrayList<>();
    private ProgressDialog pd;

    private MyListViewAdapter adapter;
    /**
     * Set to the row being edited before AddressAddActivity opens.
     */
    private int index;

    /**
     * Request codes for startActivityForResult; onActivityResult reloads the list for either one.
     */
    public static final int ADD_ADDRESS = 111;
    public static final int EDIT_ADDRESS = 112;


    private TextView tvAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_addresschoose);
        initHandler();
        initView();
        setListener();
        getAddressData();
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        xlv = (XListView) findViewById(R.id.xlv_addrssChoose_);
        tvAdd = (TextView) findViewById(R.id.tv_addrssChoose_add);

        // Pull-to-refresh and load-more are turned off, so the list only changes through
        // getAddressData and deletion.
        xlv.setPullLoadEnable(false);
        xlv.setPullRefreshEnable(false);
    }

    private void setListener() {
        ivBack.setOnClickListener(this);
        tvAdd.setOnClickListener(this);
        xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Out.println("AddressChooseActivity.position:" + position);
                // The click position is one ahead of the list index, so position 1 maps to
                // list.get(0).
                AddressInfo info = list.get(position - 1);
                //个人默认地址信息
                ConfigPhone.getSp(getBaseContext()).edit()
                        .putString("addressId", info.id)
                        .putString("name", info.name)
                        .putString("phone", info.phone)
                        .putString("address", info.address)
                        .commit();
                // The preferences above are written with commit, which completes before the result
                // is set; the caller reads the chosen entry from the "info" extra.
                Intent data = new Intent();
                data.putExtra("info", info);
                setResult(RESULT_OK, data);
                finish();
                // Applies the push-left animation to this closing transition, as the other exits
                // in this activity also do right after finish.
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.tv_addrssChoose_add:
                Intent intent = new Intent(this, AddressAddActivity.class);
                // A new entry gets isAdd true, so AddressAddActivity starts from an empty
                // AddressInfo.
                intent.putExtra("isAdd", true);
                startActivityForResult(intent, ADD_ADDRESS);

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as backing out of the form, leaves the list as it
        // is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ADD_ADDRESS:
                    getAddressData();
                    break;
                case EDIT_ADDRESS:
                    getAddressData();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A new adapter is created and set on every load instead of notifying the old one;
     * dealDelAddressData relies on adapter having been set here at least once.
     */
    private void setData() {
        Out.println("setData.len:" + list.size());
        adapter = new MyListViewAdapter();
        xlv.setAdapter(adapter);
    }

    private class MyListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            HolderView holderView;
            final AddressInfo item = list.get(position);
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address_xlv, null);
                holderView = new HolderView();
                holderView.tvName = (TextView) view.findViewById(R.id.tv_ItemAddressXlv_name);
                holderView.tvPhone = (TextView) view.findViewById(R.id.tv_ItemAddressXlv_phone);
                holderView.tvAddress = (TextView) view.findViewById(R.id.tv_ItemAddressXlv_address);
                holderView.tvEdit = (TextView) view.findViewById(R.id.tv_ItemAddressXlv_edit);
                holderView.tvDel = (TextView) view.findViewById(R.id.tv_ItemAddressXlv_del);
                view.setTag(holderView);
            } else {
                holderView = (HolderView) view.getTag();
            }

            holderView.tvEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    index = position;
                    Intent intent = new Intent(AddressChooseActivity.this, AddressAddActivity.class);
                    // The row's AddressInfo is passed as a Serializable extra with isAdd false, so
                    // the form edits it and sends its id.
                    intent.putExtra("info", item);
                    intent.putExtra("isAdd", false);
                    startActivityForResult(intent, EDIT_ADDRESS);
                }
            });

            holderView.tvDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAddress(position);
                }
            });
            // Concatenating with "" turns a null field into the text "null" rather than passing
            // null to setText.
            holderView.tvName.setText("" + item.name);
            holderView.tvPhone.setText("" + item.phone);
            holderView.tvAddress.setText("" + item.address);
            return view;
        }

        private class HolderView {
            public TextView tvName;
            public TextView tvPhone;
            public TextView tvAddress;
            public TextView tvEdit;
            public TextView tvDel;
        }

    }


    private void getAddressData() {
        String url = HttpTool.GET_ADDRESS;
        // The user id is substituted into GET_ADDRESS with String.format, so that URL must contain
        // a format specifier for it.
        HttpUriRequest req = HttpTool.getHttpUriRequest(String.format(url, MyApp.user.getId()), null, null, "get");
        HttpTool.request(AddressChooseActivity.this, req, new ResultInterface() {
            @Override
            public void success(final String data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dealAddressData(data);
                    }
                });
            }

            // Failures are ignored, leaving whatever the list already shows.
            @Override
            public void failed(int errorCode, String errorMsg) {
            }
        });
    }

    private void dealAddressData(String data) {
        // The list is cleared before parsing, so a reply that fails to parse leaves it empty.
        list.clear();
        Out.println("data:" + data);
        try {
            JSONObject json = new JSONObject(data);
            int returnFlag = json.getInt("returnFlag");
            String returnMsg = json.getString("returnMsg");
            JSONObject allAddress = json.getJSONObject("allAddress");
            int i = 0;
            // Entries arrive as keys element0, element1, and so on, and reading stops at the first
            // missing index; for example, keys element0, element1 and element3 give two entries.
            while (allAddress.has("element" + i)) {
                JSONObject element = allAddress.getJSONObject("element" + i);
                AddressInfo info = new AddressInfo();
                info.id = element.getString("id");
                info.name = element.getString("name");
                info.phone = element.getString("phone");
                info.address = element.getString("address");
                list.add(info);
                i++;
            }
            // setData is posted rather than called directly, so the new adapter is attached on a
            // later pass of the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setData();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void deleteAddress(final int position) {
        pd = ProgressDialog.show(AddressChooseActivity.this, "", "加载中...");
        String url = HttpTool.DEL_ADDRESS;
        // The entry's id is formatted into DEL_ADDRESS and sent as a GET request.
        HttpUriRequest req = HttpTool.getHttpUriRequest(String.format(url, list.get(position).id), null, null, "get");
        HttpTool.request(AddressChooseActivity.this, req, new ResultInterface() {
            @Override
            public void success(final String data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dealDelAddressData(position, data);
                    }
                });
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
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

    /**
     * postion is the index captured when delete was tapped. returnFlag 1 removes that index from
     * list and refreshes the adapter; any other value shows a failure toast and keeps the row.
     */
    private void dealDelAddressData(int postion, String data) {
        Out.println("data:" + data);
        try {
            JSONObject json = new JSONObject(data);
            final int returnFlag = json.getInt("returnFlag");
            String returnMsg = json.getString("returnMsg");
            if (returnFlag == 1) {
                list.remove(postion);
                adapter.notifyDataSetChanged();
                Toast.makeText(AddressChooseActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AddressChooseActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after either outcome and after a parse error, so the progress dialog from
        // deleteAddress is closed once a reply arrives.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog left showing if the activity is destroyed while a request is pending.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        pd = null;
    }
}
