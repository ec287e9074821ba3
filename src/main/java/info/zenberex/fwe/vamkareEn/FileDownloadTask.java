/*
 * Fetches a file list from params[0] plus "game/manageapi/filelist" and parses it into AppInfo
 * entries. It compares them with the list saved under "SOUNDFILE_BACKUP" in the "user_pref"
 * preferences, deletes local files that are no longer listed, and downloads the rest into
 * app-private storage while a horizontal progress dialog advances by bytes read. configure must be
 * called before execute, because doInBackground iterates headers and onDownloadComplete calls
 * listener, neither with a null check. The saved list is rewritten after each completed download,
 * so an interrupted run keeps a record of what finished. The result goes to the listener after the
 * dialog is dismissed.
 */
package info.zenberex.fwe.vamkareEn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class FileDownloadTask extends AsyncTask<String, Integer, Boolean> {

	MainActivity activity = null;
	ProgressDialog progressDialog = null;

	private Map<String, String> headers;

	public FileDownloadTask(Activity activity) {
		this.activity = (MainActivity)activity;
	}

	/**
	 * Before starting background thread
	 * */
	@Override
	protected void onPreExecute() {
		// The dialog is created once per task and reused if this runs again on the same instance.
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(this.activity);
			progressDialog.setMessage("Now Loading...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(false);
		}
		progressDialog.show();
	}

	protected Boolean doInBackground(String... params) {

		String fileListJson="";

		SharedPreferences prefs = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);

		Gson gson = new Gson();

		// 1. ファイルリストの取得
		HttpURLConnection connection = null;
		try {
			URL contentUrl = new URL(params[0] + "game/manageapi/filelist");

			connection = (HttpURLConnection) contentUrl.openConnection();

			// リクエストヘッダーをセット
			for (String key : headers.keySet()) {
				connection.addRequestProperty(key, headers.get(key));
			}
			connection.connect();

			// Any status other than 200 ends the task with false before any file is touched.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				fileListJson = activity.readStream(connection.getInputStream());
			} else {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		// An empty file list means there is nothing to do.
		if(fileListJson.length() == 0) {
			// ファイル情報が空の場合
			AppConfig.logMessage("\u30d5\u30a1\u30a4\u30eb\u30ea\u30b9\u30c8\u304c\u7a7a\u3067\u3059");
			// An empty body counts as success, and the saved list is left unchanged.
			return true;
		}

		AppConfig.logMessage("FileList: " + fileListJson);

		Type fileListType = new TypeToken<ArrayList<AppInfo>>(){}.getType();
		List<AppInfo> fileList = parseFileList(fileListJson);
		// A JSON that does not parse still reports true, so the caller sees no failure.
		if(fileList == null) {
			AppConfig.logMessage("\u30d5\u30a1\u30a4\u30eb\u30ea\u30b9\u30c8JSON\u5909\u63db\u30a8\u30e9\u30fc");
			return true;
		}
		/** 必要なファイルを算出 **/
		int totalSize = 0; // 合計ファイルサイズ
		try {
			for(AppInfo f : fileList) {
				// label holds each file's size as a decimal string, for example "300" and "700"
				// sum to 1000; a non-numeric label ends the task with true.
				totalSize += Integer.parseInt(f.label);
			}
		} catch(NumberFormatException e) {
			AppConfig.logMessage("FileList Convert Error: NumberFormatException");
			return true;
		}

		List<AppInfo> downloadFiles = new ArrayList<AppInfo>(fileList);
		List<AppInfo> backupFiles = gson.fromJson(prefs.getString("SOUNDFILE_BACKUP", null), fileListType);
		if(backupFiles != null) {
			Iterator<AppInfo> it = backupFiles.iterator();
			while(it.hasNext()) {
				AppInfo obs = it.next();
				boolean isObsolete = true;
				for(int i = 0; i < downloadFiles.size(); i++) {
					AppInfo f = downloadFiles.get(i);
					// Entries match on both value and detail; a match drops the entry from the
					// download set and subtracts its size, so 1000 with a kept file of 300 leaves
					// 700 to fetch.
					if(obs.value.equals(f.value) && obs.detail.equals(f.detail)) {
						// 同じファイルの場合 そのデータは処理不要
						isObsolete = false;
						downloadFiles.remove(f);
						totalSize -= Integer.parseInt(f.label);
					}
				}
				// A saved entry with no match in the new list has its local file deleted and is
				// dropped from the saved list.
				if(isObsolete) {
					activity.deleteFile(obs.value);
					it.remove();
				}
			}
		}
		if(backupFiles == null) {
			backupFiles = new ArrayList<AppInfo>();
		}

		// 処理中のリストを保存
		SharedPreferences.Editor edit = prefs.edit();
		// The pruned list is stored before downloading, so deleted files are no longer recorded
		// even if every download then fails.
		edit.putString("SOUNDFILE_BACKUP", gson.toJson(backupFiles));
		edit.apply();

		AppConfig.logMessage("\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u30b5\u30a4\u30ba\uff1a " + totalSize);
		// Zero means every listed file matched an existing one, or every listed size was zero.
		if(totalSize == 0) {
			return true;
		}

		// プログレスバーの最大数を設定
		progressDialog.setMax(totalSize);

		/** 新しく利用するファイルのダウンロード **/
		boolean success = true;
		for(AppInfo f : downloadFiles) {
			try {
				// key is the download URL and value is the local file name passed to
				// openFileOutput.
				URL downloadUrl = new URL(f.key);
				String destFileName = f.value;

				HttpURLConnection urlConnection = (HttpURLConnection) downloadUrl.openConnection();
				urlConnection.connect();

				final int FILE_BUFFER = 1024;

				// A non-200 response does not record the file and clears success.
				if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = urlConnection.getInputStream();
					DataInputStream dis = new DataInputStream(is);
					FileOutputStream fos = activity.openFileOutput(destFileName, Context.MODE_PRIVATE);
					DataOutputStream dos = new DataOutputStream(fos);

					byte[] byteArray = new byte[FILE_BUFFER];

					// a flag to keep looping
					boolean keepRead = true;

					do {
						// read file in to byte array
						int readBytes = dis.read(byteArray);
						// -1 marks the end of the stream and stops the loop.
						if(readBytes != -1) {
							// update progress bar
							publishProgress(readBytes);

							// Each chunk's byte count is published, so the bar reaches its maximum
							// only when the listed sizes equal the bytes actually read.
							dos.write(byteArray, 0, readBytes);
						} else {
							// if the file is finished, set the flag to false
							keepRead = false;
						}
					} while(keepRead);

					dis.close();
					fos.close();
					dis.close();
					is.close();

					// 完了に加える
					backupFiles.add(f);
					// Persisting after each file keeps it recorded as present if a later download
					// fails.
					edit.putString("SOUNDFILE_BACKUP", gson.toJson(backupFiles));
					edit.apply();
				} else {
					// The file stays unrecorded and the loop goes on with the remaining files.
					success = false;
				}
			} catch (IOException e) {
				AppConfig.logMessage("\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u30a8\u30e9\u30fc: " + f.value);
				e.printStackTrace();
				success = false;
			} catch (IllegalArgumentException e) {
				AppConfig.logMessage("\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u30a8\u30e9\u30fc: " + f.value);
				e.printStackTrace();
				success = false;
			}
		}
		// Only when every download succeeded is the saved list replaced by the full server list,
		// in the server's order.
		if(success) {
			// バックアップリストを正しい状態に
			edit.putString("SOUNDFILE_BACKUP", gson.toJson(fileList));
			edit.apply();
		}
		return success;
	}

	/**
	 * Returns null when Gson throws on malformed JSON; callers treat null as an unusable list.
	 */
	List<AppInfo> parseFileList(String json) {
		Gson gson = new Gson();
		try {
			return gson.fromJson(json, new TypeToken<ArrayList<AppInfo>>(){}.getType());
		} catch(JsonSyntaxException e) {
			AppConfig.logMessage("Json Convert Error: JsonSyntaxException");
		} catch(JsonParseException e) {
			AppConfig.logMessage("Json Convert Error: JsonParseException");
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		updateProgress(progress);
	}

	/**
	 * Updating progress bar, passed value is the number of bytes just downloaded
	 * */
	protected void updateProgress(Integer... progress) {
		// Adds the bytes from one read to the bar, whose maximum was set to the total still to
		// download.
		progressDialog.incrementProgressBy(progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onDownloadComplete(result);
	}

	/**
	 * The dialog is dismissed before the listener runs, so the listener may show its own UI.
	 */
	protected void onDownloadComplete(Boolean result) {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		listener.onResult(result);
	}

	private ResultListener listener;
	/**
	 * Both values are read later without null checks, so this must precede execute.
	 */
	public void configure(ResultListener listener, Map<String, String> headers) {
		this.listener = listener;
		this.headers = headers;
	}

	/**
	 * Receives the result of the download.
	 */
	public static class ResultListener {
		/**
		 * Does nothing by default; callers subclass and override it to receive the result.
		 */
		public void onResult(Boolean result) {}
	}

}
