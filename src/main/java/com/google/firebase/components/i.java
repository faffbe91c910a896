package com.google.firebase.components;

/** Container that hands out instances through the providers of {@link #b(Class)}. */
public abstract class i implements b_2 {
  /** The instance of the interface's provider, or null when nothing provides it. */
  @Override
  public <T> T a(Class<T> anInterface) {
    b.c.c.f.a_2<T> provider = b(anInterface);
    if (provider == null) {
      return null;
    }
    return provider.get();
  }
}
