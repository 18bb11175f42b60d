package com.melvinia.beacon.chat.events;

import com.melvinia.beacon.chat.state.ConversationState;
import com.melvinia.beacon.data.store.ViewState;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

/**
 * Sorts chat errors into a chat reset, an end of chat by the agent, a help bot message, or an
 * unrecoverable failure.
 */
public final class ChatErrorHandler {

   private final ChatState chatState;
   private final HelpBotMessenger helpBot;

   public ChatErrorHandler(ChatState chatState, HelpBotMessenger helpBot) {
      // A null argument throws here at construction time instead of failing later.
      Intrinsics.checkNotNullParameter(chatState, "chatState");
      Intrinsics.checkNotNullParameter(helpBot, "helpBot");
      this.chatState = chatState;
      this.helpBot = helpBot;
   }

   private final void sendErrorMessage() {
      this.helpBot.sendErrorMessage();
   }

   /**
    * API errors flagged by isChatUnknown() reset chat state without a help bot message; other API errors and
    * I/O errors produce the help bot message; anything else is passed to unrecoverableError.
    */
   public final void handleError(Throwable exception, kotlin.jvm.functions.Function1<? super ViewState.ErrorState, Unit> unrecoverableError) {
      Intrinsics.checkNotNullParameter(exception, "exception");
      Intrinsics.checkNotNullParameter(unrecoverableError, "unrecoverableError");
      // This branch needs no IOException test: ChatApiException is a RuntimeException, so it can
      // never also be an IOException.
      if (exception instanceof com.melvinia.beacon.internal.chat.api.ChatApiException) {
         if (((com.melvinia.beacon.internal.chat.api.ChatApiException)exception).isChatUnknown()) {
            this.chatState.reset();
            return;
         }
      } else if (!(exception instanceof IOException)) {
         // This is the only path that moves the screen to a failure state. The error travels
         // wrapped in ConversationState.Failure.
         unrecoverableError.invoke(new ConversationState.Failure(exception));
         return;
      }

      // I/O errors and the remaining API errors end in a help bot message
      this.sendErrorMessage();
   }

   /**
    * Returns true only for an API error flagged by isChatEnded(), which ends the chat as if by the agent;
    * any other error is logged and reported as not handled.
    */
   public final boolean handleAgentEndChat(Throwable exception) {
      Intrinsics.checkNotNullParameter(exception, "exception");
      boolean handled;
      if (exception instanceof com.melvinia.beacon.internal.chat.api.ChatApiException && ((com.melvinia.beacon.internal.chat.api.ChatApiException)exception).isChatEnded()) {
         this.chatState.endChat(ChatState.EndReason.AGENT_END_CHAT);
         handled = true;
      } else {
         // This logs at debug level with the exception attached. The caller decides what to do
         // when the result is false.
         timber.log.Timber.d(exception, "Ignored Error " + exception.getMessage());
         handled = false;
      }
      return handled;
   }

   /**
    * Like the first handler, but errors that are neither API nor I/O errors are dropped silently.
    */
   public final void handleSilentError(Throwable exception) {
      Intrinsics.checkNotNullParameter(exception, "exception");
      if (exception instanceof com.melvinia.beacon.internal.chat.api.ChatApiException) {
         // The check here is isChatEnded, not isChatUnknown, so 401, 403 and 404 errors end in the
         // help bot message rather than a reset.
         if (((com.melvinia.beacon.internal.chat.api.ChatApiException)exception).isChatEnded()) {
            this.chatState.endChat(ChatState.EndReason.AGENT_END_CHAT);
            return;
         }
      } else if (!(exception instanceof IOException)) {
         // Other errors are dropped with no logging and no change to the chat state.
         return;
      }

      this.sendErrorMessage();
   }
}
