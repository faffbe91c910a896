package com.google.firebase.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Orders components so that each comes after the components it depends on. */
final class a_2$a {
  private a_2$a() {
  }

  /**
   * Dependencies on interfaces that no component provides are left to the container's check. A
   * cycle cannot be ordered and is refused.
   */
  static List<a_2<?>> c(List<a_2<?>> components) {
    Map<Class<?>, a_2<?>> providers = new HashMap<>();
    for (a_2<?> component : components) {
      for (Class<?> anInterface : component.e()) {
        providers.put(anInterface, component);
      }
    }
    List<a_2<?>> sorted = new ArrayList<>();
    Map<a_2<?>, Boolean> visiting = new HashMap<>();
    for (a_2<?> component : components) {
      visit(component, providers, visiting, sorted);
    }
    return sorted;
  }

  /** visiting holds false while a component's dependencies are placed, true once it is placed. */
  private static void visit(a_2<?> component, Map<Class<?>, a_2<?>> providers,
      Map<a_2<?>, Boolean> visiting, List<a_2<?>> sorted) {
    Boolean placed = visiting.get(component);
    if (Boolean.TRUE.equals(placed)) {
      return;
    }
    if (Boolean.FALSE.equals(placed)) {
      throw new IllegalArgumentException("Dependency cycle detected at " + component);
    }
    visiting.put(component, false);
    for (e dependency : component.f()) {
      a_2<?> provider = providers.get(dependency.b());
      if (provider != null) {
        visit(provider, providers, visiting, sorted);
      }
    }
    visiting.put(component, true);
    sorted.add(component);
  }
}
