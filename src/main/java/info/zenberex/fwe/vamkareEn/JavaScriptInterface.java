/*
 * Exposes submit and post to page JavaScript so the game can send form POSTs through OkHttp rather
 * than the WebView. Both methods prefix AppConfig.getHost to a URL that parses with an empty host.
 * They attach the shared extraHeaders and cookies of the activity's AppWebViewClient only when the
 * target matches the host's scheme, host and port (isAppHost). submit loads the response HTML into
 * the WebView. post turns the response into a JavaScript value and runs the page-supplied success
 * or fail code, followed by complete. JSON is kept as-is, XML becomes an object literal, and
 * anything else becomes a quoted string. CookieJarBridge copies cookies set by host responses back
 * into the shared map and the WebView CookieManager.
 */
package info.zenberex.fwe.vamkareEn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.io.StringReader;
import java.net.ContentHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JavaScriptInterface {
    public Context context;
    /**
     * Replaced on each call by the map from AppWebViewClient, so the constructor's map is used
     * only until the first call.
     */
    private HashMap<String, String> extraHeaders;
    private WebView webView;
    private ContentHandler xmlHandler;
    /**
     * Preferences that supply the stored "USER-AGENT" value for each request.
     */
    private SharedPreferences pref;

    public JavaScriptInterface(Context c, WebView view, HashMap<String, String> ex_headers) {
        super();
        context = c;
        webView = view;
        extraHeaders = ex_headers;
        pref = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
    }

    //ロード先を変更したい場合
    @JavascriptInterface
    public void submit(String url, final String param) {
        try {
            URL parsedUrl;
            // Posts param as a form body. On success it replaces the WebView content with the
            // response HTML, using url as the base. A failure is only logged, and a non-success
            // status leaves the page unchanged.
            parsedUrl = new URL(url);
            // URLとして解釈できて、ホスト名が設定されていなかった場合はAppConfig.getHost()を付加する
            if (parsedUrl.getHost().length() <= 0) {
                url = AppConfig.getHost() + url;

                parsedUrl = new URL(url);
            }

            final MainActivity mainActivity = (MainActivity) context;

            Request.Builder request_builder = new Request.Builder().url(url);
            extraHeaders = mainActivity.webViewClient.extraHeaders;
            // extraHeaders and the activity's cookie header go only to the app host, so other
            // sites never receive them.
            if (isAppHost(parsedUrl)) {
                //ヘッダーがあれば発行
                for (Map.Entry<String, String> ex : extraHeaders.entrySet()) {
                    request_builder.addHeader(ex.getKey(), ex.getValue());
                }
                request_builder.addHeader("Cookie", mainActivity.getCookieHeader());
            }
            request_builder.addHeader("User-Agent", pref.getString("USER-AGENT", null));
            request_builder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), param));
            OkHttpClient.Builder client_builder = new OkHttpClient.Builder();
            CookieManager manager = new CookieManager();
            manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            // A new client is built for each call. Its jar adds no cookies to requests, because
            // the Cookie header is set above, and it copies cookies from host responses into the
            // shared store.
            client_builder.cookieJar(new CookieJarBridge(manager, this));

            final String baseUrl = url;
            // enqueue returns at once. The callbacks run on an OkHttp worker thread, which is why
            // WebView calls go through runOnUiThread.
            client_builder.build().newCall(request_builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AppConfig.logError("Exception　" + e.toString());
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    if (!response.isSuccessful()) {
                    } else {
                        // The body is read on the worker thread before the switch to the UI
                        // thread.
                        final String html = response.body().string();
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", "");
                            }
                        });
                    }
                }
            });
        } catch (MalformedURLException e) {
            AppConfig.logError("MalformedURLException　" + e.toString());
        } catch (Exception e) {
            AppConfig.logError("Exception　" + e.toString());
        }
    }

    //JavaScriptからの呼び出し
    @JavascriptInterface
    public void post(String url, final String param, final String return_value, final String success, final String fail, final String complete) {
        // return_value names the JavaScript variable that receives the parsed response. success,
        // fail and complete are JavaScript snippets that run after it.
        AppConfig.logMessage("post" +
                "\nurl: " + url +
                "\nparam: " + param +
                "\nreturn_value: " + return_value +
                "\nsuccess: " + success +
                "\n failed: " + fail +
                "\ncomplete: " + complete);

        try {
            URL parsedUrl;
            parsedUrl = new URL(url);
            // URLとして解釈できて、ホスト名が設定されていなかった場合はAppConfig.getHost()を付加する
            if (parsedUrl.getHost().length() <= 0) {
                url = AppConfig.getHost() + url;

                parsedUrl = new URL(url);
            }

            final MainActivity mainActivity = (MainActivity) context;

            Request.Builder request_builder = new Request.Builder().url(url);
            extraHeaders = mainActivity.webViewClient.extraHeaders;
            // Decides once whether extraHeaders, cookies and the CSRF substitution apply to this
            // target.
            final boolean sendCredentials = isAppHost(parsedUrl);
            if (sendCredentials) {
                //ヘッダーがあれば発行
                for (Map.Entry<String, String> ex : extraHeaders.entrySet()) {
                    request_builder.addHeader(ex.getKey(), ex.getValue());
                }
            }
            request_builder.addHeader("User-Agent", pref.getString("USER-AGENT", null));
            //Cookieセット
            HashMap<String, String> cookies = sendCredentials ? mainActivity.webViewClient.cookies : new HashMap<String, String>();
            StringBuilder strBuilder = new StringBuilder();
            String formParam = param;
            for (Map.Entry<String, String> entry : cookies.entrySet()) {
                strBuilder.append(entry.getKey() + "=" + entry.getValue() + ";");

                // An empty fuel_csrf_token field in the form is filled from the cookie of that
                // name. For example, param "a=1&fuel_csrf_token=" with a cookie value "xyz"
                // becomes "a=1&fuel_csrf_token=xyz". A field that already has a value is left as
                // it is.
                if (entry.getKey().equals("fuel_csrf_token")) {
                    // paramのfuel_csrf_tokenが空だったら、Cookieの値で上書きする
                    String[] splitParam = formParam.split("&");

                    boolean ready = false;
                    for (String name : splitParam) {
                        if (!name.startsWith("fuel_csrf_token=")) {
                            continue;
                        }

                        // ready becomes true only when a field is exactly "fuel_csrf_token=", that
                        // is, when it holds no value.
                        if (name.equals("fuel_csrf_token=")) {
                            ready = true;
                        }
                    }

                    if (ready) {
                        formParam = param.replace("fuel_csrf_token=", entry.getKey() + "=" + entry.getValue());
                    }
                }
            }
            if (sendCredentials) {
                request_builder.addHeader("Cookie", strBuilder.toString());
            }
            request_builder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), formParam));
            OkHttpClient.Builder client_builder = new OkHttpClient.Builder();
            CookieManager manager = new CookieManager();
            manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            client_builder.cookieJar(new CookieJarBridge(manager, this));

            client_builder.build().newCall(request_builder.build()).enqueue(new Callback() {
                // Runs fail and then complete in the page on the UI thread. It is used both for
                // transport errors and for non-success statuses.
                private void failed() {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:" + fail + "\n" + complete, null);
                        }
                    });
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    AppConfig.logError("Exception　" + e.toString());
                    failed();
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    if (!response.isSuccessful()) {
                        failed();
                    } else {
                        String responseBody = response.body().string();
                        AppConfig.logMessage(responseBody);

                        // jsonでなければ、xmlの場合を考えてparseする
                        if (!responseBody.startsWith("<?xml version") && (responseBody.startsWith("{") || responseBody.startsWith("["))) {
                            //
                        } else if (responseBody.startsWith("<?xml version")) {
                            //xmlをjsonに変換する
                            try {
                                // XmlPullParserの生成
                                XmlPullParser parser = Xml.newPullParser();

                                // XML パースの実行
                                parser.setInput(
                                        new StringReader(responseBody)
                                );

                                StringBuilder sb = new StringBuilder();
                                // valueMissing is true until a non-whitespace TEXT event arrives
                                // after the last end tag. An element with no text therefore yields
                                // ''.
                                boolean valueMissing = true;

                                //解析
                                int event = parser.getEventType();
                                // Each element other than <xml> becomes 'name' : value followed by
                                // ", ". Text made only of digits is written bare, and other text
                                // is single-quoted with backslashes, quotes and newlines escaped.
                                // For example, <xml><a>12</a><b>x</b></xml> gives {'a' : 12, 'b' :
                                // 'x', }.
                                while (event != XmlPullParser.END_DOCUMENT) {

                                    if (event == XmlPullParser.START_DOCUMENT) {
                                        sb.append("{");
                                    } else if (event == XmlPullParser.END_DOCUMENT) {
                                        sb.append("}");
                                    } else if (event == XmlPullParser.START_TAG) {
                                        if (!parser.getName().equals("xml")) {
                                            sb.append("'" + parser.getName() + "' : ");
                                        }
                                    } else if (event == XmlPullParser.END_TAG) {
                                        if (!parser.getName().equals("xml")) {
                                            if (valueMissing) {
                                                sb.append("'', ");
                                            } else {
                                                sb.append(", ");
                                            }
                                            valueMissing = true;
                                        }
                                    } else if (event == XmlPullParser.TEXT && !parser.isWhitespace()) {
                                        if (Pattern.compile("^[0-9]*$").matcher(parser.getText()).find()) {
                                            sb.append(parser.getText());
                                        } else {
                                            sb.append("'" + parser.getText().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'");
                                        }
                                        valueMissing = false;
                                    }
                                    event = parser.next();
                                }

                                // The loop exits before it can handle END_DOCUMENT, so the closing
                                // brace is appended here.
                                sb.append("}");
                                responseBody = new String(sb);
                            } catch (XmlPullParserException e) {
                                AppConfig.logError("XmlPullParserException　" + e.toString());
                                // After a parse error the method returns without running success,
                                // fail or complete.
                                return;
                            } catch (Exception e) {
                                AppConfig.logError("Exception　" + e.toString());
                                return;
                            }
                        } else {
                            // 数値か文字列か判定できない場合は、文字列型にする
                            responseBody = "\"" + responseBody.replaceAll("\"", "'").replaceAll("\n", "") + "\"";
                        }

                        // For example, return_value "res", body {"ok":1}, success "onOk(res);" and
                        // complete "done();" give var res = {"ok":1}; then onOk(res); then
                        // done();, each on its own line.
                        final String script = "var " + return_value + " = " + responseBody + ";\n" +
                                success + "\n" +
                                complete;

                        AppConfig.logMessage(script);

                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:" + script, null);
                            }
                        });
                    }
                }
            });
        } catch (MalformedURLException e) {
            AppConfig.logError("MalformedURLException　" + e.toString());
            // Errors raised before the request is queued run fail and complete straight away.
            webView.loadUrl("javascript:" + fail + "\n" + complete, null);
        } catch (Exception e) {
            AppConfig.logError("Exception　" + e.toString());
            webView.loadUrl("javascript:" + fail + "\n" + complete, null);
        }
    }

    private boolean isAppHost(URL target) {
        String host = AppConfig.getHost();
        if (host == null || target == null) {
            return false;
        }
        try {
            URL base = new URL(host);
            int basePort = base.getPort() != -1 ? base.getPort() : base.getDefaultPort();
            int targetPort = target.getPort() != -1 ? target.getPort() : target.getDefaultPort();
            return base.getProtocol().equalsIgnoreCase(target.getProtocol())
                    && base.getHost().equalsIgnoreCase(target.getHost())
                    && basePort == targetPort;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public class CookieJarBridge implements CookieJar {
        JavaScriptInterface owner;

        public CookieJarBridge(CookieManager cookieManager, JavaScriptInterface own) {
            owner = own;
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl u) {
            // Adds no cookies to requests, because submit and post set the Cookie header
            // themselves.
            return new ArrayList<Cookie>();
        }

        @Override
        public void saveFromResponse(HttpUrl u, List<Cookie> list) {
            // Cookies from responses of hosts other than the app host are discarded.
            if (u == null || list == null || !owner.isAppHost(u.url())) {
                return;
            }

            MainActivity main = ((MainActivity) owner.context);
            HashMap<String, String> cookies = main.webViewClient.cookies;
            // A null map is replaced here and written back at the end, so the web view client
            // holds the merged map.
            if (cookies == null) {
                cookies = new HashMap<String, String>();
            }

            for (Cookie cookie : list) {
                cookies.put(cookie.name(), cookie.value());
                // Each cookie also goes into the WebView CookieManager as name=value under the
                // host URL, without its attributes.
                main.cookieManager.setCookie(AppConfig.getHost(), cookie.name() + "=" + cookie.value() + ";");
            }

            main.webViewClient.cookies = cookies;
        }
    }
}
