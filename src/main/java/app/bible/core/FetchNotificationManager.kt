/*
 * Shows Fetch download progress as Android notifications that open the audio download screen when
 * tapped. Fetch calls update with each download's state. The record is stored in notifications
 * under the download id, and updateNotifications rebuilds that group's notifications through
 * getOrCreateBuilder, configureGroupSummary and configureNotification, then arms check alarms
 * through scheduleCheck. Every method that changes notifications or notificationBuilders locks on
 * notifications, and the nested calls rely on that monitor being reentrant. The summary is posted
 * from a Fetch group lookup callback under one fixed id that every group shares.
 */
package app.bible.core

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.AudioDownloadActivity
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.DownloadNotification
import com.tonyodev.fetch2.FetchNotificationBroadcastReceiver

import java.util.LinkedHashMap
import java.util.LinkedHashSet

import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchGroup

open class FetchNotificationManager(context: Context) : com.tonyodev.fetch2.FetchNotificationManager {

	companion object {
		// Id of the group summary notification
		private const val groupSummaryNotificationId = 1011
	}

	/**
	 * The application context is kept so the manager holds no reference to an activity.
	 */
	private val appContext: Context

	private val notificationManager: NotificationManager
	private val alarmManager: AlarmManager

	/**
	 * Current state of each download, keyed by its id, which also serves as its notification id.
	 * This map is also the lock object for every state change.
	 */
	private val notifications = LinkedHashMap<Int, DownloadNotification>()
	/**
	 * Reusable builders keyed by notification id. The group summary builder is stored under the
	 * group id.
	 */
	private val notificationBuilders = LinkedHashMap<Int, NotificationCompat.Builder>()

	/**
	 * A value of zero or less disables scheduleCheck, so no check alarms exist until
	 * setCheckDelayMillis gets a positive value.
	 */
	private var checkDelayMillis: Long = 0L

	/**
	 * Set in initialize and used as the content intent of the group summary.
	 */
	private var audioPendingIntent: PendingIntent? = null

	init {
		appContext = context.applicationContext
		notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		// Must run after the fields above are assigned, because it uses appContext and
		// notificationManager.
		initialize()
	}

	/**
	 * The first matching state wins, so a completed download reads as complete even if other flags
	 * are set. A negative ETA means unknown and gives the generic downloading text.
	 */
	private fun getStatusText(context: Context, notification: DownloadNotification): String {
		val statusText: String = when {
			notification.isCompleted -> context.getString(R.string.fetch_notification_download_complete)
			notification.isFailed -> context.getString(R.string.fetch_notification_download_failed)
			notification.isPaused -> context.getString(R.string.fetch_notification_download_paused)
			notification.isQueued -> context.getString(R.string.fetch_notification_download_starting)
			notification.etaInMilliSeconds < 0 -> context.getString(R.string.fetch_notification_download_downloading)
			else -> formatEta(context, notification.etaInMilliSeconds)
		}
		return statusText
	}

	/**
	 * Prefers the last path segment of the saved file, then that of the URL, and finally the whole
	 * URL string. For a file at /audio/track1.mp3 the result is track1.mp3.
	 */
	private fun getFileName(notification: DownloadNotification): String {
		val download = notification.download
		val fileUri = download.fileUri
		var fileName = fileUri.lastPathSegment
		if (fileName == null) {
			fileName = Uri.parse(download.url).lastPathSegment ?: download.url
		}
		return fileName
	}

	/**
	 * Splits the ETA into whole hours, minutes and seconds and leaves out larger units that are
	 * zero. 3,725,000 ms gives 1 h 2 min 5 s, and 65,000 ms gives 1 min 5 s.
	 */
	private fun formatEta(context: Context, eta: Long): String {
		val seconds = eta / 1000
		val hours = seconds / 3600
		val minutes = seconds % 3600 / 60
		val remainingSeconds = seconds % 60
		return when {
			hours > 0 -> context.getString(R.string.fetch_notification_download_eta_hrs, hours, minutes, remainingSeconds)
			minutes > 0 -> context.getString(R.string.fetch_notification_download_eta_min, minutes, remainingSeconds)
			else -> context.getString(R.string.fetch_notification_download_eta_sec, remainingSeconds)
		}
	}

	/**
	 * Creates the shared channel and a PendingIntent that opens AudioDownloadActivity. NEW_TASK is
	 * needed to start an activity from a non-activity context, and CLEAR_TOP closes activities
	 * above an existing instance instead of stacking a new one.
	 */
	private fun initialize() {
		createNotificationChannel(appContext, notificationManager)
		val intent = Intent(appContext, AudioDownloadActivity::class.java)
		intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
		audioPendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)
	}

	/**
	 * Progress is 0 and shown as indeterminate when the group has no downloads or has made no
	 * progress yet. The first download's tag, if any, replaces the placeholder title. The result
	 * is posted under groupSummaryNotificationId, not under the group id.
	 */
	private fun updateGroupSummary(groupSummaryNotificationBuilder: NotificationCompat.Builder, manager: FetchNotificationManager, group: FetchGroup) {
		val progress = if (group.downloads.isEmpty()) 0 else group.groupDownloadProgress
		groupSummaryNotificationBuilder.setProgress(100, progress, progress == 0)
		var title = "   **   "
		val dl = group.downloads.firstOrNull()

		dl?.tag?.let {
			title = it
		}
		groupSummaryNotificationBuilder.setSubText(title)
		groupSummaryNotificationBuilder.setContentText("Downloading $title - audio")
		groupSummaryNotificationBuilder.setContentIntent(audioPendingIntent)
		manager.notificationManager.notify(groupSummaryNotificationId, groupSummaryNotificationBuilder.build())
	}


	/**
	 * Cancels the posted notification and drops its builder. A record is removed and its group
	 * redrawn only when one existed, so cancelling an id with no record, such as the summary id,
	 * refreshes no group.
	 */
	override fun cancel(notificationId: Int) {
		synchronized(notifications) {
			notificationManager.cancel(notificationId)
			notificationBuilders.remove(notificationId)
			val item = notifications[notificationId]
			if (item != null) {
				notifications.remove(notificationId)
				updateNotifications(item.groupId)
			}
		}
	}

	/**
	 * Removes cancellable records through the iterator so the map can shrink during the loop.
	 * Records that are not cancellable stay posted.
	 */
	override fun cancelAll() {
		synchronized(notifications) {
			val notificationIterator = notifications.values.iterator()
			while (notificationIterator.hasNext()) {
				val item = notificationIterator.next()
				if (item.isCancellable) {
					notificationManager.cancel(item.notificationId)
					notificationBuilders.remove(item.notificationId)
					notificationIterator.remove()
					updateNotifications(item.groupId)
				}
			}
		}
	}

	/**
	 * Takes effect on the next scheduleCheck call; alarms already set keep their old time.
	 */
	override fun setCheckDelayMillis(millis: Long) {
		checkDelayMillis = millis
	}

	/**
	 * Reuses the stored record for this download id or creates one, then refreshes it and stores
	 * it before acting, so the group pass that follows sees the new state. Always returns true.
	 */
	override fun update(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long): Boolean {
		synchronized(notifications) {
			val notification = notifications[download.id] ?: DownloadNotification(download)
			notification.notificationId = download.id
			notification.groupId = download.group
			notification.download = download
			notification.downloadedBytesPerSecond = downloadedBytesPerSecond
			notification.etaInMilliSeconds = etaInMilliSeconds
			notifications[download.id] = notification
			if (notification.isCancelledNotification) {
				// Cancelling the summary id first means cancel(download.group) runs with the
				// summary already gone.
				cancel(groupSummaryNotificationId)
				cancel(download.group)
			} else {
				updateNotifications(download.group)
			}
		}
		return true
	}

	/**
	 * Unlike cancel, this leaves the group untouched, which lets updateNotifications call it while
	 * it is rebuilding that group.
	 */
	fun removeNotification(notificationId: Int) {
		synchronized(notifications) {
			notificationManager.cancel(notificationId)
			notificationBuilders.remove(notificationId)
			notifications.remove(notificationId)
		}
	}

	/**
	 * Channels exist only on Android O and later. The channel is created once with low importance,
	 * and an existing one is left unchanged.
	 */
	open fun createNotificationChannel(context: Context, notificationManager: NotificationManager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channelId: String = getChannelId(0, context)
			val notificationChannel: NotificationChannel? = notificationManager.getNotificationChannel(channelId)
			if (notificationChannel == null) {
				val channelName = context.getString(R.string.fetch_notification_default_channel_name)
				val notificationChannelNew = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
				notificationManager.createNotificationChannel(notificationChannelNew)
			}
		}
	}

	/**
	 * Builds the broadcast that Fetch's receiver handles for a notification button. It carries the
	 * namespace, download id, notification id and group id together with a numeric action code.
	 */
	open fun getActionIntent(
		downloadNotification: DownloadNotification,
		actionType: DownloadNotification.ActionType
	): PendingIntent {
		synchronized(notifications) {
			val intent = Intent(appContext, FetchNotificationBroadcastReceiver::class.java)
			intent.action = "com.tonyodev.fetch2.action.NOTIFICATION_ACTION"
			intent.putExtra("com.tonyodev.fetch2.extra.NAMESPACE", downloadNotification.download.namespace)
			intent.putExtra("com.tonyodev.fetch2.extra.DOWNLOAD_ID", downloadNotification.download.id)
			intent.putExtra("com.tonyodev.fetch2.extra.NOTIFICATION_ID", downloadNotification.notificationId)
			intent.putExtra("com.tonyodev.fetch2.extra.GROUP_ACTION", false)
			intent.putExtra("com.tonyodev.fetch2.extra.NOTIFICATION_GROUP_ID", downloadNotification.groupId)
			val actionCode: Int
			when (actionType) {
				DownloadNotification.ActionType.CANCEL -> {
					actionCode = 4
				}

				DownloadNotification.ActionType.DELETE -> {
					actionCode = 2
				}

				DownloadNotification.ActionType.RESUME -> {
					actionCode = 1
				}

				DownloadNotification.ActionType.PAUSE -> {
					actionCode = 0
				}

				DownloadNotification.ActionType.RETRY -> {
					actionCode = 5
				}

				else -> {
					actionCode = -1
				}
			}
			// Action codes stay between -1 and 5, below the multiplier 8. For notification 12,
			// CANCEL gets request code 12 * 8 + 4 = 100 and RETRY gets 101.
			intent.putExtra("com.tonyodev.fetch2.extra.ACTION_TYPE", actionCode)
			// The request code comes from the notification id and the action code so each action
			// of each notification gets its own PendingIntent, because extras are not compared when
			// PendingIntents are matched.
			return PendingIntent.getBroadcast(appContext, downloadNotification.notificationId * 8 + actionCode, intent, PendingIntent.FLAG_IMMUTABLE)
		}
	}

	/**
	 * Returns the cached builder for the id, or creates one on the shared channel, stores it and
	 * resets it. Callers then overwrite its style, text and progress.
	 */
	open fun getOrCreateBuilder(notificationId: Int, groupId: Int): NotificationCompat.Builder {
		synchronized(notifications) {
			val notificationBuilder: NotificationCompat.Builder =
				notificationBuilders[notificationId]
					?: NotificationCompat.Builder(appContext, getChannelId(notificationId, appContext))
			notificationBuilders[notificationId] = notificationBuilder
			// A reused builder is reset before each use. The later setGroup(groupId) and setProgress
			// calls override the earlier ones in this chain.
			notificationBuilder.setGroup(notificationId.toString())
				.setProgress(0, 0, false)
				.setContentTitle(null)
				.setContentText(null)
				.setContentIntent(null)
				.setGroupSummary(true)
				.setOngoing(false)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setPriority(NotificationCompat.PRIORITY_MIN)
				.setStyle(null)
				.setTicker(null)
				.setGroup(groupId.toString())
				.setProgress(100, 50, true)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
			return notificationBuilder
		}
	}

	open fun getCheckDelayMillis(): Long = checkDelayMillis

	/**
	 * Always cancels any pending check alarm for this notification first, because the
	 * PendingIntent is matched on request code notificationId. A new alarm is set only when
	 * schedule is true. With the default delay of zero the method does nothing.
	 */
	open fun scheduleCheck(notificationId: Int, groupId: Int, schedule: Boolean) {
		synchronized(notifications) {
			val checkDelayMillis: Long = getCheckDelayMillis()
			if (checkDelayMillis > 0) {
				val intent = Intent("com.tonyodev.fetch2.action.NOTIFICATION_CHECK")
				intent.putExtra("com.tonyodev.fetch2.extra.NOTIFICATION_ID", notificationId)
				val pendingIntent = PendingIntent.getBroadcast(appContext, notificationId, intent, PendingIntent.FLAG_IMMUTABLE)
				alarmManager.cancel(pendingIntent)
				if (schedule) {
					// The elapsed-realtime clock counts device sleep, and the WAKEUP type wakes
					// the device. A delay of 10,000 ms plus the 3,000 ms offset fires 13 s from
					// now.
					val time: Long = SystemClock.elapsedRealtime() + checkDelayMillis + getCheckOffsetMillis(notificationId, groupId)
					// setExact exists from KitKat on; older versions fall back to set.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pendingIntent)
					} else {
						alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pendingIntent)
					}
				}
			}
		}
	}

	/**
	 * Rebuilds every notification of one group from the stored records.
	 */
	open fun updateNotifications(groupId: Int) {
		synchronized(notifications) {
			val groupNotifications = notifications.values.filter { it.groupId == groupId }
			// Only active, ongoing downloads count toward showing the summary, while hasOngoing
			// covers any active download.
			val downloadNotifications = groupNotifications.filter { it.isActive && it.isOnGoingNotification }
			val hasOngoing = groupNotifications.any { it.isActive }
			val groupSummaryNotificationBuilder = getOrCreateBuilder(groupId, groupId)
			val hasSummary =
				configureGroupSummary(groupId, groupSummaryNotificationBuilder, downloadNotifications, appContext)
			val ids = mutableListOf<Int>()
			val ongoingList = mutableListOf<Boolean>()
			// Without a summary, the first four downloads in insertion order are posted and later
			// ones are removed.
			if (!hasSummary) {
				var index = 0
				for (download in groupNotifications) {
					val notificationId = download.notificationId
					val builder = getOrCreateBuilder(notificationId, groupId)
					if (index < 4) {
						configureNotification(builder, download, appContext)
						ids.add(notificationId)
						ongoingList.add(download.isActive)
						notificationManager.notify(notificationId, builder.build())
					} else {
						removeNotification(notificationId)
					}
					index++
				}
			}
			// With a summary, it is posted only while some download is still running; otherwise
			// the summary notification is removed.
			if (hasSummary) {
				if (downloadNotifications.isNotEmpty()) {
					ids.add(groupId)
					ongoingList.add(hasOngoing)
					// The summary text is filled from the Fetch group passed to this callback,
					// using its progress and its first download's tag.
					Fetch.getDefaultInstance().getFetchGroup(groupId) {
						updateGroupSummary(groupSummaryNotificationBuilder, this, it)
					}
				} else {
					removeNotification(groupSummaryNotificationId)
				}
			} else {
				removeNotification(groupSummaryNotificationId)
			}
			// ids and ongoingList are filled in step, so index i pairs each id with whether its
			// check alarm should be armed.
			for (i in ids.indices) {
				val id = ids[i]
				val ongoing = ongoingList[i]
				scheduleCheck(id, groupId, ongoing)
			}
		}
	}

	/**
	 * Lists every other entry of App.instance.activeDownloads under a NEXT: heading and marks the
	 * builder as the group summary. It returns true, so updateNotifications takes the summary
	 * path.
	 */
	open fun configureGroupSummary(
		groupId: Int,
		notificationBuilder: NotificationCompat.Builder,
		downloadNotifications: List<DownloadNotification>,
		context: Context
	): Boolean {
		val style = NotificationCompat.InboxStyle()

		style.addLine("NEXT:")
		// The keys are copied into a LinkedHashSet first, which keeps the map's iteration order.
		val keys = LinkedHashSet<Int>()
		keys.addAll(App.instance.activeDownloads.keys)
		keys.forEach {
			if (it != groupId) {
				style.addLine("    ${App.instance.activeDownloads[it]}")
			}
		}
		notificationBuilder
			.setPriority(NotificationCompat.PRIORITY_DEFAULT)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentText("")
			.setStyle(style)
			.setGroup(groupId.toString())
			.setGroupSummary(true)
		return true
	}

	/**
	 * Fills one download's notification with its file name, status, progress bar and buttons that
	 * match its state.
	 */
	open fun configureNotification(
		notificationBuilder: NotificationCompat.Builder,
		downloadNotification: DownloadNotification,
		context: Context
	) {
		val notificationOngoing = downloadNotification.isOnGoingNotification
		val statusText = getStatusText(context, downloadNotification)
		val fileName = getFileName(downloadNotification)
		val smallIcon = if (notificationOngoing) {
			android.R.drawable.stat_sys_download
		} else {
			android.R.drawable.stat_sys_download_done
		}
		notificationBuilder
			.setPriority(NotificationCompat.PRIORITY_DEFAULT)
			.setSmallIcon(smallIcon)
			.setContentTitle(fileName)
			.setContentText(statusText)
			.setOngoing(downloadNotification.isActive)
			.setGroup(downloadNotification.groupId.toString())
			.setGroupSummary(false)
		// Finished or failed downloads lose the bar. Otherwise an indeterminate bar uses max 0,
		// and a negative progress is shown as 0.
		if (downloadNotification.isFailed || downloadNotification.isCompleted) {
			notificationBuilder.setProgress(0, 0, false)
		} else {
			notificationBuilder.setProgress(
				if (downloadNotification.isDownloadProgressIndeterminate) 0 else 100,
				if (downloadNotification.download.progress >= 0) downloadNotification.download.progress else 0,
				downloadNotification.isDownloadProgressIndeterminate
			)
		}
		// Running downloads get pause and cancel buttons, paused ones get resume and cancel, and
		// any other state gets no buttons.
		if (notificationOngoing) {
			notificationBuilder
				.addAction(R.drawable.fetch_notification_pause, context.getString(R.string.fetch_notification_download_pause), getActionIntent(downloadNotification, DownloadNotification.ActionType.PAUSE))
				.addAction(R.drawable.fetch_notification_cancel, context.getString(R.string.fetch_notification_download_cancel), getActionIntent(downloadNotification, DownloadNotification.ActionType.CANCEL))
		} else if (downloadNotification.isPaused) {
			notificationBuilder
				.addAction(R.drawable.fetch_notification_resume, context.getString(R.string.fetch_notification_download_resume), getActionIntent(downloadNotification, DownloadNotification.ActionType.RESUME))
				.addAction(R.drawable.fetch_notification_cancel, context.getString(R.string.fetch_notification_download_cancel), getActionIntent(downloadNotification, DownloadNotification.ActionType.CANCEL))
		}
	}

	/**
	 * Ignores its arguments, so the channel and every builder share one id.
	 */
	open fun getChannelId(notificationId: Int, context: Context): String {
		return "com.tonyodev.fetch2_audio_dl"
	}

	/**
	 * Added to the check delay in scheduleCheck for every notification.
	 */
	open fun getCheckOffsetMillis(notificationId: Int, groupId: Int): Long {
		return 3000L
	}

}
