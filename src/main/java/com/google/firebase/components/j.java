package com.google.firebase.components;

/** Factory that hands out the instance it was created with. */
final class j implements c_2 {
  private final Object a;

  private j(final Object instance) {
    this.a = instance;
  }

  /**
   * Every call to a() returns this same object.
   */
  public static c_2 b(final Object instance) {
    return new j(instance);
  }

  /**
   * Ignores the container argument.
   */
  @Override
  public final Object a(final b_2 container) {
    Object instance = this.a;
    a_2.access$1600(instance);
    return instance;
  }
}
