/*
 * Hosts the game in a WebView and carries out the app-side work its pages ask for: sound playback,
 * the ad button, the product list and purchases. onCreate records the launch and gives the
 * AppWebViewClient, the "Android" JavaScript bridge and later the FileDownloadTask the client's
 * extraHeaders map. It then creates the notification channel and starts the download task, whose
 * callback loads the top page. Results go back to the page as javascript: URLs that call setPrice
 * or purchaseComplete.
 */
package info.zenberex.fwe.vamkareEn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.google.gson.Gson;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import info.zenberex.fwe.vamkareEn.exception.ApiException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 起動画面: ゲームを表示する WebView とアプリ連携
 */
public class MainActivity extends Activity {
	public CookieManager cookieManager;
	public WebView webView;
	public AppWebViewClient webViewClient;
	public Handler webViewHandler = new Handler(Looper.getMainLooper());
	public String pendingAdPlacement = "";
	public String adParam;

	private View loading;
	private View adButton;
	MediaPlayer bgmPlayer;
	MediaPlayer voicePlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.setAppContext(getApplicationContext());
		AppConfig.recordAppLaunch(this);

		setContentView(R.layout.activity_main);
		loading = findViewById(R.id.loading);
		adButton = findViewById(R.id.ad_button);
		adButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The placement name is read when the button is tapped, not when the listener is
				// set, so the latest pendingAdPlacement value is the one shown.
				new TJPlacement(MainActivity.this, pendingAdPlacement).showContent();
			}
		});

		webView = findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webViewClient = new AppWebViewClient();
		webViewClient.context = this;
		// An id saved in user_pref by an earlier run is put back into the request headers, so
		// requests after a restart carry it again; if none is saved, nothing is added.
		String openSocialId = getSharedPreferences("user_pref", Context.MODE_PRIVATE).getString("X-Open-Social-Id", null);
		if (openSocialId != null) {
			webViewClient.openSocialId = openSocialId;
			webViewClient.extraHeaders.put("X-Open-Social-Id", openSocialId);
		}
		webView.setWebViewClient(webViewClient);
		webView.addJavascriptInterface(new JavaScriptInterface(this, webView, webViewClient.extraHeaders), "Android");
		getSharedPreferences("user_pref", Context.MODE_PRIVATE).edit()
				.putString("USER-AGENT", webView.getSettings().getUserAgentString()).apply();
		cookieManager = CookieManager.getInstance();

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Android treats creating a channel whose id already exists as a no-op apart from name
		// updates, so running this on every onCreate adds no second channel.
		manager.createNotificationChannel(new NotificationChannel("info.zenberex.fwe.vamkareEn",
				getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

		// Runs last, after the client and its headers are set up, because the download task and
		// the top-page load both use extraHeaders.
		startServices();
	}

	public void showLoading(boolean show) {
		loading.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void loadTopPage() {
		webView.loadUrl(AppConfig.getHost(), webViewClient.extraHeaders);
	}

	public void loadRegionPage() {
		webView.loadUrl(AppConfig.getHost() + "select_region", webViewClient.extraHeaders);
	}

	public void startServices() {
		AppConfig.initAdIdsAndTopics();
		FileDownloadTask task = new FileDownloadTask(this);
		task.configure(new FileDownloadTask.ResultListener() {
			@Override
			public void onResult(Boolean result) {
				loadTopPage();
			}
		}, webViewClient.extraHeaders);
		task.execute(AppConfig.getHost());
	}

	/**
	 * Collects every byte until read returns -1 and decodes them all at once as UTF-8, so a
	 * multi-byte character split across two 1024-byte reads still decodes whole.
	 */
	public String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		return out.toString("UTF-8");
	}

	public String getCookieHeader() {
		return webViewClient.getCookieString();
	}

	public void playBgm(String name, String option) {
		// The old player is replaced only if the new one started; for a missing or unplayable file
		// play returns null and the current music keeps going.
		MediaPlayer player = play(name, true);
		if (player != null) {
			if (bgmPlayer != null) {
				bgmPlayer.release();
			}
			bgmPlayer = player;
		}
	}

	public void playVoice(String name, String option) {
		// Voice has its own player field, so starting a voice leaves the looping BGM playing.
		MediaPlayer player = play(name, false);
		if (player != null) {
			if (voicePlayer != null) {
				voicePlayer.release();
			}
			voicePlayer = player;
		}
	}

	/**
	 * FileDownloadTask が保存したファイルを再生する。ファイルがなければ null
	 */
	private MediaPlayer play(String name, boolean loop) {
		// Resolves the name inside the app's private files directory.
		File file = getFileStreamPath(name);
		if (!file.isFile()) {
			AppConfig.logMessage("Sound not found: " + name);
			return null;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(file.getPath());
			player.setLooping(loop);
			// prepare() blocks until the file is ready; an IOException from it or from
			// setDataSource releases the half-built player before returning null.
			player.prepare();
			player.start();
			return player;
		} catch (IOException e) {
			AppConfig.logError("MediaPlayer: " + e.toString());
			player.release();
			return null;
		}
	}

	public void setTapjoyUser(String openSocialId) {
		Tapjoy.setUserID(openSocialId);
	}

	public void showAdButton(String placement) {
		adButton.setVisibility(View.VISIBLE);
	}

	public void hideAdButton(String placement) {
		adButton.setVisibility(View.GONE);
	}

	public void fetchProductList() {
		List<Map<String, String>> products = new ArrayList<>();
		try {
			// Each product becomes one {productId, price} object; if the query throws, the list
			// stays empty and the page still gets setPrice([]).
			for (Map.Entry<String, String> product : BillingClient.queryProducts().entrySet()) {
				Map<String, String> item = new HashMap<>();
				item.put("productId", product.getKey());
				item.put("price", product.getValue());
				products.add(item);
			}
		} catch (IOException e) {
			AppConfig.logError("BillingClient: " + e.toString());
		}
		// Gson output is a valid JavaScript literal, so it is pasted straight in, e.g.
		// javascript:setPrice([{"productId":"gem_100","price":"$0.99"}]);.
		webView.loadUrl("javascript:setPrice(" + new Gson().toJson(products) + ");", null);
	}

	public void startPurchase(String productId, String param) {
		try {
			BillingClient.Purchase purchase = BillingClient.purchase(productId);
			// A code other than OK becomes an ApiException so the single catch below handles it;
			// its code is shown in brackets, e.g. "(3)" for BILLING_UNAVAILABLE.
			if (purchase.responseCode != BillingClient.OK) {
				throw new ApiException(purchase.responseCode, purchase.debugMessage);
			}
			Map<String, String> result = new HashMap<>();
			result.put("productId", productId);
			result.put("orderId", purchase.orderId);
			result.put("param", param);
			// The page's param is passed back with the order id, so the page can match the
			// completion to its request.
			webView.loadUrl("javascript:purchaseComplete(" + new Gson().toJson(result) + ");", null);
		} catch (ApiException e) {
			new AlertDialog.Builder(this)
					.setTitle("購入エラー")
					.setMessage(e.getMessage() + " (" + e.getError().getCode() + ")")
					.setPositiveButton("OK", null)
					.show();
		}
	}
}
