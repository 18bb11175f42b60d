package com.melvinia.beacon.internal.ui.api;

import com.melvinia.beacon.action.model.AttachmentFile;
import com.melvinia.beacon.action.model.FormFieldValues;
import com.melvinia.beacon.internal.core.model.BeaconArticle;
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi;
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion;
import com.melvinia.beacon.internal.core.model.BeaconConfig;
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue;
import com.melvinia.beacon.internal.ui.model.BeaconAgent;
import com.melvinia.beacon.internal.ui.model.BeaconConversation;
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi;
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi;
import com.melvinia.beacon.internal.ui.model.BeaconCustomField;
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatus;
import com.melvinia.beacon.internal.ui.model.TimelineEvent;
import com.melvinia.beacon.model.BeaconUser;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Contract for the Beacon API calls made by the UI.
 */
public interface BeaconUiApi {
   /**
    * Each Object-returning method is a suspending call: it takes a Kotlin continuation, resumes it
    * with the typed result, and its return value follows Kotlin's suspend convention.
    */
   Object getConversations(int page, Continuation<? super BeaconConversationsApi> continuation);

   /**
    * Paged like getConversations, with the page number passed through unchanged.
    */
   Object searchArticles(String query, int page, Continuation<? super BeaconArticleSearchApi> continuation);

   /**
    * Resumes with a String for the uploaded attachment, which a caller can keep for later use.
    */
   Object uploadAttachment(AttachmentFile attachmentFile, Continuation<? super String> continuation);

   /**
    * Resumes with a String identifying the new conversation.
    */
   Object startConversation(
      FormFieldValues formFieldValues,
      List<BeaconCustomFieldValue> customFieldValues,
      List<? extends TimelineEvent> timelineEvents,
      Map<String, String> attributes,
      Continuation<? super String> continuation
   );

   Object sendArticleFeedback(String articleId, String feedback, List<String> details, Continuation<? super Unit> continuation);

   Object getCustomerStatus(BeaconUser user, Continuation<? super BeaconCustomerStatus> continuation);

   Object getArticle(String articleId, Continuation<? super BeaconArticle> continuation);

   Object getArticleSuggestions(Continuation<? super List<BeaconArticleSuggestion>> continuation);

   /**
    * Unlike the suspending calls, subscriptions report through the callback instead of a returned
    * result.
    */
   void subscribeToChat(String channelName, ApiCallback callback);

   /**
    * Like subscribeToChat, but for one named event on the channel.
    */
   void subscribeToChannel(String channelName, String eventName, ApiCallback callback);

   /**
    * Threads are paged per conversation, so both the id and the page are needed for every request.
    */
   Object getConversationThreads(String conversationId, int page, Continuation<? super BeaconConversationThreadsApi> continuation);

   Object isConversationRead(String conversationId, Continuation<? super Boolean> continuation);

   Object getCustomFields(Continuation<? super List<BeaconCustomField>> continuation);

   Object getConversation(String conversationId, Continuation<? super BeaconConversation> continuation);

   Object getUnreadCount(Continuation<? super Integer> continuation);

   Object checkCustomerEmail(String email, Continuation<? super Boolean> continuation);

   Object getConfig(Continuation<? super BeaconConfig> continuation);

   Object getSessionToken(String id, Continuation<? super String> continuation);

   Object getAgents(Continuation<? super List<BeaconAgent>> continuation);
}
