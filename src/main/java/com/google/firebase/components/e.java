package com.google.firebase.components;

/** A component's dependency on an interface. */
public final class e {
  private final Class<?> anInterface;
  private final boolean required;
  private final boolean direct;

  /**
   * @param required the container refuses to start when nothing provides the interface
   * @param direct the instance itself is handed out; otherwise only a provider of it
   */
  public e(Class<?> anInterface, boolean required, boolean direct) {
    this.anInterface = anInterface;
    this.required = required;
    this.direct = direct;
  }

  /** The interface depended on. */
  public Class<?> b() {
    return anInterface;
  }

  /** Whether the dependency is required. */
  public boolean c() {
    return required;
  }

  /** Whether the instance is injected directly rather than through a provider. */
  public boolean d() {
    return direct;
  }

  @Override
  public String toString() {
    return "Dependency{anInterface=" + anInterface + ", required=" + required + ", direct=" + direct + "}";
  }
}
