/*
 * Turns an object that already exists into a factory, so it can be registered like any created
 * component.
 */
package com.google.firebase.components;

/** Factory that hands out the instance it was created with. */
final class InstanceFactory implements ComponentFactory {
  private final Object instance;

  private InstanceFactory(final Object instance) {
    this.instance = instance;
  }

  /**
   * Every call to create() returns this same object.
   */
  public static ComponentFactory of(final Object instance) {
    return new InstanceFactory(instance);
  }

  /**
   * Ignores the container argument.
   */
  @Override
  public final Object create(final ComponentContainer container) {
    // A null instance makes every call return null.
    return instance;
  }
}
