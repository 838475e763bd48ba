/*
 * Records one finished download in an on-disk audio cache map. For a SET_DOWNLOADED request it
 * loads the map named by the filename extra, marks the key as cached and DOWNLOADED with the given
 * path, and saves it back. onStartCommand, on the main thread, posts a foreground notification on
 * Android O and later, and it handles cancel requests by cancelling the current token and stopping
 * the service. The intent then goes to onHandleIntent on the IntentService worker thread, where
 * the load and the save each get their own token, held in the shared volatile field while that
 * step runs. Results go out as local SAVED, CANCELLED or ERROR broadcasts carrying the request's
 * extras.
 */
package com.lordezo.faresabbad;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.BasicCancelToken;
import unnamed.CancelToken;

/**
 * Service for updating cache map
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Same channel and notification ids as AudioCacheSaver, so the two services share one channel
     * and one notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private boolean foreground;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile CancelToken task;
    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Broadcasts CANCELLED with the request's extras copied, so a receiver can tell which key and
     * file the result belongs to.
     */
    private void sendCancelled(Intent intent) {
        Intent doneIntent = new Intent();
        doneIntent.setAction("com.lordezo.faresabbad.AudioCacheUpdater.broadcast.CANCELLED");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            doneIntent.putExtras(intent.getExtras());
        }

        broadcaster.sendBroadcast(doneIntent);
    }

    /**
     * Like sendCancelled but with ERROR, and it copies extras only when the request has any.
     */
    private void sendError(Intent intent) {
        Intent doneIntent = new Intent();
        doneIntent.setAction("com.lordezo.faresabbad.AudioCacheUpdater.broadcast.ERROR");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null && intent.getExtras() != null) {
            doneIntent.putExtras(intent.getExtras());
        }

        broadcaster.sendBroadcast(doneIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The channel API exists only from Android O, the same level at which onStartCommand goes
        // foreground.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops whichever step, load or save, is running when the service is destroyed, for
        // example after a cancel calls stopSelf.
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.lordezo.faresabbad.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String filenameAudio = intent.getStringExtra("com.lordezo.faresabbad.extra.AUDIO_CACHE_FILENAME");

                // The filename, key and path extras must each be non-null and non-empty; the first
                // one missing ends the request with ERROR, and nothing is loaded or saved.
                if (filenameAudio == null || filenameAudio.length() <= 0) {
                    sendError(intent);
                } else {
                    String key = intent.getStringExtra("com.lordezo.faresabbad.extra.KEY");

                    if (key == null || key.length() <= 0) {
                        sendError(intent);

                    } else {
                        String path = intent.getStringExtra("com.lordezo.faresabbad.extra.PATH");

                        if (path == null || path.length() <= 0) {
                            sendError(intent);

                        } else {
                            // Starts empty, so when no map file exists yet the update below builds
                            // a new map from this key alone.
                            AudioCacheMap map = new AudioCacheMap();
                            // Set both on cancel and on a load error; either way a broadcast has
                            // already gone out, and the update and save below are skipped.
                            boolean cancelled = false;

                            // onDestroy may null the field while the work runs, so each step
                            // keeps its own token.
                            CancelToken token = task = new BasicCancelToken();

                            try {
                                // Reads the saved map into this instance first, so the save below
                                // writes it back with this key added.
                                map.load(this, filenameAudio, token);

                                if (token.isCancelled()) {
                                    sendCancelled(intent);
                                    // Once the field is cleared after the load, a cancel that
                                    // arrives before the save starts finds no token to cancel.
                                    task = null;
                                    cancelled = true;
                                } else {
                                    task = null;
                                }
                            } catch (FileNotFoundException ex) {
                                // no saved map yet; continue with the new one
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                sendError(intent);
                                task = null;
                                cancelled = true;
                            }

                            if (!cancelled) {
                                // Example: KEY "k" and PATH "/p" give entry "k" the path "/p",
                                // cached set to true and status DOWNLOADED.
                                map.setPath(key, path);
                                map.setCached(key, true);
                                map.setStatus(key, CacheItem.Status.DOWNLOADED);

                                if (filenameAudio != null && filenameAudio.length() > 0) {
                                    // A second fresh token, so a cancel during the save does not
                                    // depend on the load's token.
                                    token = task = new BasicCancelToken();

                                    try {
                                        map.save(this, filenameAudio, token);

                                        // Checked after save returns: a token cancelled during the
                                        // save yields CANCELLED, otherwise SAVED is sent.
                                        if (token.isCancelled()) {
                                            sendCancelled(intent);
                                        } else {
                                            task = null;

                                            Intent doneIntent = new Intent();
                                            doneIntent.setAction("com.lordezo.faresabbad.AudioCacheUpdater.broadcast.SAVED");
                                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                            if (intent != null) {
                                                doneIntent.putExtras(intent.getExtras());
                                            }

                                            broadcaster.sendBroadcast(doneIntent);
                                        }
                                    } catch (IOException ex) {
                                        ex.printStackTrace();

                                        sendError(intent);
                                    }
                                } else {
                                    sendError(intent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.lordezo.faresabbad.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

        // Drops the foreground notification once this intent has been handled, on the error and
        // cancel paths too.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = (new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false))
                        .build();

                // Set so onHandleIntent and onDestroy know a stopForeground call is owed.
                foreground = true;

                startForeground(AudioCacheUpdater.notificationId, notification);
            }

            String action = intent.getAction();

            // The cancel intent still goes on to super.onStartCommand and is queued, and
            // onHandleIntent ignores it; stopSelf ends the service, and onDestroy then cancels any
            // token set since.
            if (action != null && action.equals("com.lordezo.faresabbad.AudioCacheUpdater.action.CANCEL")) {
                if (task != null)
                    task.cancel();

                stopForeground(true);
                foreground = false;

                stopSelf();
            }
        }

        // IntentService queues the intent for onHandleIntent on its single worker thread, so
        // requests run one at a time in arrival order.
        return super.onStartCommand(intent, flags, startId);
    }
}
