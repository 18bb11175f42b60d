package com.melvinia.beacon.internal.chat.domain.chat.usecases;

import com.melvinia.beacon.chat.data.ChatDatastore;
import com.melvinia.beacon.chat.events.ChatState;
import com.melvinia.beacon.internal.chat.data.local.db.ChatDatabase;
import com.melvinia.beacon.internal.ui.common.AttachmentHelper;
import com.melvinia.beacon.notification.NotificationPoster;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Removes all local chat state: stored events, datastore values, posted notifications (but an
 * ended chat's) and temporary attachment files.
 */
public final class ChatDataCleaner {


   private final AttachmentHelper attachmentHelper;

   private final ChatDatabase chatDatabase;

   private final ChatDatastore chatDatastore;

   private final NotificationPoster androidNotifications;

   public ChatDataCleaner(
      ChatDatastore chatDatastore,
      ChatDatabase chatDatabase,
      NotificationPoster androidNotifications,
      AttachmentHelper attachmentHelper
   ) {
      this.chatDatastore = chatDatastore;
      this.chatDatabase = chatDatabase;
      this.androidNotifications = androidNotifications;
      this.attachmentHelper = attachmentHelper;
   }

   /*************************************************************
    * Public interface
    ************************************************************/

   public final void clearChatData() {
      // The steps run in this order and an exception stops the remaining ones, so a failure in the
      // database reset leaves notifications and files in place.
      chatDatabase.reset();
      // The status was just set by the reset or end that asked for this clean-up and runs ahead
      // of it, so it is kept; every other stored chat value goes.
      ChatState.ChatStatus status = chatDatastore.getChatStatus();
      chatDatastore.clearChat();
      chatDatastore.setChatStatus(status);
      // An ended chat keeps its notifications: the one that tells the chat ended stays posted.
      if (status != ChatState.ChatStatus.FINISHED) androidNotifications.cancelAll();
      attachmentHelper.clearTemporaryFiles();
   }

}
