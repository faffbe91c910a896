package com.google.firebase.components;

/** Creates a component's instance from the container that holds its dependencies. */
public interface c_2<T> {
  T a(b_2 container);
}
