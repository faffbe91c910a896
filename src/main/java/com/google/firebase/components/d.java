package com.google.firebase.components;

import java.util.List;

/** Registers the components of one part of the program. */
public interface d {
  List<a_2<?>> getComponents();
}
