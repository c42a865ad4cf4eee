package de.dorrovia.dailypower.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.dorrovia.dailypower.infomessage.InfoMessage;
import de.dorrovia.dailypower.infomessage.InfoMessageDbManager;

import java.util.List;

public class DeleteInfoMessage extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Expects at least one stored message; an empty list throws on get(0). Only the first
        // message is deleted.
        InfoMessageDbManager dbManager = new InfoMessageDbManager(context);
        List<InfoMessage> infoMessages = dbManager.getAllInfoMessages();

        dbManager.deleteInfoMessage(infoMessages.get(0).getDate());
        new NotificationHandler(context).cancelInfoNotification();
    }

}
