package com.zaltatia.youkangbaby.common;

import java.io.Serializable;
import java.util.List;

/**
 * A product (also a home banner); field names follow the JSON keys. It travels in intents with
 * every nested model, so all of them are Serializable.
 */
public class ShangChengInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public String content;
	public String url;
	public String bannerType;
	public String picture;
	public String logo;
	/**
	 * Prices and points stay text, so a JSON number arrives through toString, e.g. 9.9 as "9.9".
	 */
	public String price;
	public String originalPrice;
	public String deductionPoints;
	public String accessPoints;
	public String integral;
	public String inventory;
	public String shelf;
	public String type;
	public String phone;
	public String playPic;
	public String pic1;
	public String pic2;
	public String pic3;
	public String coltime;
	public String desc;
	public String enshrine;
	/**
	 * The quantity bought; list JSON carries none, so one piece is the start.
	 */
	public int num = 1;
	public boolean isSelected;
	/**
	 * Field and type share a name; the JSON key commodityType fills it.
	 */
	public commodityType commodityType;
	public commodityPromotion commodityPromotion;
	/**
	 * The element class must be named here: JsonTool reads it from the type argument to build each
	 * element.
	 */
	public List<commodityInventories> commodityInventories;
	public List<commodityRelations> commodityRelations;
	public List<commodityComment> commodityComments;

	public String getContent() {
		return content;
	}

	public String getLogo() {
		return logo;
	}

	public commodityType getCommodityType() {
		return commodityType;
	}

	public List<commodityInventories> getCommodityInventories() {
		return commodityInventories;
	}

	public void setCommodityInventories(List<commodityInventories> commodityInventories) {
		this.commodityInventories = commodityInventories;
	}

	public List<commodityRelations> getCommodityRelations() {
		return commodityRelations;
	}
}
