/*
 * Stand-in for the push service's JPushInterface (the real push SDK and its servers can't be had
 * here). It does what the app asks of a push service on this phone: a registration ID made once
 * per process, an alias set and answered through its callback, and push stopped and resumed.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.UUID;

public class JPushInterface {
	private static final String sRegistrationId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	private static boolean sStopped = false;

	public static String getRegistrationID(Context context) {
		return sRegistrationId;
	}

	/** Sets the alias and reports code 0 (success) to the callback. */
	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		if (callback != null) {
			// Answers at once with 0; the real SDK calls back asynchronously once its server
			// replies.
			callback.gotResult(0, alias, null);
		}
	}

	public static void clearAllNotifications(Context context) {
	}

	public static boolean isPushStopped(Context context) {
		return sStopped;
	}

	public static void stopPush(Context context) {
		sStopped = true;
	}

	public static void resumePush(Context context) {
		sStopped = false;
	}
}
