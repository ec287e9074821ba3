package gameserver;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the game's server, which is not rebuilt: OkHttp's MockWebServer on 127.0.0.1,
 * serving one folder. "/" and "/select_region" are index.html and select_region.html, with a
 * session cookie, a fuel_csrf_token cookie and the X-Open-Social-Id header;
 * other files are served with the type their name gives;
 * game/manageapi/filelist lists the files of sound/ as the app's file list; form POSTs under
 * api/ and game/ renew the session cookie and are answered with what was posted, as JSON
 * (a .json path), XML (.xml) or plain text; other POSTs are not found.
 * It prints each request it serves.
 */
public class GameServer extends Dispatcher {
	private final File folder;
	private final MockWebServer server = new MockWebServer();
	private final String openSocialId = UUID.randomUUID().toString();

	public GameServer(File folder) {
		this.folder = folder;
		server.setDispatcher(this);
	}

	/** Starts on 127.0.0.1 (port 0 picks a free one) and returns the base URL, ending in a slash. */
	public String start(int port) throws IOException {
		server.start(InetAddress.getByName("127.0.0.1"), port);
		return baseUrl();
	}

	public void stop() throws IOException {
		server.shutdown();
	}

	private String baseUrl() {
		return "http://127.0.0.1:" + server.getPort() + "/";
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		System.out.println("GameServer: " + request.getMethod() + " " + request.getPath());
		String path = request.getPath().split("\\?")[0];
		try {
			if (request.getMethod().equals("POST")) {
				if (!path.startsWith("/api/") && !path.startsWith("/game/")) {
					return new MockResponse().setResponseCode(404);
				}
				return answer(path, parseForm(request.getBody().readUtf8()))
						.addHeader("Set-Cookie", "sid=" + UUID.randomUUID() + "; path=/");
			}
			if (path.equals("/game/manageapi/filelist")) {
				return new MockResponse().setBody(fileList());
			}
			String name = path.equals("/") ? "index.html" : path.equals("/select_region") ? "select_region.html" : path.substring(1);
			File file = new File(folder, name);
			if (!file.isFile()) {
				return new MockResponse().setResponseCode(404);
			}
			MockResponse response = new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
			if (name.endsWith(".html")) {
				response.addHeader("Content-Type", "text/html; charset=utf-8")
						.addHeader("Set-Cookie", "sid=" + UUID.randomUUID() + "; path=/")
						.addHeader("Set-Cookie", "fuel_csrf_token=" + UUID.randomUUID() + "; path=/")
						.addHeader("X-Open-Social-Id", openSocialId);
			} else {
				String type = URLConnection.guessContentTypeFromName(name);
				response.addHeader("Content-Type", type != null ? type : "application/octet-stream");
			}
			return response;
		} catch (IOException e) {
			return new MockResponse().setResponseCode(500).setBody(e.toString());
		}
	}

	private String fileList() {
		List<Map<String, String>> list = new ArrayList<>();
		File[] files = new File(folder, "sound").listFiles();
		if (files != null) {
			for (File file : files) {
				Map<String, String> entry = new LinkedHashMap<>();
				entry.put("key", baseUrl() + "sound/" + file.getName());
				entry.put("value", file.getName());
				entry.put("label", String.valueOf(file.length()));
				entry.put("detail", String.valueOf(file.lastModified()));
				list.add(entry);
			}
		}
		return new Gson().toJson(list);
	}

	private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return form;
	}

	private static MockResponse answer(String path, Map<String, String> form) {
		if (path.endsWith(".json")) {
			return new MockResponse().addHeader("Content-Type", "application/json").setBody(new Gson().toJson(form));
		}
		if (path.endsWith(".xml")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><xml>");
			for (Map.Entry<String, String> entry : form.entrySet()) {
				xml.append('<').append(entry.getKey()).append('>').append(entry.getValue())
						.append("</").append(entry.getKey()).append('>');
			}
			return new MockResponse().addHeader("Content-Type", "text/xml").setBody(xml.append("</xml>").toString());
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : form.entrySet()) {
			text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
		}
		return new MockResponse().addHeader("Content-Type", "text/plain").setBody(text.toString());
	}
}
