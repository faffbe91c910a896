package com.google.firebase.components;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Container which only hands out the dependencies that the component declared.
 */
final class s extends i {
  private final Set<Class<?>> a;
  private final Set<Class<?>> b;
  private final Set<Class<?>> c;
  private final b_2 d;

  s(
      final com.google.firebase.components.a_2<?> component,
      final b_2 container
  ) {
    final Set<Class<?>> directInjections = new HashSet<>();
    final Set<Class<?>> providerInjections = new HashSet<>();
    // Dependencies with d() true are handed out directly, all others only as providers.
    for (e dependency : component.f()) {
      if (dependency.d()) {
        directInjections.add(dependency.b());
      } else {
        providerInjections.add(dependency.b());
      }
    }
    // A component with a non-empty h() may also request b.c.c.e.c_2 directly.
    if (!component.h().isEmpty()) {
      directInjections.add(b.c.c.e.c_2.class);
    }

    a = Collections.unmodifiableSet(directInjections);
    b = Collections.unmodifiableSet(providerInjections);
    c = component.h();

    this.d = container;
  }

  @Override
  public final <T> T a(final Class<T> anInterface) {
    // Undeclared interfaces throw even when the wrapped container has them.
    if (!a.contains(anInterface)) {
      throw new IllegalArgumentException(
          String.format("Requesting %s is not allowed.", anInterface));
    }
    final T result = d.a(anInterface);
    // A b.c.c.e.c_2 result is wrapped in a_2 together with the component's h() set.
    if (!anInterface.equals(b.c.c.e.c_2.class)) {
      return result;
    } else {
      return (T) new a_2(c, (b.c.c.e.c_2) result);
    }
  }

  @Override
  public final <T> b.c.c.f.a_2<T> b(final Class<T> anInterface) {
    // Same rule as a(), applied to provider requests.
    if (!b.contains(anInterface)) {
      throw new IllegalArgumentException(
          String.format("Requesting Provider<%s> is not allowed.", anInterface));
    }
    return d.b(anInterface);
  }

  static final class a_2 implements b.c.c.e.c_2 {
    private final Set<Class<?>> a;
    private final b.c.c.e.c_2 b;

    public a_2(Set<Class<?>> declaredEvents, b.c.c.e.c_2 delegate) {
      this.a = declaredEvents;
      this.b = delegate;
    }

    /** Publishes through the delegate only the events that the component declared. */
    @Override
    public void b(b.c.c.e.a_2<?> event) {
      if (!a.contains(event.a())) {
        throw new IllegalArgumentException(
            String.format("Attempting to publish an undeclared event %s.", event));
      }
      b.b(event);
    }
  }
}
