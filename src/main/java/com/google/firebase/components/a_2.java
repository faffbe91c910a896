package com.google.firebase.components;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A component: the interfaces it provides, what it depends on, the factory that creates it, when
 * it is created, and the events it publishes.
 */
public final class a_2<T> {
  /** Created when first asked for. */
  public static final int LAZY = 0;
  /** Created by the container's eager start in every app. */
  public static final int ALWAYS_EAGER = 1;
  /** Created by the container's eager start in the default app only. */
  public static final int EAGER_IN_DEFAULT_APP = 2;

  private final Set<Class<? super T>> providedInterfaces;
  private final Set<e> dependencies;
  private final int instantiation;
  private final c_2<T> factory;
  private final Set<Class<?>> publishedEvents;

  public a_2(
      Set<Class<? super T>> providedInterfaces,
      Set<e> dependencies,
      int instantiation,
      c_2<T> factory,
      Set<Class<?>> publishedEvents) {
    this.providedInterfaces = Collections.unmodifiableSet(providedInterfaces);
    this.dependencies = Collections.unmodifiableSet(dependencies);
    this.instantiation = instantiation;
    this.factory = factory;
    this.publishedEvents = Collections.unmodifiableSet(publishedEvents);
  }

  /** A lazy component with no dependencies whose factory always hands out the given instance. */
  @SafeVarargs
  @SuppressWarnings("unchecked")
  public static <T> a_2<T> c(T instance, Class<T> anInterface, Class<? super T>... moreInterfaces) {
    Set<Class<? super T>> interfaces = new HashSet<>();
    interfaces.add(anInterface);
    interfaces.addAll(Arrays.asList(moreInterfaces));
    return new a_2<>(interfaces, Collections.<e>emptySet(), LAZY, (c_2<T>) j.b(instance),
        Collections.<Class<?>>emptySet());
  }

  /** The instance that an instance factory hands out, unchanged. */
  static Object access$1600(Object instance) {
    return instance;
  }

  /** The interfaces provided. */
  public Set<Class<? super T>> e() {
    return providedInterfaces;
  }

  /** The dependencies. */
  public Set<e> f() {
    return dependencies;
  }

  /** The factory. */
  public c_2<T> g() {
    return factory;
  }

  /** The types of the events published. */
  public Set<Class<?>> h() {
    return publishedEvents;
  }

  /** Whether it is created eagerly in every app. */
  public boolean i() {
    return instantiation == ALWAYS_EAGER;
  }

  /** Whether it is created eagerly in the default app. */
  public boolean j() {
    return instantiation == EAGER_IN_DEFAULT_APP;
  }

  @Override
  public String toString() {
    return "Component<" + providedInterfaces + ">{" + instantiation + ", deps=" + dependencies + "}";
  }
}
