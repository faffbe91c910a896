/*
 * Wraps a factory in a FactoryProvider and runs it at most once, keeping the result for every
 * later get() from any thread.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** Provider that creates its value once, on first use. */
final class MemoizedProvider<T> implements Provider<T> {
  /**
   * A private sentinel that differs from null and from any value a factory can return, so "not yet
   * created" is never mistaken for a created value.
   */
  private static final Object UNINITIALIZED = new Object();

  /**
   * UNINITIALIZED means not yet created. A null result is stored and never retried.
   */
  private volatile Object instance = UNINITIALIZED;
  private volatile Provider<T> provider;

  MemoizedProvider(ComponentFactory<T> factory, ComponentContainer container) {
    provider = FactoryProvider.of(factory, container);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final T get() {
    // Double-checked locking; once set, the volatile read skips the lock.
    T localValue = (T) instance;
    if (localValue == UNINITIALIZED) {
      synchronized (this) {
        localValue = (T) instance;
        if (localValue == UNINITIALIZED) {
          // If the factory throws, instance stays UNINITIALIZED and provider is kept, so the next
          // get() tries again.
          instance = provider.get();
          localValue = (T) instance;
          // Dropping the provider lets its factory and container be collected.
          provider = null;
        }
      }
    }
    return localValue;
  }
}
