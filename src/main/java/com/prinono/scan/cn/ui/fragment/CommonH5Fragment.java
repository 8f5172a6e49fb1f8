/*
 * Hosts a web page in a fragment and exposes a JavaScript bridge named "native". Through it the
 * page reads the user's token, e-mail and invite code, starts Google Play, Alipay or PayPal
 * payments, places calls and copies text. initViews binds the web-socket service and configures
 * the WebView and pull-to-refresh; onResume then loads the URL once and shows a progress dialog,
 * which the chrome client closes when loading reaches 100. Each payment call reports an action
 * over the socket client taken from the bound service, and after an external payment the next
 * resume refreshes user info. onDestroy detaches and destroys the WebView, then unbinds the
 * service.
 */
package com.prinono.scan.cn.ui.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lc.net.http.library.net.dialog.CustomProgressDialogUtils;
import com.lc.net.utils.BaseMsg;
import com.lc.net.utils.CommonUtils;
import com.prinono.scan.cn.BuildConfig;
import com.prinono.scan.cn.R;
import com.prinono.scan.cn.im.LcWebSocketClient;
import com.prinono.scan.cn.im.LcWebSocketClientService;
import com.prinono.scan.cn.libs.AppHelper;
import com.prinono.scan.cn.utils.GooglePayClient;
import com.prinono.scan.cn.views.LoginMarkDialog;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

/**
 * 普通的webview 界面的fragment
 */
public class CommonH5Fragment extends Fragment {

    private WebView mWebView;
    private String mRedirectUrl = "";
    private String mTitle = "";
    private ProgressBar mProgressBar;
    /**
     * Cleared by the first onResume after it loads mRedirectUrl, so later resumes do not reload
     * the page.
     */
    private boolean firstResume = true;//第一次加载
    private boolean backFlag = true;//是否强制返回主页 默认true
    private CustomProgressDialogUtils progressDialogUtils;
    private SmartRefreshLayout swipe_refresh;
    /**
     * Only created in initViews when the title equals the R.string.main_cz text; googlePay relies
     * on it being set.
     */
    private GooglePayClient googlePayClient;
    //服务和活动之间的通讯
    private LcWebSocketClientService.LcWebSocketClientBinder binder;
    private LcWebSocketClientService webSClientService;
    /**
     * Holds the result of bindService; onDestroy unbinds only when this is true.
     */
    private Boolean isConnected = false;
    //客户端与服务器之间通信
    private LcWebSocketClient client;

    /**
     * Binding is asynchronous, so client stays null until onServiceConnected runs, and
     * sendSocketMsg does nothing before then.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e("CommonH5Fragment", "服务与活动成功绑定");
            binder = (LcWebSocketClientService.LcWebSocketClientBinder) service;
            webSClientService = binder.getService();
            // The client reference is copied once here; onServiceDisconnected only logs and leaves
            // these fields set.
            client = webSClientService.client;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("CommonH5Fragment", "服务与活动成功断开");
        }
    };

    private TextView title_txt;

    /**
     * The url, title and flag are written straight into fields rather than into the arguments
     * Bundle.
     */
    public static CommonH5Fragment newInstance(String url, String target, boolean backFlag) {
        CommonH5Fragment fragment = new CommonH5Fragment();
        fragment.mRedirectUrl = url;
        fragment.mTitle = target;
        fragment.backFlag = backFlag;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_h5, container, false);
        initViews(view);
        return view;
    }

    protected void initViews(View view) {
        bindService();
        title_txt = view.findViewById(R.id.title_txt);
        title_txt.setText(mTitle);
        // The Google Play client is set up only for this one page title, so Google payment works
        // only when the fragment was opened with that title.
        if (CommonUtils.INSTANCE.getResourceString(getActivity(), R.string.main_cz).equals(mTitle)) {
            googlePayClient = new GooglePayClient();
            googlePayClient.initData(getActivity());
        }
        mProgressBar = view.findViewById(R.id.progressbar);//进度条
        mProgressBar.setVisibility(View.VISIBLE);
        mWebView = view.findViewById(R.id.common_webview);
        swipe_refresh = view.findViewById(R.id.swipe_refresh);
        swipe_refresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Resetting to 0 lets ProgressChromeClient drive the bar again for the reload.
                mProgressBar.setProgress(0);
                mWebView.loadUrl(mRedirectUrl);
                swipe_refresh.finishRefreshWithNoMoreData();//完成刷新并标记没有更多数据，但未关闭防止二次上拉
                // Load-more is switched off so pulling up never starts a second action; only
                // pull-down refresh reloads the page.
                swipe_refresh.setEnableLoadMore(false);
                // Dismisses any dialog still left from a bridge call; page progress during a
                // refresh is shown by the bar.
                closeProgressDialog();
            }
        });
        // On screens above DENSITY_HIGH (240 dpi), for example a 320 dpi device, the default font
        // size is raised to 50; at 240 dpi or lower the WebView default stays.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        //hdpi 设置适配分辨率网页字体大小
        if (dm.densityDpi > DisplayMetrics.DENSITY_HIGH) {
            mWebView.getSettings().setDefaultFontSize(50);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With NEVER_ALLOW, an https page cannot load http sub-resources such as images or
            // scripts.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);//Turn on the plugin support
        mWebView.setVerticalScrollBarEnabled(false);//垂直滚动条不可用
        mWebView.setHorizontalScrollBarEnabled(false);
        // Both clients are set here, before onResume calls loadUrl, so the first load already goes
        // through the link rules and the progress handling.
        mWebView.setWebViewClient(getWebClient());
        mWebView.setWebChromeClient(new ProgressChromeClient());//进度条
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//使用默认缓存模式
        webSettings.setAppCacheEnabled(true);//允许缓存
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setSupportZoom(true);//支持缩放，默认为true。是下面那个的前提。
        webSettings.setBuiltInZoomControls(true);//设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setDisplayZoomControls(false);//隐藏原生的缩放控件
        webSettings.setUseWideViewPort(true);// 关键点 设置此属性，可任意比例缩放。大视图模式, 设置画面适应手机屏幕
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        webSettings.setBlockNetworkImage(false);//是否显示网络图像
        webSettings.setAppCacheEnabled(true);// 开启应用程序缓存
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过Js打开新的窗口
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);//有利于地理位置信息定位
        webSettings.setAllowFileAccess(false);//禁止H5访问文件
        /* 与js交互  调用window 对象 名为native的方法*/
        mWebView.addJavascriptInterface(this, "native");
    }

    private void bindService() {
        Intent intent = new Intent(getActivity(), LcWebSocketClientService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; a false result means no
        // binding exists and none must be released.
        isConnected = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    //获取用户token
    @JavascriptInterface
    public String getToken() {
        // Bridge methods run on a WebView background thread, so they only read stored values here
        // and return them to the page as a string.
        return BaseMsg.INSTANCE.getUserToken();
    }

    //H5调取 获取邀请二维码码
    @JavascriptInterface
    public String getQRCode() {
        // Base64.DEFAULT wraps lines and ends the output with a newline, so the page receives the
        // encoded invite code with a trailing line break.
        return Base64.encodeToString(BaseMsg.INSTANCE.getInviteCode().getBytes(), Base64.DEFAULT);
    }

    //H5调取 获取用户token和邮箱
    @JavascriptInterface
    public String getAppTokenEmail() {
        // Dialogs must be shown on the UI thread, while this bridge call does not run there; the
        // dialog appears only for logged-in users and is closed later by googlePay, zhifubaoPay or
        // page progress.
        if (BaseMsg.INSTANCE.isLogin()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    showProgressDialog();
                }
            });

        }
        AppHelper.Companion.repairGetPaybilling(getActivity());//重置数据
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a missing token or e-mail is
            // absent from the result rather than sent as null.
            json.put("token", BaseMsg.INSTANCE.getUserToken());
            json.put("email", BaseMsg.INSTANCE.getUserEmail());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If a put throws, the partly filled object is still returned.
        return json.toString();
    }

    //H5调取注册弹出
    @JavascriptInterface
    public void showRegisterDialog() {
        // The dialog is built on the UI thread because this bridge call arrives on another thread;
        // the "1" argument is passed to LoginMarkDialog as it stands.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                LoginMarkDialog loginDialog = new LoginMarkDialog(getActivity(), "1");
                loginDialog.show();
            }
        });
    }

    //H5调取谷歌支付
    @JavascriptInterface
    public void googlePay(String data) {
        // Closes the dialog opened by getAppTokenEmail before any early return, so an empty
        // payload still clears it.
        closeProgressDialog();
        if (TextUtils.isEmpty(data))
            return;
        String action = "action_pay_Google";
        // The action is reported before the payload is parsed, so it is sent even when code is not
        // 0 or parsing fails.
        sendSocketMsg(action);
        try {
            // Expected shape: {"code":0,"data":"{\"orderId\":\"...\",\"productId\":\"...\"}"};
            // data is itself a JSON string and is parsed a second time.
            JSONObject mObject = new JSONObject(data);
            if (mObject.getInt("code") == 0) {
                String responseGP = mObject.getString("data");
                JSONObject mObjectData = new JSONObject(responseGP);
                String orderId = mObjectData.getString("orderId");
                String productId = mObjectData.getString("productId");

                // The listener is set before queryPurchases so that success, cancel and error
                // callbacks from this purchase reach it; success refreshes user info through
                // appLogin.
                googlePayClient.setPayListener(new GooglePayClient.PayListener() {
                    @Override
                    public void onSuccess() {
                        //购买成功
                        appLogin();
                    }

                    @Override
                    public void onCancel() {
                        //购买取消
                        CommonUtils.INSTANCE.showToastSafely(getContext(), R.string.toast_cancel_pay);
                    }

                    @Override
                    public void onError() {
                        //购买失败
                        CommonUtils.INSTANCE.showToastSafely(getContext(), R.string.toast_net_error);
                    }
                });
                googlePayClient.queryPurchases(getContext(), productId, orderId);
            } else {
                // A non-zero code shows the server's msg text as a toast and starts no purchase.
                CommonUtils.INSTANCE.showToastSafely(getActivity(), mObject.getString("msg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    //H5调取paypal支付 or支付宝支付
    @JavascriptInterface
    public void zhifubaoPay(String url) {
        closeProgressDialog();
        if (TextUtils.isEmpty(url))
            return;
        // Any URL containing "alipay.com" is reported as Alipay; every other URL, for example a
        // PayPal checkout link, is reported as PayPal.
        String action = url.contains("alipay.com") ? "action_pay_Alipay" : "action_pay_Paypal";
        sendSocketMsg(action);
        // Setting this flag makes the next onResume of a logged-in user call appLogin, refreshing
        // user info after returning from the outside payment page.
        BaseMsg.INSTANCE.setCzFlag(true);
        Intent intent = new Intent();
        // The URL is handed to whatever app handles ACTION_VIEW for it, so the payment leaves this
        // WebView.
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    //H5调用微信
    @JavascriptInterface
    public void weixinPay(String wxUrl) {

    }

    //H5调用支付错误
    @JavascriptInterface
    public void payError() {
    }

    //H5调用打电话
    @JavascriptInterface
    public void telPhone(String to) {
        CommonUtils.INSTANCE.callPhone(getActivity(), to);
    }

    //H5调用复制Email到粘贴板
    @JavascriptInterface
    public void copyEmail(String email) {
        CommonUtils.INSTANCE.copy(getActivity(), email);
        CommonUtils.INSTANCE.showToastSafely(getActivity(), R.string.copy_success);
    }

    private void sendSocketMsg(String action) {
        if (client != null && client.isOpen()) {
            // The message tags the page as "curpage_invest" with the payment action and the build
            // channel.
            String message = CommonUtils.INSTANCE.setSocketInfo(getActivity(), "curpage_invest", action, BuildConfig.channel);
            try {
                // 连接就绪时才发送
                if (client.getReadyState().equals(WebSocket.READYSTATE.OPEN)) {
                    client.send(message);
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume loads the page and shows the dialog; ProgressChromeClient closes it at
        // 100 percent.
        if (firstResume) {
            mWebView.loadUrl(mRedirectUrl);
            showProgressDialog();
            firstResume = false;
        }
        // Runs on every resume, so returning from an external payment refreshes user info while
        // the charge flag is set.
        if (BaseMsg.INSTANCE.isLogin() && BaseMsg.INSTANCE.getCzFlag()) {
            appLogin();
        }
    }

    private WebViewClient getWebClient() {
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the page's own site stays here with the native bridge; other sites open outside.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (!TextUtils.isEmpty(url)) {
                        if (url.startsWith("https") || url.startsWith("http")) {
                            // Below Android O the handler loads allowed links itself and always
                            // returns true, so WebView never loads the URL on its own.
                            if (isOwnSite(url)) view.loadUrl(url); else openOutside(url);
                        }
                    }
                    return true;
                } else {
                    if (!TextUtils.isEmpty(url)) {
                        if (url.startsWith("https") || url.startsWith("http")) {
                            // From Android O, own-site http(s) links are loaded in place, while
                            // links to other sites open outside and are consumed.
                            if (!isOwnSite(url)) {
                                openOutside(url);
                                return true;
                            }
                            view.loadUrl(url);
                            return false;
                        }

                    }
                    if (url.startsWith("alipays://platformapi")) {
                        Intent intent = new Intent();
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                    return true;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //处理https请求
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onReceivedError(WebView view,
                                        int errorCode, String description, String failingUrl) {
            }
        };
        return webViewClient;
    }

    private boolean isOwnSite(String url) {
        return TextUtils.equals(Uri.parse(url).getAuthority(), Uri.parse(mRedirectUrl).getAuthority());
    }

    private void openOutside(String url) {
        // Other sites open in an external app, outside the WebView that carries the native bridge.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            //如果先调用destroy()方法，则会命中if (isDestroied()) 这个地方，因此不会清理掉
            mWebView.setWebChromeClient(null);//防止溢出
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        // Unbinding happens only when the bind succeeded, and the flag is cleared so it runs once.
        if (isConnected) {
            getActivity().unbindService(serviceConnection);
            isConnected = false;
        }
    }

    private void appLogin() {
        // Reloads user info; called after a Google purchase succeeds and on resume after an
        // external payment.
        AppHelper.Companion.getUserInfo(getActivity());
    }

    private void showProgressDialog() {
        // The dialog helper is created on first use and reused afterwards.
        if (progressDialogUtils == null)
            progressDialogUtils = new CustomProgressDialogUtils();
        // A dialog that is already showing is dismissed first so that repeated calls leave only
        // one on screen.
        if (progressDialogUtils.isShowing()) {
            progressDialogUtils.dismissProgress();
        }
        progressDialogUtils.showProgress(getActivity());
    }

    private void closeProgressDialog() {
        // Safe to call before any dialog was shown, because the helper may not exist yet.
        if (progressDialogUtils != null) {
            progressDialogUtils.dismissProgress();
        }
    }

    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Reaching 100 hides the bar and closes the dialog started in onResume or
            // getAppTokenEmail; earlier values only move the bar.
            mProgressBar.setProgress(newProgress);
            if (newProgress == 100) {
                mProgressBar.setVisibility(View.GONE);
                closeProgressDialog();
            }
            super.onProgressChanged(view, newProgress);
        }
    }

}
