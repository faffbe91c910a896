package b.c.c.e;

/** Subscribes handlers to the events of a type. */
public interface d {
  <T> void a(Class<T> type, b_2<? super T> handler);
}
