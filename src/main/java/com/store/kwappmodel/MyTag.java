/*
 * Plain holder for one labelled tag: an image id, a string tag, and int values for the name and
 * background, all given to the constructor and each replaceable through its setter.
 */
package com.store.kwappmodel;

public class MyTag {
	
	private int imgeid;//图片id
	private String tag;//标签id
	private int name;//标签名
	private int tagbg;//标签背景颜色
	public MyTag(int imgeid, String tag, int name, int tagbg) {
		super();
		this.imgeid = imgeid;
		this.tag = tag;
		this.name = name;
		this.tagbg = tagbg;
	}
	public int getImgeid() {
		return imgeid;
	}
	public void setImgeid(int imgeid) {
		this.imgeid = imgeid;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public int getName() {
		return name;
	}
	public void setName(int name) {
		this.name = name;
	}
	public int getTagbg() {
		return tagbg;
	}
	public void setTagbg(int tagbg) {
		this.tagbg = tagbg;
	}
	
	
	
}
