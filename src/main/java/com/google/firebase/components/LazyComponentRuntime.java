/*
 * Builds a dependency-injection runtime. It gathers the event bus, every registrar's components
 * and any extra components, orders them with ComponentSorter, and gives each provided interface a
 * MemoizedProvider whose factory sees only a RestrictedContainer for its component. The
 * constructor fails if a required dependency has no provider. Otherwise components are created on
 * first request through getProvider(), and initializeEagerComponents() creates the eager ones and
 * then releases the events queued on the bus.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/** Container that lazily creates the registered components and checks their dependencies. */
public final class LazyComponentRuntime extends AbstractComponentContainer {
  /**
   * The bus is registered as a component instance and is also flushed by
   * initializeEagerComponents(), so events published before that call are queued.
   */
  private final QueuingEventBus eventBus;
  private final List<Component<?>> components;
  /**
   * Filled only in the constructor and only read afterwards, so the plain HashMap is never locked.
   */
  private final Map<Class<?>, MemoizedProvider<?>> providers = new HashMap<>();

  public LazyComponentRuntime(
      Executor defaultExecutor,
      Iterable<ComponentRegistrar> registrars,
      Component<?>... additionalComponents) {
    eventBus = new QueuingEventBus(defaultExecutor);

    final List<Component<?>> discoveredComponents = new ArrayList<>();
    // Added ahead of every registrar's components and uses the event bus as its instance.
    discoveredComponents.add(
        Component.of(eventBus, QueuingEventBus.class, Subscriber.class, Publisher.class));
    for (ComponentRegistrar registrar : registrars) {
      discoveredComponents.addAll(registrar.getComponents());
    }
    Collections.addAll(discoveredComponents, additionalComponents);
    // Read-only from here on; it is iterated for dependency checks and eager creation.
    components = Collections.unmodifiableList(ComponentSorter.sorted(discoveredComponents));
    // Every component gets its provider before any dependency is checked, so registration order
    // does not affect the check.
    for (Component<?> component : components) {
      register(component);
    }
    // A failure here throws from the constructor, so no runtime with an unmet required dependency
    // is ever returned.
    validateDependencies();
  }

  /**
   * Throws MissingDependencyException for the first required dependency whose interface has no
   * provider registered.
   */
  private void validateDependencies() {
    for (Component<?> component : components) {
      for (Dependency dependency : component.getDependencies()) {
        // Optional dependencies are skipped. For example, a component that requires Foo, when no
        // component provides Foo, throws an exception naming that component and Foo.
        if (dependency.isRequired() && !providers.containsKey(dependency.getInterface())) {
          throw new MissingDependencyException(
              String.format("Unsatisfied dependency for component %s: %s",
                  component,
                  dependency.getInterface()));
        }
      }
    }
  }

  /**
   * All interfaces of one component share one memoized provider, so it is created at most once
   * whichever interface asks first. A later component listing the same interface replaces the
   * earlier mapping.
   */
  private <T> void register(Component<T> component) {

    // The RestrictedContainer wraps this runtime, so the factory can reach only the dependencies
    // its component declared.
    final MemoizedProvider<T> memoizedProvider =
        new MemoizedProvider<>(
            component.getFactory(), new RestrictedContainer(component, this));
    for (Class<? super T> anInterface : component.getProvidedInterfaces()) {
      providers.put(anInterface, memoizedProvider);
    }
  }

  @Override
  public final <T> Provider<T> getProvider(Class<T> anInterface) {
    Preconditions.checkNotNull(anInterface, "Null interface requested.");
    // Null when nothing is registered for the interface.
    return (Provider<T>) providers.get(anInterface);
  }

  /** No component is registered into a set here, so every set is empty. */
  @Override
  public <T> Provider<Set<T>> setOfProvider(Class<T> anInterface) {
    return Collections::emptySet;
  }

  /** Creates the components that are always eager, and those eager in the default app if asked. */
  public final void initializeEagerComponents(boolean isDefaultApp) {
    // With isDefaultApp false, only always-eager components are created. With true, components
    // that are eager in the default app are created too.
    for (Component<?> component : components) {
      if (component.isAlwaysEager()
          || (component.isEagerInDefaultApp() && isDefaultApp)) {
        // One provided interface is enough to create the component.
        get(component.getProvidedInterfaces().iterator().next());
      }
    }
    // Queued events are published only after eager creation, so eager components see them.
    eventBus.enablePublishingAndFlushPending();
  }
}
