/*
 * Posts chatbot messages into the local chat event store. Each public send method takes one text
 * from the string resolver and hands it to sendMessage, which builds a message event authored by
 * the bot. Whether an event is stored under the fixed typing id decides if the message goes
 * through replaceEvent with that id or through saveEvent. Either way it is stored with status
 * localOnly.
 */
package com.melvinia.beacon.chat.events;

import com.melvinia.beacon.internal.chat.model.AuthorType;
import com.melvinia.beacon.internal.chat.model.ChatEventApi;
import com.melvinia.beacon.internal.chat.model.ChatEventStatus;
import com.melvinia.beacon.internal.chat.model.ChatEventType;
import com.melvinia.beacon.internal.chat.model.UserApi;
import com.melvinia.beacon.chat.data.ChatEventRepository;
import com.melvinia.beacon.chat.data.IdProvider;
import com.melvinia.beacon.internal.ui.common.BeaconStrings;
import com.melvinia.beacon.internal.ui.extensions.StringExtensionsKt;

import kotlin.jvm.internal.Intrinsics;

public final class HelpBotMessenger {

   private final ChatEventRepository chatEventRepository;
   private final BeaconStrings stringResolver;
   private final IdProvider chatIdGenerator;

   /**
    * Each message gets a fresh id from chatIdGenerator and the system author from helpBotAuthor().
    */
   private final void sendMessage(String message) {
      // createdAt, attachments and unfurledMedia keep their default values
      ChatEventApi event = new ChatEventApi(this.chatIdGenerator.generateId(), ChatEventType.message, message,
         this.helpBotAuthor());
      // isTyping checks the same literal, so both must change together. The check runs again on
      // every send, so each message looks at whatever is stored at that moment.
      if (this.isTyping()) {
         this.chatEventRepository.replaceEvent(event, ChatEventStatus.localOnly, "HELPBOT_IS_TYPING_EVENT_ID");
      } else {
         this.chatEventRepository.saveEvent(event, ChatEventStatus.localOnly);
      }
   }

   /**
    * Every bot message shares author id 1 and type system. The display name and its initials both
    * come from getChatbotName().
    */
   private final UserApi helpBotAuthor() {
      return new UserApi(1L, AuthorType.system, this.stringResolver.getChatbotName(),
         StringExtensionsKt.initials(this.stringResolver.getChatbotName()), "");
   }

   private final boolean isTyping() {
      return this.chatEventRepository.hasEvent("HELPBOT_IS_TYPING_EVENT_ID");
   }

   public final void sendHelpMessage() {
      this.sendMessage(this.stringResolver.getChatbotGreeting());
   }

   /**
    * A null name throws before any event is built; otherwise name is passed to
    * getChatbotDisconnectedMessage.
    */
   public final void sendNamedMessage(String name) {
      Intrinsics.checkNotNullParameter(name, "name");
      this.sendMessage(this.stringResolver.getChatbotDisconnectedMessage(name));
   }

   public final void sendErrorMessage() {
      this.sendMessage(this.stringResolver.getChatbotGenericErrorMessage());
   }

   public final void sendPromptMessage() {
      this.sendMessage(this.stringResolver.getChatbotEmailPrompt());
   }

   public final void sendIntroMessage() {
      this.sendMessage(this.stringResolver.getChatbotConfirmationText());
   }

   public final void sendSuggestionMessage() {
      this.sendMessage(this.stringResolver.getChatbotInactivityPrompt());
   }

   /**
    * Each dependency is null-checked, so a missing one fails here at construction rather than at
    * the first send.
    */
   public HelpBotMessenger(ChatEventRepository chatEventRepository, BeaconStrings stringResolver, IdProvider chatIdGenerator) {
      Intrinsics.checkNotNullParameter(chatEventRepository, "chatEventRepository");
      Intrinsics.checkNotNullParameter(stringResolver, "stringResolver");
      Intrinsics.checkNotNullParameter(chatIdGenerator, "chatIdGenerator");
      this.chatEventRepository = chatEventRepository;
      this.stringResolver = stringResolver;
      this.chatIdGenerator = chatIdGenerator;
   }
}
