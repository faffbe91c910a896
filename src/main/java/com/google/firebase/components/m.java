package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/** Container that lazily creates the registered components and checks their dependencies. */
public final class m extends i {
  private final o c;
  private final List<a_2<?>> a_5;
  private final Map<Class<?>, q<?>> b = new HashMap<>();

  public m(
      Executor defaultExecutor,
      Iterable<d> registrars,
      a_2<?>... additionalComponents) {
    c = new o(defaultExecutor);

    final List<a_2<?>> discoveredComponents = new ArrayList<>();
    // Added ahead of every registrar's components and uses the event bus as its instance.
    discoveredComponents.add(
        a_2.c(c, o.class, b.c.c.e.d.class, b.c.c.e.c_2.class));
    for (d registrar : registrars) {
      discoveredComponents.addAll(registrar.getComponents());
    }
    Collections.addAll(discoveredComponents, additionalComponents);
    // Read-only from here on; it is iterated for dependency checks and eager creation.
    a_5 = Collections.unmodifiableList(a_2$a.c(discoveredComponents));
    // Every component gets its provider before any dependency is checked, so registration order
    // does not affect the check.
    for (a_2<?> component : a_5) {
      d(component);
    }
    c();
  }

  /**
   * Throws h for the first dependency whose c() is true and whose class b() has no provider
   * registered.
   */
  private void c() {
    for (a_2<?> component : a_5) {
      for (e dependency : component.f()) {
        if (dependency.c() && !b.containsKey(dependency.b())) {
          throw new h(
              String.format("Unsatisfied dependency for component %s: %s",
                  component,
                  dependency.b()));
        }
      }
    }
  }

  /**
   * All interfaces of one component share one memoized provider, so it is created at most once
   * whichever interface asks first. A later component listing the same interface replaces the
   * earlier mapping.
   */
  private <T> void d(a_2<T> component) {

    final q<T> memoizedProvider =
        new q<>(
            component.g(), new s(component, this));
    for (Class<? super T> anInterface : component.e()) {
      b.put(anInterface, memoizedProvider);
    }
  }

  @Override
  public final <T> b.c.c.f.a_2<T> b(Class<T> anInterface) {
    Preconditions.checkNotNull(anInterface, "Null interface requested.");
    // Null when nothing is registered for the interface.
    return (b.c.c.f.a_2<T>) b.get(anInterface);
  }

  /** Creates the components that are always eager, and those eager in the default app if asked. */
  public final void e(boolean isDefaultApp) {
    for (a_2<?> component : a_5) {
      if (component.i()
          || (component.j() && isDefaultApp)) {
        // One provided interface is enough to create the component.
        a(component.e().iterator().next());
      }
    }
    // Queued events are published only after eager creation, so eager components see them.
    c.e();
  }
}
