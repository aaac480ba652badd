/*
 * Shows the logged-in user's profile header and a menu of account entries. onCreateView finds the
 * header views, and onResume refills them from MyApp.user every time the screen returns.
 * onViewCreated finds the menu rows and registers this fragment as their click listener. onClick
 * starts the activity for the tapped row with a push-right transition, except the profile header,
 * which is handed to MainActivity.
 */
package com.zaltatia.youkangbaby.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.model.UserInfo;
import com.zaltatia.youkangbaby.ui.MainActivity;
import com.zaltatia.youkangbaby.ui.common.AddressChooseActivity;
import com.zaltatia.youkangbaby.ui.personal.AboutActivity;
import com.zaltatia.youkangbaby.ui.personal.MyCreditActivity;
import com.zaltatia.youkangbaby.ui.personal.MyFavoriteActivity;
import com.zaltatia.youkangbaby.ui.personal.MyOrderActivity;
import com.zaltatia.youkangbaby.ui.personal.MyShoppingCarActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

public class PersonalFragment extends Fragment implements View.OnClickListener{

    /**
     * Reused by each navigation case; only the most recent intent is kept.
     */
    private Intent intent;
    private LinearLayout llInfo;
    private TextView tvOrder,tvCar,tvCanJia,tvXinQu,tvAbout,tvAddress;
    private ImageView imgPhoto;
    private TextView txtScore,txtName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Header and address views are found here and the other rows later in initView, so
        // setListener depends on both having run.
        View v = inflater.inflate(R.layout.fragment_personal, null);
        imgPhoto= (ImageView) v.findViewById(R.id.imgPhoto);
        txtScore= (TextView) v.findViewById(R.id.txtScore);
        txtName= (TextView) v.findViewById(R.id.txtName);
        tvAddress = (TextView) v.findViewById(R.id.txtAddress);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start is reported on every resume and paired with the page end in onPause.
        MobclickAgent.onPageStart("PersonalFragment");

        // Read on every resume so that changes made in other screens show on return. MyApp.user
        // must be set by now, since its getters are called directly.
        UserInfo user = MyApp.user;
        String sorce =  user.getValidScore();
        txtScore.setText("积分："+sorce);
        // With no picture, the avatar keeps whatever image it already shows.
        if(!TextUtils.isEmpty(user.getPicture())) {
            String picture = user.getPicture();
            ImageLoader.getInstance().displayImage("http://203.0.113.10/" + picture, imgPhoto, MyApp.options);
        }
        // Falls back to the phone number when no nickname is set.
        if(!TextUtils.isEmpty(user.getNickName())){
            txtName.setText(user.getNickName());
        }else {
            txtName.setText(user.getPhone());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PersonalFragment");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initView must run before setListener, which uses the views it finds.
        initHandler();
        initView(view);
        setListener();
    }

    private void initHandler() {

    }

    private void initView(View view) {

        llInfo = (LinearLayout) view.findViewById(R.id.llInfo);
        tvOrder = (TextView) view.findViewById(R.id.txtOrder);
        tvCar = (TextView) view.findViewById(R.id.txtCart);
        tvCanJia = (TextView) view.findViewById(R.id.txtJoin);
        tvXinQu = (TextView) view.findViewById(R.id.txtFav);
        tvAbout = (TextView) view.findViewById(R.id.txtAbout);

    }

    private void setListener() {

        llInfo.setOnClickListener(this);
        tvOrder.setOnClickListener(this);
        tvCar.setOnClickListener(this);
        tvCanJia.setOnClickListener(this);
        tvXinQu.setOnClickListener(this);
        tvAbout.setOnClickListener(this);
        tvAddress.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            // The profile header opens nothing here itself; MainActivity.user() decides what
            // happens.
            case R.id.llInfo:{
                ((MainActivity)getActivity()).user();
            }break;

            case R.id.txtOrder:{

                intent = new Intent(getActivity(),MyOrderActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);

            }break;

            case R.id.txtCart:{

                intent = new Intent(getActivity(),MyShoppingCarActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
            }break;

            // txtJoin and txtFav open different activities and pass flag 0 and flag 1
            // respectively.
            case R.id.txtJoin:{

                intent = new Intent(getActivity(),MyFavoriteActivity.class);
                intent.putExtra("flag",0);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
            }break;

            case R.id.txtFav:{

                intent = new Intent(getActivity(),MyCreditActivity.class);
                intent.putExtra("flag",1);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
            }break;

            case R.id.txtAddress:{

                intent = new Intent(getActivity(), AddressChooseActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
            }break;

            case R.id.txtAbout:{

                intent = new Intent(getActivity(),AboutActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
            }break;

        }
    }
}
