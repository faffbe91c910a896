package b.c.c.e;

/** An event: its type, by which subscribers are found, and what it carries. */
public class a_2<T> {
  private final Class<T> type;
  private final T payload;

  public a_2(Class<T> type, T payload) {
    this.type = type;
    this.payload = payload;
  }

  /** The type of the event. */
  public Class<T> a() {
    return type;
  }

  /** What the event carries. */
  public T b() {
    return payload;
  }

  @Override
  public String toString() {
    return String.format("Event{type: %s, payload: %s}", type, payload);
  }
}
