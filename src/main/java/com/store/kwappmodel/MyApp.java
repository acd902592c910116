/*
 * Serializable data holder for one store app, carrying server metadata and local download
 * progress; most members are plain accessors. The display getters build their formatted strings
 * afresh on each call and cache them in the matching fields. getTags trims the stored tags, and
 * getPicsList splits the semicolon-separated picture field into a new list. The two start-size
 * methods scan the KwDownload folder on external storage for an .apk named after a package. The
 * icon Drawable is transient, so it is lost when an instance is serialized and must be set again
 * afterwards.
 */
package com.store.kwappmodel;

import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 封装软件APP信息
 * 
 *
 */
public class MyApp implements Serializable {
	private int id;// id
	private String name;// 软件名称
	private String category;// 游戏分类
	private String icon;// 软件图标
	private String packageName;// 软件包名
	private long packageSize;// 软件大小
	private long downloadSize;//已下载大小
	private String StrpackageSize;//展示大小
	private String StrdownloadSize;//展示已下载大小
	/**
	 * Only refreshed by getstartSize when a matching file is found; otherwise it keeps its last
	 * value, starting at 0.
	 */
	private long startSize;//目前缓存文件包的大小
	private transient Drawable icon1;// 已安装应用的图标，不参与序列化
	private boolean isCollect; // 是否已收藏
	private long updateDate;// 更新日期
	private String StrDate;// 更新日期
	private String tags;// 标签
	private String description;// 描述
	private String oldVersionName;// 旧版本号
	private String version;// 版本号
	private String pictures;// 图片；预览图片，多个图片分号分隔
	private List<String> PicsList;//图片集合
	private String author;// 作者
	private int State;// 下载状态
	private String DownloadUrl;// 下载网址
	private String appAbslutepath; // 软件绝对路径
	public String getAppAbslutepath() {
		return appAbslutepath;
	}

	public void setAppAbslutepath(String appAbslutepath) {
		this.appAbslutepath = appAbslutepath;
	}

	public String getOldVersionName() {
		return oldVersionName;
	}

	public void setOldVersionName(String oldVersionName) {
		this.oldVersionName = oldVersionName;
	}

	public Drawable getIcon1() {
		return icon1;
	}

	public void setIcon1(Drawable icon1) {
		this.icon1 = icon1;
	}

	public boolean isCollect() {
		return isCollect;
	}

	public void setCollect(boolean isCollect) {
		this.isCollect = isCollect;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public long getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(long updateDate) {
		this.updateDate = updateDate;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	public String getTags() {
		if(tags!= null&&tags.length()>0){
			// The cut is written back to the field, so after the first call the stored tags stay
			// at most 4 characters, e.g. ABCDEF becomes ABCD; null or empty tags are returned
			// unchanged.
			tags=tags.substring(0, Math.min(4, tags.length()));
		}
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Boxes the primitive field, and setPackageSize unboxes its argument, so passing null to the
	 * setter throws NullPointerException.
	 */
	public Long getPackageSize() {
		return packageSize;
	}

	public void setPackageSize(Long packageSize) {
		this.packageSize = packageSize;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPictures() {
		return pictures;
	}

	public void setPictures(String pictures) {
		this.pictures = pictures;
	}

	public int getState() {
		return State;
	}

	public void setState(int state) {
		State = state;
	}

	public void setStartSize(long startSize) {
		this.startSize = startSize;
	}

	public String getDownloadUrl() {
		return DownloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		DownloadUrl = downloadUrl;
	}

	public List<String> getPicsList() {
		String urls=getPictures();
		// A new list replaces PicsList on every call, so changes made to a previously returned
		// list are not kept.
		PicsList=new ArrayList<String>();
		if(urls!=null&&urls.length()>0){
			// split drops trailing empty entries but keeps inner ones, e.g. a;;b; gives a, an
			// empty string, and b.
			String[] urlArr=urls.split(";");
			for(int i=0;i<urlArr.length;i++){
				PicsList.add(urlArr[i]);
			}
			return PicsList;
		}else {
			// Null or empty pictures give null rather than an empty list, so callers must check
			// for it.
			return null;
		}
	}

	public String getStrpackageSize() {
		DecimalFormat df = new DecimalFormat("0.00");
		// Bytes to megabytes with two decimals: 5242880 gives 5.00M and 1572864 gives 1.50M.
		StrpackageSize=df.format((double)packageSize/1024/1024)+"M";
		return StrpackageSize;
	}
public String getStrDate() {
		
		// updateDate is read as epoch milliseconds and formatted in the device's default time
		// zone.
		Date date = new Date(getUpdateDate());
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		 StrDate = f.format(date);
		return StrDate;
	}
	public String getStrdownloadSize() {
		// Integer division truncates: 25000 gives 2万+, 1500 gives 1千+, and 999 stays 999.
		if(downloadSize>=10000){
			StrdownloadSize=downloadSize/10000+"万+";
		} else if(downloadSize>=1000){
			StrdownloadSize=downloadSize/1000+"千+";
		}else{
			StrdownloadSize=downloadSize+"";
		}
		return StrdownloadSize;
	}
	/**
	 * 获取当前包的文件大小
	 * @return
	 */
	public long getstartSize(){
		// Same folder name as MyContants.DOWNLOADPATH, under the external storage root.
		String path = Environment.getExternalStorageDirectory().getPath()+"/KwDownload/";
		File file = new File(path);
		// listFiles returns null when the folder is missing or unreadable, which the check below
		// covers.
		File[] files = file.listFiles();
		if(files!=null&&files.length>0){
			for(int i = 0;i<files.length;i++){
				if(files[i].isFile()){
				 // The package name is the file name up to the first .apk, so com.foo.apk matches
				 // packageName com.foo; files without .apk are skipped.
				 int x=files[i].getName().indexOf(".apk");
				 if(x<0){
					 continue;
				 }
				 String pacagename1=files[i].getName().substring(0,x);
					if(pacagename1.equals(packageName)){
						 // The first match wins; if none is found, startSize keeps its previous
						 // value.
						 startSize= files[i].length();
						 break;
					}
				}
			}
		}
		return startSize;
	}
		/**
		 * 获取当前包的文件大小
		 * @param packageName
		 * @return
		 */
		public long getstartSize1(String packageName){
			// Same scan as getstartSize but for the given name; it leaves startSize untouched and
			// returns 0 when nothing matches.
			String path = Environment.getExternalStorageDirectory().getPath()+"/KwDownload/";
			File file = new File(path);
			File[] files = file.listFiles();
			if(files!=null&&files.length>0){
				for(int i = 0;i<files.length;i++){
					if(files[i].isFile()){
					 int x=files[i].getName().indexOf(".apk");
					 if(x<0){
						 continue;
					 }
					 String pacagename1=files[i].getName().substring(0,x);
						if(pacagename1.equals(packageName)){
							return  files[i].length();
						}
					}
				}
			}
			return 0;
	}
	
}
