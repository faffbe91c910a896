/*
 * Turns a factory, together with the container it needs, into a Provider that calls the factory
 * anew on each get().
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** Provider that creates a new value from the factory on every call. */
final class FactoryProvider implements Provider {
  private final ComponentFactory factory;
  private final ComponentContainer container;

  private FactoryProvider(ComponentFactory factory, ComponentContainer container) {
    this.factory = factory;
    this.container = container;
  }

  public static Provider of(
      ComponentFactory factory, ComponentContainer componentContainer) {

    return new FactoryProvider(factory, componentContainer);
  }

  @Override
  public final Object get() {
    // Nothing is cached: two calls give two create() results. MemoizedProvider wraps this to
    // create only once.
    return factory.create(container);
  }
}
