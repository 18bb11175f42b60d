package com.melvinia.beacon.internal.chat.data.local.db;

/**
 * Adapts a Kotlin function value to Runnable so it can be handed to an ExecutorService.
 */
final class FunctionRunnable implements Runnable {
    private final kotlin.y.c.a_2 block;

    FunctionRunnable(kotlin.y.c.a_2 block) {
        this.block = block;
    }

    @Override
    public final void run() {
        // The block's return value is only checked and then dropped.
        kotlin.y.d.k_2.a(this.block.invoke(), "invoke(...)");
    }
}
