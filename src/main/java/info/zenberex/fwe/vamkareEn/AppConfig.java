/*
 * Keeps app-wide static settings that are backed by the private "user_pref" preferences: the
 * chosen host and region, ad unit ids, and topic suffixes prefixed with the region. It also counts
 * launches and logs events. setAppContext must run before getHost, isHostSet, selectServer,
 * getRegion or initAdIdsAndTopics, because each of them reads preferences through the stored
 * context. initAdIdsAndTopics builds its suffixes from getRegion, so it picks up the region last
 * saved by selectServer. recordAppLaunch raises a stored counter and passes it, with the hour in
 * Tokyo time, to logEvent, which sends the event to AppsFlyer.
 */
package info.zenberex.fwe.vamkareEn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AppConfig {
	/**
	 * Static context used by the preference lookups. It stays null until setAppContext runs, and
	 * any lookup before that throws a NullPointerException.
	 */
	static Context appContext;
	public static int launchCount;
	public static String bannerAdUnitId;
	public static String interstitialAdUnitId;
	public static String currencyShopTopicSuffix;
	public static String insufficientTicketTopicSuffix;
	public static String insufficientHpTopicSuffix;

	public static void setAppContext(Context context) {
		appContext = context;
	}

	public static String getHost() {
		SharedPreferences pref = appContext.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		// Returns the saved SELECTED_HOST, or the default base URL when nothing has been saved.
		return pref.getString("SELECTED_HOST", "https://game.example/");
	}

	public static boolean isHostSet() {
		return getHost() != null;
	}

	/**
	 * Unsubscribes from the Firebase topic of the previously saved region, subscribes to "region_"
	 * plus the new server code, and saves that code as SELECTED_REGION. apply writes the edits
	 * asynchronously.
	 */
	public static void selectServer(String server, String uid) {
		SharedPreferences pref = appContext.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("SELECTED_HOST", getHost());

		if (isHostSet()) {
			// 登録済みのトピックを削除して新規登録を行う
			String region = pref.getString("SELECTED_REGION", null);
			FirebaseMessaging.getInstance().unsubscribeFromTopic("region_" + region);
		}

		// エリアをPush通知のトピックに登録する
		FirebaseMessaging.getInstance().subscribeToTopic("region_" + server);
		editor.putString("SELECTED_REGION", server);
		editor.apply();
	}

	public static String getRegion() {
		if (isHostSet()) {
			// Returns the saved region code, or "EN" when none has been stored.
			return appContext.getSharedPreferences("user_pref", Context.MODE_PRIVATE).getString("SELECTED_REGION", "EN");
		} else {
			Locale.getDefault();
		}

		return "EN";
	}

	public static void initAdIdsAndTopics() {
		String region = getRegion();

		bannerAdUnitId = "BANNER_AD_UNIT_ID_PLACEHOLDER";
		interstitialAdUnitId = "INTERSTITIAL_AD_UNIT_ID_PLACEHOLDER";
		// For example, region "EN" gives "EN_CurrencyShop", "EN_InsufficientTicket" and
		// "EN_InsufficientHp".
		currencyShopTopicSuffix = region + "_CurrencyShop";
		insufficientTicketTopicSuffix = region + "_InsufficientTicket";
		insufficientHpTopicSuffix = region + "_InsufficientHp";
	}

	public static void recordAppLaunch(Context context) {
		SharedPreferences pref = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		// The stored count starts at 0, so the first launch records 1.
		int count = pref.getInt("APP_LAUNCH_COUNT", 0);

		// カウントアップ
		count++;
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("APP_LAUNCH_COUNT", count);
		editor.apply();

		// 起動時刻
		DateFormat df = new SimpleDateFormat("H");
		df.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		String time = df.format(new Date(System.currentTimeMillis()));

		Map<String, Object> eventValues = new HashMap<>();
		eventValues.put("start_count", String.valueOf(count));
		eventValues.put("start_time", time);

		logEvent(context, "start", eventValues);
	}

	public static void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
		// Sends the event name and values to AppsFlyer with the given context.
		AppsFlyerLib.getInstance().trackEvent(context, eventName, eventValues);

		Bundle bundle = new Bundle();
		for (Map.Entry<String, Object> entry : eventValues.entrySet()) {
			bundle.putString(entry.getKey(), entry.getValue().toString());
		}
	}

	public static void logMessage(String message) {
		Log.d("AppConfig", message);
	}

	public static void logError(String error) {
		Log.e("AppConfig", error);
	}
}
