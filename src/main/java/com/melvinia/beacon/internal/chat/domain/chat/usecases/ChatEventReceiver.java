/*
 * Turns a plain text message into a line item chat event and saves it with received status. The
 * author is the placeholder system user from AuthorDefaults, converted to its API form by the
 * Mapper. The event id comes from the IdProvider on each call.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases;

import com.melvinia.beacon.chat.data.ChatEventRepository;
import com.melvinia.beacon.chat.data.IdProvider;
import com.melvinia.beacon.internal.chat.data.local.db.AuthorDefaults;
import com.melvinia.beacon.internal.chat.model.ChatEventApi;
import com.melvinia.beacon.internal.chat.model.ChatEventStatus;
import com.melvinia.beacon.internal.chat.model.ChatEventType;
import com.melvinia.beacon.internal.chat.model.Mapper;
import com.melvinia.beacon.internal.chat.model.UserApi;

/**
 * Stores a message as a received line item event of the default user
 */
public final class ChatEventReceiver {


   private final IdProvider chatIdGenerator;

   private final ChatEventRepository chatEventRepository;

   private final Mapper mapper;

   public ChatEventReceiver(
      IdProvider chatIdGenerator,
      ChatEventRepository chatEventRepository,
      Mapper mapper
   ) {
      this.chatIdGenerator = chatIdGenerator;
      this.chatEventRepository = chatEventRepository;
      this.mapper = mapper;
   }

   /*************************************************************
    * Public interface
    ************************************************************/

   public final void receiveMessage(String message) {
      // The author is looked up and mapped again on each call rather than held in a field.
      UserApi userApi = mapper.mapToApi(AuthorDefaults.Factory.placeholderSystem());
      // createdAt, attachments and unfurledMedia are left at their default values
      ChatEventApi chatEvent = new ChatEventApi(
         chatIdGenerator.generateId(),
         ChatEventType.lineItem,
         message,
         userApi
      );

      // The received status marks the event as incoming. Calling twice with the same text stores
      // two events, each with the id generated for its own call.
      chatEventRepository.saveEvent(chatEvent, ChatEventStatus.received);
   }

}
