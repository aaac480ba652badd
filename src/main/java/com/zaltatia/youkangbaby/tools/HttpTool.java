package com.zaltatia.youkangbaby.tools;

/**
 * 访问服务器的地址和请求方法
 */
public class HttpTool {

	public static final String HOST = "http://203.0.113.10/";

	// 资讯
	public static final String GET_ZI_XUN_TYPE = HOST + "queryArticleType.do";
	public static final String GET_ZI_XUN_LIST = HOST + "queryArticle.do?articleType.id=%s&pageNo=%s&pageSize=10";
	public static final String GET_ZI_XUN_REVIEW = HOST + "queryReview.do?artId=%s";
	public static final String POST_ZI_XUN_REVIEW = HOST + "saveReview.do";
	public static final String GET_AD = HOST + "adInfo.do?id=";

	// 商城
	public static final String GET_SHANG_CHENG = HOST + "queryHome.do";
	public static final String GET_HOT_SHANG_PING = HOST + "queryHot.do?pageNo=%s&pageSize=10";
	public static final String POST_SEARCH_SHANG_PING = HOST + "queryCommodity.do?";
	public static final String GET_COMMODITY_DETAIL = HOST + "queryCommodityDetail.do?id=%s";
	public static final String QUERYCOMMODITYTYPE = HOST + "queryCommodityType.do?pageNo=%s&pageSize=10";
	public static final String GET_SHANG_PING_LIST = HOST + "queryTypeCommodity.do?commodityType.id=%s&pageNo=%s&pageSize=10";
	public static final String GET_PROMOTION_LIST = HOST + "queryPromotionCommodity.do?commodityPromotion.id=%s&pageNo=%s&pageSize=10";
	public static final String ADD_FAVORITE = HOST + "addFavorite.do";
	public static final String CANCEL_FAVORITE = HOST + "delFavorite.do";

	// 购买
	public static final String GET_SHOPPING_CART = HOST + "queryCart.do?userId=%s";
	public static final String ADD_SHOPPING_CART = HOST + "saveCart.do";
	public static final String GET_ADDRESS = HOST + "queryAddress.do?userId=%s";
	public static final String DEL_ADDRESS = HOST + "delAddress.do?id=%s";
	public static final String EIT_ADDRESS = HOST + "saveAddress.do";
	public static final String GET_EXPRESS_TYPE = HOST + "queryExpress.do?userId=%s";
	public static final String POST_ORDER = HOST + "saveOrder.do";
	public static final String GET_ORDER = HOST + "queryOrder.do?userId=%s";
	public static final String COUPON_LIST = HOST + "queryCoupon.do?";
	public static final String GET_COUPON = HOST + "getCoupon.do";
	public static final String MY_COUPON_LIST = HOST + "queryMyCoupon.do";
	public static final String GET_MY_FAVORITE = HOST + "queryFavorite.do?pageNo=%s&userId=%s";
	public static final String GET_MY_CREDIT = HOST + "queryScore.do?pageNo=%s&userId=%s";

	// 活动
	public static final String GET_CAN_JIA_ACTIVITY = HOST + "queryApplyActivity.do?pageNo=%s&userId=%s";
	public static final String GET_XING_QU_ACTIVITY = HOST + "queryInterestActivity.do?pageNo=%s&userId=%s";
	public static final String ADD_CAN_JIA = HOST + "addApply.do?activity.id=%s&userId=%s";
	public static final String DEL_CAN_JIA = HOST + "delApply.do?activity.id=%s&userId=%s";
	public static final String ADD_XIN_QU = HOST + "addInterest.do?activity.id=%s&userId=%s";
	public static final String DEL_XIN_QU = HOST + "delInterest.do?activity.id=%s&userId=%s";

	// TODO(tools helper): getHttpUriRequest, request (and the boolean overload), postBitmap, postBitmapArray, the server-url rewrite
}
