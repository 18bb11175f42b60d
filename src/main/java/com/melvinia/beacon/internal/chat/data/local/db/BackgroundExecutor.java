/*
 * Runs Kotlin functions off the calling thread on one shared single-thread executor, so submitted
 * tasks run one at a time in submission order.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

public final class BackgroundExecutor {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static final void runOnBackground(kotlin.jvm.functions.Function0<Unit> f) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(f, "f");
        executor.execute(new FunctionRunnable(f));
    }
}
