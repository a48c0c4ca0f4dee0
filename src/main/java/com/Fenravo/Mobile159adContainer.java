/*
 * A FrameLayout that fetches HTML ads from a remote service, shows them in an embedded WebView and
 * rotates them on a single-thread scheduler. prepareData drives setup one step per network reply:
 * it queues getUserMIDRunnable, then getUserPageRunnable, then RotateAdRunnable, and each of these
 * calls prepareData again on success. RotateAdRunnable reposts itself after every ad while adPlay
 * and playAct stay true, and the window visibility and focus callbacks flip hasWindow and playAct
 * to pause or resume that loop. With no connection, checkInternetRunnable polls every ten seconds,
 * may put up an offline banner image through OffLineAdRunnable, and re-enters prepareData once the
 * network is back.
 */
package com.Fenravo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only constructor takes (Context, String), so the view cannot be inflated from XML, and the
 * context must be an Activity because the constructor casts it to one.
 */
@SuppressLint("ViewConstructor")
public class Mobile159adContainer extends FrameLayout {
    /**
     * Log tag for all output; most logging is gated on Utils.deBug, but the invalid-page reply in
     * RotateAdRunnable is logged unconditionally.
     */
    protected static final String TAG = "inMobile159";
    
    /**
     * Shared by every container and reassigned by each constructor through Data.getData; steDemo
     * and all runnables read it, so it is null until at least one container has been constructed.
     */
    static Data data;
    /**
     * The ad currently shown: RotateAdRunnable fills it from the JSON reply, OffLineAdRunnable and
     * destroy clear it, and dolink reads its id and pid for the click report.
     */
    protected advertisement myContent = null;
    /**
     * Page ID from the last getBamnnreAd or getListAd call; sent as valueData[2] and copied into
     * myContent.pid.
     */
    protected String myPageID;
    /**
     * Static, so the app ID of the most recently constructed container is used by every instance.
     */
    private static String my159appID;
    /**
     * One worker thread runs every queued runnable in turn; because RotateAdRunnable and
     * checkInternetRunnable sleep on it, a sleeping task delays everything queued behind it.
     */
    private final ScheduledExecutorService scheduler = Executors
            .newScheduledThreadPool(1);
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructed
     * the container.
     */
    private final Handler handler = new Handler();
    /**
     * Offline banner image, decoded once from data.getBanner() and then shared by every container.
     */
    static Drawable bannerDrawable = null;
    /**
     * Written by the WebChromeClient on the UI thread when progress reaches 100 and polled by
     * RotateAdRunnable on the scheduler thread to decide when the page has loaded.
     */
    private boolean finishView = false;
    /**
     * Static retry budget: every request subtracts 1 before posting and every accepted reply
     * resets it to 10. prepareData stops advancing once it drops below 0, so starting from 10, the
     * eleventh consecutive failed request leaves it at -1 and the chain halts until a request
     * succeeds.
     */
    private static int Linkcheck = 10;
    /**
     * Played on the container when the ad page finishes loading; null means no animation.
     */
    private Animation myAnimation;
    /**
     * Host Activity, used for resource lookups, runOnUiThread and creating child views; destroy
     * sets it to null.
     */
    Activity application;
    /**
     * Set as soon as a checkInternetRunnable is constructed, not when it runs, and cleared when
     * the network returns or the window is lost; callers test it to avoid queuing a second poller.
     */
    private boolean linkchecking = false;
    /**
     * True while the container is visible or focused; rotation only runs and the poller only keeps
     * polling while it is set.
     */
    private boolean hasWindow = false;
    
    /**
     * adPlay records that an ad was requested and should resume; playAct marks a rotation loop as
     * running or queued and blocks a second one from starting.
     */
    private boolean adPlay = false;
    private boolean playAct = false;
    /**
     * True only for banner requests; lets the offline poller swap in the stored banner image.
     */
    private boolean offplay = false;



    public Mobile159adContainer(Context context, String AppID) {
        super(context);
        // permitAll relaxes the StrictMode thread policy for the calling thread, normally the UI
        // thread, so disk or network work done there is not flagged. The over-scroll setting is
        // applied only on the same API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(tp);
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        if (Utils.deBug) Log.v(TAG, "Your mobile159 ID is " + AppID);
        // Throws ClassCastException if the context is not an Activity.
        application = (Activity) context;
        my159appID = AppID;
        // Device info is gathered before the shared Data is fetched, since later requests send
        // both.
        Utils.getSystemInfo(application);
        data = Data.getData(application);
        myContent = null;
        setBackgroundColor(Color.TRANSPARENT);

        // At construction hasWindow is still false, so a poller queued here ends on its first run
        // and only clears linkchecking; the real restart comes from onWindowVisibilityChanged
        // calling startAd.
        if (Utils.ishaveInternet()) {
            prepareData();
        } else {
            if (!linkchecking) {
                scheduler.execute(new checkInternetRunnable(this));
            }
        }
    }


    /**
     * Sets data.demo to 1 or 0, which every later RotateAdRunnable sends as valueData[8], and
     * returns whether demo mode is now on. It needs a container to have been constructed first,
     * because data is assigned only in the constructor.
     */
    public final static boolean steDemo(boolean Demo_Mode) {
        if (Demo_Mode) {
            data.demo = 1;
        } else {
            data.demo = 0;
        }
        return (data.demo != 0);
    }

    /**
     * Requests banner rotation for a page; offplay is set so the offline image may be shown. If
     * the network, data or a free loop is missing, adPlay stays true, so prepareData starts the
     * banner loop once the setup chain completes.
     */
    public void getBamnnreAd(String pagename, Animation animation) {
        adPlay = true;
        offplay = true;
        myPageID = pagename;
        myAnimation = animation;
        // A second call while a loop is already running takes the else branch and clears playAct,
        // so the running RotateAdRunnable does not reschedule after its current ad.
        if (Utils.ishaveInternet() && data.isDataReady() && !playAct) {
            playAct = true;
            scheduler.execute(new RotateAdRunnable(this, my159appID, myPageID));

        } else {
            if (!Utils.ishaveInternet()) {
                if (!linkchecking) {
                    scheduler.execute(new checkInternetRunnable(this));
                    if (Utils.deBug) Log.v(TAG, "getBamnnreAd no internet");
                }
            }
            playAct = false;

        }
    }

    /**
     * Same flow as getBamnnreAd, but type is sent as valueData[3], list sizing is used and no
     * offline image is shown.
     */
    protected void getListAd(String pagename, Animation animation, String type) {
        adPlay = true;
        offplay = false;
        myPageID = pagename;
        myAnimation = animation;
        if (Utils.ishaveInternet() && data.isDataReady() && !playAct) {
            playAct = true;
            scheduler.execute(new RotateAdRunnable(this, my159appID, myPageID, type));
        } else {
            if (!Utils.ishaveInternet()) {
                if (!linkchecking) {
                    scheduler.execute(new checkInternetRunnable(this));
                    if (Utils.deBug) Log.v(TAG, "getListAd no internet");
                }
            }
            // Clearing adPlay as well means neither prepareData nor startListAd will start this
            // list later; getListAd must be called again.
            playAct = false;
            adPlay = false;
        }
    }

    /**
     * Layout, view ID, drawable and style are looked up by name in the host package at runtime;
     * getIdentifier returns 0 for a missing name. A missing style falls back to the FullScreenAd
     * constructor without a theme.
     */
    public void getFullScreenAd(String PageID, boolean showCloseButton, boolean autoClose) {

        int FullScreenLayout = getResources().getIdentifier("mobile159_fullscreen_ad", "layout", application.getPackageName());
        int myLayout = getResources().getIdentifier("adLayout", "id", application.getPackageName());
        int myButtonLayout = getResources().getIdentifier("buttonlayout", "id", application.getPackageName());
        int myButtonImageSoures = getResources().getIdentifier("mobile159ad_exit", "drawable", application.getPackageName());
        int mytheme = getResources().getIdentifier("Mobile159_fullscreen_Ad", "style", application.getPackageName());
        if (Utils.ishaveInternet() && data.isDataReady()) {
            FrameLayout.LayoutParams tlp;
            FullScreenAd dailog;
            // Dialog sizing comes from page "2", or from the "dialog" entry if page "2" is absent.
            tlp = setParams("2", "dialog");
            if (mytheme == 0) {
                dailog = new FullScreenAd(this);
            } else {
                dailog = new FullScreenAd(this, mytheme);
            }

            dailog.setDialogView(FullScreenLayout, myLayout, myButtonLayout, myButtonImageSoures, tlp, my159appID, PageID,
                    showCloseButton, autoClose);
            dailog.setCancelable(false);
            // Data.fullScreenAdShow is static, so while it is true every container's
            // RotateAdRunnable skips fetching and clears its own playAct, pausing all rotations.
            playAct = false;
            Data.fullScreenAdShow = true;
            final FullScreenAd ad = dailog;
            dailog.exitbtn.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The dialog ends on finger release rather than press; returning false leaves
                    // the touch unconsumed, so the button's normal touch handling still runs.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ad.endDialog();
                    }
                    return false;
                }
            });
        } else {
            if (Utils.deBug) Log.v(TAG, "getFullScreenAd no internet or not finish");
        }
    }


    /**
     * Advances setup by one step from the shared Data state. A ready state starts a pending banner
     * rotation, a missing MID queues registration, and three or fewer pages queue the page fetch.
     * MID must come first because the page request sends it. If there are more than three pages
     * but the data is not ready, nothing is queued.
     */
    void prepareData() {
        if (data.locationManager == null) {
            if (Utils.deBug) Log.v(TAG, "no location");
            // Runs data.locate on the handler's thread rather than the calling one, which may be
            // the scheduler thread.
            handler.post(new Runnable() {
                public void run() {
                    data.locate((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
                }
            });
            Utils.internet(application);
        }
        // After a failed request (budget not at 10) this waits 500 ms before retrying, but only
        // off the UI thread, so calls from OffLineAdRunnable on the UI thread never block.
        if (Linkcheck != 10 && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (Linkcheck >= 0) {
            if (data.isDataReady()) {
                if (adPlay && !playAct) {
                    playAct = true;
                    scheduler.execute(new RotateAdRunnable(this, my159appID, myPageID));
                }
            } else if (data.getMID().equals("")) {
                scheduler.execute(new getUserMIDRunnable(this, my159appID));
            } else if (data.getPageSize() <= 3) {
                scheduler.execute(new getUserPageRunnable(this, my159appID));
            }
        }
    }

    /**
     * Reads width at index 1 and height at index 2 of the page config for pageId, falling back to
     * the Class key; for example, a missing page "1" uses the "banner" entry. One of the two keys
     * must map to a page with integer values there, or this throws.
     */
    private LayoutParams setParams(String pageId, String Class) {
        LayoutParams tlp;
        String w, h;
        SparseArray<Object> currentPage = data.getPage(pageId);
        if (currentPage == null) {
            currentPage = data.getPage(Class);
        }
        w = currentPage.get(1).toString();
        h = currentPage.get(2).toString();
        tlp = new FrameLayout.LayoutParams(Integer.parseInt(w), Integer.parseInt(h), Gravity.BOTTOM | Gravity.CENTER);

        return tlp;
    }

    /**
     * The chrome client reports load completion and triggers the entrance animation; the view
     * client turns custom link schemes into Intents.
     */
    final WebView createWebview(Activity activity, final Mobile159adContainer container) {
        WebView wv = new AdView(activity);
        WebChromeClient mychromeClient = new WebChromeClient() {

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Any progress below 100 clears finishView again, so RotateAdRunnable sees the
                // page as unfinished while a new load is under way.
                if (newProgress == 100) {
                    if (Utils.deBug) Log.v(TAG, "download finish");
                    finishView = true;
                    startMyAnimation(container);
                } else {
                    finishView = false;
                }
            }

        };

        wv.setWebChromeClient(mychromeClient);
        WebViewClient myWebViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any navigation, including plain http links the WebView loads itself, clears
                // playAct, so rotation ends after the current cycle.
                stopAd();
                boolean result;
                // Returning true for these five prefixes stops the WebView from loading them
                // itself; other URLs fall through to the default handling.
                if (url.startsWith("call:")
                        || url.startsWith("map:")
                        || url.startsWith("download:")
                        || url.startsWith("web:")
                        || url.startsWith("youtube:")) {
                    dolink(url);
                    result = true;
                } else {
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }

            // Strips the prefix by its length, for example "call:12345" becomes "tel:12345" with
            // ACTION_DIAL and "map:1,2" becomes "geo:1,2". The download, web and youtube targets
            // are opened as browsable VIEW intents. When offline the click is dropped without a
            // report.
            public void dolink(String mUrl) {
                Intent intent = null;
                if (Utils.ishaveInternet()) {
                    if (mUrl.startsWith("call:")) {
                        mUrl = mUrl.substring(5);
                        intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mUrl));
                    } else if (mUrl.startsWith("map:")) {
                        mUrl = mUrl.substring(4);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + mUrl));
                    } else if (mUrl.startsWith("download:")) {
                        mUrl = mUrl.substring(9);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    } else if (mUrl.startsWith("web:")) {
                        mUrl = mUrl.substring(4);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    } else if (mUrl.startsWith("youtube:")) {
                        mUrl = mUrl.substring(8);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    }
                    // The click is reported on its own thread, so it does not wait behind sleeping
                    // scheduler tasks; it reads myContent, which is set before any ad page is
                    // loaded.
                    new Thread(new ReturnAdRunnable(myContent.id, my159appID, myContent.pid)).start();
                    getContext().startActivity(intent);
                    stopAd();
                }
            }


        };
        wv.setWebViewClient(myWebViewClient);
        return wv;
    }


    /**
     * Maps a code to an entrance animation: 0 fades from 0.1 to full opacity, 1 scales from 0 to
     * 1.4 about the centre, and 2 rotates 350 degrees. 3 and 4 slide in from one width left or
     * right, while 5 and 6 slide in from above or below over 1000 ms. 7 to 10 enter diagonally
     * from the bottom-right, bottom-left, top-right and top-left. Any other code gives a 50 ms
     * fade.
     */
    public final static Animation setAnimation(int r) {
        Animation animation = null;
        switch (r) {
            case 0:
                animation = new AlphaAnimation(0.1f, 1.0f);
                animation.setDuration(500);
                break;
            case 1:
                animation = new ScaleAnimation(0, 1.4f, 0, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(500);
                break;

            case 2:
                animation = new RotateAnimation(0, 350, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(500);
                break;

            case 3:
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                animation.setDuration(500);
                break;
            case 4:
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                animation.setDuration(500);
                break;

            case 5:
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f);
                animation.setDuration(1000);
                break;

            case 6:
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.0f);
                animation.setDuration(1000);
                break;

            case 7:
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.0f);
                animation.setDuration(500);
                break;
            case 8:
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.0f);
                animation.setDuration(500);
                break;
            case 9:
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f);
                animation.setDuration(500);

                break;
            case 10:
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f);
                animation.setDuration(500);

                break;

            default:
                animation = new AlphaAnimation(0.1f, 1.0f);
                animation.setDuration(50);
                break;
        }
        return animation;
    }

    /**
     * Called on the UI thread once the ad page reaches 100% progress. The unqualified setAnimation
     * resolves to View.setAnimation on this container, not to the static int overload.
     */
    private void startMyAnimation(Mobile159adContainer v) {
        setAnimation(v.myAnimation);
        if (v.myAnimation != null) startAnimation(v.myAnimation);

    }


    /**
     * shutdownNow interrupts the task currently sleeping on the scheduler and discards queued
     * ones. data.destroy acts on the Data shared by every container.
     */
    public final void destroy() {
        scheduler.shutdownNow();
        application = null;
        myContent = null;
        data.destroy();
    }

    /**
     * Clears only playAct; adPlay is kept, so startAd can resume the same request.
     */
    protected void stopAd() {
        stopBannerAd();
    }

    protected void stopBannerAd() {
        if (Utils.deBug) Log.v(TAG, "Ad stop  ID = " + myPageID);
        if (playAct) {
            playAct = false;
        }
    }

    protected void stopListAd() {
        if (Utils.deBug) Log.v(TAG, "Ad stop  ID = " + myPageID);
        if (playAct) {
            playAct = false;
        }
    }

    /**
     * Always takes the banner path; startListAd is the entry point that restarts a list with ad
     * type "3".
     */
    protected void startAd() {
        startBannerAd();
    }

    /**
     * Restarts the setup chain if data is not ready; otherwise restarts a requested, stopped
     * rotation after a 1 s delay, but only while the window is present. When offline it clears
     * playAct and queues a poller unless one is pending.
     */
    protected void startBannerAd() {
        if (Utils.deBug) Log.v(TAG, "banner START ID = " + myPageID);
        if (Utils.ishaveInternet()) {
            if (!data.isDataReady()) {
                playAct = false;
                prepareData();
            } else if (adPlay && !playAct && hasWindow) {
                playAct = true;
                scheduler.schedule(new RotateAdRunnable(this, my159appID, myPageID), 1, TimeUnit.SECONDS);
                if (Utils.deBug) Log.v(TAG, "banner restart" + myPageID);
            }

        } else {
            if (!linkchecking) {
                playAct = false;
                scheduler.execute(new checkInternetRunnable(this));
                if (Utils.deBug) Log.v(TAG, "no internet" + my159appID);
            }
        }

    }

    /**
     * Same as startBannerAd, but rotation restarts with list sizing and ad type "3".
     */
    protected void startListAd() {
        if (Utils.deBug) Log.v(TAG, "List START  ID = " + myPageID);
        if (Utils.ishaveInternet()) {
            if (!data.isDataReady()) {
                playAct = false;
                prepareData();

            } else if (adPlay && !playAct && hasWindow) {
                playAct = true;
                scheduler.schedule(new RotateAdRunnable(this, my159appID, myPageID, "3"), 1, TimeUnit.SECONDS);
                if (Utils.deBug) Log.v(TAG, "List restart" + myPageID);
            }
        } else {
            if (!linkchecking) {
                playAct = false;
                scheduler.execute(new checkInternetRunnable(this));
                if (Utils.deBug) Log.v(TAG, "no internet" + my159appID);
            }
        }
    }

    /**
     * Acts only when the visibility crosses the hasWindow state, so repeated reports of the same
     * state do nothing; GONE and INVISIBLE both count as hidden.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE && !hasWindow) {
            hasWindow = true;
            startAd();
        } else if (visibility != View.VISIBLE && hasWindow) {
            hasWindow = false;
            stopAd();
        }
    }

    /**
     * Focus changes are routed through the visibility handler, so a dialog taking focus stops
     * rotation and regaining focus restarts it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus && !hasWindow) {
            onWindowVisibilityChanged(View.VISIBLE);
        } else if (!hasWindowFocus && hasWindow) {
            onWindowVisibilityChanged(View.INVISIBLE);
        }
    }


    /**
     * One fetch-and-display cycle that reposts itself. valueData slots 0–3 hold MID, app key, page
     * ID and ad type, fixed at construction; slots 4–8 are refilled on every run with the current
     * location, providers and demo flag. The weak reference keeps a queued task from holding the
     * view alive.
     */
    private static class RotateAdRunnable implements Runnable {
        private String[] valueData;
        private WeakReference<Mobile159adContainer> Owner159ViewReference;
        private String LinkAddress = "getAd";
        private JSONObject result;
        LayoutParams params;

        public RotateAdRunnable(Mobile159adContainer runnView, String AppKey, String DataKeys) {
            Owner159ViewReference = new WeakReference<Mobile159adContainer>(runnView);
            // Sizing is computed once here, so later page-size changes do not affect a running
            // loop; the banner constructor always sends ad type "1".
            params = runnView.setParams("1", "banner");
            valueData = new String[9];
            valueData[0] = data.getMID();
            valueData[1] = AppKey;
            valueData[2] = DataKeys;
            valueData[3] = "1";
        }

        public RotateAdRunnable(Mobile159adContainer runnView, String AppKey, String DataKeys, String adType) {
            Owner159ViewReference = new WeakReference<Mobile159adContainer>(runnView);
            params = runnView.setParams("3", "list");
            valueData = new String[9];
            valueData[0] = data.getMID();
            valueData[1] = AppKey;
            valueData[2] = DataKeys;
            valueData[3] = adType;
        }

        /**
         * Proceeds only while the view is alive, online, playAct is set, no full-screen ad is up
         * and the window is present.
         */
        public synchronized void run() {
            Mobile159adContainer Mobile159adViewLayout = Owner159ViewReference.get();
            if (Mobile159adViewLayout != null
                    && Utils.ishaveInternet()
                    && Mobile159adViewLayout.playAct
                    && !Data.fullScreenAdShow
                    && Mobile159adViewLayout.hasWindow) {
                valueData[4] = String.valueOf(Data.lng);
                valueData[5] = String.valueOf(Data.lat);
                valueData[6] = String.valueOf(Data.locatProvider);
                valueData[7] = String.valueOf(Utils.internetProvider);
                valueData[8] = String.valueOf(data.demo);
				String r = null;
				// Any type containing the character 3, such as "3" or "13", is a list request. It
				// is skipped with "-4" when data.mListAd already has an entry for this page whose
				// vid is empty.
				if (valueData[3].indexOf("3") != -1) {
					boolean viewCanSee = true;
					if (data.mListAd != null) {
						for (int i = 0; i < data.mListAd.size(); i++)
							if (data.mListAd.get(i).get("pid").equals(valueData[2])
									&& data.mListAd.get(i).get("vid").toString().equals("")) {
								r = "-4";
								viewCanSee = false;
								break;
							}
					}
                    if (viewCanSee) {
                        Linkcheck -= 1;
                        r = Utils.doPost(LinkAddress, Utils.getAdkey, valueData, true);
                        if (Utils.deBug) Log.v(TAG, "ListAD The connection is complete");
                    }
                } else {

                    Linkcheck -= 1;
                    r = Utils.doPost(LinkAddress, Utils.getAdkey, valueData, true);
                    if (Utils.deBug) Log.v(TAG, "BannerAD The connection is complete");
                }
                // "-1" to "-4" are failure codes; anything else must be JSON with id, t and c
                // fields, or the JSONException path stops the loop.
                if (r != null && !r.equals("-1") && !r.equals("-2") && !r.equals("-3") && !r.equals("-4")) {
                    Linkcheck = 10;
                    try {
                        result = new JSONObject(r);
                        if (Mobile159adViewLayout.myContent == null) Mobile159adViewLayout.myContent = new advertisement();
                        Mobile159adViewLayout.myContent.id = result.getString("id");
                        Mobile159adViewLayout.myContent.ty = result.getString("t");
                        Mobile159adViewLayout.myContent.c = result.getString("c");

                        Mobile159adViewLayout.myContent.pid = valueData[2];

                        Mobile159adViewLayout.forceLayout();
                        // An empty container or an offline ImageView is replaced by a new WebView.
                        // Because removeAllViews runs first, the child check inside always finds
                        // nothing and a new AdView is created.
                        if (Mobile159adViewLayout.getChildCount() == 0
                                || Mobile159adViewLayout.getChildAt(0) instanceof ImageView) {
                            Mobile159adViewLayout.application.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Mobile159adViewLayout.removeAllViews();
                                    AdView tmpAdView = null;
                                    if (Mobile159adViewLayout.getChildCount() > 0) {
                                        if (Mobile159adViewLayout.getChildAt(0) instanceof WebView) {
                                            tmpAdView = (AdView) Mobile159adViewLayout.getChildAt(0);
                                        }
                                    }
                                    if (tmpAdView == null) {
                                        tmpAdView = (AdView) Mobile159adViewLayout.createWebview(Mobile159adViewLayout.application, Mobile159adViewLayout);
                                    } else {
                                        tmpAdView.stopLoading();
                                    }
                                    // loadData expects percent-encoded content, and URLEncoder
                                    // writes spaces as '+', so those are turned back into spaces.
                                    // For example "a b" becomes "a+b" and then "a b", while a
                                    // literal '+' stays encoded as %2B.
                                    tmpAdView.loadData(URLEncoder.encode(Mobile159adViewLayout.myContent.returnHtmlString()).replaceAll("\\+", " "), "text/html", "utf-8");
                                    // Zero-size bounds until the next layout pass sizes the view
                                    // with params.
                                    tmpAdView.layout(0, 0, 0, 0);
                                    Mobile159adViewLayout.addView(tmpAdView, params);
                                }
                            });

                        } else {
                            // Otherwise the existing AdView is stopped and reloaded in place, so
                            // the view and its clients are reused.
                            Mobile159adViewLayout.application.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AdView tmpAdView = null;
                                    if (Mobile159adViewLayout.getChildCount() > 0) {
                                        if (Mobile159adViewLayout.getChildAt(0) instanceof AdView) {
                                            tmpAdView = (AdView) Mobile159adViewLayout.getChildAt(0);
                                        }
                                    }

                                    if (tmpAdView == null) {
                                        tmpAdView = (AdView) Mobile159adViewLayout.createWebview(Mobile159adViewLayout.application, Mobile159adViewLayout);
                                    } else {
                                        tmpAdView.stopLoading();
                                    }
                                    tmpAdView.loadData(URLEncoder.encode(Mobile159adViewLayout.myContent.returnHtmlString()).replaceAll("\\+", " "), "text/html", "utf-8");
                                }
                            });
                        }
                        // wait at most three intervals for the page to finish loading
                        int count = 0;
                        // With getTime() of 5, a page that loads within 5 s ends the loop after
                        // one sleep, and the extra sleep gives about 10 s per ad. A page that
                        // never finishes gives 3×5+5 = 20 s.
                        while (!Mobile159adViewLayout.finishView && count < 3) {
                            Thread.sleep(data.getTime() * 1000);
                            count += 1;
                        }
                        Thread.sleep(data.getTime() * 1000);
                        if (Mobile159adViewLayout.adPlay && Mobile159adViewLayout.playAct) {
                            if (Utils.deBug) Log.v(TAG, "change ad");
                            // Reposts this same instance, so slots 0–3 and params carry over,
                            // including the MID read at construction.
                            Mobile159adViewLayout.scheduler.execute(this);
                        }
                    } catch (JSONException jsone) {
                        jsone.printStackTrace();
                        if (Utils.deBug) Log.e(TAG, "ad JSONObject error");
                        Mobile159adViewLayout.playAct = false;

                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        if (Utils.deBug) Log.e(TAG, "ad Thread.sleep error");
                    }
                } else {
                    // An invalid-page reply clears both flags, so neither prepareData nor the
                    // start methods resume this request until it is requested again.
                    if ("-3".equals(r)) {
                        Mobile159adViewLayout.playAct = false;
                        Mobile159adViewLayout.adPlay = false;
                        Log.e(TAG, "版位ID無效，您可能尚未註冊版位資訊或未開啟版位,請至159開發商官網修改");
                    } else {
                        if ("-4".equals(r)) {
                            if (Utils.deBug) Log.i(TAG, "ListAd stop 重複播放偵測---跳出");
                            // Returns without touching playAct or rescheduling.
                            return;
                        }
                        if (Utils.deBug) Log.i(TAG, "下載失敗");
                        // For other failures, clearing playAct lets the prepareData call below
                        // restart a pending banner after its 500 ms pause. This repeats until the
                        // Linkcheck budget runs out.
                        if (Mobile159adViewLayout.adPlay) {
                            Mobile159adViewLayout.playAct = false;
                        }
                    }
                    if (Utils.ishaveInternet()) {
                        Mobile159adViewLayout.prepareData();
                    } else {
                        Mobile159adViewLayout.scheduler.execute(new checkInternetRunnable(Mobile159adViewLayout));
                    }
                }
            } else {
                // Ends the loop: a collected view returns at once, a lost window or a full-screen
                // ad clears playAct, and going offline starts a poller unless one is pending.
                // Resuming is left to startAd.
                if (Mobile159adViewLayout == null || !Mobile159adViewLayout.hasWindow)
                {
                    if (Utils.deBug) Log.i(TAG, "view lost");
                    if (Mobile159adViewLayout == null) return;
                    Mobile159adViewLayout.playAct = false;
                }
                if (!Mobile159adViewLayout.playAct || Data.fullScreenAdShow)
                {
                    Mobile159adViewLayout.playAct = false;
                    if (Utils.deBug) Log.i(TAG, "Ad stop");

                }
                if (!Utils.ishaveInternet()) {
                    if (!Mobile159adViewLayout.linkchecking) {
                        if (Utils.deBug) Log.i(TAG, "no internet");
                        Mobile159adViewLayout.scheduler.execute(new checkInternetRunnable(Mobile159adViewLayout));
                    }
                }
            }
        }
    }

    /**
     * Registers the device and stores the default ad returned. It sends "a_" plus the SDK name,
     * manufacturer, model, IMEI_MAC, resolution as "WxH" (for example "1080X1920"), dpi as
     * "xdpiXydpi" and the app ID. getBuildInfo runs in the constructor on the queuing thread.
     */
    private static class getUserMIDRunnable implements Runnable {
        private WeakReference<Mobile159adContainer> Owner159ViewReference;
        private String LinkAddress = "getMID";
        private String OwnerAppId;

        public getUserMIDRunnable(Mobile159adContainer runView, String my159appID) {
            Owner159ViewReference = new WeakReference<Mobile159adContainer>(runView);
            OwnerAppId = my159appID;
            Utils.getBuildInfo();
        }

        @Override
        public synchronized void run() {
            Mobile159adContainer Mobile159adViewLayout = Owner159ViewReference.get();
            if (Mobile159adViewLayout != null) {
                // Checked again at run time because several registrations can be queued before the
                // first reply arrives.
                if (data.getMID().equals("")) {
                    String[] valueData = new String[7];
                    valueData[0] = "a_" + Utils.sdkName;
                    valueData[1] = Utils.phoneManufacturer;
                    valueData[2] = Utils.phoneModel;
                    valueData[3] = Utils.IMEI_MAC;
                    valueData[4] = String.valueOf(Utils.wPixels) + "X" + String.valueOf(Utils.hPixels);
                    valueData[5] = String.valueOf(Utils.xdpi) + "X" + String.valueOf(Utils.ydpi);
                    valueData[6] = OwnerAppId;

                    Linkcheck -= 1;
                    String r = Utils.doPost(LinkAddress, Utils.getMidKey, valueData, true);
                    // The comma-separated reply goes to setDefaultAD, and prepareData then moves
                    // on to the page fetch.
                    if (r != null && !r.equals("-1") && !r.equals("-2")) {
                        Linkcheck = 10;
                        String[] request = r.split(",");
                        data.setDefaultAD(Mobile159adViewLayout.application, request);
                        if (Utils.deBug) Log.v(TAG, "GUM The connection is complete");

                        Mobile159adViewLayout.prepareData();
                    } else {
                        // On "-1" or "-2" while online this only logs, so the chain waits until
                        // something else calls prepareData; when offline a poller is queued.
                        if (Utils.ishaveInternet()) {
                            if ("-1".equals(r)) {
                                if (Utils.deBug) Log.i(TAG, "新設備註冊時出錯");
                            } else if ("-2".equals(r)) {
                                if (Utils.deBug) Log.i(TAG, "無參數");
                            }
                        } else {
                            if (Utils.deBug) Log.i(TAG, "GUM no internet");
                            Mobile159adViewLayout.scheduler.execute(new checkInternetRunnable(Mobile159adViewLayout));
                        }
                    }
                }
            } else {
                if (Utils.deBug) Log.i(TAG, "GUM view lost");
            }
        }
    }

    /**
     * Fetches the page configurations, sending MID, app ID, location, both providers and
     * phomeService; the comma-separated reply goes to data.setPage.
     */
    private static class getUserPageRunnable implements Runnable {
        private WeakReference<Mobile159adContainer> Owner159ViewReference;
        private String LinkAddress = "getAllAppPage";
        private String OwnerAppId;

        public getUserPageRunnable(Mobile159adContainer runView, String my159appID) {
            Owner159ViewReference = new WeakReference<Mobile159adContainer>(runView);
            OwnerAppId = my159appID;
        }

        @Override
        public synchronized void run() {
            Mobile159adContainer Mobile159adViewLayout = Owner159ViewReference.get();
            if (Mobile159adViewLayout != null) {
                if (Utils.ishaveInternet()) {
                    // Skipped once the data is ready, since a queued duplicate has nothing left to
                    // fetch.
                    if (!data.isDataReady()){
                    String[] valueData = new String[7];
                    valueData[0] = data.getMID();
                    valueData[1] = OwnerAppId;
                    valueData[2] = String.valueOf(Data.lng);
                    valueData[3] = String.valueOf(Data.lat);
                    valueData[4] = String.valueOf(Data.locatProvider);
                    valueData[5] = String.valueOf(Utils.internetProvider);
                    valueData[6] = Utils.phomeService;
                    Linkcheck -= 1;
                    String r = Utils.doPost(LinkAddress, Utils.getUserPageKey, valueData, true);
                    if (r != null && !r.equals("-1") && !r.equals("-2")) {
                        Linkcheck = 10;
                        String[] data2 = r.split(",");
                        data.setPage(data2);
                        if (Utils.deBug) Log.v(TAG, "GUP The connection is complete");
                        Mobile159adViewLayout.prepareData();
                    } else {
                        if (Utils.ishaveInternet()) {
                            if ("-1".equals(r)) {
                                if (Utils.deBug) Log.i(TAG, "新設備註冊時出錯");
                            } else if ("-2".equals(r)) {
                                if (Utils.deBug) Log.i(TAG, "無參數");
                            } else {
                                if (Utils.deBug) Log.i(TAG, "error");
                            }
                            // Online failures call prepareData just as success does, so the page
                            // fetch retries every 500 ms or so until Linkcheck runs out.
                            Mobile159adViewLayout.prepareData();
                        } else {
                            if (Utils.deBug) Log.i(TAG, "GUM no internet");
                            Mobile159adViewLayout.scheduler.execute(new checkInternetRunnable(Mobile159adViewLayout));
                        }
                    }
                }
                } else {

                    if (!Mobile159adViewLayout.linkchecking) {
                        Mobile159adViewLayout.scheduler.execute(new checkInternetRunnable(Mobile159adViewLayout));
                        if (Utils.deBug) Log.i(TAG, "GUP no internet");
                    }
                }
            } else {
                if (Utils.deBug) Log.i(TAG, "GUP view lost");
            }
        }
    }

    /**
     * Polls for connectivity on the scheduler thread. Online, it clears linkchecking and resumes
     * setup through prepareData. Offline, it pauses a requested ad, shows the offline banner for
     * banner requests, sleeps 10 s and requeues itself. The sleep blocks every other scheduler
     * task for that time.
     */
    private static class checkInternetRunnable implements Runnable {
        private WeakReference<Mobile159adContainer> Owner159ViewReference;

        public checkInternetRunnable(Mobile159adContainer runnView) {
            Owner159ViewReference = new WeakReference<Mobile159adContainer>(runnView);
            // Set at construction, not in run, so the flag is raised before the task has run and
            // callers that check it skip queuing a second poller.
            runnView.linkchecking = true;
        }

        @Override
        public synchronized void run() {
            if (Utils.deBug) Log.v(TAG, "CIR Start");
            Mobile159adContainer Mobile159adViewLayout = Owner159ViewReference.get();
            if (Mobile159adViewLayout != null
                    && Mobile159adViewLayout.hasWindow) {
                if (Utils.ishaveInternet()) {
                    if (Utils.deBug) Log.v(TAG, "CIR finish");
                    Mobile159adViewLayout.linkchecking = false;
                    Mobile159adViewLayout.prepareData();
                } else {
                    if (Utils.deBug) Log.v(TAG, "CIR no internet");
                    if (Mobile159adViewLayout.adPlay) {
                        Mobile159adViewLayout.playAct = false;
                        if (Mobile159adViewLayout.offplay) {
                            Mobile159adViewLayout.application.runOnUiThread(new OffLineAdRunnable(Mobile159adViewLayout));
                        }
                    }
                    try {
                        if (Utils.deBug) Log.v(TAG, "CIR Stop");
                        Thread.sleep(10 * 1000);
                        Mobile159adViewLayout.scheduler.execute(this);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            } else {
                // A lost window ends polling and clears the flag, so the next startAd can queue a
                // new poller.
                if (Mobile159adViewLayout != null && !Mobile159adViewLayout.hasWindow) {
                    Mobile159adViewLayout.linkchecking = false;
                }
                if (Utils.deBug) Log.v(TAG, "CIR finish ");
            }
        }
    }

    /**
     * Runs on the UI thread. It clears myContent and replaces an empty container or a WebView with
     * the stored banner image; an image already shown is left as it is. It then resumes setup, or
     * queues a poller if none is pending.
     */
    private static class OffLineAdRunnable implements Runnable {
        private WeakReference<Mobile159adContainer> Owner159ViewReference;

        public OffLineAdRunnable(Mobile159adContainer adContainer) {
            Owner159ViewReference = new WeakReference<Mobile159adContainer>(adContainer);
        }

        @Override
        public void run() {
            Mobile159adContainer Mobile159adViewLayout = Owner159ViewReference.get();
            Mobile159adViewLayout.myContent = null;
            if (Mobile159adViewLayout != null) {
                if (Mobile159adViewLayout.getChildCount() == 0) {
                    ImageView iv = new ImageView(Mobile159adViewLayout.application);
                    // Decoded only on first use and then kept in the static field for all
                    // containers.
                    if (bannerDrawable == null)
                        bannerDrawable = Drawable.createFromStream(data.getBanner(), "product_image");
                    iv.setImageDrawable(bannerDrawable);
                    Mobile159adViewLayout.addView(iv, Mobile159adViewLayout.setParams("1", "banner"));
                    if (Utils.deBug) Log.v(TAG, "is off line play ");

                } else {
                    if (Mobile159adViewLayout.getChildAt(0) instanceof WebView) {
                        Mobile159adViewLayout.removeAllViews();
                        ImageView iv = new ImageView(Mobile159adViewLayout.application);
                        if (bannerDrawable == null)
                            bannerDrawable = Drawable.createFromStream(data.getBanner(), "product_image");
                        iv.setImageDrawable(bannerDrawable);
                        Mobile159adViewLayout.addView(iv, Mobile159adViewLayout.setParams("1", "banner"));
                    } else {
                        if (Utils.deBug) Log.i(TAG, "view lost");
                    }
                }


                if (Utils.ishaveInternet()) {
                    Mobile159adViewLayout.prepareData();
                } else {
                    if (!Mobile159adViewLayout.linkchecking) {
                        Mobile159adViewLayout.scheduler.execute(new checkInternetRunnable(Mobile159adViewLayout));
                    }
                }
            }
        }
    }

    /**
     * Reports an ad click. MID, ad ID, app ID and page are fixed at construction, location and
     * providers are filled when it runs, and the reply is ignored.
     */
    private static class ReturnAdRunnable implements Runnable {
        private String[] valueData;
        private String LinkAddress = "clickAd";

        public ReturnAdRunnable(String myAdID, String my159appID, String pageId) {
            this.valueData = new String[8];
            valueData[0] = data.getMID();
            valueData[1] = myAdID;
            valueData[2] = my159appID;
            valueData[3] = pageId;
        }

        @Override
        public synchronized void run() {
            // Offline, the report is dropped rather than retried.
            if (Utils.ishaveInternet()) {
                valueData[4] = String.valueOf(Data.lng);
                valueData[5] = String.valueOf(Data.lat);
                valueData[6] = String.valueOf(Data.locatProvider);
                valueData[7] = String.valueOf(Utils.internetProvider);
                if (Utils.deBug) Log.v(TAG, "The Ad click");
                Utils.doPost(LinkAddress, Utils.clickAdkey, valueData, true);
            }
        }
    }


}
