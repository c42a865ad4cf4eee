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
        // Only the first message is deleted. When none is stored any more, only the notification
        // is cancelled.
        InfoMessageDbManager dbManager = new InfoMessageDbManager(context);
        List<InfoMessage> infoMessages = dbManager.getAllInfoMessages();

        if (!infoMessages.isEmpty()) dbManager.deleteInfoMessage(infoMessages.get(0).getDate());
        new NotificationHandler(context).cancelInfoNotification();
    }

}
