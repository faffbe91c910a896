package com.google.firebase.components;

/** Provider that creates a new value from the factory on every call. */
final class r implements b.c.c.f.a_2 {
  private final c_2 a;
  private final b_2 b;

  private r(c_2 factory, b_2 container) {
    this.a = factory;
    this.b = container;
  }

  public static b.c.c.f.a_2 a(
      c_2 factory, b_2 componentContainer) {

    return new r(factory, componentContainer);
  }

  @Override
  public final Object get() {
    return q.access$1600(a, b);
  }
}
