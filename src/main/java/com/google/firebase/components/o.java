package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** In-process event bus; events published before {@link #e()} are queued. */
class o implements b.c.c.e.c_2, b.c.c.e.d {
  /**
   * Each handler keeps the executor it was registered with; registering the same handler again
   * replaces that executor.
   */
  private final Map<Class<?>,
      ConcurrentHashMap<b.c.c.e.b_2<Object>, Executor>> a = new HashMap<>();
  private final Executor c;
  /**
   * Null once e() has run, which makes b() dispatch directly instead of queueing.
   */
  private Queue<b.c.c.e.a_2<?>> b = new ArrayDeque<>();

  o(Executor executor) {
    this.c = executor;
  }

  /**
   * Returns the map's live entry set, or an empty set when nothing is subscribed.
   */
  private synchronized Set<Map.Entry<b.c.c.e.b_2<Object>, Executor>> d(
      b.c.c.e.a_2<?> event) {
    ConcurrentHashMap<b.c.c.e.b_2<Object>, Executor> subscribersForEvent =
        a.get(event.a());
    if (subscribersForEvent == null) {
      return Collections.emptySet();
    }
    return subscribersForEvent.entrySet();
  }

  /** Passes the event to the handler held by the entry. */
  static void access$1600(Map.Entry entry, b.c.c.e.a_2 event) {
    ((b.c.c.e.b_2) entry.getKey()).a(event);
  }

  @Override
  public <T> void a(Class<T> type, b.c.c.e.b_2<? super T> handler) {
    // Runs the handler on the executor given at construction.
    c(type, this.c, handler);
  }

  public void b(final b.c.c.e.a_2<?> event) {
    Preconditions.checkNotNull(event);

    // Checked and enqueued under the lock so no event lands in the queue after e() has taken it.
    synchronized (this) {
      if (b != null) {
        b.add(event);
        return;
      }
    }

    // Dispatch runs outside the lock, each handler on its own executor.
    for (Map.Entry<b.c.c.e.b_2<Object>, Executor> entry : d(event)) {
      entry.getValue().execute(p.a(entry, event));
    }
  }

  public synchronized <T> void c(
      Class<T> type, Executor executor, b.c.c.e.b_2<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<b.c.c.e.b_2<Object>, Executor>());
    }

    a.get(type).put((b.c.c.e.b_2<Object>) handler, executor);
  }

  /** Publishes the events that were queued, and stops queueing from now on. */
  final void e() {
    Queue<b.c.c.e.a_2<?>> localPendingEvents;
    // Takes the queue under the lock and publishes outside it; since b is null by then, b(event)
    // dispatches instead of queueing again.
    synchronized (this) {
      localPendingEvents = null;
      if (b != null) {
        localPendingEvents = b;
        b = null;
      }
    }

    // Any later call finds null and does nothing.
    if (localPendingEvents != null) {
      for (b.c.c.e.a_2<?> event : localPendingEvents) {
        b(event);
      }
    }
  }
}
