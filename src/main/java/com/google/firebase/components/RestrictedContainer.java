/*
 * Gives one component a view of the container limited to what it declared. get() and getProvider()
 * check the interface against sets built from the component's dependencies before they delegate,
 * and set requests always fail. A Publisher obtained through get() is wrapped, so only the
 * component's declared event types reach the real publisher.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.inject.Provider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Container which only hands out the dependencies that the component declared.
 */
final class RestrictedContainer extends AbstractComponentContainer {
  private final Set<Class<?>> allowedDirectInterfaces;
  private final Set<Class<?>> allowedProviderInterfaces;
  private final Set<Class<?>> allowedPublishedEvents;
  private final ComponentContainer delegateContainer;

  RestrictedContainer(
      final Component<?> component,
      final ComponentContainer container
  ) {
    // A component with no dependencies and no published events ends up with both sets empty, so
    // every request from it throws.
    final Set<Class<?>> directInjections = new HashSet<>();
    final Set<Class<?>> providerInjections = new HashSet<>();
    // Direct-injection dependencies are handed out directly, all others only as providers.
    for (Dependency dependency : component.getDependencies()) {
      if (dependency.isDirectInjection()) {
        directInjections.add(dependency.getInterface());
      } else {
        providerInjections.add(dependency.getInterface());
      }
    }
    // A component that publishes events may also request the Publisher directly.
    if (!component.getPublishedEvents().isEmpty()) {
      directInjections.add(Publisher.class);
    }

    allowedDirectInterfaces = Collections.unmodifiableSet(directInjections);
    allowedProviderInterfaces = Collections.unmodifiableSet(providerInjections);
    // Kept as the component returns it; RestrictedPublisher checks event types against it.
    allowedPublishedEvents = component.getPublishedEvents();

    this.delegateContainer = container;
  }

  @Override
  public final <T> T get(final Class<T> anInterface) {
    // Undeclared interfaces throw even when the wrapped container has them.
    if (!allowedDirectInterfaces.contains(anInterface)) {
      throw new IllegalArgumentException(
          String.format("Requesting %s is not allowed.", anInterface));
    }
    // Only reached for an allowed interface. For a container built by
    // LazyComponentRuntime.register, the delegate is the runtime itself.
    final T result = delegateContainer.get(anInterface);
    // A Publisher is wrapped together with the component's published events.
    if (!anInterface.equals(Publisher.class)) {
      return result;
    } else {
      // Each call makes a new wrapper around the same delegate publisher.
      return (T) new RestrictedPublisher(allowedPublishedEvents, (Publisher) result);
    }
  }

  @Override
  public final <T> Provider<T> getProvider(final Class<T> anInterface) {
    // Same rule as get(), applied to provider requests.
    if (!allowedProviderInterfaces.contains(anInterface)) {
      throw new IllegalArgumentException(
          String.format("Requesting Provider<%s> is not allowed.", anInterface));
    }
    // A dependency declared for direct injection is refused here, and a provider dependency is
    // refused in get(), because each dependency lands in exactly one of the two sets.
    return delegateContainer.getProvider(anInterface);
  }

  /** No set dependency is ever allowed here, so every request is refused. */
  @Override
  public <T> Provider<Set<T>> setOfProvider(final Class<T> anInterface) {
    throw new IllegalArgumentException(
        String.format("Requesting Provider<Set<%s>> is not allowed.", anInterface));
  }

  static final class RestrictedPublisher implements Publisher {
    private final Set<Class<?>> allowedPublishedEvents;
    private final Publisher delegate;

    public RestrictedPublisher(Set<Class<?>> declaredEvents, Publisher delegate) {
      this.allowedPublishedEvents = declaredEvents;
      this.delegate = delegate;
    }

    /** Publishes through the delegate only the events that the component declared. */
    @Override
    public void publish(Event<?> event) {
      // For example, with declared events {A}, publishing an event of type B throws before the
      // delegate sees it, while an event of type A goes through.
      if (!allowedPublishedEvents.contains(event.getType())) {
        throw new IllegalArgumentException(
            String.format("Attempting to publish an undeclared event %s.", event));
      }
      delegate.publish(event);
    }
  }
}
