package com.melvinia.beacon.d.a.a;

import com.melvinia.beacon.chat.state.d_2;
import com.melvinia.beacon.data.store.g_2;

import java.io.IOException;

import kotlin.Unit;
import kotlin.y.d.k_2;

public final class a_2 {

   private final b_2 chatState;
   private final c_2 helpBot;

   public a_2(b_2 chatState, c_2 helpBot) {
      k_2.b(chatState, "chatState");
      k_2.b(helpBot, "helpBot");
      this.chatState = chatState;
      this.helpBot = helpBot;
   }

   private final void a() {
      this.helpBot.b();
   }

   /**
    * API errors flagged by b() reset chat state without a help bot message; other API errors and
    * I/O errors produce the help bot message; anything else is passed to unrecoverableError.
    */
   public final void a(Throwable exception, kotlin.y.c.b_2<? super g_2.b_2, Unit> unrecoverableError) {
      k_2.b(exception, "exception");
      k_2.b(unrecoverableError, "unrecoverableError");
      if (exception instanceof com.melvinia.beacon.internal.chat.api.c_2) {
         if (((com.melvinia.beacon.internal.chat.api.c_2)exception).b()) {
            this.chatState.k();
            return;
         }
      } else if (!(exception instanceof IOException)) {
         unrecoverableError.invoke(new d_2.a_2(exception));
         return;
      }

      // I/O errors and the remaining API errors end in a help bot message
      this.a();
   }

   /**
    * Returns true only for an API error flagged by a(), which ends the chat as if by the agent;
    * any other error is logged and reported as not handled.
    */
   public final boolean a(Throwable exception) {
      k_2.b(exception, "exception");
      boolean handled;
      if (exception instanceof com.melvinia.beacon.internal.chat.api.c_2 && ((com.melvinia.beacon.internal.chat.api.c_2)exception).a()) {
         this.chatState.a(b_2.b_3.AGENT_END_CHAT);
         handled = true;
      } else {
         p.a.a_2.a(exception, "Ignored Error " + exception.getMessage());
         handled = false;
      }
      return handled;
   }

   /**
    * Like the first handler, but errors that are neither API nor I/O errors are dropped silently.
    */
   public final void b(Throwable exception) {
      k_2.b(exception, "exception");
      if (exception instanceof com.melvinia.beacon.internal.chat.api.c_2) {
         if (((com.melvinia.beacon.internal.chat.api.c_2)exception).a()) {
            this.chatState.a(b_2.b_3.AGENT_END_CHAT);
            return;
         }
      } else if (!(exception instanceof IOException)) {
         return;
      }

      this.a();
   }
}
