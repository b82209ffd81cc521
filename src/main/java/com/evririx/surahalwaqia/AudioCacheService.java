/*
 * Keeps one in-memory audio cache map as the current one, named by currentFileName, and hands
 * loading, saving, updating and downloading to separate services that it starts with intents and
 * hears back from through four inner local-broadcast receivers. download() marks an item queued,
 * starts the downloader, enters foreground, counts the download and records its key in
 * pendingDownloads. The receivers update item status, rebroadcast results under AudioCache
 * actions, clear the key and lower the count; when it reaches zero they save the cache if
 * lastChangeTime is newer than lastSaveTime and leave foreground. Maps are shared with other
 * components by file name through the static caches map. onCreate must run first, because it sets
 * broadcastManager, the notification channel, the listeners on currentMap and the receivers.
 */
package com.evririx.surahalwaqia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as both a started and a bound service: onStartCommand dispatches action intents to the
 * methods below, and onBind hands out a ServiceBinder wrapping this instance.
 */
public class AudioCacheService
		extends Service
		implements
			CacheStatusListener {
	/**
	 * Passed as the capacity of every AudioCacheMap this class creates: the field initializer,
	 * selectCache and onCreate.
	 */
	private final static int DEFAULT_CAPACITY = 1024;

	/**
	 * Name of the cache file that currentMap belongs to, and empty when none is selected or after
	 * closeCache. The receivers compare incoming file names with it to decide whether an event
	 * concerns the current cache.
	 */
	String currentFileName = "";
	/**
	 * changeListener forwards each status change here as well, but only while this is non-null.
	 */
	private StatusListener statusListener = null;
	/**
	 * Built in the constructor and attached to each map that becomes current, so that any item
	 * status change stamps lastChangeTime and goes out as a STATUS_CHANGE broadcast.
	 */
	private StatusListener changeListener = null;

	/**
	 * Handles loader results. Each result carries a MERGE_AND_DELETE flag: merged loads fold
	 * another cache into the current one, while plain loads count only when they match
	 * currentFileName or the load in progress.
	 */
	public class AudioCacheLoaderReceiver
			extends
				BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.evririx.surahalwaqia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				/*
				 * 音声キャッシュのロードが完了した
				 *
				 * - ロード対象のファイル名が入っている
				 *
				 */
				String filename = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.FILENAME");
				// A result without a file name cannot be matched to any cache and is dropped.
				if (filename == null || filename.length() == 0) {
					return;
				}
				/*
				 * キャッシュをマージした上で削除するか
				 */
				boolean doMerge = intent.getBooleanExtra(
						"com.evririx.surahalwaqia.extra.MERGE_AND_DELETE", false);
				if (doMerge) {
					// mergeAndDeleteIfOtherCache returns false when the name is the current one or
					// no map is registered under it; then nothing is stamped or broadcast. This
					// path leaves loadingFileName as it is.
					if (AudioCacheService.this
							.mergeAndDeleteIfOtherCache(
									filename)) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else if (filename.equals(currentFileName)) {
					/*
					 * マージ対象でないキャッシュは
					 * カレントに選択する
					 */
					selectCache(filename, true);
					// selectCache has now swapped in the map registered under this name, merging
					// the previous current map into it when the two differ, or has created an
					// empty map and started another load if none was registered. A load deferred
					// for this same name is no longer needed.
					if (filename.equals(pendingLoadFileName)) {
						pendingLoadFileName = "";
					}
					// Stamping the change time makes hasUnsavedChanges true, so the next
					// saveCurrentCache writes out the merged contents.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFileName = "";
				} else if (filename.equals(loadingFileName)) {
					// A load for a name that is no longer current only clears the in-progress
					// marker. startLoader refuses a name equal to loadingFileName, so without this
					// the same name could never be loaded again.
					loadingFileName = "";
				}
			} else if ("com.evririx.surahalwaqia.AudioCacheLoader.broadcast.CANCELLED".equals(
					action)) {
				/*
				 * 音声キャッシュのロードがキャンセルされた
				 *
				 * - キャンセルされたファイル名が入っている
				 *
				 */
				String filename = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.FILENAME");
				// Cancellations of a load other than the one in progress are stale and are
				// ignored.
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.evririx.surahalwaqia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(
					action)) {
				/*
				 * 音声キャッシュファイルが見つからなかった
				 *
				 * - ロード対象のファイル名が入っている
				 *
				 */
				String filename = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.FILENAME");
				/*
				 * キャッシュをマージした上での削除だったかどうかを取得
				 */
				boolean doMerge = intent.getBooleanExtra(
						"com.evririx.surahalwaqia.extra.MERGE_AND_DELETE", false);
				if (doMerge) {
					/*
					 * ファイルがない場合は、
					 * 印を付けるだけで通知はしない
					 */
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)
				) {
					/* エラーを通知 */
					broadcastError();
					// Clearing the marker lets a later startLoader retry the same name.
					loadingFileName = "";
				}
			} else if ("com.evririx.surahalwaqia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				/*
				 * キャッシュのロードにエラーが発生した
				 *
				 * - ロード対象のファイル名が入っている
				 *
				 */
				String filename = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.FILENAME");
				/*
				 * キャッシュをマージした上での削除の途中だったかどうか
				 */
				boolean doMerge = intent.getBooleanExtra(
						"com.evririx.surahalwaqia.extra.MERGE_AND_DELETE", false);
				// Errors during a merge are dropped without a broadcast and leave loadingFileName
				// untouched.
				if (!doMerge) {
					/*
					 * エラーを通知
					 */
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which the downloader receiver starts for items that
	 * belong to a cache other than the current one. These events identify the item by the KEY
	 * extra instead of FILENAME.
	 */
	public class AudioCacheUpdaterReceiver
			extends
				BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evririx.surahalwaqia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				/*
				 * 音声キャッシュの更新が完了したことを通知してくる
				 *
				 * - 処理対象のキーが入っている
				 * - 保存されたファイルのパスが入っている
				 * - Autoplayフラグと、同インテントも入っている
				 *
				 */
				String filename = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.KEY");
				// Without a key there is no item to settle, so the autoplay intent is not fired
				// either.
				if (filename == null || filename.length() == 0) {
					return;
				}
				String path = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.PATH");

				boolean autoplay = intent.getBooleanExtra(
						"com.evririx.surahalwaqia.extra.AUTOPLAY", false);
				if (autoplay) {
					// startUpdater copied the downloader's extras into the updater request, which
					// is how the autoplay flag and intent reach this point. A cancelled
					// PendingIntent is ignored.
					PendingIntent pendingIntent = intent.getParcelableExtra(
							"com.evririx.surahalwaqia.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null) {
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException e) {

						}
					}
				}

				// Only keys still in pendingDownloads lower the count, so the same download is not
				// counted down twice. The set is reset to null once empty, which lets
				// isPendingDownload and addPendingDownload treat null as empty.
				if (isPendingDownload(filename)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(filename);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					/*
					 * 保存した時点でダウンロードが完了したので、
					 * アクティブなダウンロード数を1だけ減らす
					 */
					broadcastDownloaded(filename, path);
					activeDownloadCount--;

					// Clamped at zero. For example, with one active download the count goes from 1
					// to 0, the cache is saved if changed, and stopForeground(true) also removes
					// the progress notification.
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				} else {
					/* ステータスが変化するので通知 */
					broadcastDownloaded(filename, path);
				}
			} else if ("com.evririx.surahalwaqia.AudioCacheUpdater.broadcast.CANCELLED".equals(
					action)) {
				/*
				 * 音声キャッシュの更新がキャンセルされたことを通知してくる
				 *
				 * - 処理対象のキーが入っている
				 *
				 */
				String filename = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.KEY");
				// Same bookkeeping as SAVED, except that nothing is broadcast for a cancelled
				// update.
				if (filename != null && filename.length() > 0 &&
						isPendingDownload(filename)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(filename);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					/*
					 * 保存しようとした時点でキャンセルになったので、
					 * アクティブなダウンロード数を1だけ減らす
					 */
					activeDownloadCount--;

					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			} else if ("com.evririx.surahalwaqia.AudioCacheUpdater.broadcast.ERROR".equals(
					action)) {
				/*
				 * 音声キャッシュの更新でエラーが発生したことを通知して来た
				 *
				 * - 処理対象のキーが入っている
				 *
				 */
				String filename = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.KEY");
				// Same bookkeeping as CANCELLED, applied when the update failed.
				if (filename != null && filename.length() > 0 &&
						isPendingDownload(filename)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(filename);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					/*
					 * 保存しようとした時点でエラーになったので、
					 * アクティブなダウンロード数を1だけ減らす
					 */
					activeDownloadCount--;

					/*
					 * エラーについては、通知なし
					 */

					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles saver results. Each result applies only when its name matches savingFileName, so
	 * results of a save that a newer save request has replaced are ignored. After the save ends,
	 * any load deferred in pendingLoadFileName is started.
	 */
	public class AudioCacheSaverReceiver
			extends
				BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evririx.surahalwaqia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				/*
				 * 音声キャッシュの保存が完了したことを通知して来た
				 *
				 * - 保存したキャッシュのファイル名が入っている
				 *
				 */
				String filename = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// lastSaveTime advances only on success. After a cancel or error,
					// hasUnsavedChanges stays true and the next saveCurrentCache tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);

					// Cleared before the deferred load starts, because startSaver refuses a name
					// equal to savingFileName and would otherwise block later saves of this file.
					savingFileName = "";

					if (pendingLoadFileName != null &&
							pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						// This is cleared even when startLoader returned early because the same
						// name was already loading.
						pendingLoadFileName = "";
					}
				}
			} else if ("com.evririx.surahalwaqia.AudioCacheSaver.broadcast.CANCELLED".equals(
					action)) {
				/*
				 * 音声キャッシュの保存がキャンセルされたことを通知して来た
				 *
				 * - 保存対象だったキャッシュのファイル名が入っている
				 *
				 */
				String filename = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.FILENAME");
				// A cancelled save leaves lastSaveTime as it is, so the changes still count as
				// unsaved.
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);

					savingFileName = "";

					if (pendingLoadFileName != null &&
							pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.evririx.surahalwaqia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				/*
				 * 音声キャッシュの保存でエラーが発生したことを通知して来た
				 *
				 * - 保存対象だったキャッシュのファイル名が入っている
				 *
				 */
				String filename = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.FILENAME");
				// A failed save leaves lastSaveTime as it is, so the changes still count as
				// unsaved.
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();

					savingFileName = "";

					if (pendingLoadFileName != null &&
							pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles downloader events. An event belongs to the current cache when its
	 * AUDIO_CACHE_FILENAME extra, which download() fills with currentFileName at request time,
	 * still equals currentFileName, or when currentMap already holds its key.
	 */
	public class FileDownloaderReceiver
			extends
				BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isCurrent stays false when the extra is missing, so such events are judged only by
			// whether currentMap holds the key.
			boolean isCurrent = false;
			String targetFileName = intent.getStringExtra(
					"com.evririx.surahalwaqia.extra.AUDIO_CACHE_FILENAME");
			if (targetFileName != null &&
					targetFileName.equals(currentFileName)) {
				isCurrent = true;
			}
			if ("com.evririx.surahalwaqia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.FROM_URI");
				// Events for items that belong to neither the current cache nor its map are
				// dropped.
				if (fromUri == null || fromUri.length() == 0 ||
						!(isCurrent ||
								currentMap.containsKey(
										fromUri))) {
					return;
				}
				String toPath = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.TO_PATH");
				currentMap.setItemStatus(fromUri,
						CacheItem
								.Status
								.DOWNLOADING
				);
				// download() normally added the key already. Adding it again changes nothing,
				// because the set holds each key once, and it makes sure the finishing event will
				// lower the count.
				addPendingDownload(fromUri);

				/* ステータスが変化するので通知 */
				broadcastDownloading(fromUri, toPath);
			}
			if ("com.evririx.surahalwaqia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0) {
					return;
				}
				// Evaluated before the isCurrent check further down, so an item can be updated
				// here and also handed to the updater.
				boolean inCurrentCache = isCurrent ||
						currentMap.containsKey(fromUri);
				if (inCurrentCache) {
					String toPath = intent.getStringExtra(
							"com.evririx.surahalwaqia.extra.TO_PATH");
					// This is the flag that deleteItem clears again after the file is removed.
					currentMap.setItemFlag(fromUri, true);
					currentMap.setItemStatus(fromUri,
							CacheItem
									.Status
									.DOWNLOADED
					);

					boolean autoplay = intent.getBooleanExtra(
							"com.evririx.surahalwaqia.extra.AUTOPLAY",
							false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra(
								"com.evririx.surahalwaqia.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {

							}
						}
					}

					// Computed before the key leaves pendingDownloads, because isPendingDownload
					// would report false afterwards and the count would not drop.
					boolean decrementCount = isCurrent ||
							isPendingDownload(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(fromUri, toPath);

					/*
					 * カウントを1だけ減らして、
					 * 最後に残されたアイテムだったなら変更を保存した後
					 * フォアグラウンドを解除する
					 */
					if (decrementCount) {
						// For example, with two downloads started the count is 2. The first
						// DOWNLOADED lowers it to 1 and foreground stays. The second lowers it to
						// 0, saves the cache if changed and leaves foreground.
						activeDownloadCount--;

						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
				// Items from another cache file are handed to AudioCacheUpdater with the original
				// event's extras. startUpdater returns without action when the target name, key or
				// path is null or empty, for example when the extra was absent.
				if (!isCurrent) {
					/* 別のキャッシュファイルのアイテムは更新サービスに任せる */
					String toPath = intent.getStringExtra(
							"com.evririx.surahalwaqia.extra.TO_PATH");
					startUpdater(AudioCacheService.this, targetFileName, fromUri,
							toPath, intent);
				}
			} else if ("com.evririx.surahalwaqia.FileDownloader.broadcast.PROGRESS"
					.equals(action)) {
				/*
				 * ファイルのダウンロードの進捗状況を通知するインテント
				 *
				 */

				String fromUri = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.FROM_URI");
				// Progress of unrelated items must not update this service's notification.
				if (fromUri == null || fromUri.length() == 0 ||
						!(isCurrent ||
								currentMap.containsKey(
										fromUri))) {
					return;
				}

				// Both default to 0 when absent, and both are cast to int for setProgress.
				long bytes = intent.getLongExtra(
						"com.evririx.surahalwaqia.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra(
						"com.evririx.surahalwaqia.extra.TOTAL_BYTES", 0);

				String message = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.TO_PATH");
				if (message == null) {
					message = "";
				} else {
					// Only the last path segment is shown, split at '/' or otherwise at '\'. For
					// example, "/data/audio_cache/a.mp3" becomes "a.mp3", and a path with neither
					// separator is shown whole.
					int index = message.lastIndexOf('/');
					if (index < 0) {
						index = message.lastIndexOf('\\');
					}
					if (index >= 0) {
						message = message.substring(index + 1);
					}
				}

				// The builder is shared, so the progress set here stays on it for the notification
				// that download() builds next, which resets only the text.
				Notification notification = getNotificationBuilder()
						.setContentText(message).setProgress(
								(int)total, (int)bytes, false).build();

				// Uses the id passed to startForeground, so this replaces the foreground
				// notification in place.
				notificationManager.notify(
						R.id.audio_download_notification, notification);
			} else if ("com.evririx.surahalwaqia.FileDownloader.broadcast.CANCELLED".equals(action)) {
				/*
				 * ダウンロードがキャンセルされたことを通知をするインテント
				 *
				 */

				String fromUri = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 ||
						!(isCurrent ||
								currentMap.containsKey(
										fromUri))) {
					return;
				}
				// The status changes for any item the cache holds, but the count drops only for
				// the current cache or for pending keys.
				currentMap.setItemStatus(fromUri,
						CacheItem
								.Status
								.CANCELLED
				);

				// Checked before the key is removed, because isPendingDownload reads the same set.
				boolean decrementCount = isCurrent ||
						isPendingDownload(fromUri);
				if (decrementCount) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					/*
					 * ダウンロードを中止したので、
					 * アクティブなダウンロード数を1だけ減らす
					 */
					activeDownloadCount--;

					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			} else if ("com.evririx.surahalwaqia.FileDownloader.broadcast.ERROR".equals(action)) {
				/*
				 * ダウンロードにエラーが発生したことを通知するインテント
				 *
				 */

				String fromUri = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 ||
						!(isCurrent ||
								currentMap.containsKey(
										fromUri))) {
					return;
				}
				currentMap.setItemStatus(fromUri,
						CacheItem
								.Status
								.ERROR
				);

				// A downloader message goes out in the FILE extra of an ERROR broadcast. Without
				// one, broadcastError sends FILE as an empty string.
				String errorMessage = intent.getStringExtra(
						"com.evririx.surahalwaqia.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.evririx.surahalwaqia.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.evririx.surahalwaqia.extra.FILE", errorMessage);
					broadcastManager.sendBroadcast(errorIntent);
				} else {
					broadcastError();
				}

				// Same count rule as CANCELLED: the check happens before the key is removed from
				// the set.
				boolean decrementCount = isCurrent ||
						isPendingDownload(fromUri);
				if (decrementCount) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					/*
					 * エラーで終了したので、
					 * アクティブなダウンロード数を1だけ減らす
					 */
					activeDownloadCount--;

					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Given to each AudioCacheMap this service makes current. It turns the map's delete results
	 * into DELETED broadcasts or into ERROR broadcasts with a formatted message.
	 */
	private AudioCacheMap.DeleteListener
			deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void triggered(String key, String path, boolean result) {
			if (result) {
				broadcastDeleted(key, path);
			} else {
				String message = getString(
						R.string.unable_to_delete_file,
						path);
				broadcastErrorMessage(key, message);
			}
		}
	};

	/**
	 * Must stay after deleteListener: Java runs field initializers in textual order, so above it
	 * the map would receive null. Its statusListener is attached in onCreate, and onDestroy sets
	 * it to null.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);

	private AudioCacheLoaderReceiver loaderReceiver = null;
	private AudioCacheSaverReceiver saverReceiver = null;
	private FileDownloaderReceiver downloaderReceiver = null;
	private AudioCacheUpdaterReceiver updaterReceiver = null;

	/**
	 * Name of the save in progress, or empty when none. It stays null until onCreate registers the
	 * saver receiver.
	 */
	private String savingFileName;
	/**
	 * Name of the load in progress, or empty when none. It stays null until onCreate registers the
	 * loader receiver.
	 */
	private String loadingFileName;
	/**
	 * A load waiting for the current save to finish. The saver receiver starts it on any save
	 * outcome.
	 */
	private String pendingLoadFileName = "";

	/**
	 * Both start at 0, so hasUnsavedChanges reports false until a change is stamped.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Keys whose download has started but not finished, or null when there are none.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of started downloads not yet settled. Foreground is held while it is above zero.
	 */
	private int activeDownloadCount;

	/**
	 * Static, so it outlives service instances. It is created lazily by putCacheMap and shared
	 * with whatever calls getCacheMap. ConcurrentHashMap accepts no null values, so a null value
	 * means removal.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * The name must not be null, because length() is called on it. An empty name always reports
	 * false.
	 */
	static boolean hasNotFoundMark(
			Context context, String filename) {
		if (filename.length() > 0) {
			SharedPreferences prefs =
					context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs =
					context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs == null) {
				return;
			}
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) {
				return;
			}
			editor.putBoolean("notfound_" + filename, true);
			// apply() writes in the background, and the preferences object in this process shows
			// the new value at once.
			editor.apply();
		}
	}

	/**
	 * A null value removes the entry. Null or empty names are ignored in both directions.
	 */
	public static void putCacheMap(String filename, AudioCacheMap value) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (caches == null) {
			caches = new ConcurrentHashMap<>();
		}
		if (caches == null) {
			return;
		}
		if (value == null) {
			caches.remove(filename);
			return;
		}
		caches.put(filename, value);
	}

	public static AudioCacheMap getCacheMap(String filename) {
		// Returns null before anything is registered, because the map is created only on the first
		// put.
		if (filename == null || filename.length() <= 0 || caches == null) {
			return null;
		}
		return caches.get(filename);
	}

	/*
	 * 別のキャッシュファイルのアイテムをダウンロード済みにするよう
	 * 更新サービスに依頼する
	 */
	private static void startUpdater(AudioCacheService service,
			String cacheFileName, String key, String path, Intent source) {
		// Each of the three values must be non-empty, or no updater is started.
		if (cacheFileName == null || cacheFileName.isEmpty() ||
				key == null || key.isEmpty() ||
				path == null || path.isEmpty()) {
			return;
		}
		Intent intent = new Intent(
				"com.evririx.surahalwaqia.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, service.getApplicationContext(), AudioCacheUpdater.class);
		if (source != null) {
			// The source extras are copied first and the three below are written over them. That
			// is how AUTOPLAY and AUTOPLAY_INTENT reach the updater receiver's SAVED branch.
			intent.putExtras(source.getExtras());
		}
		intent.putExtra("com.evririx.surahalwaqia.extra.AUDIO_CACHE_FILENAME", cacheFileName);
		intent.putExtra("com.evririx.surahalwaqia.extra.KEY", key);
		intent.putExtra("com.evririx.surahalwaqia.extra.PATH", path);
		ContextCompat.startForegroundService(service, intent);
	}

	public AudioCacheService() {
		// The lambda reads broadcastManager only when it fires, by which time onCreate has set it.
		changeListener = (filename, status) -> {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.evririx.surahalwaqia.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.evririx.surahalwaqia.extra.STATUS", status.name());
			intent.putExtra("com.evririx.surahalwaqia.extra.FILE", filename);
			broadcastManager.sendBroadcast(intent);

			if (statusListener != null) {
				statusListener.triggered(filename, status);
			}
		};
	}

	/**
	 * The broadcast helpers all send locally with CATEGORY_DEFAULT through broadcastManager, so
	 * listeners in this process must register filters with that category.
	 */
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evririx.surahalwaqia.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evririx.surahalwaqia.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evririx.surahalwaqia.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evririx.surahalwaqia.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The FILE extra is empty. broadcastErrorMessage uses the same action but adds ERROR_MESSAGE,
	 * which listeners can test for.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.evririx.surahalwaqia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evririx.surahalwaqia.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.evririx.surahalwaqia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evririx.surahalwaqia.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.evririx.surahalwaqia.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evririx.surahalwaqia.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evririx.surahalwaqia.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uriText, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.evririx.surahalwaqia.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.evririx.surahalwaqia.extra.FROM_URI", uriText);
		intent.putExtra(
				"com.evririx.surahalwaqia.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String uriText, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.evririx.surahalwaqia.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.evririx.surahalwaqia.extra.FROM_URI", uriText);
		intent.putExtra(
				"com.evririx.surahalwaqia.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent instead of a download when the item is marked downloaded and its file exists.
	 */
	private void broadcastAlreadyInCache(String uriText, String toPath) {
		/*
		 * キャッシュに保存されている旨を通知する
		 */
		Intent intent = new Intent();
		intent.setAction("com.evririx.surahalwaqia.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.evririx.surahalwaqia.extra.FROM_URI", uriText);
		intent.putExtra(
				"com.evririx.surahalwaqia.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String uriText, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.evririx.surahalwaqia.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.evririx.surahalwaqia.extra.FROM_URI", uriText);
		intent.putExtra(
				"com.evririx.surahalwaqia.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	static int getDefaultCapacity() {
		return DEFAULT_CAPACITY;
	}

	/**
	 * Folds a loaded cache of another name into the current one. currentMap is merged into the
	 * loaded map, which then becomes current and is registered under currentFileName. The other
	 * file is deleted in the background, marked not found and unregistered. For example, with
	 * current "a" and filename "b", map "b" absorbs "a" and is stored as "a", and "b" disappears.
	 */
	boolean mergeAndDeleteIfOtherCache(String filename) {
		AudioCacheMap store;
		if (filename == null || filename.length() <= 0 ||
				filename.equals(currentFileName)) {
			/* 呼び出し自体がおかしいので何もしない */
			return false;
		}
		store = getCacheMap(filename);
		if (store == null) {
			return false;
		}
		/*
		 * 保存されているキャッシュをカレントにマージする
		 */
		if (store != null) {
			store.deleteListener = deleteListener;
			store.statusListener = changeListener;
			// Merging a map into itself is skipped.
			if ((store != currentMap) && currentMap != null) {
				store.merge(currentMap);
			}
			currentMap = store;

			putCacheMap(currentFileName, currentMap);
		}

		/*
		 * 保存されているファイルを削除
		 */

		File file = getFileStreamPath(filename);
		String storedFileName = file.getAbsolutePath();

		if (file.exists()) {
			new FileDeleteTask(success -> { }).execute(storedFileName);
		}

		/* このファイルは存在しないファイルなので印を付ける */
		markNotFound(this, filename);

		/*
		 * メモリ上に展開されたキャッシュも破棄する
		 */
		putCacheMap(filename, null);

		return true;
	}

	/**
	 * The map is registered under the name before the saver starts, so it can be found through
	 * getCacheMap while the save runs. A second request for the same name is ignored, while one
	 * for a different name replaces savingFileName, and the saver receiver then ignores results of
	 * the earlier save.
	 */
	private void startSaver(String filename, AudioCacheMap store) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (store == null) {
			return;
		}
		if (filename.equals(savingFileName)) {
			/* 既に保存しようとしているのでなにもしない */
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(filename, store);
		intent.putExtra("com.evririx.surahalwaqia.extra.FILENAME", filename);
		savingFileName = filename;

		ContextCompat.startForegroundService(this, intent);
	}

	final void startSaving(String filename) {
		// Always saves currentMap, under whatever name is given.
		startSaver(filename, currentMap);
	}

	/**
	 * With a registered map, it attaches both listeners and makes that map current, first merging
	 * the old current map into it when doMerge is true. Without one, it makes a fresh empty map
	 * current, registers it and starts loading the file. For example, selecting "x" with nothing
	 * registered leaves an empty current map named "x" while the loader runs.
	 */
	final void selectCache(String filename, boolean doMerge) {
		AudioCacheMap store = getCacheMap(filename);
		if (store == null) {
			/*
			 * 保存されているキャッシュがないので新しく作って、
			 * 保存されているキャッシュをロードする
			 */
			currentMap =
					new AudioCacheMap(
							getDefaultCapacity(),
							deleteListener);
			currentMap.statusListener = changeListener;

			putCacheMap(filename, currentMap);

			startLoader(filename);
		} else {
			/*
			 * メモリ上のキャッシュが既にあるので、
			 * 必要ならカレントの内容をマージして選択する
			 */
			store.deleteListener = deleteListener;
			store.statusListener = changeListener;
			if (doMerge && currentMap != null) {
				if (store != currentMap) {
					store.merge(currentMap);
				}
			}
			currentMap = store;
		}

		currentFileName = filename;
	}

	final void startLoader(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		// Refuses a name equal to loadingFileName; the loader receiver clears that marker when a
		// load ends.
		if (filename.equals(loadingFileName)) {
			/* 既に読み込み中 */
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.evririx.surahalwaqia.extra.FILENAME", filename);

		loadingFileName = filename;
		// Started as a plain service, unlike the saver and updater, which are started as
		// foreground services.
		startService(intent);

		if (filename.equals(pendingLoadFileName)) {
			pendingLoadFileName = "";
		}
	}

	/**
	 * The accessors below all go through currentMap. When it is null, as after onDestroy, they
	 * return false, an empty item or an empty string.
	 */
	public final boolean containsItem(String keyText) {
		if (currentMap == null) {
			return false;
		}
		return currentMap.containsKey(keyText);
	}

	public final CacheItem getCacheItem(String keyText) {
		if (currentMap == null) {
			return CacheItem.empty();
		}
		return currentMap.get(keyText);
	}

	public final boolean isItemDownloaded(String key) {
		if (currentMap == null) {
			return false;
		}
		return currentMap.isDownloaded(key);
	}

	public final void setItemStatus(
			String keyText, CacheItem.Status state) {
		if (currentMap != null) {
			currentMap.setItemStatus(keyText, state);
		}
	}

	public final void setItemStatusAndSize(
			String keyText, int size, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setItemStatusAndSize(keyText, size, status);
		}
	}

	public final void setItemFlag(String keyText, boolean flag) {
		if (currentMap != null) {
			currentMap.setItemFlag(keyText, flag);
		}
	}

	public final void setItemSize(String keyText, int size) {
		if (currentMap != null) {
			currentMap.setItemSize(keyText, size);
		}
	}

	public final String getItemFileName(String keyText) {
		if (currentMap == null) {
			return "";
		}
		return currentMap.getFileName(keyText);
	}

	public final String getItemPath(String keyText) {
		if (currentMap == null) {
			return "";
		}
		return currentMap.getPath(keyText);
	}

	public final boolean enqueueDownload(String keyText) {
		return download(keyText, false, false, null);
	}

	/**
	 * Null-safe on both the set and the key.
	 */
	final boolean isPendingDownload(String keyText) {
		if (pendingDownloads == null ||
				keyText == null)
			return false;
		return pendingDownloads.contains(
				keyText);
	}

	public final boolean deleteItem(
			final String key) {
		// Returns false without change for a null map, an empty key, a missing permission or an
		// item not marked downloaded.
		if (currentMap == null ||
				key == null ||
				key.length() <= 0) {
			return false;
		}
		if (!NetworkChecker.hasPermission()) {
			return false;
		}
		if (!currentMap.isDownloaded(key)) {
			return false;
		}
		String path = currentMap.getPath(key);
		// An item without a path counts as deleted, and nothing is changed.
		if (path == null || path.length() <= 0) {
			return true;
		}
		if (!new File(path).exists()) {
			/* 既に削除済みの扱い */
			currentMap.setItemFlag(key, false);
			currentMap.setItemStatus(key,
							CacheItem
									.Status
									.READY
			);
			return true;
		}
		// The flag and status are reset only after the background delete succeeds; the method
		// returns true before that. The map is kept here, as onDestroy clears currentMap.
		final AudioCacheMap map = currentMap;
		new FileDeleteTask(success -> {
			if (success) {
				map.setItemFlag(key, false);
				map.setItemStatus(key,
								CacheItem
										.Status
										.READY
				);

				/* 削除を通知 */
				broadcastDeleted(key, path);
			} else {
				String message =
						getString(
								R.string.unable_to_delete_file,
								path);
				broadcastErrorMessage(key, message);
			}
		}).execute(path);

		return true;
	}

	public final String getCacheDirectory() {
		if (currentMap == null) {
			return "";
		}
		return currentMap.getCacheDirectory();
	}

	/**
	 * The path a cached file of the given name has in the cache directory.
	 */
	public final String getFilePath(String filename) {
		// Joins the name to the current cache directory.
		return new File(getCacheDirectory(), filename).getPath();
	}

	/**
	 * True while the loader reads the named cache file for this service.
	 */
	static boolean isCacheLoading(AudioCacheService service, String filename) {
		return filename != null && filename.equals(service.loadingFileName);
	}

	/**
	 * Detaches the named cache when it is the current one. Its map stays registered, so a save
	 * started for it still finds it.
	 */
	final void closeCache(String filename) {
		// The listeners are removed, so later changes no longer stamp lastChangeTime or broadcast.
		// currentMap still points to the map, so the accessors keep working.
		if (filename != null && filename.equals(currentFileName) && currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
			currentFileName = "";
		}
	}

	public final boolean download(
			String uriText,
			boolean forceOverwrite, boolean autoplay,
			PendingIntent pendingIntent) {
		// A key already in flight reports success at once, before any other check.
		// isPendingDownload accepts a null key.
		if (isPendingDownload(uriText)) return true;

		if (currentMap == null ||
				uriText == null ||
				uriText.length() <= 0) {
			return false;
		}
		if (!forceOverwrite) {
			/*
			 * 既にダウンロード済みでファイルが存在すれば
			 * ダウンロードしない
			 */
			if (currentMap.isDownloaded(uriText)) {
				// When the file is missing even though the item is marked downloaded, the code
				// falls through and downloads it again.
				String path = currentMap.getPath(uriText);
				if (new File(path).exists()) {
					currentMap.setItemStatus(uriText,
							CacheItem
									.Status
									.READY
					);
					broadcastAlreadyInCache(uriText, path);
					return true;
				}
			}
		}
		if (NetworkChecker
				.hasPermission()) {
			String path;
			// QUEUED is set before the downloader starts. The downloader's DOWNLOADING event later
			// moves the item on.
			currentMap.setItemStatus(
					uriText,
					CacheItem
							.Status
							.QUEUED
			);

			/*
			 * 配置ディレクトリを作成
			 */
			File cacheDirectory =
					new File(
					currentMap.getCacheDirectory());
			// Missing parent directories are created; the result is ignored because an existing
			// directory is fine.
			cacheDirectory.mkdirs();

			/*
			 * 保存先のファイルパスを得て、
			 * アイテムに設定する
			 */
			path = currentMap.ensurePath(uriText);
			currentMap.setItemFile( uriText, path);

			final Intent intent = new Intent(
						this,
					FileDownloader.class);

			intent.putExtra(
					"com.evririx.surahalwaqia.extra.FROM_URI",
					uriText);
			intent.putExtra(
					"com.evririx.surahalwaqia.extra.TO_PATH",
					currentMap.getPath(uriText));

			intent.putExtra(
					"com.evririx.surahalwaqia.extra.ACCEPT_HEADER",
					"audio/*");

			intent.putExtra("com.evririx.surahalwaqia.extra.AUTOPLAY", autoplay);
			// Recorded so the receiver can tell later whether the event still belongs to the
			// current cache, even after another cache was selected.
			intent.putExtra("com.evririx.surahalwaqia.extra.AUDIO_CACHE_FILENAME", currentFileName);
			intent.putExtra(
					"com.evririx.surahalwaqia.extra.TIMESTAMP",
					System.currentTimeMillis()
			);

			if (pendingIntent != null) {
				intent.putExtra(
					"com.evririx.surahalwaqia.extra.AUTOPLAY_INTENT",
					pendingIntent);
			}
			intent.putExtra(
					"com.evririx.surahalwaqia.extra.OVERWRITE",
					false);

			ArrayList<String> mimeTypes =
					new ArrayList<>();
			// Responses of this type are listed as unacceptable to the downloader.
			mimeTypes.add("text/html");
			intent.putStringArrayListExtra(
					"com.evririx.surahalwaqia.extra.UNACCEPTABLE_MIME_TYPES",
					mimeTypes
			);
			startService(intent);

			// Foreground is entered only once the downloader is started, so the requests that
			// return early above count no active download.
			Notification notification =
					getNotificationBuilder()
							.setContentText("").build();
			startForegroundNotification(notification);

			// Recorded after the downloader starts. A second request for the same key then returns
			// true at the first check.
			addPendingDownload(uriText);

			return true;
		}
		return false;
	}

	/**
	 * Every call raises activeDownloadCount; download() calls it only when it starts the
	 * downloader. The receivers lower it only for pending or current items and clamp at zero, so
	 * foreground is dropped only when the count reaches zero through one of those paths.
	 */
	private void startForegroundNotification(Notification notification) {
		// Calling startForeground again with the same id only replaces the notification.
		activeDownloadCount++;
		startForeground(
				R.id.audio_download_notification,
				notification);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and then reused. The "audio_cache" channel it names is created in onCreate on
		// API 26 and above.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache")
					.setContentTitle(
							getString(
									R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCurrentCache() {
		// Saves under currentFileName. When that is empty, startSaver does nothing.
		if (hasUnsavedChanges()) {
			startSaving(currentFileName);
		}
	}

	private boolean hasUnsavedChanges() {
		// Timestamps in milliseconds. A change stamped after the last successful save means
		// unsaved work.
		return lastChangeTime > lastSaveTime;
	}

	private void addPendingDownload(String keyText) {
		if (pendingDownloads == null) {
			// Created lazily, and set back to null by the receivers once it is empty.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(keyText);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects a non-null intent with an action. START and SET_ITEM do no more than have the
		// service created.
		final String action = intent.getAction();
		if (action.equals(
				"com.evririx.surahalwaqia.AudioCache.action.START")) {
		} else if (action.equals("com.evririx.surahalwaqia.AudioCache.action.SAVE_CACHE")) {
			String keyFileName =
					intent.getStringExtra(
							"com.evririx.surahalwaqia.extra.FILENAME");
			if (keyFileName == null ||
					keyFileName.length() == 0) {
				// Without a name the current cache is meant. The map written is always currentMap,
				// whatever name is given.
				keyFileName = currentFileName;
			}
			boolean onlyIfChanged =
					intent.getBooleanExtra(
							"com.evririx.surahalwaqia.extra.ONLY_IF_CHANGED",
							false);
			// ONLY_IF_CHANGED skips the save when nothing changed since the last successful one.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				startSaving(keyFileName);
			}
		} else if (action.equals("com.evririx.surahalwaqia.AudioCache.action.LOAD_CACHE")) {
			String keyFileName =
					intent.getStringExtra(
							"com.evririx.surahalwaqia.extra.FILENAME");
			if (keyFileName == null ||
					keyFileName.length() == 0) {
				// Without a name the current file is reloaded, unless it is already loading.
				keyFileName = currentFileName;
			}
			startLoader(keyFileName);
		} else if (action.equals("com.evririx.surahalwaqia.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.evririx.surahalwaqia.AudioCache.action.DOWNLOAD")) {
			String uriText =
					intent.getStringExtra(
							"com.evririx.surahalwaqia.extra.FROM_URI");
			boolean overwrite =
					intent.getBooleanExtra(
							"com.evririx.surahalwaqia.extra.OVERWRITE",
							false);
			boolean autoplay =
					intent.getBooleanExtra(
							"com.evririx.surahalwaqia.extra.AUTOPLAY",
							false);
			PendingIntent pendingIntent =
					intent.getParcelableExtra("com.evririx.surahalwaqia.extra.AUTOPLAY_INTENT");
			download(uriText, overwrite, autoplay, pendingIntent);
		} else if (action.equals("com.evririx.surahalwaqia.AudioCache.action.DELETE")) {
			String uriString =
					intent.getStringExtra(
							"com.evririx.surahalwaqia.extra.FROM_URI");
			deleteItem(uriString);
		}
		// Not recreated by the system after being killed, so no null intent reaches this method.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind on later binds.
		return true;
	}

	/**
	 * Set in onCreate. Every broadcast helper and changeListener use it, so none of them may run
	 * before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager =
				LocalBroadcastManager
						.getInstance(this);
		// The cache map and NetworkChecker have no Context of their own; every cache task goes
		// through this service, so they get theirs here.
		NetworkChecker.context = getApplicationContext();
		// Every AudioCacheMap resolves its cache directory from this shared static value.
		AudioCacheMap.directory = getExternalFilesDir("audio_cache");

		notificationManager =
				(NotificationManager)
						getSystemService(
								Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The id must match the builder's
		// "audio_cache".
		if (android.os.Build.VERSION.SDK_INT >=
				Build.VERSION_CODES.O) {
			NotificationChannel channel =
					new NotificationChannel(
							"audio_cache",
							getString(R.string
												.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(
					Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A map replaced by the EMPTY instance is swapped for a fresh one before the listener is
		// attached.
		if (currentMap == null ||
				currentMap ==
				AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(
					getDefaultCapacity(),
					deleteListener);
		}
		currentMap.statusListener = changeListener;

		// Each receiver is registered only if its field is null, so a repeated onCreate does not
		// register it twice. onDestroy sets the fields back to null.
		if (downloaderReceiver == null) {
			/*
			 ダウンロードイベントを捕捉するためのインテントフィルター
			 */
			IntentFilter
					downloadIntentFilter =
					new IntentFilter(
							"com.evririx.surahalwaqia.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction(
					"com.evririx.surahalwaqia.FileDownloader.broadcast.DOWNLOADING");
			downloadIntentFilter.addAction(
					"com.evririx.surahalwaqia.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter.addAction(
					"com.evririx.surahalwaqia.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter.addAction(
					"com.evririx.surahalwaqia.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(
					Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(
						downloaderReceiver,
						downloadIntentFilter);
			}
		}

		if (saverReceiver == null) {
			/*
			 キャッシュ保存イベントを捕捉するためのインテントフィルター
			 */
			IntentFilter
					cacheSaveIntentFilter =
					new IntentFilter(
							"com.evririx.surahalwaqia.AudioCacheSaver.broadcast.SAVED");
			cacheSaveIntentFilter.addAction(
					"com.evririx.surahalwaqia.AudioCacheSaver.broadcast.CANCELLED");
			cacheSaveIntentFilter.addAction(
					"com.evririx.surahalwaqia.AudioCacheSaver.broadcast.ERROR");
			cacheSaveIntentFilter.addCategory(
					Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(
						saverReceiver,
						cacheSaveIntentFilter);

				// Reset only together with registration, which turns the initial null into an
				// empty name.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			/*
			 キャッシュ読み込みイベントを捕捉するためのインテントフィルター
			 */
			IntentFilter
					cacheLoadIntentFilter =
					new IntentFilter(
							"com.evririx.surahalwaqia.AudioCacheLoader.broadcast.LOADED");
			cacheLoadIntentFilter
					.addAction(
							"com.evririx.surahalwaqia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			cacheLoadIntentFilter
					.addAction(
							"com.evririx.surahalwaqia.AudioCacheLoader.broadcast.CANCELLED");
			cacheLoadIntentFilter
					.addAction(
							"com.evririx.surahalwaqia.AudioCacheLoader.broadcast.ERROR");
			cacheLoadIntentFilter
					.addCategory(
							Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(
						loaderReceiver,
						cacheLoadIntentFilter);

				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			/*
			 キャッシュ更新イベントを捕捉するためのインテントフィルター
			 */
			IntentFilter
					cacheUpdateIntentFilter =
					new IntentFilter(
							"com.evririx.surahalwaqia.AudioCacheUpdater.broadcast.SAVED");
			cacheUpdateIntentFilter
					.addAction(
							"com.evririx.surahalwaqia.AudioCacheUpdater.broadcast.CANCELLED");
			cacheUpdateIntentFilter
					.addAction(
							"com.evririx.surahalwaqia.AudioCacheUpdater.broadcast.ERROR");
			cacheUpdateIntentFilter
					.addCategory(
							Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(
						updaterReceiver,
						cacheUpdateIntentFilter);
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so no late result touches state that is torn down
		// below.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(
					downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(
					saverReceiver);
			saverReceiver = null;
			// Clearing savingFileName before saveCurrentCache keeps a save still in flight for the
			// same name from blocking the final save.
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(
					loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(
					updaterReceiver);
			updaterReceiver = null;
		}

		// Must run while currentMap is set. After the null assignment below, startSaver would
		// return without saving.
		saveCurrentCache();

		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder around this same instance.
		return new ServiceBinder<>(this);
	}
}
