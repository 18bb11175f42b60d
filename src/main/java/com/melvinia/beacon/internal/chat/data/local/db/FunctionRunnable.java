/*
 * Adapts a Kotlin no-argument function to Runnable so BackgroundExecutor can submit it. run
 * invokes the function and fails if the function returns null.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

final class FunctionRunnable implements Runnable {
    private final kotlin.jvm.functions.Function0 block;

    FunctionRunnable(kotlin.jvm.functions.Function0 block) {
        this.block = block;
    }

    @Override
    public final void run() {
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(this.block.invoke(), "invoke(...)");
    }
}
