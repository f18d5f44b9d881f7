package com.google.firebase.n;

import android.content.Context;

import com.google.firebase.components.q;
import com.google.firebase.components.w;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * {@link f} implementation.
 */
public class d_2 implements f {
  private static final ThreadFactory b =
      (Runnable runnable) -> new Thread(runnable, "heartbeat-information-executor");
  private com.google.firebase.o.b_2<g> a;

  d_2(Context context, Set<e> heartbeatDependencies) {
    // Builds a pool of at most one thread that ends after 30 idle seconds; the unbounded queue
    // holds further tasks in order.
    this(
        new w(() -> g.a(context)),
        heartbeatDependencies,
        new ThreadPoolExecutor(
            /* corePoolSize= */ 0,
            /* maximumPoolSize= */ 1,
            /* keepAlive= */ 30L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            b));
  }

  d_2(
      com.google.firebase.o.b_2<g> controllerProvider,
      Set<e> heartbeatDependencies,
      final Executor heartbeatExecutor) {
    this.a = controllerProvider;
  }

  @Override
  public f.a_2 a(String heartbeatTag) {
    final long currentTime = System.currentTimeMillis();
    // Both checks are always evaluated, with one shared timestamp, before any branch is taken.
    boolean shouldSendSdkBeat = a.a().d(heartbeatTag, currentTime);
    boolean shouldSendGlobalBeat = a.a().c(currentTime);

    // Checked first because either single branch below would otherwise return before both results
    // are combined.
    if (shouldSendSdkBeat && shouldSendGlobalBeat) {
      return f.a_2.COMBINED;
    }
    if (shouldSendGlobalBeat) {
      return f.a_2.GLOBAL;
    }
    if (shouldSendSdkBeat){
      return f.a_2.SDK;
    }
    return f.a_2.NONE;
  }

  /** @return Component which creates {@link d_2} instances. */
  public static com.google.firebase.components.d_2<f> b() {
    return com.google.firebase.components.d_2.a(f.class)
        .b(q.i(Context.class))
        .b(q.j(e.class))
        .e(
            container -> new d_2(container.a(Context.class), container.c(e.class)))
        .d();
  }
}
