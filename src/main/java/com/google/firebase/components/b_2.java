package com.google.firebase.components;

import com.google.android.gms.common.annotation.KeepForSdk;

/** Gives access to registered components, either directly or through a provider. */
@KeepForSdk
public interface b_2 {
  /**
   * Returns the instance registered for the interface.
   */
  @KeepForSdk
  <T> T a(Class<T> anInterface);

  /**
   * Gives access through a provider rather than directly.
   */
  @KeepForSdk
  <T> b.c.c.f.a_2<T> b(Class<T> anInterface);
}
