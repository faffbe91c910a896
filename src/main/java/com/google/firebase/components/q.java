package com.google.firebase.components;

/** Provider that creates its value once, on first use. */
final class q<T> implements b.c.c.f.a_2<T> {
  private static final Object c = new Object();

  /**
   * Sentinel c means not yet created. A null result is stored and never retried.
   */
  private volatile Object a = c;
  private volatile b.c.c.f.a_2<T> b;

  q(c_2<T> factory, b_2 container) {
    b = r.a(factory, container);
  }

  /** Runs the factory against the container. */
  static Object access$1600(c_2 factory, b_2 container) {
    return factory.a(container);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final T get() {
    // Double-checked locking; once set, the volatile read skips the lock.
    T localValue = (T) a;
    if (localValue == c) {
      synchronized (this) {
        localValue = (T) a;
        if (localValue == c) {
          a = b.get();
          localValue = (T) a;
          // Dropping the provider lets its factory and container be collected.
          b = null;
        }
      }
    }
    return localValue;
  }
}
