/*
 * Lists comments inside a fragment hosted by XiuxiuActivity, using a CommentVo list passed in the
 * fragment arguments under this class's name. Each row shows the commenter's avatar, the commented
 * post as either its picture or its text, and the comment as either text or an icon. Tapping a row
 * turns the comment's post into an ItemVo and asks the host activity to launch DetailFragment with
 * it. Creating the view also retitles the host's header, hides its edit button and sends a readMsg
 * request for the current user.
 */
package com.zaltatia.youkangbaby.ui.xiuxiu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.model.CommentVo;
import com.zaltatia.youkangbaby.model.ItemVo;
import com.zaltatia.youkangbaby.model.ShowInfo;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;

public class CommentFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ArrayList<CommentVo> data = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are copied only while data is empty. When the view is created again, such as
        // on returning from the detail page, the existing list is kept rather than added twice.
        if (data.size() == 0) {//初始化数据
            Bundle args = getArguments();
            // The key is the runtime class name, the same convention onItemClick uses when it
            // passes data to DetailFragment.
            if (args != null && args.containsKey(getClass().getName())) {
                //初次初始化数据
                ArrayList<CommentVo> temp = (ArrayList<CommentVo>) args.getSerializable(getClass().getName());
                if (temp != null && temp.size() > 0) {
                    data.addAll(temp);
                }
            }
        }

        // These views belong to the host activity's layout, so this needs the fragment attached to
        // an activity that holds tv_edit and tv_title.
        getActivity().findViewById(R.id.tv_edit).setVisibility(View.INVISIBLE);
        ((TextView) getActivity().findViewById(R.id.tv_title)).setText("评论列表");

        View layout = inflater.inflate(R.layout.fragment_list, null);
        XListView lstComment = (XListView) layout.findViewById(R.id.lstCommon);
        // Both pull gestures are off, so the list shows just the passed comments with no paging.
        lstComment.setPullLoadEnable(false);
        lstComment.setPullRefreshEnable(false);
        lstComment.setAdapter(mAdapter);
        lstComment.setOnItemClickListener(this);

        readComment();
        return layout;
    }

    private void readComment() {
        String url = "http://203.0.113.10/readMsg.do";
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The params value is JSON-like text built by hand that carries only the current user's
        // id.
        map.put("params", "{userInfo:{id:\"" + MyApp.user.getId() + "\"}}");
        HttpUriRequest request = HttpTool.getHttpUriRequest(url, null, map, "post");
        HttpTool.request(getActivity(), request, new ResultInterface() {
            @Override
            public void success(String data) {

            }

            @Override
            public void failed(int errorCode, String errorMsg) {

            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The detail fragment gets the post of the clicked comment, as the ItemVo it reads.
        ShowInfo show = ((CommentVo) parent.getItemAtPosition(position)).showInfo;
        ItemVo vo = new ItemVo();
        vo.id = show.id;
        vo.content = show.content;
        vo.pictures = show.pictures;
        vo.coltime = show.coltime;
        vo.userInfo = show.userInfo;
        Bundle args = new Bundle();
        // The argument is stored under DetailFragment's class name, matching how this fragment
        // reads its own arguments.
        args.putSerializable(DetailFragment.class.getName(), vo);

        ((XiuxiuActivity) getActivity()).launcher(DetailFragment.class, args, true);
    }


    private static class ViewHolder {
        ImageView imgPhoto;
        ImageView imgContent;
        TextView txtComment;
        ImageView imgComment;
        TextView txtContent;
        TextView txtName;
        TextView txtTime;
    }

    /**
     * The adapter reads the fragment's data list directly, showing rows in list order and using
     * each row's position as its id.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, null);
                holder = new ViewHolder();
                holder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
                holder.imgContent = (ImageView) convertView.findViewById(R.id.imgContent);
                holder.txtComment = (TextView) convertView.findViewById(R.id.txtComment);
                holder.imgComment = (ImageView) convertView.findViewById(R.id.imgComment);
                holder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
                holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CommentVo item = data.get(position);
            // Server-relative paths are joined onto a fixed host, and an empty avatar path falls
            // back to the default avatar drawable.
            if (!TextUtils.isEmpty(item.userInfo.getPicture())) {
                ImageUtil.DisplayImage("http://203.0.113.10/" + item.userInfo.getPicture(), holder.imgPhoto);
            } else {
                holder.imgPhoto.setImageResource(R.drawable.ic_avatar);
            }

            // The picture and the text share one slot: exactly one of imgContent and txtContent is
            // visible, depending on whether the post has a picture.
            if (!TextUtils.isEmpty(item.showInfo.getPic())) {
                ImageUtil.DisplayImage("http://203.0.113.10/" + item.showInfo.getPic(), holder.imgContent);
                holder.imgContent.setVisibility(View.VISIBLE);
                holder.txtContent.setVisibility(View.INVISIBLE);
            } else {
                holder.imgContent.setVisibility(View.INVISIBLE);
                holder.txtContent.setVisibility(View.VISIBLE);
                holder.txtContent.setText(item.showInfo.content);
            }

            // A comment with text shows that text, and an empty comment shows imgComment in its
            // place.
            if (!TextUtils.isEmpty(item.content)) {
                holder.txtComment.setText(item.content);
                holder.txtComment.setVisibility(View.VISIBLE);
                holder.imgComment.setVisibility(View.INVISIBLE);
            } else {
                holder.txtComment.setVisibility(View.INVISIBLE);
                holder.imgComment.setVisibility(View.VISIBLE);
            }

            // An empty nickname shows the placeholder 无昵称 instead.
            if (!TextUtils.isEmpty(item.userInfo.getNickName())) {
                holder.txtName.setText(item.userInfo.getNickName());
            } else {
                holder.txtName.setText("无昵称");
            }
            holder.txtTime.setText(item.coltime);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public int getCount() {
            return data.size();
        }
    };
}
