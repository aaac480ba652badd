/*
 * Lets the user write a first or follow-up review for one ordered item, attach photos, and upload
 * both to the server. The order and the comment type arrive as intent extras, and they decide what
 * the header shows and which fields the request carries. Photos chosen through the system picker
 * are stored as Uris in the image list and shown as thumbnails. On submit, publish runs on a
 * worker thread, rescales and PNG-encodes each stored photo, and posts everything through
 * HttpTool. The reply goes to result, which passes a Message to mHandler so the dialog, button and
 * finish logic run on the main thread.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.FavoriteInfo;
import com.zaltatia.youkangbaby.common.NewOrderInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.SmallTools;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.zaltatia.youkangbaby.ui.BaseActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCommentActivity extends BaseActivity implements View.OnClickListener {

    private TextView ivSubmit;
    private ImageView ivBack;
    private TextView tvTitle;

    private ImageView ivImage;
    // 名称
    private TextView tvGoodName;
    // 类别
    private TextView tvCate;
    private TextView tvPrice;
    private EditText mEditText;

    /**
     * Order passed in as the "info" extra; publish reads its commodity and property without a null
     * check.
     */
    private NewOrderInfo orderInfo;

    /**
     * Filled by dealFavoriteData; index counts how many responses it has parsed, and a value of 1
     * means the next parse clears the list first.
     */
    private List<FavoriteInfo> list = new ArrayList<FavoriteInfo>();
    private int index = 1;

    private Handler handler;

    /**
     * Picked photo Uris in selection order; onActivityResult appends to it and publish reads it,
     * so its positions match the thumbnail positions.
     */
    private ArrayList<Uri> image = new ArrayList<Uri>();
    private LinearLayout llImage;
    /**
     * Thumbnail size in pixels, computed once in onCreate from the screen width and reused for
     * every picked image.
     */
    private int thumbWidth;
    private int thumbHeight;
    private float density;
    private ProgressDialog dialog;

    /**
     * 1 means a first comment and 2 means a follow-up comment; it changes the input hint and the
     * request fields.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_order_comment);

        // Extras must be read before initView, because initView uses type and orderInfo.
        Intent intent = getIntent();
        orderInfo = (NewOrderInfo) intent.getSerializableExtra("info");
        type = intent.getIntExtra("commentType", 1);
        initHandler();
        initView();

        final View imgAdd = findViewById(R.id.imgAdd);
        imgAdd.setOnClickListener(this);
        llImage = (LinearLayout) findViewById(R.id.llImage);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) imgAdd.getLayoutParams();
        // Four thumbnails plus 25dp of margin fill the screen width; for example, 1080px at
        // density 3 gives (1080 - 75) / 4 = 251px.
        ll.width = (int) ((dm.widthPixels - 25 * dm.density) / 4);
        ll.height = (int) ((dm.widthPixels - 25 * dm.density) / 4);
        thumbWidth = ll.width;
        thumbHeight = ll.height;
        density = dm.density;
        imgAdd.setLayoutParams(ll);
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("正在发表，请耐心等待···");
        setListener();
    }

    private void initHandler() {
        handler = new Handler();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);

        ivSubmit = (TextView) findViewById(R.id.tv_sure);
        ivSubmit.setText("提交");
        ivSubmit.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("商品评价");

        ivImage = (ImageView) findViewById(R.id.iv_shangpinOrder_);
        tvGoodName = (TextView) findViewById(R.id.tv_shangpinOrder_discription);
        tvPrice = (TextView) findViewById(R.id.tv_shangpinOrder_price);
        tvCate = (TextView) findViewById(R.id.tv_shangpinOrder_cate);
        mEditText = (EditText) findViewById(R.id.edittext);

        if (type == 1) {
            mEditText.setHint("请输入评价");
        }
        if (type == 2) {
            mEditText.setHint("请输入追加评价");
        }

        if (orderInfo != null) {
            ImageUtil.DisplayImage(orderInfo.getCommodity().getLogo(), ivImage);
            tvGoodName.setText(orderInfo.getCommodity().name);

            // Appending "" turns the integral value into a string whatever its type; a value of 0
            // shows a cash price, and anything else shows the price in points.
            if ("0".equals(orderInfo.getCommodity().getCommodityType().getIntegral()+"")) {
                tvPrice.setText("¥" + orderInfo.getCommodity().price);
            } else {
                tvPrice.setText(orderInfo.getCommodity().deductionPoints + "积分");
            }
            tvCate.setText(orderInfo.getProperty().getPropertyName());
        }

    }

    private void setListener() {
        ivBack.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.imgAdd:

                // A picker opens only while fewer than five images are stored; its result returns
                // to onActivityResult with request code 1.
                if (image.size() < 5) {
                    intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, 1);
                } else {
                    ToastUtils.showMsg("最多只能选择4张图片!");
                }
                break;
            case R.id.tv_sure:
                final String content = mEditText.getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    // Disabling the button blocks repeat uploads while one is running; mHandler
                    // turns it back on when any reply arrives.
                    ivSubmit.setEnabled(false);
                    SmallTools.hideInput(OrderCommentActivity.this, mEditText);
                    dialog.show();
                    // Decoding and uploading images is too slow for the UI thread, so publish runs
                    // on a plain thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            publish(content);
                        }
                    }).start();
                } else {
                    ToastUtils.showMsg("评论内容不能为空");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 点击手机上的物理返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the same slide animation as the back icon, then still passes
        // the event on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The whole image is decoded here only to confirm the Uri is a readable image; a Uri
            // that cannot be opened or decoded is not stored.
            Uri uri = data.getData();
            System.out.println("uri -- " + uri.toString());
            ContentResolver cr = this.getContentResolver();
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                image.add(uri);
                Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);
                ImageView iv = new ImageView(getBaseContext());
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(thumbWidth, thumbHeight);
                ll.leftMargin = (int) (5 * density);
                iv.setImageBitmap(scaleBitmap);
                // Inserting at image.size() - 1 puts each thumbnail right after the ones before
                // it, so views already later in llImage stay after the thumbnails.
                llImage.addView(iv, image.size() - 1, ll);
                iv.setOnClickListener(this);
                // The tag keeps the source Uri on the thumbnail view, which also sends its clicks
                // to onClick.
                iv.setTag(uri);
            }
        }
    }

    /**
     * Runs off the UI thread; it builds the file map and the params string, then hands both,
     * together with the result callback, to HttpTool.
     */
    public void publish(String content) {
        ContentResolver cr = getContentResolver();
        Bitmap bm = null;
        Map<String, String> paramsMap = new HashMap<String, String>();
        Map<String, InputStream> files = new HashMap<String, InputStream>();
        Out.println("publish.size:" + image.size());
        int num = 0;
        for (int i = 0; i < image.size(); i++) {
            Out.println("publish.i:" + i);
            bm = null;
            try {
                bm = MediaStore.Images.Media.getBitmap(cr, image.get(i));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Bitmap scaleBitmap = null;
            if (bm != null) {
                // Portrait images taller than 500px are scaled to a height of 1000, for example
                // 1200x1600 becomes 750x1000; other images wider than 300px are scaled to a width
                // of 500, for example 2000x1500 becomes 500x375.
                if (bm.getHeight() > bm.getWidth()) {
                    if (bm.getHeight() > 500)
                        scaleBitmap = Bitmap.createScaledBitmap(bm, bm.getWidth() * 1000 / bm.getHeight(), 1000,
                                true);
                } else {
                    if (bm.getWidth() > 300)
                        scaleBitmap = Bitmap.createScaledBitmap(bm, 500, bm.getHeight() * 500 / bm.getWidth(),
                                true);
                }

                // Images under those limits are uploaded at their original size.
                if (scaleBitmap == null) {
                    scaleBitmap = bm;
                }
            }
            if (scaleBitmap != null) {

                Out.println("publish.ii:" + i);

                ByteArrayOutputStream out = new ByteArrayOutputStream();

                // PNG ignores the quality argument, so the encoding is lossless and only the
                // earlier rescale reduces the size.
                scaleBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                InputStream in = new ByteArrayInputStream(out.toByteArray());
                if (in != null) {
                    num++;
                    // Keys use num rather than i, so they stay contiguous ("0", "1", ...) even
                    // when a Uri fails to load and is skipped.
                    files.put(String.valueOf(num - 1), in);
                }
            }
        }

        StringBuilder params = new StringBuilder();
        params.append("{");
        params.append("userInfo:{id:'").append(MyApp.getUserInfo().getId()).append("'}");
        params.append(",commodity:'").append(orderInfo.getCommodity().id).append("'");
        params.append(",inventory:{id:'").append(orderInfo.getProperty().getId());
        // A first comment sends userComment; a follow-up also sends the id of the commodity's
        // first existing comment and puts the text in userComment2.
        if (type == 1) {
            params.append("'},userComment:'");
        }
        if (type == 2) {
            params.append("'},id:'").append(orderInfo.getCommodity().commodityComments.get(0).getId());
            params.append("',userComment2:'");
        }
        // 转义用户输入，避免破坏参数格式
        params.append(mEditText.getText().toString().replace("\\", "\\\\").replace("'", "\\'"));
        params.append("'}");
        paramsMap.put("params", params.toString());


        HttpTool.postBitmapArray(getBaseContext(), "http://203.0.113.10/commentCommodity.do", paramsMap, files, result);
    }



    /**
     * Any reply, including an empty body or a JSON error, produces one message for mHandler;
     * returnFlag defaults to 0, so an unparsable reply counts as a failure.
     */
    private ResultInterface result = new ResultInterface() {
        @Override
        public void success(String data) {
            int returnFlag = 0;
            String returnMsg = "";
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject json = new JSONObject(data);
                    returnFlag = json.getInt("returnFlag");
                    returnMsg = json.getString("returnMsg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Message msg = mHandler.obtainMessage();
                msg.what = returnFlag;
                msg.obj = returnMsg;
                mHandler.sendMessage(msg);
            } else {// 空的返回也要关闭进度框、恢复提交按钮
                mHandler.obtainMessage(0, returnMsg).sendToTarget();
            }
        }

        @Override
        public void failed(int errorCode, String errorMsg) {
            Message msg = mHandler.obtainMessage();
            msg.what = 0;
            msg.obj = errorMsg;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Created with the no-argument constructor while the activity is being built, so it is tied to
     * the main looper and its UI calls are made on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ivSubmit.setEnabled(true);
            dialog.dismiss();
            ToastUtils.showMsg(String.valueOf(msg.obj));
            // Only a returnFlag of 1 reports success to the caller and closes the screen; any
            // other value leaves the user on this screen with the button enabled again to retry.
            if(msg.what==1){
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }
    };


    /**
     * Reads a paged reply; missing keys throw JSONException, which is caught, and in that case
     * index does not advance.
     */
    private void dealFavoriteData(String data) {
        if (index == 1) {
            list.clear();
        }
        try {
            JSONObject json = new JSONObject(data);
            int returnFlag = json.getInt("returnFlag");
            String returnMsg = json.getString("returnMsg");

            if (returnFlag == 1) {
                JSONObject dataObj = json.getJSONObject("returnList");
                JSONArray returnList = dataObj.getJSONArray("items");
                int pageNo = dataObj.getInt("pageNo");
                int pageSize = dataObj.getInt("pageSize");
                int totalPage = dataObj.getInt("totalPage");
                int totalCount = dataObj.getInt("totalCount");

                list = JsonUtil.fromJsonArray(returnList.toString(), FavoriteInfo.class);
                // An empty items array shows a notice and closes the screen before index is
                // incremented.
                if (list.size() < 1) {
                    Toast.makeText(this, "暂无收藏的商品", Toast.LENGTH_SHORT).show();
                    finish();
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    return;
                }
            } else {
                Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
            }
            index = index + 1;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Posts the user id and couponId as a single params string; the success body is then parsed on
     * the main thread through handler.
     */
    private void getCoupon(String couponId) {
        String url = HttpTool.GET_COUPON;
        HashMap<String, Object> stringMap = new HashMap<String, Object>();
        stringMap.put("params",
                "{userInfo:'" + MyApp.user.getId() + "',couponId:'" + couponId + "'}");
        HttpUriRequest request = HttpTool.getHttpUriRequest(url, null, stringMap, "post");
        HttpTool.request(this, request, new ResultInterface() {

            @Override
            public void success(final String data) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dealFavoriteData(data);
                    }
                });
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                    }
                });
            }
        });
    }

}
