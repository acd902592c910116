/*
 * Static constants shared across the store app: the download folder, home-page and category labels
 * and load codes, server endpoints, download-state codes, broadcast actions, preference keys,
 * paging and sort codes, and network result codes. All are compile-time constants, so their values
 * are inlined into calling classes, and changing one needs those classes recompiled.
 */
package com.store.kwconstants;

/**
 * 定义一些常量参数
 * 
 *
 */
public class MyContants {
	
	
	
	/**
	 * 下载目录
	 */
	public static final String DOWNLOADPATH = "/KwDownload/";
	public static final String GAME = "game";
	public static final String RECOMMEND = "recommend";
	public static final String REQUIRED = "required";
	/**
	 * Load codes 1 to 5 for home-page requests; they overlap the tag codes and POST codes below,
	 * so compare them only within one group.
	 */
	public static final int SHOUYELOADRECOMMENDLISTTAG = 1;
	public static final int SHOUYELOADRECOMMENDADVITEMTAG = 2;
	public static final int SHOUYELOADRECOMMENDEVERYDAY = 3;
	public static final int SHOUYELOADRECOMMENDADVTAG = 4;
	public static final int SHOUYELOADRECOMMENDADS = 5;

	/**
	 * 获取单机游戏分类的标签
	 */
	public static final String SHOUYETAGDANJI = "单机游戏";
	public static final String SHOUYETAGLIUXING1 = "全球流行";
	/**
	 * Int and string forms of the tags sit side by side; the ints 1 to 4 form their own group,
	 * separate from the load codes above.
	 */
	public static final int SHOUYETAGLIUXING = 2;
	public static final int SHOUYETAGRENQI = 1;
	public static final String SHOUYETAGRENQI1 = "人气网游";
	public static final int SHOUYETAGBIWAN = 3;
	public static final int SHOUYETAGNVSHENG = 4;

	public static final String SHOUYETAGCHINA = "中文大作";
	public static final String SHOUYETAGIOS = "苹果移植";
	public static final String SHOUYETAGPAD = "平板可玩";
	public static final String SHOUYETAGGIRL = "美女最爱";
	public static final String SHOUYETAGMEIHUA = "动态壁纸";
	public static final String SHOUYETAGADS = "首页推荐";
	/**
	 *接口地址
	 */
	//首页和游戏分类列表接口
	public static final String APP_LIST_URL = "http://app.appmarket.example/app/appList/";
	//软件详细界面接口
	public static final String APP_URL = "http://app.appmarket.example/app/application/get/";
	//软件更新接口
	public static final String CHECK_UPDATE_URL = "http://app.appmarket.example/app/version/check?packageName=";
	//首页Banner轮播图接口
	public static final String GALLERY_URL = "http://app.appmarket.example/app/banner/get/";
	// 搜索列表再表格接口地址
	public static final String GETALL_URL = "http://app.appmarket.example/app/application/getall";
	//软件搜索界面地址
	public static final String SEARCH_URL = "http://app.appmarket.example/app/search/name";
	//文件包下载地址
	public static final String APP_DOWNLOAD_URL = "http://app.appmarket.example/app/download?id=";
	//搜索关键字地址
	public static final String SEARCHCATAG_URL = "http://app.appmarket.example/app/search/tags";
	//软件查找分类地址 
	public static final String SEARCHCATGORY_URL = "http://app.appmarket.example/app/search/category";
	//社交邮箱
	public static final String EMAIL = "contact@mail.example";
	/**
	 * 软件分类标签
	 */
	public static final String FENLEIYOUXIZHANLUE = "战略游戏";
	public static final String FENLEIYOUXIJUESE = "角色扮演";// 角色
	public static final String FENLEIYOUXITIYU = "体育竞速";// 体育
	public static final String FENLEIYOUXIMONI = "模拟经营";// 经营
	public static final String FENLEIYOUXIXIUXIAN = "休闲益智";// 益智
	public static final String FENLEIYOUXIDONGZUO = "动作游戏";// 动作
	public static final String FENLEIYOUXIBIBEI = "必备工具";
	public static final String FENLEIYOUXIFEIXING = "飞行射击";// 飞行
	
	//首页广播常量
	
	public static final String MAINUPDATAISNOTIFICATIONONCLICK = "notificationonclick";
	public static final String MAINUPDATAISOK = "updataisok";
	/**
	 * 检查更新的状态
	 */
	public static final int OPEN = 4;
	public static final int INSTALL = 3;
	public static final int CONTINUDOWANLOAD =2;
	public static final int DOWNLOADING =1;
	public static final int DOWNLOAD= 0;
	public static final int UPDATA = 5;
	/**
	 * String marker, separate from the int DOWNLOADING code of 1 and not interchangeable with it.
	 */
	public static final String DOWNLOADING1 = "downloading";
	/**
	 *可打开市场的应用包名
	 */
	public static final String OPENGOOGLEPALY = "googleplay";
	public static final String OPENCOOLPLAY = "coolplay";
	/**
	 *广播常量
	 */
	public static final String DOWNLOADDERVICEACTIONG= "com.zensarix.waves.action.DOWNLOADSERVICE";
	public static final String BROADCASTTAGPRO = "com.store.kw.PR";
	public static final String BROADCASTTAGSTART = "com.store.kw.START";
	public static final String BROADCASTTAGPSTOP = "com.store.kw.STORP";
	public static final String BROADCASTTAGOVER = "com.store.kw.OVER";
	/**
	 * Standard Android system actions sent when a package is installed or removed.
	 */
	public static final String BROADCASTTAGOPEN = "android.intent.action.PACKAGE_ADDED";
	public static final String BROADCASTTAGUNINSTALL = "android.intent.action.PACKAGE_REMOVED";
		//系统设置
	public static final String MYSETTINGSHAREDPREFERENCES = "isdelete";
	public static final String MYSETTINGSHAREDPREFERENCESOPEN = "开";
	public static final String MYSETTINGSHAREDPREFERENCESCLOSE = "关";
	//清理页面的一些共享参数
	public static final String GUANLIUPDATENUM = "guanliupdatenum";
	public static final String GUANLIUNINSTALLNUM = "guanliuninstallnum";
	//http配置
	public static final int PAGESIZE = 30;//每一页的个数
	public static final int POSTDOWNLOADS = 1;//最多下载的
	public static final int POSTDATE = 2;//最新发布的
	public static final int POSTSEARCH = 3;//最多关注的
	public static final int POSTTAGSDOWNS = 4;//最多关注的
	/**
	 * 网络连接返回中数据的加载
	 */
	public static final int NETWORKERRO = 404;//错误
	public static final int NETWORKSUC = 200;//成功
	
	
}
