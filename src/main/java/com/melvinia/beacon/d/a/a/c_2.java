package com.melvinia.beacon.d.a.a;

import com.melvinia.beacon.internal.chat.model.AuthorType;
import com.melvinia.beacon.internal.chat.model.ChatEventApi;
import com.melvinia.beacon.internal.chat.model.ChatEventStatus;
import com.melvinia.beacon.internal.chat.model.ChatEventType;
import com.melvinia.beacon.internal.chat.model.UserApi;
import com.melvinia.beacon.internal.ui.common.d_2;
import com.melvinia.beacon.internal.ui.extensions.StringExtensionsKt;

import kotlin.y.d.k_2;

/**
 * Posts help bot messages as local-only chat events that are never sent to the server.
 */
public final class c_2 {

   private final com.melvinia.beacon.d.a.b.c_2 chatEventRepository;
   private final d_2 stringResolver;
   private final com.melvinia.beacon.d.a.b.d_2 chatIdGenerator;

   /**
    * Each message gets a fresh id from chatIdGenerator and the system author from f().
    */
   private final void b(String message) {
      // 104 marks the constructor arguments that keep their default values
      ChatEventApi event = new ChatEventApi(this.chatIdGenerator.a(), ChatEventType.message, message,
         null, this.f(), null, null, 104, null);
      // While a typing indicator event exists, the message is stored against that id so it takes
      // the indicator's place instead of appearing beside it.
      if (this.g()) {
         this.chatEventRepository.a(event, ChatEventStatus.localOnly, "HELPBOT_IS_TYPING_EVENT_ID");
      } else {
         this.chatEventRepository.a(event, ChatEventStatus.localOnly);
      }
   }

   /**
    * The help bot author uses a fixed id of 1 and initials taken from its display name, with an
    * empty value for the last argument.
    */
   private final UserApi f() {
      return new UserApi(1L, AuthorType.system, this.stringResolver.m(),
         StringExtensionsKt.initials(this.stringResolver.m()), "");
   }

   private final boolean g() {
      return this.chatEventRepository.b("HELPBOT_IS_TYPING_EVENT_ID");
   }

   public final void a() {
      this.b(this.stringResolver.e());
   }

   public final void a(String name) {
      k_2.b(name, "name");
      this.b(this.stringResolver.f(name));
   }

   public final void b() {
      this.b(this.stringResolver.g());
   }

   public final void c() {
      this.b(this.stringResolver.i());
   }

   public final void d() {
      this.b(this.stringResolver.k());
   }

   public final void e() {
      this.b(this.stringResolver.o());
   }

   public c_2(com.melvinia.beacon.d.a.b.c_2 chatEventRepository, d_2 stringResolver, com.melvinia.beacon.d.a.b.d_2 chatIdGenerator) {
      k_2.b(chatEventRepository, "chatEventRepository");
      k_2.b(stringResolver, "stringResolver");
      k_2.b(chatIdGenerator, "chatIdGenerator");
      this.chatEventRepository = chatEventRepository;
      this.stringResolver = stringResolver;
      this.chatIdGenerator = chatIdGenerator;
   }
}
