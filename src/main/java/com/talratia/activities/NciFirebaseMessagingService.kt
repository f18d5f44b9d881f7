/*
 * Turns Firebase data messages into system notifications and keeps the latest push token in a
 * shared companion field. onMessageReceived makes sure the channel exists and checks that
 * notifications are allowed. It then requires a non-empty title and subtitle, and skips plain
 * messages while the app is visible. Everything else becomes a notification whose tap opens either
 * the message's URL or LocatorActivity. pushToken is written both by fetchToken's asynchronous
 * lookup and by onNewToken, so whichever runs last wins.
 */
package com.talratia.activities

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.talratia.valleymedlabs.R
import java.util.Locale
import java.util.Random

class NciFirebaseMessagingService : FirebaseMessagingService() {

	companion object helper {
		/**
		 * Null until a token lookup succeeds or onNewToken runs, so readers must handle null.
		 */
		@JvmField var pushToken: String? = null

		private fun storeToken(token: InstanceIdResult) {
			pushToken = token.token
		}

		fun fetchToken() {
			val instanceId = FirebaseInstanceId.getInstance()
			// Asynchronous: the listener runs later, and nothing is stored if the lookup fails, so
			// pushToken can still be null right after this returns.
			instanceId.instanceId.addOnSuccessListener(OnSuccessListener { storeToken(it) })
		}

		fun isAppInForeground(): Boolean {
			val appProcessInfo = ActivityManager.RunningAppProcessInfo()
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Fills appProcessInfo with this process's current importance, which the return
				// line then compares against foreground and visible.
				ActivityManager.getMyMemoryState(appProcessInfo)
			}
			return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
		}

		fun canShowNotifications(context: Context): Boolean {
			return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				//For android version 8 (Oreo) or later, also check if the channel is blocked
				val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
				val channelId = context.getString(R.string.default_notification_channel_id)
				// An app-wide block wins over any channel setting.
				if (!notificationManager.areNotificationsEnabled()) {
					return false
				}
				val notificationChannel = notificationManager.getNotificationChannel(channelId)
				// A channel that does not exist yet counts as allowed, because onMessageReceived
				// creates it on first use; only a channel set to IMPORTANCE_NONE blocks.
				notificationChannel==null || notificationChannel.importance != NotificationManager.IMPORTANCE_NONE
			} else {
				NotificationManagerCompat.from(context).areNotificationsEnabled()
			}
		}
	}
	/**
	 * Tracked per service instance, so a new instance calls createChannel again; registering the
	 * same channel id again does not add a second channel.
	 */
	private var channelCreated: Boolean = false

	private fun createChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create a notification channel
			val channelId = getString(R.string.default_notification_channel_id)
			val channelName = getString(R.string.default_notification_channel_name)
			// On Android 8 and later the channel's importance governs; the builder's PRIORITY_MAX
			// below applies on older versions.
			val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
			notificationChannel.setShowBadge(true)
			// Register the channel with the system
			val notificationManager = getSystemService(NotificationManager::class.java)
			notificationManager.createNotificationChannel(notificationChannel)
		}
	}

	private fun nextNotificationId(): Int {
		// nextInt(MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, so the result spans 1 to MAX_VALUE -
		// 1.
		return Random().nextInt(Integer.MAX_VALUE - 1) + 1 // Zero is never returned
	}

	override fun onMessageReceived(remoteMessage: RemoteMessage) {
		// Runs before canShowNotifications, so the channel that check inspects exists after the
		// first message.
		if (!channelCreated) {
			channelCreated = true
			createChannel()
		}
		if (!canShowNotifications(this)) {
			return
		}
		val title: String? = remoteMessage.data["title"]
		val subtitle: String? = remoteMessage.data["subtitle"]
		val url: String? = remoteMessage.data["url"]
		if (title == null || title.isEmpty() || subtitle == null || subtitle.isEmpty()) {
			return  //bad notification message
		}

		val ready = resources.getString(R.string.Were_Ready_For_You).lowercase(Locale.getDefault())
		// Case-insensitive substring match of the localized resource text against the title or the
		// subtitle, with both sides lowercased in the same default locale.
		val containsReady = remoteMessage.data["title"]?.lowercase(Locale.getDefault())?.contains(ready) ?: false ||
				remoteMessage.data["subtitle"]?.lowercase(Locale.getDefault())?.contains(ready) ?: false

		//"ready" and link notifications are shown even while the app is in the foreground
		if (!containsReady && url == null && isAppInForeground()) {
			return
		}

		val channelId = getString(R.string.default_notification_channel_id)
		val builder = NotificationCompat.Builder(this, channelId)
		builder.setSmallIcon(R.drawable.ic_launcher)
		builder.setContentTitle(title)
		builder.setContentText(subtitle)
		builder.setPriority(NotificationCompat.PRIORITY_MAX)
		builder.setCategory(NotificationCompat.CATEGORY_EVENT)
		builder.setAutoCancel(true)

		val tapIntent = if (url != null) {
			val uri = Uri.parse(url)
			val tmpIntent = Intent(Intent.ACTION_VIEW, uri)
			// The view intent is started from the notification rather than from an activity, so it
			// gets its own task.
			tmpIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
			tmpIntent
		} else {
			val tmpIntent = Intent(this, LocatorActivity::class.java)
			// SINGLE_TOP reuses a LocatorActivity already at the top of the stack instead of
			// stacking another.
			tmpIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
			tmpIntent
		}
		// The notification's id is also the request code, so each notification gets its own one-shot tap.
		val notificationId = nextNotificationId()
		// ONE_SHOT lets the intent fire once; IMMUTABLE stops the sender from filling in its
		// contents.
		val pendingIntent = PendingIntent.getActivity(this, notificationId, tapIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
		builder.setContentIntent(pendingIntent)

		val manager = NotificationManagerCompat.from(this)
		manager.notify(notificationId, builder.build())
	}

	override fun onNewToken(token: String) {
		// This is the same field fetchToken writes, so the most recent token replaces any earlier
		// lookup.
		pushToken = token
	}


}
