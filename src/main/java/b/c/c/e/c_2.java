package b.c.c.e;

/** Publishes events to the subscribers of their type. */
public interface c_2 {
  void b(a_2<?> event);
}
