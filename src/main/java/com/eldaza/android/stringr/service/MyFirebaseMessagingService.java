/*
 * Receives push messages and token updates: each message's data map is logged and passed to
 * dispatchData, which picks a PushHandler from that data and hands it this service as the context,
 * while a new token is saved and broadcast only within the app's own package.
 */
package com.eldaza.android.stringr.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.logs.StringrLogger;

import app.push.PushHandler;
import app.push.PushHandlerFactory;

import java.util.Map;

import messaging.FcmTokenStore;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    protected void dispatchData(Map data) {
        // Empty payloads stop here, so handlers from PushHandlerFactory are not given an empty
        // map.
        if (data.isEmpty()) {
            StringrLogger.warn("data is empty.");
            return;
        }

        PushHandler pushHandler = PushHandlerFactory.getHandler(data);
        // The factory may return null when no handler matches the data; that case is only logged.
        if (null != pushHandler) {
            pushHandler.handle(this, data);
        } else {
            StringrLogger.warn("No handler.");
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        StringrLogger.info("Received PN from: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            StringrLogger.info("Payload: " + remoteMessage.getData());
        } else {
            StringrLogger.warn("Missing Payload");
        }

        // Dispatch runs even when the payload is missing; dispatchData then rejects the empty map.
        dispatchData(remoteMessage.getData());
    }

    /**
     * Called when a new token is generated; stores it and broadcasts it to the app.
     */
    @Override
    public void onNewToken(String firebaseGcmToken) {
        super.onNewToken(firebaseGcmToken);
        StringrLogger.info("MyFirebaseMessagingService.onNewToken: " + firebaseGcmToken);
        FcmTokenStore.saveToken(this, firebaseGcmToken);
        Intent registrationComplete = new Intent("gcmRegistered");
        registrationComplete.setPackage(getPackageName());
        registrationComplete.putExtra("firebaseGcmToken", firebaseGcmToken);

        sendBroadcast(registrationComplete);
    }

}
