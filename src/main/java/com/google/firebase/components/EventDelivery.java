/*
 * Wraps one handler and event pair in a Runnable, so the bus can hand it to that handler's
 * executor; run() passes the event to the entry's key.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;

/** Delivers one event to one subscriber entry. */
final class EventDelivery implements Runnable {
  /**
   * The entry's key is the handler. Its value, the executor, is not read here.
   */
  private final Map.Entry subscriberEntry;
  private final Event event;

  private EventDelivery(
      Map.Entry subscriberEntry,
      Event event) {
    this.subscriberEntry = subscriberEntry;
    this.event = event;
  }

  /**
   * Builds the task an executor runs for one subscriber.
   */
  public static Runnable of(
      Map.Entry entry, Event event) {

    return new EventDelivery(entry, event);
  }

  /**
   * Runs on the subscriber's executor and hands over the event given at creation.
   */
  @Override
  public final void run() {
    ((EventHandler) subscriberEntry.getKey()).handle(event);
  }
}
