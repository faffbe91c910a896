package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class ComponentRuntimeTest {
    interface Clock {
        long now();
    }

    static class Report {
        final Clock clock;

        Report(Clock clock) {
            this.clock = clock;
        }
    }

    static class Started {
    }

    private static final Executor DIRECT = Runnable::run;

    private static <T> a_2<T> component(Class<T> type, Set<e> dependencies, int instantiation,
                                        c_2<T> factory, Set<Class<?>> events) {
        return new a_2<T>(Set.of(type), dependencies, instantiation, factory, events);
    }

    private static d registrar(a_2<?>... components) {
        return () -> List.of(components);
    }

    @Test
    public void aRegistrarsComponentGetsTheDependencyItDeclares() {
        Clock clock = () -> 42L;
        a_2<Report> report = component(Report.class, Set.of(new e(Clock.class, true, true)),
                a_2.LAZY, container -> new Report(container.a(Clock.class)), Set.of());
        m runtime = new m(DIRECT, List.of(registrar(report)), a_2.c(clock, Clock.class));

        Report made = runtime.a(Report.class);

        assertEquals(42L, made.clock.now());
        assertSame(made, runtime.a(Report.class));
    }

    @Test
    public void aMissingRequiredDependencyIsRefused() {
        a_2<Report> report = component(Report.class, Set.of(new e(Clock.class, true, true)),
                a_2.LAZY, container -> new Report(container.a(Clock.class)), Set.of());

        h refused = assertThrows(h.class, () -> new m(DIRECT, List.of(registrar(report))));
        assertTrue(refused.getMessage().contains(Clock.class.getName()));
    }

    @Test
    public void eagerInTheDefaultAppIsCreatedOnlyThere() {
        AtomicInteger made = new AtomicInteger();
        c_2<Clock> counting = container -> {
            made.incrementAndGet();
            return () -> 1L;
        };
        new m(DIRECT, List.of(registrar(component(Clock.class, Set.of(), a_2.EAGER_IN_DEFAULT_APP,
                counting, Set.of())))).e(false);
        assertEquals(0, made.get());

        new m(DIRECT, List.of(registrar(component(Clock.class, Set.of(), a_2.EAGER_IN_DEFAULT_APP,
                counting, Set.of())))).e(true);
        assertEquals(1, made.get());
    }

    @Test
    public void anEventPublishedBeforeTheStartIsDeliveredAfterItOnceOnTheSubscribersExecutor() {
        List<Runnable> subscriberQueue = new ArrayList<>();
        List<Object> received = new ArrayList<>();
        a_2<Clock> publisher = component(Clock.class, Set.of(), a_2.LAZY, container -> {
            container.a(b.c.c.e.c_2.class).b(new b.c.c.e.a_2<>(Started.class, new Started()));
            return () -> 0L;
        }, Set.of(Started.class));
        m runtime = new m(DIRECT, List.of(registrar(publisher)));
        runtime.a(o.class).c(Started.class, subscriberQueue::add, event -> received.add(event.b()));

        runtime.a(Clock.class);
        assertTrue(subscriberQueue.isEmpty());
        runtime.e(false);
        runtime.e(false);

        assertEquals(1, subscriberQueue.size());
        assertTrue(received.isEmpty());
        subscriberQueue.get(0).run();
        assertEquals(1, received.size());
        assertTrue(received.get(0) instanceof Started);
    }

    @Test
    public void undeclaredRequestsAndEventsAreRefused() {
        Clock clock = () -> 7L;
        a_2<Report> asksUndeclared = component(Report.class, Set.of(), a_2.LAZY,
                container -> new Report(container.a(Clock.class)), Set.of());
        m runtime = new m(DIRECT, List.of(registrar(asksUndeclared)), a_2.c(clock, Clock.class));
        assertThrows(IllegalArgumentException.class, () -> runtime.a(Report.class));

        a_2<Report> publishesUndeclared = component(Report.class, Set.of(), a_2.LAZY, container -> {
            container.a(b.c.c.e.c_2.class).b(new b.c.c.e.a_2<>(String.class, "not declared"));
            return null;
        }, Set.of(Started.class));
        m other = new m(DIRECT, Collections.singletonList(registrar(publishesUndeclared)));
        assertThrows(IllegalArgumentException.class, () -> other.a(Report.class));
    }
}
