/*
 * Saves a cached audio map to storage in the background and reports the outcome over local
 * broadcasts. onStartCommand runs on the main thread. On Android O and later it puts the service
 * in the foreground with a silent notification, and for a cancel action it cancels the running
 * token and stops the service. IntentService then passes each queued intent to onHandleIntent on
 * its worker thread, which looks up the map by the filename extra and saves it with a fresh cancel
 * token. It then broadcasts SAVED, CANCELLED or ERROR with the request's extras copied.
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

import java.io.IOException;

import unnamed.BasicCancelToken;
import unnamed.CancelToken;

/**
 * Service that saves an audio cache map in the background
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Same channel id and notification id as AudioCacheUpdater, so both services post into one
     * channel and reuse one notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private boolean foreground;
    /**
     * Volatile because the worker thread sets it while onStartCommand and onDestroy, on the main
     * thread, read it to cancel.
     */
    private volatile CancelToken task;
    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O, which is also the only level at which onStartCommand
        // posts the foreground notification.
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
        // Cancels a save still running on the worker thread when the service is torn down, for
        // example after stopSelf from a cancel request.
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
        // cancellation is handled in onStartCommand
        if ("com.lordezo.faresabbad.AudioCacheSaver.action.CANCEL".equals(intent.getAction()))
            return;

        String filenameAudio = intent.getStringExtra("com.lordezo.faresabbad.extra.FILENAME");

        // Fetched before the filename is checked; a null map or a null or empty filename both lead
        // to the ERROR broadcast in the else branch.
        AudioCacheMap cacheMap = AudioCacheService.getCache(filenameAudio);

        if (cacheMap != null && filenameAudio != null && filenameAudio.length() > 0) {
            // onDestroy may null the field while the save runs, so the save keeps its own token.
            CancelToken token = task = new BasicCancelToken();

            try {
                cacheMap.save(this, filenameAudio, token);

                // The token is read after save returns; if it was cancelled during the save,
                // CANCELLED is sent instead of SAVED.
                if (token.isCancelled()) {
                    Intent doneIntent = new Intent();
                    doneIntent.setAction("com.lordezo.faresabbad.AudioCacheSaver.broadcast.CANCELLED");
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        // Copying the request's extras, the filename among them, lets receivers
                        // match the result to its request.
                        doneIntent.putExtras(intent.getExtras());
                    }

                    broadcaster.sendBroadcast(doneIntent);
                } else {
                    Intent doneIntent = new Intent();
                    doneIntent.setAction("com.lordezo.faresabbad.AudioCacheSaver.broadcast.SAVED");
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        doneIntent.putExtras(intent.getExtras());
                    }

                    broadcaster.sendBroadcast(doneIntent);
                }
            } catch (IOException ex) {
                ex.printStackTrace();

                Intent doneIntent = new Intent();
                doneIntent.setAction("com.lordezo.faresabbad.AudioCacheSaver.broadcast.ERROR");
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    doneIntent.putExtras(intent.getExtras());
                }

                broadcaster.sendBroadcast(doneIntent);
            }
        } else {
            Intent doneIntent = new Intent();
            doneIntent.setAction("com.lordezo.faresabbad.AudioCacheSaver.broadcast.ERROR");
            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null && intent.getExtras() != null) {
                doneIntent.putExtras(intent.getExtras());
            }

            broadcaster.sendBroadcast(doneIntent);
        }

        // Drops the foreground notification once this intent has been handled.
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

                startForeground(AudioCacheSaver.notificationId, notification);
            }

            String action = intent.getAction();

            // The cancel intent still reaches super.onStartCommand below and is queued, and
            // onHandleIntent returns early for it; stopSelf ends the service, and onDestroy then
            // cancels and clears the token.
            if (action != null && action.equals("com.lordezo.faresabbad.AudioCacheSaver.action.CANCEL")) {
                if (task != null)
                    task.cancel();

                stopForeground(true);
                foreground = false;

                stopSelf();
            }
        }

        // IntentService's implementation queues the intent for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
