package com.store.kwappmodel;

/**
 * 广告轮播图信息
 *
 */
public class MyAdViewpagerItem {

	private int id;// 应用id
	private String image;// 图片地址
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
}
