package com.google.firebase.messaging;

/**
 * Stand-in for Firebase's push message: made from a notification's title and body, or with no
 * notification, as a message that carries only data.
 */
public class RemoteMessage {
	private final Notification notification;

	public RemoteMessage(String title, String body) {
		notification = new Notification(title, body);
	}

	public RemoteMessage() {
		notification = null;
	}

	public Notification getNotification() {
		return notification;
	}

	public static class Notification {
		private final String title;
		private final String body;

		Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}
	}
}
