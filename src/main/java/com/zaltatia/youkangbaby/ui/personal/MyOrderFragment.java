/*
 * Shows a user's order items in a list, grouped so that rows with the same order number sit
 * together, with an order summary footer on the last row of each order. The fragment gets the
 * items through its constructor or arguments and builds MyAdapter over them. The adapter regroups
 * the items and builds its per-order indexes once, in its constructor. Tapping a row of a status 1
 * order collects that order's commodities and opens ShangPinOrderActivity. Row buttons open the
 * comment screen, start a customer service chat, or post a receipt confirmation; success makes the
 * host MyOrderActivity call getOrder.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.NewOrderInfo;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.tools.HttpUtil;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.zaltatia.youkangbaby.ui.common.ShangPinOrderActivity;
import com.zaltatia.youkangbaby.view.XListView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.ImageInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint is suppressed because the class has a constructor with arguments; the list is also copied
 * into the arguments so the no-argument path can restore it.
 */
@SuppressLint("ValidFragment")
public class MyOrderFragment extends Fragment implements OnClickListener {
	/**
	 * Starts empty; replaced by the constructor argument, and again in initView by the arguments'
	 * list whenever arguments exist.
	 */
	private List<NewOrderInfo> list = new ArrayList<>();
	private XListView xlv;

	/**
	 * The list must be an ArrayList, because it is cast to one for putSerializable; any other List
	 * type throws ClassCastException here.
	 */
	public MyOrderFragment(List<NewOrderInfo> list) {
		this.list = list;
		// 系统重建时用无参构造，订单列表从参数中取回
		Bundle args = new Bundle();
		args.putSerializable("list", (ArrayList<NewOrderInfo>) list);
		setArguments(args);
	}
	public MyOrderFragment() {
	}
	private MyAdapter adapter;
	private Handler handler;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		
		return inflater.inflate(R.layout.fragment_my_order, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// initView must run before setListener, because setListener attaches to xlv, which
		// initView assigns.
		super.onViewCreated(view, savedInstanceState);
		initHandler();

		initView(view);
		setListener();

		// Pull refresh and load more are switched off, so the rows come only from the list given
		// when the fragment was created.
		xlv.setPullRefreshEnable(false);
		xlv.setPullLoadEnable(false);
	}

	private void initHandler() {
		handler = new Handler();
	}

	private void setListener() {

		xlv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Out.println("position:" + position);

					// Adapter indices are one less than the list view's click position, so
					// position 0 is ignored and every lookup below uses position-1.
					if (position > 0) {
						// Only orders with status 1 open the order screen; taps on rows of any
						// other status do nothing.
						if (((NewOrderInfo)adapter.getItem(position-1)).getOrder().getStatus()==1) {
							
						
							
						
						ArrayList<ShangChengInfo> data = new ArrayList<>();
						
						String orderNo = ((NewOrderInfo)adapter.getItem(position-1)).getOrder().getOrderNo();
						// po is the last row of this order, because alphaIndexer keeps the highest
						// row index for each order number.
						int sectionIndex = adapter.getSectionForPosition(position-1);
						int po = adapter.getPositionForSection(sectionIndex);
						
						// Walking backwards from po and stopping at the first different order
						// number collects the whole contiguous group; inserting at index 0 keeps
						// adapter order. Example: rows [C,A,A,B], tapping adapter row 1 gives
						// section 1 and po 2, so data holds the commodities of rows 1 and 2.
						for (int i = po; i >=0; i--) {
							Out.println("i:"+i);
							
							if (orderNo.equals(((NewOrderInfo)adapter.getItem(i)).getOrder().getOrderNo())) {
								Out.println("ok.i:"+i);
								ShangChengInfo shangChengInfo = ((NewOrderInfo)adapter.getItem(i)).getCommodity();
								
								data.add(0, shangChengInfo);
							}else{
								break;
							}
							
						}
						
						Intent intent = new Intent(getActivity(),
								ShangPinOrderActivity.class);							
						intent.putExtra("info", data);
					
					
						
						startActivity(intent);
						getActivity()
						.overridePendingTransition(R.anim.push_right_in,
								R.anim.push_right_out);
					
						
						}else {	
							
							return;
												}
						
						
					} else {
						return;
					}

			

				

			}
		});
	}

	private void initView(View v) {
		xlv = (XListView) v.findViewById(R.id.xlv_fragmenMyOrder_);
		if (getArguments() != null) {
			// A fragment rebuilt through the no-argument constructor gets its rows only here;
			// without arguments it keeps the empty default list.
			list = (List<NewOrderInfo>) getArguments().getSerializable("list");
		}
		adapter = new MyAdapter(list);
		xlv.setAdapter(adapter);
		// An empty list hides the list view completely.
		if (list.size() > 0) {
			xlv.setVisibility(View.VISIBLE);
		} else {
			xlv.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	/**
	 * When logged in and RongIM.getInstance() is non-null, this resets the customer service input
	 * panel to image and camera extensions and opens that chat. If the instance is null nothing
	 * happens. A user who is not logged in is sent to PersonalActivity with LoginFragment as the
	 * extra, request code 1.
	 */
	private void kefu() {
		if (MyApp.isLogin) {
			if (RongIM.getInstance() != null) {
				InputProvider.ExtendProvider[] provider = {
						new ImageInputProvider(RongContext.getInstance()),
						new CameraInputProvider(RongContext.getInstance()) };
				RongIM.getInstance().resetInputExtensionProvider(
						Conversation.ConversationType.CUSTOMER_SERVICE,
						provider);
				RongIM.getInstance().startCustomerServiceChat(getActivity(),
						"YOUR_CUSTOMER_SERVICE_ID", "客服");
				getActivity().overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		} else {
			Intent login = new Intent(getActivity(), PersonalActivity.class);
			login.putExtra(PersonalActivity.class.getName(),
					LoginFragment.class);

			this.startActivityForResult(login, 1);
		}
	}

	/**
	 * Every position passed to these methods refers to the regrouped list built in the
	 * constructor, not to the order of the fragment's list.
	 */
	private class MyAdapter extends BaseAdapter implements SectionIndexer {

		private class HolderView {
			public ImageView iv;
			public TextView tvDescription;
			public TextView tvPrice;
			public LinearLayout ll;
			public TextView tvTotaoGoods;
			public TextView tvYunFei;
			public TextView tvTotalMoney;
			public TextView tvOrder;
			public TextView tvKuaiDiHao;
			public ImageView ivClient;
			public Button btnComment;
			public TextView mCate;
			public Button btOk;

		}

		/**
		 * Regrouped rows; this field shadows the fragment's field of the same name.
		 */
		private List<NewOrderInfo> list = new ArrayList<NewOrderInfo>();
		/**
		 * Maps each order number to the last row index of that order; getView shows the summary
		 * footer only on that row.
		 */
		private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
		/**
		 * Maps each order number to the summed getNum of all its rows, shown as the item count in
		 * the footer.
		 */
		private Map<String,Integer> orders =new HashMap<>();
		/**
		 * Distinct order numbers, in the order they first appear in the regrouped list.
		 */
		public String[] sections;
		private int totalCount = 0;

		public MyAdapter(List lt) {
			// Works on a copy, so removals below leave the caller's list unchanged.
			List<NewOrderInfo> l = new ArrayList<>();
			l.addAll(lt);
			int len;
			// 从末尾取出商品，并把同一订单号的商品排在一起
			while ((len = l.size()) != 1) {
				// An empty input ends the loop with len 0 and adds nothing. When the last group
				// empties the copy, len is also 0, so the check below adds nothing more.
				if (len < 1) {
					break;
				}
				NewOrderInfo info = l.get(len-1);
				list.add(info);
				l.remove(len-1);
				// Scanning downward from the new last index finds every remaining item of the same
				// order, so a group lists its items from the highest input index down. Example:
				// order numbers [A,B,A,C] become [C], then [C,A,A], leaving [B] for the final
				// step.
				for (int i =len-2; i >=0; i--) {
					NewOrderInfo item = l.get(i);
					if (info.getOrder().getOrderNo().equals(item.getOrder().getOrderNo())) {
						list.add(item);
						l.remove(i);
					}
				}
			} 
				// The loop stops with len 1 when exactly one unmatched item is left; it is
				// appended here, giving [C,A,A,B] in the example above.
				if (len==1) {
					NewOrderInfo info = l.get(0);
					list.add(info);
				}
			
			
			
			
			
			// 初始化订单号索引表
			ArrayList<String> sectionList = new ArrayList<String>();
			for (int i = 0, len1 = list.size(); i < len1; i++) {
				NewOrderInfo info = list.get(i);

				if (!alphaIndexer.containsKey(info.getOrder().getOrderNo())) {
					sectionList.add(info.getOrder().getOrderNo());
				}

				// Each put overwrites the previous value, so the map ends with the last index of
				// each order.
				alphaIndexer.put(info.getOrder().getOrderNo(), i);
			}
			sections = new String[sectionList.size()];
			sectionList.toArray(sections);
			// Each section sums quantities over every row, so the cost is sections times rows.
			for (int i = 0; i < sections.length; i++) {
				int total = 0;
				for (NewOrderInfo orderInfo : list) {
					if (sections[i].equals(orderInfo.getOrder().getOrderNo())) {
						total+=orderInfo.getNum();
					}
				}
				orders.put(sections[i], total);
			}
		}

		@Override
		public Object[] getSections() {
			// 数组
			return sections;
		}

		/**
		 * Returns the last row of the section, not the first; the click handler relies on this to
		 * walk each group backwards.
		 */
		@Override
		public int getPositionForSection(int sectionIndex) {
			// 根据索引得到对应的item的位置(从它缓存的列表到它缓存的索引列表)
			return alphaIndexer.get(sections[sectionIndex]);

		}

		/**
		 * Linear search over sections. The fallback 0 is never reached for rows made by the
		 * constructor, because every row's order number was added to sections.
		 */
		@Override
		public int getSectionForPosition(int position) {
			// 根据item的位置得到对应的索引
			String orderNo = list.get(position).getOrder().getOrderNo();

			for (int i = 0, len = sections.length; i < len; i++) {
				if (orderNo.equals((sections[i]))) {
					return i;
				}
			}
			return 0;
		}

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
			final NewOrderInfo item = list.get(position);
			final HolderView hv;
			// The view-holder pattern inflates a row only when no recycled view is given; reused
			// rows get every field set again below.
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_myordercar_xlv, null);
				hv = new HolderView();
				hv.iv = (ImageView) view.findViewById(R.id.iv_shangpinOrder_);
				hv.tvDescription = (TextView) view
						.findViewById(R.id.tv_shangpinOrder_discription);
				hv.tvPrice = (TextView) view
						.findViewById(R.id.tv_shangpinOrder_price);
				hv.ll = (LinearLayout) view.findViewById(R.id.ll_itemMyOrder);
				hv.tvTotaoGoods = (TextView) view.findViewById(R.id.tv_totalGoods);
				hv.tvYunFei = (TextView) view.findViewById(R.id.tv_yunfei);
				hv.tvTotalMoney = (TextView) view.findViewById(R.id.tv_totalMoney);
				hv.tvOrder = (TextView) view.findViewById(R.id.tv_order);
				hv.tvKuaiDiHao = (TextView) view.findViewById(R.id.tv_kuaiDiHao);
				hv.ivClient = (ImageView) view
						.findViewById(R.id.orderclient);
				hv.btnComment = (Button) view
						.findViewById(R.id.order_comment);
				hv.mCate = (TextView) view.findViewById(R.id.tv_shangpinOrder_cate);
				hv.btOk = (Button) view.findViewById(R.id.bt_itemmyordercar_ok);

				
				view.setTag(hv);
			} else {
				hv = (HolderView) view.getTag();
			}
			ImageUtil.DisplayImage(item.getCommodity().getLogo(), hv.iv);
			// The footer appears only when this row is its order's last row. For rows [C,A,A,B],
			// order A maps to 2, so row 1 hides the footer and row 2 shows it.
			int index = alphaIndexer.get(item.getOrder().getOrderNo());
			if (index == position) {
				hv.ll.setVisibility(View.VISIBLE);
				
	hv.tvYunFei.setText("运费："+					item.getOrder().getExpressPrice()+"元");
				hv.tvTotalMoney.setText("共："+item.getOrder().getMoney()+"元");
				// The courier line with the express number is shown only for status 3.
				if ("3".equals(""+item.getOrder().getStatus())) {
					hv.tvKuaiDiHao.setVisibility(View.VISIBLE);
					hv.tvKuaiDiHao.setText(		item.getOrder().getExpressName()+"单号："+item.getOrder().expressNo);
				}else {
					hv.tvKuaiDiHao.setVisibility(View.GONE);
				}
				hv.tvOrder.setText("订单号："+item.getOrder().getOrderNo());
				hv.tvTotaoGoods.setText("共"+orders.get(item.getOrder().getOrderNo()).intValue()+"件商品");
			}else {
				
				hv.ll.setVisibility(View.GONE);
			}
			
			
				hv.tvDescription.setText(""+ item.getCommodity().name);
				// When getIntegral() is 0 the line shows the cash price with a yen sign; otherwise
				// it shows deductionPoints with the points label. Both append the quantity.
				if ("0".equals("" + item.getCommodity().getCommodityType().getIntegral())) {

					hv.tvPrice
					.setText("\u00a5" + item.getCommodity().price+"        ×"+item.getNum());
				} else {

					hv.tvPrice.setText(item.getCommodity().deductionPoints+ "积分        ×"+item.getNum());
				}
					if (item.getProperty()!=null) {
						
				
						hv.mCate.setText(item.getProperty().getPropertyName());
					}
					
			
				// The client icon on every row starts the customer service flow through kefu.
				hv.ivClient.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						kefu();
					}
				});
			
			
			// The confirm button is hidden by default and shown again only for status 3, so a
			// recycled row never keeps it from an earlier binding.
			hv.btOk.setVisibility(View.GONE);
			// 复用的行可能还带着已完成订单的评价按钮状态
			hv.btnComment.setOnClickListener(null);
			hv.btnComment.setEnabled(true);
			hv.btnComment.setTextColor(getResources().getColor(R.color.white));
			// Statuses 1 to 4 set only a label. Status 3 adds the confirm-receipt button, and
			// status 5 is the only branch that gives the comment button a listener.
			if (item.getOrder().getStatus() == 1) {
				hv.btnComment.setText("待付款");
			}else if (item.getOrder().getStatus() == 2) {
				hv.btnComment.setText("待发货");
			}else if (item.getOrder().getStatus() == 3) {
				hv.btnComment.setText("待收货");
				hv.btOk.setVisibility(View.VISIBLE);
				hv.btOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						queRenShouHuo(position);
					}
				});
				
				
				
			}else if (item.getOrder().getStatus()==4) {
				hv.btnComment.setText("已退货");

			}
			else if (item.getOrder().getStatus()==5) {
				

				// The status 5 label rule: no comments gives the first-comment label. A
				// userComment that is non-null and empty also gives it. Otherwise a non-null
				// userComment2 gives the done label, and anything else gives the follow-up label.
				if (item.getCommodity()!=null && item.getCommodity().commodityComments != null && item.getCommodity().commodityComments.size()>0) {
				
					
					String userComment = item.getCommodity().commodityComments.get(0).getUserComment();
					if (userComment!=null &&TextUtils.isEmpty(userComment)) {
						hv.btnComment.setText("评价");
					}
				
					else if (item.getCommodity().commodityComments.get(0).getUserComment2()!=null) {
						String userComment2 = item.getCommodity().commodityComments.get(0).getUserComment2();
						if (userComment2!=null) {
							hv.btnComment.setText("已评价");
						}
					}else {
						hv.btnComment.setText("追加评价");
					}
					
				}else {
					hv.btnComment.setText("评价");
				}
				
					
				
								// The done label greys out and disables the button. Any other
								// label enables it and opens OrderCommentActivity with request
								// code 1.
								if (hv.btnComment.getText().equals("已评价")) {
									hv.btnComment.setTextColor(getResources().getColor(R.color.bg_gray));
									hv.btnComment.setEnabled(false);
									hv.btnComment.setClickable(false);
								}else {
									hv.btnComment.setTextColor(getResources().getColor(R.color.white));
									hv.btnComment.setEnabled(true);
									hv.btnComment.setClickable(true);
								 
								// The label is captured at bind time. The listener sends
								// commentType 2 for the follow-up label and 1 for the
								// first-comment label.
								final String text = hv.btnComment.getText().toString();
									hv.btnComment
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View view) {
						
										
											Intent intent = new Intent(
													getActivity(),
													OrderCommentActivity.class);
											intent.putExtra("info", item);
											
											if (text.equals("追加评价")) {
												intent.putExtra("commentType", 2);
											}if (text.equals("评价")) {
												intent.putExtra("commentType", 1);
											}
											
											startActivityForResult(intent, 1);
											getActivity()
													.overridePendingTransition(
															R.anim.push_right_in,
															R.anim.push_right_out);
										}
									});
							}
							}
			
		
						return view;
		}

		
		/**
		 * position indexes the adapter's regrouped list. The progress dialog is dismissed in both
		 * callbacks, after dealData has run on success.
		 */
		private void queRenShouHuo(int position) {

			pd = ProgressDialog.show(getActivity(), "", "请稍等...");
			String url = "http://203.0.113.10/confirmReceipt.do";
			RequestParams params = new RequestParams();

			params.put("orderId", list.get(position).getOrder().getId());
			params.put("userId", MyApp.getUserInfo().getId());
			Out.println("orderId:"+list.get(position).getOrder().getId());
			Out.println("userId:"+MyApp.getUserInfo().getId());

			HttpUtil.post(url, params, new TextHttpResponseHandler() {
				@Override
				public void onFailure(int i, Header[] headers, String s,
						Throwable throwable) {
					if (pd != null && pd.isShowing())
						pd.dismiss();
				}

				@Override
				public void onSuccess(int i, Header[] headers, String s) {
					Out.println("data:" + s);
					dealData(s);
					if (pd != null && pd.isShowing())
						pd.dismiss();
				}
			});

		}
		
		/**
		 * The host activity must be MyOrderActivity, or the cast throws ClassCastException. The
		 * message is toasted for any returnFlag, but a non-JSON body or a missing key throws
		 * JSONException, which is caught and printed, so no toast is shown.
		 */
		private void dealData(String s) {

			JSONObject json;
			try {
				json = new JSONObject(s);

				int returnFlag = json.getInt("returnFlag");
				String returnMsg = json.getString("returnMsg");
				if (returnFlag==1 && getActivity() != null) {
					MyOrderActivity myOrderActivity = ((MyOrderActivity) getActivity());
					myOrderActivity.getOrder();
				}
				ToastUtils.showMsg(returnMsg);
				
				
			} catch (JSONException e) {

				e.printStackTrace();
			}

		}


	}

	public interface DataExchange {

		public void exchange();
	}

	/**
	 * Holds one dialog at a time; each confirmation request overwrites the reference, and the
	 * callbacks dismiss whichever dialog it holds then.
	 */
	private ProgressDialog pd;
}
