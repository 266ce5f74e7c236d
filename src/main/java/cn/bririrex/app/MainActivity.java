/*
 * Shows one fixed site in a WebView, with a progress bar, pull-to-refresh and a tappable error
 * overlay. WebView callbacks share the flags isPageLoading, hasError, isStopped and
 * clearHistoryOnFinish. onPageStarted arms a 30-second timer on a main-looper handler and
 * onPageFinished cancels it. A main-frame network error, a non-3xx HTTP error or the timer firing
 * all go through handleLoadFailure, which sets isStopped so that later callbacks for the aborted
 * load are ignored. loadWebsite and retryLoading reset the flags before loading again, and Back
 * walks WebView history unless the error overlay is showing.
 */
package cn.bririrex.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private static final String TARGET_URL = "https://www.site.example";

    private RelativeLayout errorLayout;
    /**
     * The handler runs on the main looper, so the timeout runnable runs on the same thread as the
     * UI callbacks that read and write these flags.
     */
    private Handler timeoutHandler;
    /**
     * Holds the currently posted timeout check, or null; cancelTimeout needs this reference to
     * remove it.
     */
    private Runnable timeoutRunnable;
    /**
     * True from a real page start until that page finishes or fails; the timeout runnable only
     * fails the load while this is true.
     */
    private boolean isPageLoading = false;
    /**
     * Set only by handleLoadFailure; while it is true, onPageFinished leaves the error overlay
     * showing.
     */
    private boolean hasError = false;
    // 停止标志
    private boolean isStopped = false;
    // 重试的页面加载完成后清空历史记录
    private boolean clearHistoryOnFinish = false;
    /**
     * Delay in milliseconds: 30000 ms is 30 seconds from onPageStarted to the timeout check.
     */
    private static final int TIMEOUT_DURATION = 30000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 初始化视图组件
        webView = findViewById(R.id.webview);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        progressBar = findViewById(R.id.progress_bar);
        errorLayout = findViewById(R.id.error_layout);

        // 初始化Handler
        timeoutHandler = new Handler(Looper.getMainLooper());

        // 配置WebView设置
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 设置WebView客户端
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // 拦截data:字符串或HTML页面跳转
                String newUrl = request.getUrl().toString();
                // Returning true cancels navigation to any data:text/html URL; returning false
                // lets every other URL load inside this WebView.
                if (newUrl.startsWith("data:text/html")) {
                    return true;
                }
                return false;
            }

            // Older String overload with the same rule, plus a null guard because the URL is used
            // directly.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 拦截data:字符串或HTML页面跳转
                if (url != null && url.startsWith("data:text/html")) {
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // 如果已停止加载，直接返回
                if (isStopped) {
                    return;
                }
                // 如果是加载错误页面（data:或about:blank），不启动超时检测
                if (url != null && (url.startsWith("data:text/html") || url.equals("about:blank"))) {
                    return;
                }
                // 页面开始加载，启动超时检测
                isPageLoading = true;
                hasError = false;
                // startTimeout replaces any pending timer, so each qualifying page start restarts
                // the full 30-second window instead of stacking timers.
                startTimeout();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of subresources such as images or scripts are ignored, which leaves the
                // page visible.
                if (!request.isForMainFrame()) {
                    return;
                }
                if (isStopped) {
                    return;
                }
                // 忽略-1错误
                if (error.getErrorCode() == ERROR_UNKNOWN) {
                    return;
                }
                // 其他错误时停止加载并显示错误页
                handleLoadFailure(view);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                super.onReceivedHttpError(view, request, response);
                // 只处理主框架请求
                if (!request.isForMainFrame()) {
                    return;
                }
                if (isStopped) {
                    return;
                }
                int statusCode = response.getStatusCode();
                // 忽略HTTP 3xx重定向状态码
                if (statusCode >= 300 && statusCode < 400) {
                    return;
                }
                // HTTP错误（4xx、5xx）时停止加载并显示错误页
                handleLoadFailure(view);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After a failure isStopped stays true, so the finish callback for the aborted
                // load cannot hide the overlay or cancel state.
                if (isStopped) {
                    return;
                }
                // 如果是加载错误页面（data:或about:blank），不隐藏错误页
                if (url != null && (url.startsWith("data:text/html") || url.equals("about:blank"))) {
                    return;
                }
                // 页面加载完成，取消超时检测
                isPageLoading = false;
                cancelTimeout();
                // clearHistory keeps the current entry, so the page that a retry started from (the
                // error page) is cleared only now that the retried page is the current one.
                if (clearHistoryOnFinish) {
                    clearHistoryOnFinish = false;
                    view.clearHistory();
                }
                // 只有在没有错误的情况下才隐藏错误页面
                if (!hasError) {
                    hideErrorPage();
                }
            }
        });

        // 设置WebChromeClient以支持进度条
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 加载中且进度条隐藏时显示进度条
                if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                progressBar.setProgress(newProgress);

                // 加载完成时隐藏进度条
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // 设置下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The spinner is dismissed immediately, and load progress is then shown by the
            // progress bar instead.
            retryLoading();
            swipeRefreshLayout.setRefreshing(false);
        });

        // 设置错误页面点击重试事件
        errorLayout.setOnClickListener(v -> retryLoading());

        // 加载目标网址
        loadWebsite();
    }

    /**
     * 处理加载失败：标记错误状态、停止加载并显示错误页
     */
    private void handleLoadFailure(WebView view) {
        // The flags are set before stopLoading and loadData so that any callbacks those calls
        // trigger see isStopped and return early. The empty document replaces the failed page's
        // content behind the overlay.
        hasError = true;
        isPageLoading = false;
        isStopped = true;
        cancelTimeout();
        view.stopLoading();
        view.loadData("", "text/html", "utf-8");
        showErrorPage();
    }

    /**
     * 启动超时检测
     */
    private void startTimeout() {
        // 取消之前的超时
        cancelTimeout();

        // 创建超时Runnable
        timeoutRunnable = () -> {
            // 如果页面仍在加载中，说明超时了，显示错误页面
            if (isPageLoading && !isStopped) {
                handleLoadFailure(webView);
            }
        };

        // 延迟执行超时检测
        timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT_DURATION);
    }

    /**
     * 取消超时检测
     */
    private void cancelTimeout() {
        // The null check makes repeated calls harmless, which lets startTimeout, handleLoadFailure
        // and onDestroy call this freely.
        if (timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    /**
     * 加载目标网址
     */
    private void loadWebsite() {
        // Resetting isStopped before loadUrl is what allows the callbacks of the new load to run.
        isStopped = false;
        hasError = false;
        isPageLoading = false;
        cancelTimeout();
        hideErrorPage();
        // 清空历史记录和缓存
        webView.clearHistory();
        webView.clearCache(true);
        webView.loadUrl(TARGET_URL);
    }

    /**
     * 重试加载页面
     */
    private void retryLoading() {
        // Shared by pull-to-refresh and a tap on the error overlay. Like loadWebsite, it must
        // clear isStopped first, or every callback of the new load would return early.
        isStopped = false;
        hasError = false;
        isPageLoading = false;
        cancelTimeout();
        // 清空历史记录和缓存
        clearHistoryOnFinish = true;
        webView.clearHistory();
        webView.clearCache(true);
        // The WebView becomes visible before the new load starts; if that load fails,
        // handleLoadFailure shows the overlay again.
        hideErrorPage();
        webView.loadUrl(TARGET_URL);
    }

    /**
     * 显示错误页面
     */
    private void showErrorPage() {
        // runOnUiThread runs at once when already on the UI thread, and posts otherwise. The
        // progress bar is hidden as well so that stale progress does not sit above the overlay.
        runOnUiThread(() -> {
            errorLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        });
    }

    /**
     * 隐藏错误页面
     */
    private void hideErrorPage() {
        // Progress bar visibility is left to onProgressChanged.
        runOnUiThread(() -> {
            errorLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        });
    }

    // 处理WebView返回键
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Only ACTION_DOWN events are examined; every other case falls through to the default
        // handling.
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                // 如果错误页面可见，不拦截返回键，让应用退出
                if (errorLayout.getVisibility() == View.VISIBLE) {
                    return super.onKeyDown(keyCode, event);
                }
                // 如果WebView可以返回，则返回上一个页面
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 销毁时取消超时检测
        cancelTimeout();
        // 清理WebView资源
        webView.destroy();
    }
}
