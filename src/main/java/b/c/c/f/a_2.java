package b.c.c.f;

/** Gives a value when asked for it. */
public interface a_2<T> {
  T get();
}
