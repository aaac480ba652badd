/*
 * Carries one event as the server's JSON gives it; its counts and its time are kept as text.
 */
package com.zaltatia.youkangbaby.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An event; list holds its pictures.
 */
public class HuoDongInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public String time;
	public String typeId;
	public String typeName;
	public String num;
	public String address;
	public String detail;
	public String logo;
	public String applyNum;
	public String interestedNum;
	/**
	 * Starts empty, so a reply that has no list key still leaves a list here and not null.
	 */
	public ArrayList<String> list = new ArrayList<String>();
}
