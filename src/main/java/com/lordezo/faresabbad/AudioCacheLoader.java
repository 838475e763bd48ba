/*
 * Loads a saved AudioCacheMap from the app's private file named by the FILENAME extra, on the
 * IntentService worker thread. A complete map goes to AudioCacheService.registerCache, and the
 * outcome is sent as a local broadcast whose action ends in the result word. A CANCEL intent is
 * handled in onStartCommand on the main thread, which cancels the token the running load polls.
 * The volatile task field is the only state the two threads share. Requests are handled one at a
 * time, in arrival order.
 */
package com.lordezo.faresabbad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.BasicCancelToken;
import unnamed.CancelToken;

/**
 * Service that loads an audio cache map in the background and registers it with
 * AudioCacheService under its file name.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * onHandleIntent runs on the IntentService worker thread and onStartCommand on the main
     * thread, so a CANCEL can reach a load that is already running.
     */
    private volatile CancelToken task;
    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        super.onDestroy();
    }

    /**
     * Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Every broadcast copies the request's
     * extras, so MERGE_AND_DELETE comes back to the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // By the time a CANCEL reaches the worker queue, onStartCommand has already acted on it,
        // so here it is only skipped and no broadcast is sent.
        if (intent == null || "com.lordezo.faresabbad.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
            return;

        String filenameAudio = intent.getStringExtra("com.lordezo.faresabbad.extra.FILENAME");
        // ERROR is the default, so a missing or empty file name, and any IOException other than
        // FileNotFoundException, end as an ERROR broadcast.
        String result = "ERROR";

        if (filenameAudio != null && filenameAudio.length() > 0) {
            AudioCacheMap cacheMap = new AudioCacheMap();
            CancelToken token = new BasicCancelToken();
            // The token is published before the load starts, so a CANCEL that arrives during the
            // load can reach it.
            task = token;

            try {
                cacheMap.load(this, filenameAudio, token);

                // load returns normally when cancelled instead of throwing, so the token is
                // checked afterwards; a cancelled map is never registered.
                if (token.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filenameAudio, cacheMap);
                    result = "LOADED";
                }
            } catch (FileNotFoundException ex) {
                result = "FILE_NOT_FOUND";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            task = null;
        }

        Intent doneIntent = new Intent();
        // For example, a successful load gives the action
        // "com.lordezo.faresabbad.AudioCacheLoader.broadcast.LOADED"; receivers must also match
        // the DEFAULT category added next.
        doneIntent.setAction("com.lordezo.faresabbad.AudioCacheLoader.broadcast." + result);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null)
            doneIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(doneIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onHandleIntent takes one intent at a time and would
        // see it only after the running load ends.
        if (intent != null && "com.lordezo.faresabbad.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            CancelToken token = task;
            if (token != null)
                token.cancel();

            // stopSelf also leads to onDestroy, which cancels the token again if it is still set.
            stopSelf();
        }

        // The CANCEL intent still goes to super and into the queue, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }
}
