/*
 * Holds handlers per event type, each with its own executor, and dispatches a published event by
 * giving one EventDelivery per handler to that handler's executor. Until
 * enablePublishingAndFlushPending() runs, publish() only queues events. That call takes the queue
 * and republishes each event in order, after which publish() dispatches at once. handlerMap and
 * pendingEvents are guarded by the object's lock, while dispatch itself runs unlocked.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * In-process event bus; events published before {@link #enablePublishingAndFlushPending()} are
 * queued.
 */
class QueuingEventBus implements Publisher, Subscriber {
  /**
   * Each handler keeps the executor it was registered with; registering the same handler again
   * replaces that executor.
   */
  private final Map<Class<?>,
      ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap<>();
  /**
   * Used by the two-argument subscribe().
   */
  private final Executor defaultExecutor;
  /**
   * Null once enablePublishingAndFlushPending() has run, which makes publish() dispatch directly
   * instead of queueing.
   */
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  QueuingEventBus(Executor executor) {
    this.defaultExecutor = executor;
  }

  /**
   * Returns the map's live entry set, or an empty set when nothing is subscribed.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(
      Event<?> event) {
    // The lock is needed because handlerMap is a plain HashMap that subscribe() may change at the
    // same time.
    ConcurrentHashMap<EventHandler<Object>, Executor> subscribersForEvent =
        handlerMap.get(event.getType());
    if (subscribersForEvent == null) {
      return Collections.emptySet();
    }
    // A ConcurrentHashMap's entry set can be iterated while handlers are added or removed, with no
    // ConcurrentModificationException. The iteration may or may not see those changes.
    return subscribersForEvent.entrySet();
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    // Runs the handler on the executor given at construction.
    subscribe(type, defaultExecutor, handler);
  }

  public void publish(final Event<?> event) {
    Preconditions.checkNotNull(event);

    // Checked and enqueued under the lock so no event lands in the queue after
    // enablePublishingAndFlushPending() has taken it.
    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    // Dispatch runs outside the lock, each handler on its own executor.
    for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
      // With no handlers for the event's type, nothing runs and the event is dropped.
      entry.getValue().execute(EventDelivery.of(entry, event));
    }
  }

  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    // The inner map is made on a type's first subscription and is kept even after its last handler
    // unsubscribes.
    if (!handlerMap.containsKey(type)) {
      handlerMap.put(type, new ConcurrentHashMap<EventHandler<Object>, Executor>());
    }

    // Registering the same handler for the same type twice keeps one entry, so the handler still
    // receives each event once.
    handlerMap.get(type).put((EventHandler<Object>) handler, executor);
  }

  /** Ends the handler's subscription to the type. */
  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    if (handlerMap.containsKey(type)) {
      handlerMap.get(type).remove(handler);
    }
  }

  /** Publishes the events that were queued, and stops queueing from now on. */
  final void enablePublishingAndFlushPending() {
    Queue<Event<?>> localPendingEvents;
    // Takes the queue under the lock and publishes outside it; since pendingEvents is null by
    // then, publish(event) dispatches instead of queueing again.
    synchronized (this) {
      localPendingEvents = null;
      if (pendingEvents != null) {
        localPendingEvents = pendingEvents;
        pendingEvents = null;
      }
    }

    // Any later call finds null and does nothing.
    if (localPendingEvents != null) {
      // Events go out in the order they were published. Handlers subscribed before this point
      // receive them, even if they subscribed after the event was queued.
      for (Event<?> event : localPendingEvents) {
        publish(event);
      }
    }
  }
}
