/*
 * Lets the signed-in user write a text post, attach up to four picked images and upload them
 * together. Picking goes through the system content picker, and onActivityResult keeps each
 * readable Uri in the image list and shows a square thumbnail for it. Tapping publish checks the
 * text, locks the button, shows the progress dialog and runs publish on a new thread, which
 * shrinks and PNG-encodes each image and posts them with the text. The ResultInterface callback
 * forwards the server reply as a Message to mHandler, which unlocks the button, hides the dialog,
 * shows the message and closes the screen with RESULT_OK when the flag is 1.
 */
package com.zaltatia.youkangbaby.ui.xiuxiu;

import android.annotation.SuppressLint;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.HttpTool;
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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishActivity extends BaseActivity implements View.OnClickListener
{
	private LinearLayout llImage;
	private EditText edtContent;
	private View txtPublish;
	
	private int itemWidth;
	private float density;
	private int itemHeight;
	/**
	 * Uris of the images the user has picked, in pick order; its size caps picking at four and
	 * sets where the next thumbnail goes in llImage, and publish reads it from the worker thread.
	 */
	private ArrayList<Uri> image=new ArrayList<Uri>();
	private ProgressDialog dialog;
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views; it is the only path by which the network callbacks reach the UI. what carries the
	 * server's returnFlag (0 on failure) and obj the text to show.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler=new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			txtPublish.setEnabled(true);
			dialog.dismiss();
			ToastUtils.showMsg(String.valueOf(msg.obj));
			// Only a flag of 1 counts as success; any other value leaves the screen open with the
			// button re-enabled so the user can try again.
			if(msg.what==1)
			{
				setResult(RESULT_OK);
				finish();
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_pulish);
		
		findViewById(R.id.iv_back).setOnClickListener(this);
		txtPublish=findViewById(R.id.txtPublish);
		txtPublish.setOnClickListener(this);
		edtContent=(EditText) findViewById(R.id.edtContent);
		View imgAdd=findViewById(R.id.imgAdd);
		imgAdd.setOnClickListener(this);
		llImage=(LinearLayout) findViewById(R.id.llImage);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) imgAdd.getLayoutParams();
		// Four square cells fit the screen width after 25dp of margins: with widthPixels 1080 and
		// density 3, (1080 - 75) / 4 = 251.25, cast to 251 px, which is used for the add button
		// and every thumbnail.
		itemWidth=params.width=(int) ((dm.widthPixels-25.0F*dm.density)/4.0F);
		params.height=itemWidth;
		itemHeight=itemWidth;
		// Kept to convert the 5dp left margin of each thumbnail to pixels.
		density=dm.density;
		imgAdd.setLayoutParams(params);
		
		dialog=new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("正在发表，请耐心等待···");
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) {
		case R.id.iv_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
			
		case R.id.txtPublish:
			final String content=edtContent.getText().toString();
			// Only the text is required; a post with no images still goes out, with an empty file
			// map.
			if(!TextUtils.isEmpty(content))
			{
				// Stays disabled until mHandler handles the reply, so a second tap cannot start a
				// parallel upload.
				txtPublish.setEnabled(false);
				SmallTools.hideInput(PublishActivity.this, edtContent);
				dialog.show();
				// Decoding, scaling and uploading run off the main thread, and publish reports
				// back only through the result callback.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						publish(content);
					}
				}).start();
			}
			else
				ToastUtils.showMsg("评论内容不能为空");
			break;
			
		case R.id.imgAdd:
			// Request code 1 ties the picker's reply to onActivityResult.
			if(image.size()<4)
			{
				Intent intent=new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 1);
			}
			else
				ToastUtils.showMsg("最多只能选择4张图片!");
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Runs on the worker thread started from onClick. For each picked Uri it loads the full
	 * bitmap, shrinks it if large, encodes it as lossless PNG and wraps the bytes in an in-memory
	 * stream; a Uri that cannot be read is skipped.
	 */
	public void publish(String content)
	{
		ContentResolver cr = getContentResolver();
		Bitmap bm=null,scale=null;
		ByteArrayOutputStream baos=null;
		Map<String, String> paramsMap = new HashMap<String, String>();
		Map<String, InputStream> files = new HashMap<String, InputStream>();
		InputStream input=null;
		int num=0;
		
		Out.println("publish.size:"+image.size());
		for (int i = 0; i < image.size(); i++) 
		{
			Out.println("publish.i:"+i);
			bm=null;
			try {bm=MediaStore.Images.Media.getBitmap(cr, image.get(i));} 
			catch (FileNotFoundException e) {e.printStackTrace();}
			catch (IOException e) {e.printStackTrace();}
			scale=null;
			
			if(bm!=null)
			{
				// Portrait images taller than 500 are scaled to height 1000, landscape wider than 300 to width 500
				if(bm.getHeight()>bm.getWidth())
				{
					// For example an 800x2000 portrait becomes 400x1000, since 800*1000/2000 =
					// 400; integer division rounds the computed side down.
					if(bm.getHeight()>500)
						scale=Bitmap.createScaledBitmap(bm, bm.getWidth()*1000/bm.getHeight(), 1000, true);
				}
				else
				{
					// Square images take this branch too; for example 1200x900 becomes 500x375,
					// since 900*500/1200 = 375.
					if(bm.getWidth()>300)
						scale=Bitmap.createScaledBitmap(bm, 500, bm.getHeight()*500/bm.getWidth(), true);
				}
				// Images at or under the thresholds are sent at their original size.
				if(scale==null)
					scale=bm;
			}
			
			if(scale!=null)
			{
				Out.println("publish.ii:"+i);
				baos=new ByteArrayOutputStream();
				scale.compress(Bitmap.CompressFormat.PNG, 100, baos);
				input=new ByteArrayInputStream(baos.toByteArray());
				if(input!=null)
					files.put(String.valueOf(num++), input);
			}
		}
		// The params value is a hand-built JSON-like string with unquoted keys; JSONObject.quote
		// escapes the post text so quotes, backslashes or newlines in it stay inside the string
		// value.
		paramsMap.put("params", ("{userInfo:{id:\""+MyApp.getUserInfo().getId()+"\"},content:" + JSONObject.quote(content) + "}"));
		// The reply arrives through the result callback below, on HttpTool's side, and goes on to
		// mHandler.
		HttpTool.postBitmapArray(getBaseContext(), "http://203.0.113.10/saveShow.do", paramsMap, files,result);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or any other request code is ignored.
		if((requestCode==1)&&(resultCode==RESULT_OK))
		{
			Uri uri=data.getData();
			System.out.println("uri -- " + uri.toString());
			ContentResolver cr = getContentResolver();
			Bitmap bitmap=null;
			try 
			{  
				// Decoding here checks that the Uri is readable and gives the thumbnail source;
				// publish decodes the same Uri again at upload time.
				bitmap=BitmapFactory.decodeStream(cr.openInputStream(uri));
			}
	        catch (FileNotFoundException e) { e.printStackTrace();} 
			
			// The Uri is kept only if it decoded, so the list and the shown thumbnails stay in
			// step.
			if(bitmap != null)
			{
				image.add(uri);
				final Bitmap scale=Bitmap.createScaledBitmap(bitmap, itemWidth, itemHeight, true);
				ImageView imageView=new ImageView(getBaseContext());
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(itemWidth, itemHeight);
				params.leftMargin=(int) (5*density);
				imageView.setImageBitmap(scale);
				// Inserting at image.size()-1 puts the new thumbnail right after the earlier ones,
				// keeping them in pick order ahead of any later children of llImage.
				llImage.addView(imageView,image.size()-1, params);
				imageView.setOnClickListener(this);
				imageView.setTag(uri);
			}	
		}
	}
	
	private ResultInterface result=new ResultInterface() {
		
		@Override
		public void success(String str) {
			// These defaults mean an unparsable reply is shown as a failure with an empty message;
			// a field read before the parse error keeps its value.
			String returnMsg="";
			int returnFlag=0;
			if(!TextUtils.isEmpty(str))
			{
				try {
					JSONObject json=new JSONObject(str);
					returnFlag=json.getInt("returnFlag");
					returnMsg=json.getString("returnMsg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Message msg=mHandler.obtainMessage();
				msg.what=returnFlag;
				msg.obj=returnMsg;
				mHandler.sendMessage(msg);
			}
		}
		
		@Override
		public void failed(int flag, String str) {
			Message msg=mHandler.obtainMessage();
			msg.what=0;
			msg.obj=str;
			mHandler.sendMessage(msg);
		}
	};

}
