package info.zenberex.fwe.vamkareEn;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import okhttp3.MediaType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WebViewClient のコンテキストを保持するラッパークラス
 * 呼び出し元はインスタンスを後で代入
 */
public class AppWebViewClient extends WebViewClient {
    /**
     * Headers added to each intercepted request to the host. JavaScriptInterface reads this same
     * map, and handleResponseHeaders adds X-Open-Social-Id to it once that value is known.
     */
    public HashMap<String, String> extraHeaders = new HashMap<String, String>();
    public Context context = null;
    /**
     * Filled from the first response that carries X-Open-Social-Id. While it is non-null, later
     * values of that header are ignored.
     */
    public String openSocialId = null;
    /**
     * Cookie store mapping name to value, shared with JavaScriptInterface and getCookieString. A
     * new cookie with an existing name overwrites the old value.
     */
    public HashMap<String, String> cookies = new HashMap<String, String>();
    private boolean handledUrl = false;

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        final String url = request.getUrl().toString();

        if (request.getMethod().equals("POST")) {
            // Returning null hands POST requests back to the WebView, because WebResourceRequest
            // exposes no request body to replay.
            return null;
        }

        if (!handledUrl && url.contains("app-api://")) {
            shouldOverrideUrlLoading(view, url);
            return new WebResourceResponse("text/html", "UTF-8", null);
        } else if (url == null || url.contains("/assets/") || url.contains("app-api://")) {
            handledUrl = false;
            return null;
        }

        HttpURLConnection conn = null;
        WebResourceResponse ret = null;
        try {
            if (AppConfig.getHost() != null && !url.contains(AppConfig.getHost())) {
                // 他ホストへのリクエストはWebViewに任せ、ホスト側のレスポンスヘッダーだけ反映する
                conn = (HttpURLConnection) (new URL(AppConfig.getHost())).openConnection();
                // getHeaderFields performs the request to the host URL, so each request to another
                // host costs an extra round trip to the host.
                handleResponseHeaders(conn.getHeaderFields());
                conn.disconnect();
                handledUrl = false;
                return null;
            }

            conn = (HttpURLConnection) (new URL(url)).openConnection();
            // The Cookie header carries whatever the WebView CookieManager holds for this URL.
            conn.addRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
            AppConfig.logMessage("CookieManager: " + CookieManager.getInstance().getCookie(url));
            //ヘッダーがあれば発行
            shouldShowProgress(url,true);

            for (Map.Entry<String, String> ex : extraHeaders.entrySet()) {
                conn.addRequestProperty(ex.getKey(), ex.getValue());
            }

            // getHeaderFields sends the request, so every header must be added before this line.
            // After it, the connect call below is ignored because the connection is already open.
            handleResponseHeaders(conn.getHeaderFields());

            conn.connect();
            // For example, "text/html; charset=UTF-8" gives mime "text/html" and encoding "UTF-8".
            // A missing Content-Type falls back to "text/html" with no encoding.
            MediaType type = conn.getContentType() != null ? MediaType.parse(conn.getContentType()) : null;
            ret = new WebResourceResponse(
                    type != null ? type.type() + "/" + type.subtype() : "text/html",
                    type != null && type.charset() != null ? type.charset().name() : null,
                    conn.getInputStream()
            );
        } catch (IOException e) {
            // On an I/O failure ret stays null, so the WebView falls back to loading the URL
            // itself.
            e.printStackTrace();
        }
        handledUrl = false;
        return ret;
    }

    /**
     * Merges each Set-Cookie header into cookies and mirrors it into the activity's CookieManager
     * under the host URL, then flushes. It also takes the first X-Open-Social-Id it sees.
     */
    public void handleResponseHeaders(Map<String, List<String>> headerFields) {
        AppConfig.logMessage(headerFields.toString());

        if (headerFields.containsKey("Set-Cookie")) {
            MainActivity mainActivity = (MainActivity) context;
            List<String> cookieArray = headerFields.get("Set-Cookie");
            if (cookieArray != null && cookies == null) {
                cookies = new HashMap<String, String>();
            }

            String setCookie;
            for (String cookieString : cookieArray) {
                setCookie = cookieString;
                // Keeps only the name=value part before the first "; ". The split limit of 2 keeps
                // any "=" inside the value, so "sid=a=b; Path=/" stores sid -> "a=b".
                cookieString = cookieString.split("; ")[0];
                String[] cookie = cookieString.split("=", 2);
                AppConfig.logMessage("CookieUpdate:" + cookie[0] + " = " + cookie[1]);
                cookies.put(cookie[0], cookie[1]);

                // WebView側のCookieにも反映する
                if (mainActivity.cookieManager != null) {
                    // The raw header, attributes included, goes to the WebView store, whereas
                    // cookies holds only the bare value.
                    mainActivity.cookieManager.setCookie(AppConfig.getHost(), setCookie);
                } else {
                    AppConfig.logMessage("Cookie : notUpdate");
                }
            }

            if (mainActivity.cookieManager != null) {
                // Flushing writes the updated WebView cookies to persistent storage.
                mainActivity.cookieManager.flush();
            }
        }

        if (openSocialId == null && headerFields.containsKey("X-Open-Social-Id")) {
            // Only the first value of the header is used.
            openSocialId = headerFields.get("X-Open-Social-Id").get(0);

            // SharedPreferencesにも保存しておく
            SharedPreferences pref = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("X-Open-Social-Id", openSocialId);
            editor.apply();

            // 以降のリクエスト用に追加しておく
            extraHeaders.put("X-Open-Social-Id", openSocialId);

            // その他登録処理をMainActivity側に通知して実行
            ((MainActivity) context).setTapjoyUser(openSocialId);
        }
    }

    /**
     * 読み込みプログレスを表示するかどうか
     * テキスト系以外の場合は表示しない
     *
     * @param url 表示するリンク
     * @param script スクリプトを含むか
     * @return boolean
     */
    boolean shouldShowProgress(String url, boolean script) {
        String hostname = AppConfig.getHost();
        if (hostname != null && !url.contains(hostname)) {
            return false;
        }

        if (!script && url.endsWith(".js") && (url.contains("/game/") || url.contains("/tapjoy/") || url.contains("/admob/"))) {
            return true;

        } else if (url.contains("/assets/")) {
            return false;

        } else if (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".js") || url.endsWith(".css")) {
            return false;

        } else {
            return true;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // プログレス表示
        if (shouldShowProgress(url, true)) {
            ((MainActivity) context).showLoading(true);
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // 言語選択ページが読み込まれたら、JavaScriptのinit関数を呼び出して現在選択してある言語を表示させる
        if (url.contains("select_region")) {
            // Builds a call such as javascript:init('EN'); from the saved region and runs it in
            // the activity's WebView. The indicator is hidden for this page whatever
            // shouldShowProgress says.
            String script = "javascript:init('" + AppConfig.getRegion() + "');";
            final MainActivity mainActivity = (MainActivity)context;
            mainActivity.webView.loadUrl(script, null);
            mainActivity.showLoading(false);

        // プログレス非表示
        } else if (shouldShowProgress(url,true)) {
            ((MainActivity) context).showLoading(false);
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
        final MainActivity mainActivity = (MainActivity) context;
        // The indicator is hidden before the early return, so it does not stay up after an ignored
        // error.
        mainActivity.showLoading(false);

        // ゲーム側からの通信では通信エラーを吐かない
        if (failingUrl.contains("app-api://") || failingUrl.contains("external-url://") || failingUrl.startsWith("mailto:")) {
            return;
        }

        // The dialog cannot be dismissed by tapping outside it: タイトル reloads the top page, and
        // リトライ reloads the failing URL with the current extraHeaders.
        new AlertDialog.Builder(context)
                .setTitle("通信エラー")
                .setMessage("通信に失敗しました。\n少し時間を置いてから通信環境の良い場所で「リトライ」をするか、「タイトル」に戻ってください。")
                .setCancelable(false)
                .setPositiveButton("タイトル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mainActivity.loadTopPage();
                    }
                })
                .setNegativeButton("リトライ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mainActivity.webView.loadUrl(failingUrl, extraHeaders);
                    }
                })
                .show();
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final MainActivity mainActivity = (MainActivity) context;
        AppConfig.logMessage("shouldOverrideUrlLoading: " + url);

        // Cleared on every navigation. Only an app-api tapjoy check command sets it again.
        mainActivity.pendingAdPlacement = "";
        if (url.contains("app-api://")) {
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String param = url.substring(10);
            AppConfig.logMessage("アプリ連携： " + param);

            // Fields are separated by commas: params[0] is the command and the rest are its
            // arguments. Commands are posted to webViewHandler because this method is also called
            // from shouldInterceptRequest, which WebView runs on a background thread.
            final String[] params = param.split(",", 0);
            mainActivity.webViewHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (params[0]) {
                        case "bgm":
                            // The third field is optional and is passed as null when absent.
                            mainActivity.playBgm(params[1], (params.length >= 3) ? params[2]:null);
                            break;
                        case "voice":
                            mainActivity.playVoice(params[1], (params.length >= 3) ? params[2]:null);
                            break;
                        case "payment":
                            // "setPrice" fetches the product list. Any other subcommand steps the
                            // WebView back one page when it can, then starts a purchase with
                            // params[1] and params[2].
                            if (params[1].equals("setPrice")) {
                                mainActivity.fetchProductList();
                            } else {
                                if (mainActivity.webView.canGoBack()) {
                                    mainActivity.webView.goBackOrForward(-1);
                                }
                                mainActivity.startPurchase(params[1], params[2]);
                            }
                            mainActivity.playBgm(params[1], (params.length >= 3) ? params[2]:null);
                            break;
                        case "tapjoy":
                            // "check" records the placement in params[2] and shows its button.
                            // "show" sets adParam to params[3], or "0" when that field is absent,
                            // and hides the button.
                            if (params[1].equals("check")) {
                                mainActivity.pendingAdPlacement = params[2];
                                mainActivity.showAdButton(params[2]);
                            } else if (params[1].equals("show")) {
                                if (params.length > 3) {
                                    mainActivity.adParam = params[3];
                                } else {
                                    mainActivity.adParam = "0";
                                }
                                mainActivity.hideAdButton(params[2]);
                            }
                            break;
                        case "server_select":
                            // "list" opens the region page. Any other value is saved as the region
                            // through selectServer, and then services start.
                            if (params[1].equals("list")) {
                                mainActivity.loadRegionPage();
                            } else {
                                AppConfig.selectServer(params[1], params[2]);
                                mainActivity.startServices();
                            }
                            break;
                        case "eventLog":
                            // Needs at least four fields. For example, "eventLog,clear,stage,3"
                            // logs event "clear" with {stage: "3"}. Shorter commands do nothing.
                            if (params.length >= 4) {
                                Map<String, Object> eventValues = new HashMap<>();
                                eventValues.put(params[2], params[3]);
                                AppConfig.logEvent(mainActivity.getApplicationContext(), params[1], eventValues);
                            }
                            break;
                    }
                }
            });

            if (params[0].equals("server_select")) {
                // "server_select,list" or a bare "server_select" returns false, so the WebView
                // still loads the URL. A server choice returns true. handledUrl is left unchanged
                // in both cases.
                return params.length != 1 && !params[1].equals("list");
            }
            handledUrl = true;
            return true;
        } else if (url.contains("external-url://")) {
            url = url.substring(15);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Targets Chrome first, and the catch below falls back to any app that can view
                // the URL.
                intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Chrome がインストールされていない場合は他のアプリで開く
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivity.startActivity(intent);
            }

            handledUrl = true;
            return true;

        } else if (url.startsWith("mailto:")) {
            // Opens the mail app. This returns true without setting handledUrl.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            mainActivity.startActivity(intent);
            return true;
        } else if (url.contains("external-url://")) {
            url = url.substring(15);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Chrome がインストールされていない場合は他のアプリで開く
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivity.startActivity(intent);
            }

            handledUrl = true;
            return true;

        } else {
            // Any other URL is left to the WebView to load.
            handledUrl = true;
            return false;
        }
    }

    /**
     * Joins the cookies as "name=value;" pairs in HashMap order. For example, {a=1, b=2} may give
     * "a=1;b=2;".
     */
    public String getCookieString() {
        StringBuilder strBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            strBuilder.append(entry.getKey() + "=" + entry.getValue() + ";");
        }
        AppConfig.logMessage("Cookie読出 : " + strBuilder.toString());
        return strBuilder.toString();
    }
}
