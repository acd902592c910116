/*
 * Sends HTTP requests with Apache HttpClient and turns the response bodies into org.json objects.
 * GET requests go from getJSON or getJSONArray to getRequest, then to retrieveInputStream for the
 * body. POST requests go from postJSONArray to postRequest, which form-encodes a paged search.
 * Each request stores its HTTP status in a static field shared by all instances, or
 * MyContants.NETWORKERRO on an IOException, so callers can read the outcome of the latest call. A
 * non-200 response or a caught error makes the request method return null instead of a body.
 */
package com.store.kwutil;

import com.store.kwconstants.MyContants;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJSONUtil {
	
	private static final String tag = "MyJSONUtil";
	public static int codeGet;             //GET提交的响应状态码
	public static int codePost;            //POST提交的响应状态码

	/**
	 * 获取给定的URL返回json对象。
	 * 
	 * @param url
	 *            请求url
	 * @return 返回JSONObject对象
	 * @throws JSONException
	 * @throws Exception
	 */
	public JSONObject getJSON(String url) throws JSONException, Exception {
		// A fresh client with default parameters is built for each call, so no connection or
		// cookie state carries over between requests.
		JSONObject jObjRet = new JSONObject(getRequest(url,
				new DefaultHttpClient(new BasicHttpParams())));
		return jObjRet;

	}

	public JSONArray getJSONArray(String url) throws JSONException, Exception {
		JSONArray jArrayRet = new JSONArray(getRequest(url,
				new DefaultHttpClient(new BasicHttpParams())));
		return jArrayRet;

	}
   private String getRequest(String url, DefaultHttpClient client) throws Exception {
		String result = null;
		HttpGet getMethod = new HttpGet(url);
		try {
 
			HttpResponse httpResponse;
			httpResponse = client.execute(getMethod);
      
			codeGet = httpResponse.getStatusLine().getStatusCode();
			if (codeGet == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				result = retrieveInputStream(httpEntity);
			}
		}catch (ClientProtocolException  e) {
			e.printStackTrace();
		}catch (IOException  e) {
			codeGet=MyContants.NETWORKERRO;           //IOException多半是网络连接错误，所以直接让codeGet=404
			e.printStackTrace();
		} finally {
			// Runs on every exit path; by then any 200 body has already been copied into result,
			// so aborting only releases the request.
			getMethod.abort();
		}

		return result;
	}

	private String retrieveInputStream(HttpEntity httpEntity) throws IOException {
		// The declared content length sizes both the buffer and each read; -1, meaning unknown,
		// falls back to 10000. Each read asks for at most length - 1 chars, so with 10000 the body
		// is appended in pieces of up to 9999 chars until read returns -1.
		int length = (int) httpEntity.getContentLength();
		if (length < 0) {
			length = 10000;
		}
		StringBuffer stringBuffer = new StringBuffer(length);
		// getContent can throw IllegalStateException if the content was already consumed; that is
		// swallowed below, so the method returns whatever was appended, possibly an empty string.
		try {
			InputStreamReader inputStreamReader = new InputStreamReader(
					httpEntity.getContent(), HTTP.UTF_8);
			char buffer[] = new char[length];
			int count = 0;
			while ((count=inputStreamReader.read(buffer, 0, length - 1)) >   0) {
				stringBuffer.append(buffer,0,count);
			}
		} catch (IllegalStateException e) {
		}
		
		return stringBuffer.toString();
	}
	/**
	 * POST提交参数
	 * @param url 请求URL
	 * @param src 要搜索的内容
	 * @param page 现在在第几页
	 * @param pageSize 一页显示多少个
	 * @param where 搜索类型，决定排序参数
	 * @return 返回JSONArray类型结果
	 * @throws JSONException
	 * @throws Exception
	 */
	public JSONArray postJSONArray(String url ,String src,int page,int pageSize,int where) throws JSONException, Exception
	{
	
		JSONArray jayRet=new JSONArray(postRequest(url,src,page,pageSize,where));
		return jayRet;
	}

	/**
	 * Sends word, page and pageSize as a UTF-8 form body; page 2 is sent as "2". The where code
	 * only picks orderBy: POSTDOWNLOADS and POSTTAGSDOWNS send downloads, POSTDATE sends date, and
	 * POSTSEARCH or any other code sends none.
	 */
	public String postRequest(String posturl,String src,int page,int pageSize,int where)
	{	
		String strResult=null;
		HttpPost httppost = new HttpPost(posturl);
		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		//添加参数
		params.add(new BasicNameValuePair("word", src));
		params.add(new BasicNameValuePair("page", page+""));
		params.add(new BasicNameValuePair("pageSize", pageSize+""));
		switch (where) {
		case MyContants.POSTDOWNLOADS:     
			params.add(new BasicNameValuePair("orderBy", "downloads"));
			break;
		case MyContants.POSTDATE:
			params.add(new BasicNameValuePair("orderBy", "date"));
			break;
		case MyContants.POSTSEARCH:
			
			break;
         case MyContants.POSTTAGSDOWNS:
			 params.add(new BasicNameValuePair("orderBy", "downloads"));
			        
		}
		//编码请求数据
		try {  
		    httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));    
		//发送一个post请求，并返回一个应答
		HttpResponse httpResponse = null;  
	    // The status is stored in codePost before the body is read, and only a 200 body is read,
	    // so any other status returns null.
	    httpResponse = new DefaultHttpClient().execute(httppost);
	    codePost=httpResponse.getStatusLine().getStatusCode();
	    if(codePost==HttpStatus.SC_OK)
	    {
	    	strResult = EntityUtils.toString(httpResponse.getEntity());
	    }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("网络异常2");
			codePost=MyContants.NETWORKERRO;           //IOException多半是网络连接错误，所以直接让codePost=404
			e.printStackTrace();
		}
		return strResult;
	}
}
