/*
 * Sends the current chat user's typing state over a realtime presence channel. syncChat first
 * checks that the channel is active. Only then does pushChatUpdate read the current user from
 * ChatRepository, map it to its API form and trigger the typing event with the given flag.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases;

import com.melvinia.beacon.internal.chat.data.ChatRepository;
import com.melvinia.beacon.internal.chat.model.Mapper;
import com.melvinia.beacon.realtime.channel.PusherService;

/**
 * Triggers a typing event for the current chat user on the presence channel, if it is active
 */
public final class PusherChatSync {


   private final ChatRepository chatRepository;

   private final Mapper mapper;

   private final PusherService pusherService;

   public PusherChatSync(
      ChatRepository chatRepository,
      Mapper mapper,
      PusherService pusherService
   ) {
      this.chatRepository = chatRepository;
      this.mapper = mapper;
      this.pusherService = pusherService;
   }

   private final void pushChatUpdate(boolean isTyping) {
      pusherService.triggerTyping(mapper.mapToApi(chatRepository.getCurrentChatUser()), isTyping);
   }

   /*************************************************************
    * Public interface
    ************************************************************/

   public final void syncChat(boolean isTyping) {
      // When the channel is inactive the update is dropped, not queued, so a later call must carry
      // the latest state.
      if (pusherService.isPresenceChannelActive()) {
         pushChatUpdate(isTyping);
      }
   }

}
