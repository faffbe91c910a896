package com.google.firebase.components;

/** Thrown when a component's required dependency has no provider. */
public class h extends RuntimeException {
  public h(String message) {
    super(message);
  }
}
