/*
 * Puts components in dependency order by a depth-first walk: sorted() maps each provided interface
 * to its component, then visit() places a component only after the providers of its dependencies.
 * The visiting map is shared across the whole walk, so each component is added once and a path
 * that returns to a component still in progress is refused.
 */
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Orders components so that each comes after the components it depends on. */
final class ComponentSorter {
  private ComponentSorter() {
  }

  /**
   * Dependencies on interfaces that no component provides are left to the container's check. A
   * cycle cannot be ordered and is refused.
   */
  static List<Component<?>> sorted(List<Component<?>> components) {
    // When two components provide one interface, the later one in the list wins, so only it is
    // placed ahead of that interface's dependents.
    Map<Class<?>, Component<?>> providers = new HashMap<>();
    for (Component<?> component : components) {
      for (Class<?> anInterface : component.getProvidedInterfaces()) {
        providers.put(anInterface, component);
      }
    }
    List<Component<?>> sorted = new ArrayList<>();
    Map<Component<?>, Boolean> visiting = new HashMap<>();
    for (Component<?> component : components) {
      visit(component, providers, visiting, sorted);
    }
    return sorted;
  }

  /** visiting holds false while a component's dependencies are placed, true once it is placed. */
  private static void visit(Component<?> component, Map<Class<?>, Component<?>> providers,
      Map<Component<?>, Boolean> visiting, List<Component<?>> sorted) {
    Boolean placed = visiting.get(component);
    if (Boolean.TRUE.equals(placed)) {
      return;
    }
    if (Boolean.FALSE.equals(placed)) {
      throw new IllegalArgumentException("Dependency cycle detected at " + component);
    }
    visiting.put(component, false);
    for (Dependency dependency : component.getDependencies()) {
      Component<?> provider = providers.get(dependency.getInterface());
      if (provider != null) {
        visit(provider, providers, visiting, sorted);
      }
    }
    visiting.put(component, true);
    // The component is added only after its dependencies. For example, with [A, B] where A depends
    // on an interface of B, visiting A places B first and then A, giving [B, A].
    sorted.add(component);
  }
}
