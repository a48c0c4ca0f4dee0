/*
 * Shows a full-screen ad as a dialog around a WebView. setDialogView must run first. It inflates
 * the layout, sizes and dims the window, creates the WebView and close button, and starts
 * GetAdRunnable in the background. That task posts the request, fills the shared advertisement
 * from the JSON reply, and on the UI thread loads the content and calls showDialog. showDialog
 * hides the host container, sets Data.fullScreenAdShow and arms the auto-close timer. endDialog
 * undoes this after a timeout, a load error, a resource that fails its status check, or a tap in
 * the ad, which is also reported through ReturnAdRunnable.
 */
package com.Fenravo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * application, wv, myAdc, stopTime and the two ids are static, so every instance shares them and
 * the values set last win. The container and button fields belong to each dialog.
 */
class FullScreenAd extends Dialog {
	/**
	 * Debug 用
	 */
	private static final String TAG= "inFullScreenAd";
	/** application context*/
	private static Activity application;
	/**主體container*/
	private ViewGroup avg;
	/**
	 * Holds the close button. It is the ad container itself when closeId is 0, otherwise the view
	 * found by closeId.
	 */
	private ViewGroup bvg;
	/** 關閉廣告按鈕*/
	protected Button exitbtn;
	/**
	 * 廣告結束時間
	 */
	private static int stopTime=3;
	/**
	 *他家的廣告對話框
	 */
	private Mobile159adContainer myRootView;
	/**
	 * 159appID 用於給伺服器用紀錄app資訊
	 * pageID 用於給伺服器用紀錄app activity資訊
	 */
	private static String my159appID;
	private static String myPageID;
	/**
	 * 自己的廣告本人
	 */
	private static advertisement myAdc;
	/** 
	 * 自己的網頁
	 */
	private static WebView wv;
	/**
	 * 是否自動關閉或顯示關閉廣告按鈕
	 */
	boolean exitBtn;
	/**
	 * exitBtn is forced true when autoClose is false. showDialog also sets it when stopTime is 0
	 * or less.
	 */
	boolean autoClose;
	
	/**進度條*/
	private ProgressBar progressbar = null;

	/** 在主執行緒結束對話框*/
	private final Runnable endOnUiThread = new Runnable() {
		// Background threads post this rather than calling endDialog, because WebView and dialog
		// methods belong on the main thread.
		@Override
		public void run() {
			endDialog();
		}
	};
	
	/**
	 * constructor 
	 * @param myView
	 */
	protected FullScreenAd(Mobile159adContainer myView) {
		//這行是基本建構
		 super(myView.getContext());
		//抓出他家的root
		 myRootView = myView;
		 // The container's context is cast to Activity, so the container must sit in an Activity.
		 // Each new instance overwrites the static field.
		 application= (Activity) myRootView.getContext();
	}
	
	
	/**
	 * constructor 
	 * @param myView
	 */
	protected FullScreenAd(Mobile159adContainer myView, int theme) {
		//這行是基本建構
		super(myView.getContext(), theme);
		//抓出他家的root
		myRootView = myView;
		application= (Activity) myRootView.getContext();
	}
	
	/**
	 * 設置為自己的dialog
	 * 在這設置wv視窗
	 * @param layoutResID 這是彈出來的廣告頁面
	 * @param wid 這是containar id
	 * @param closeId 關閉按鈕LinearLayout的id
	 * @param pic 關閉按鈕圖片
	 * @param showCloseButton 是否顯示關閉按鈕
	 * @param autoClose 是否自動關閉
	 */
	protected void  setDialogView(int layoutResID, int wid, int closeId, int pic,  FrameLayout.LayoutParams layoutParams, String my159AppID, String onpageId, boolean showCloseButton, boolean autoClose){
		//儲存appID 
		my159appID = my159AppID;
		myPageID = onpageId;
		//用來表示 是否自動關閉 或 啟動exit 按鈕
		this.autoClose = autoClose;
		//如果不自動關閉 一定要顯示 exit 按鈕
		if (!autoClose) {
			// Without auto-close the button is the only way out, so showCloseButton is ignored.
			this.exitBtn=true;
		}
		else{
			//啟動或 關閉 exit 按鈕
			this.exitBtn = showCloseButton;
		}
		
		/**
		 * 視窗裝飾，以利用全屏
		 */
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		//載入主要內容 {container,btn}
		setContentView(layoutResID);
		avg = (ViewGroup)findViewById(wid);
		//因為前面是使用 LayoutInflater. 所以如果修改此行 會造成背景透明的問題
		avg.setBackgroundColor(0x00000000);//貌似用字串#00000000 貌似不動了
		//設置dialog 大小
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		   // The window takes the same width and height as the WebView's layoutParams. The dim
		   // amount of 0.9 only takes effect once FLAG_DIM_BEHIND is added.
		   lp.height = layoutParams.height;
		   lp.width = layoutParams.width;
		   lp.dimAmount = 0.9f;
		   getWindow().setAttributes(lp); 
		 //會影響透明度 
		   getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		   
		//解析模組
	    wv = new AdView(application);
	    //設置主要解析
	    setMyView(wv);
	    
	    //設置關閉按鈕 
	  	exitbtn = new Button(application); 
	    //設定按鈕
	    if (pic==0) { 
	        // With no image resource, a 40x40 dp text button is used. Otherwise only the
	        // background resource is set.
	        exitbtn.setText(" X ");
	    	exitbtn.setWidth((int) (40 * Utils.density));
	    	exitbtn.setHeight((int) (40 * Utils.density));
	 	} else {
	    	exitbtn.setBackgroundResource(pic);
	 	}
	    
	    //取得所要顯示廣告
	    avg.addView(wv,layoutParams);
	    // A single-thread executor runs the request. Calling shutdown right after execute lets
	    // that one task finish and then releases the thread. The dialog is not shown until this
	    // task gets a usable reply.
	    ScheduledExecutorService scheduler=Executors.newScheduledThreadPool(1);
		scheduler.execute(new GetAdRunnable(my159appID, myPageID, this));
		scheduler.shutdown();
	   
	    
	    //直接添加按鈕到 主框架
	    if (closeId==0) {
	    	bvg=avg;
	    	// Here the button goes into the ad container itself, at 45x45 dp.
	    	LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams((int) (45*Utils.density), (int) (45*Utils.density));
	    	exitbtn.setLayoutParams(lparam);
	    }
	    else{
	    	//找到按鈕用框架
	    	bvg = (ViewGroup)findViewById(closeId);
	    }
    	bvg.setBackgroundColor(0x00000000);//貌似用字串#00000000 貌似不動了
	}

	/**
	 * 彈出視窗
	 */
	final void showDialog() {
	   // Runs on the main thread via runOnUiThread in GetAdRunnable, after setDialogView has built
	   // avg, bvg and the button.
	   super.show();

	   progressbar = new ProgressBar(getContext());
	   // An 80x80 pixel spinner sits centred over the ad until onProgressChanged reports 100.
	   FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(80,80, Gravity.CENTER);
	   avg.addView(progressbar, params);
	   //顯示廣告 將容器狀態更新
	   //改變狀態-不顯示他家廣告
	   myRootView.onWindowVisibilityChanged(View.INVISIBLE);
	   //現在正在顯示
	   Data.fullScreenAdShow= true;
	   //如果 自動關閉 啟動
	   if (autoClose) {
		//如果 stopTime 大於 0的話 我們計時 關閉 否則顯示exit 按鈕
		if (stopTime > 0) {
			// The Handler is created on the main thread, where showDialog runs. stopTime comes
			// from the latest reply: with s=5 the dialog closes 5000 ms after showing.
			Handler handler=new Handler();
			handler.postDelayed(new Runnable() {
				//stopTime乘一千 = sec 秒
				@Override
				public void run() {
					endDialog();
					}
					}, stopTime*1000);
		}else{
			//顯示exit 按鈕
			this.exitBtn=true;
		}
	}
	    //是否顯示自定義退出按鈕
	    if (exitBtn) {
			showbtn();
			}
	}

	/**
	 * 結束對話框 必須在主動確認之後呼叫
	 */
	protected void endDialog() {
	      // Several paths can call this (timer, errors, taps). The isShowing check means dismiss
	      // happens at most once. Afterwards the host container re-checks its data, becomes
	      // visible, and the shared flag is cleared.
	      wv.stopLoading();
	      wv.clearView();
	      
	      if(isShowing()){
		      dismiss();
	      }
	      //檢查有沒有最新的資料
	      myRootView.prepareData();
	      //改變狀態-顯示廣告
	      myRootView.onWindowVisibilityChanged(View.VISIBLE);
	      //現在沒有顯示
	      Data.fullScreenAdShow= false;
	      
	}
	
	/**
	 * 顯示自定義退出按鈕
	 */
	protected void showbtn(){
		   // The button fades in from 10% opacity as it is added to bvg.
		   Animation am = new AlphaAnimation(0.1f,1.0f);
		    am.setDuration(500); // 0.5秒內
		    exitbtn.setAnimation(am); // 設置自定義動畫
		    bvg.addView(exitbtn);
		    
	}
	
	   
    /**
     * 載入廣告&&設置黏性 
     * @param webView
     */
    private void setMyView(WebView webView){
	//設定瀏覽器解析方法
	    WebChromeClient mychromeClient=new WebChromeClient(){
	    	// WebView progress runs 0 to 100, while Activity.setProgress expects 0 to 10000, hence
	    	// the factor. Reaching 100 hides the spinner, and any lower value shows it again, for
	    	// example when a new page starts.
	    	@Override
	    	public void onProgressChanged(WebView view, int newProgress) {
	    		((Activity) view.getContext()).setProgress(newProgress * 100);
	    		
	    		if (progressbar != null) {
	    		  //progressbar 透過更新進度完成結束
	    		  // 進度設置完成，進度到達最大值
		      	  if (newProgress == 100) {
		      	    progressbar.setVisibility(View.GONE);
		      	    if (Utils.deBug) Log.v(TAG, "download finish");
		      	  }else{
		      	    if (progressbar.getVisibility() == View.GONE)
		      	      progressbar.setVisibility(View.VISIBLE);
		      	  }
	    		}
	    	}
	    };
	    //設定自己的解析hook
	    webView.setWebChromeClient(mychromeClient);

	    //設定瀏覽器解析方法
	    WebViewClient myWebViewClient=new WebViewClient(){
		     @Override
		     public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
		       {
		          return super.shouldOverrideKeyEvent(view, event);

		       }

		     @Override
		     public void onLoadResource(final WebView view, final String url) {
		    	 //連線不在主執行緒 只讀狀態碼 不重複下載內容
		    	 new Thread(new Runnable() {
		    		 @Override
		    		 public void run() {
		    			 // Each resource the ad loads gets its own thread, which repeats the
		    			 // request as a GET and looks only at the status. An exception or any
		    			 // status other than 200 closes the dialog through view.post.
		    			 HttpGet httpRequest =new HttpGet(url);
		    			 HttpClient httpclient=new DefaultHttpClient();  //拿取httpclient連線物件準備連線
		    			 HttpResponse response=null;    //宣告傳送及執行Response連線
		    			 try {
		    				 response = httpclient.execute(httpRequest);  //送出要求之連線
		    			 } catch (ClientProtocolException e) {
		    				 e.printStackTrace();
		    			 } catch (IOException e) {
		    				 e.printStackTrace();
		    			 }
		    			 //得到狀態碼
		    			 if (response != null && response.getStatusLine().getStatusCode()==200) {
		    				 //正確 下載
		    			 }
		    			 else{
		    				 //錯誤結束 回到主執行緒
		    				 view.post(endOnUiThread);
		    			 }
		    			 //釋放連線
		    			 httpclient.getConnectionManager().shutdown();
		    		 }
		    	 }).start();
		         // The base call runs at once; the status check finishes later on its own thread.
		         super.onLoadResource(view, url);   
		     }

		     @Override
		     public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    	 super.onReceivedError(view, errorCode, description, failingUrl);
		    	 // Any load error the WebView reports closes the ad immediately.
		    	 endDialog();
		     }
		 	/**
		 	 * 當接觸代用字串 回到函式
		 	 */
		 	@Override
		 	public boolean shouldOverrideUrlLoading(WebView view, String url){
		 		
		   		String mUrl=url;
		   		Intent intent = null;
		   		
		   		//直撥
		   	    if (url.startsWith("call:")) {
		   	    	// The prefix is dropped by length, so call:123 becomes tel:123. ACTION_DIAL
		   	    	// opens the dialer without placing the call.
		   	    	mUrl=mUrl.substring(5);
					intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mUrl));
				}
		   	    //GPS
				else if (url.startsWith("map:")) {
		   	    	// map:25.03,121.56 becomes geo:25.03,121.56.
		   	    	mUrl=mUrl.substring(4);
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"+mUrl));
				}
				//網址下載
				else if (url.startsWith("download:")) {
		   	    	// The text after download: or web: must be a complete URI itself. It is opened
		   	    	// by whatever app handles it.
		   	    	mUrl=mUrl.substring(9);
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
				}
				//網頁
				else if (url.startsWith("web:")) {
		   	    	mUrl=mUrl.substring(4);
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
				}
				//call to ReturnAdRunnable
		    	new Thread(new ReturnAdRunnable(myAdc.id, my159appID, myPageID)).start();
		    	
                if (intent != null) {
                    getContext().startActivity(intent);
                }
		 		
                // Returning true keeps the WebView from navigating. The ad closes after every tap,
                // whether or not an intent was started.
                endDialog();
                return true;
		 	}
		};
	    webView.setWebViewClient(myWebViewClient);
	}
    
	/** 
	 * 產生廣告
   	 */
    static class GetAdRunnable implements Runnable {
   	 /** 連結URL位址子段*/  
   	 private String LinkAddress="getAd";  
   	 /** 
   	  * 相關參數資料 
   	  */ 
   	 private String[] valueData= new String[9];
   	 /** 回傳JSON*/
   	 private JSONObject result;
   	 /**
   	  * The dialog this reply will show or close.
   	  */
   	 FullScreenAd myad;
   	/**
   	 * 初始化
   	 * @param my159appID
   	 * @param pageId
   	 */
   	public GetAdRunnable(String my159appID, String pageId, FullScreenAd ad) {
   		//給定MID
	    valueData[0]= Data.getData(application).getMID();
	    //給定159appID
	    valueData[1]= my159appID;
	    //給定pageID
	    valueData[2]= pageId;
	    //給定pageType
	    valueData[3]= "2";
	    myad= ad;
		}
   	/**
   	 * 要處理的部分
   	 * valueData[4]= String.valueOf(Data.lng);
   	 * valueData[5]= String.valueOf(Data.lat);
   	 * valueData[6]= String.valueOf(Data.locatProvider);
   	 * valueData[7]= String.valueOf(Utils.internetProvider);
   	 * valueData[8]= String.valueOf(Data.demo);
   	 */
       @Override
       public synchronized void run() {
       	// Location, provider and demo flag are read when the task runs, not when it is built, so
       	// the request carries current values. Slots 0 to 3 were fixed in the constructor.
       	valueData[4]= String.valueOf(Data.lng);
       	valueData[5]= String.valueOf(Data.lat);
       	valueData[6]= String.valueOf(Data.locatProvider);
       	valueData[7]= String.valueOf(Utils.internetProvider);
    	valueData[8]= String.valueOf(Data.demo);
		// doPost failure shows up as null or the codes -1, -2 and -3. Only -3 has its own message,
		// logged even without debug. Every failure closes the dialog.
		String r = Utils.doPost(LinkAddress,Utils.getAdkey,valueData,true);
		 //1判別是否成功 取得資料
		 if (r != null && !r.equals("-1") && !r.equals("-2") && !r.equals("-3")) {
			 Activity activity=(Activity) myad.myRootView.getContext();
			//和server 連接成功
			if (Utils.deBug) Log.v(TAG, "The connection is complete");
			// A single advertisement object is created once and then overwritten by each reply.
			if (myAdc==null) myAdc= new advertisement();
			try {
				// Each of id, t, c and s must be present; a missing key throws JSONException,
				// which closes the dialog. s updates the shared delay before showDialog reads it.
				result = new JSONObject(r);
				//id=廣告辨識號碼 此確認只供伺服器使用
				myAdc.id=result.getString("id");
				//t=廣告種類 u 網頁 否則為文字
				myAdc.ty=result.getString("t");
				//c=廣告內容 如果 type 表示為網頁  此內容即為網址 否則為文字所呈現之廣告內容
				myAdc.c=result.getString("c");
				//s=自動關閉前顯示的秒數
				stopTime = Integer.parseInt(result.getString("s"));

			    //對指定容器顯示廣告 WebView 只在主執行緒使用
				activity.runOnUiThread(new Runnable(){
		            @Override
		            public void run() {
		            	// When t is u, c is a URL to load. Anything else is treated as HTML and
		            	// loaded as utf-8 text/html with an empty base URL.
		            	if (myAdc.ty.equals("u")) {
		            		wv.loadUrl(myAdc.c);
		            	}else {
		            		wv.loadDataWithBaseURL("", myAdc.c, Data.mimetype, Data.encoding, "");
		            	}
		            	// The dialog only appears after a usable reply, so a failed request never
		            	// shows it.
		            	myad.showDialog();
					}	
		        });
			} catch (JSONException e) {
				e.printStackTrace();
				if (Utils.deBug) Log.e(TAG, "資料錯誤 請將此訊息回報 --"+e);
				application.runOnUiThread(myad.endOnUiThread);
			}
		}
		else if("-3".equals(r)){
			Log.e(TAG, "版位ID無效，您可能尚未註冊版位資訊或未開啟版位,請至159開發商官網修改");
			application.runOnUiThread(myad.endOnUiThread);
		}
		else {
			if (Utils.deBug) Log.e(TAG, "連線錯誤");
			application.runOnUiThread(myad.endOnUiThread);
		}
       }
	 }
//   	 回報點擊廣告資料
   	 private static class ReturnAdRunnable implements Runnable {
      	 /**
      	  * Reports a tap with the member id, ad id, app id, page id, location and providers. The
      	  * server reply is ignored.
      	  */
      	 private String LinkAddress="clickAd";  
      	 private String[] valueData= new String[8];
      	 
      	 public ReturnAdRunnable(String myAdID,String my159appID,String pageId) {
   	    valueData[0]= Data.getData(application).getMID();
   	    valueData[1]= myAdID;
   	    valueData[2]= my159appID;
   	    valueData[3]= pageId;
       }
   	 @Override
   	 public synchronized void run() {
		 /**如果目前沒有網路不執行*/
		 if (Utils.ishaveInternet()) {
	    	valueData[4]= String.valueOf(Data.lng);
	    	valueData[5]= String.valueOf(Data.lat);
	    	valueData[6]= String.valueOf(Data.locatProvider);
	    	valueData[7]= String.valueOf(Utils.internetProvider);
			if (Utils.deBug) Log.v(TAG, "The Ad click");
        	 Utils.doPost(LinkAddress,Utils.clickAdkey,valueData,true);}
		}
   	 } 
}
