package com.google.firebase.components;

import java.util.Map;

/** Delivers one event to one subscriber entry. */
final class p implements Runnable {
  private final Map.Entry a;
  private final b.c.c.e.a_2 b;

  private p(
      Map.Entry subscriberEntry,
      b.c.c.e.a_2 event) {
    this.a = subscriberEntry;
    this.b = event;
  }

  /**
   * Builds the task an executor runs for one subscriber.
   */
  public static Runnable a(
      Map.Entry entry, b.c.c.e.a_2 event) {

    return new p(entry, event);
  }

  /**
   * Runs on the subscriber's executor and hands over the event given at creation.
   */
  @Override
  public final void run() {
    o.access$1600(a, b);
  }
}
