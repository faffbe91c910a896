/*
 * Exercises LazyComponentRuntime with small components built from registrars: dependency injection
 * and reuse of the created instance, refusal of missing or undeclared dependencies, and eager
 * creation that only the default app gets. It also checks that events published during creation
 * wait for initializeEagerComponents. Every runtime uses the DIRECT executor and registrars that
 * return fixed component lists, so each test runs on one thread with nothing to wait for.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class ComponentRuntimeTest {
    /**
     * Dependency type supplied either as an extra component or by a factory; its value lets a test
     * see which instance was injected.
     */
    interface Clock {
        long now();
    }

    static class Report {
        final Clock clock;

        Report(Clock clock) {
            this.clock = clock;
        }
    }

    /**
     * Payload type for the published event; it carries no data.
     */
    static class Started {
    }

    /**
     * Runs each task on the calling thread at once, so nothing the runtime hands to it is
     * deferred.
     */
    private static final Executor DIRECT = Runnable::run;

    private static <T> Component.Builder<T> component(Class<T> type, ComponentFactory<T> factory) {
        return Component.builder(type).factory(factory);
    }

    /**
     * Each call to the registrar returns the same fixed list of components.
     */
    private static ComponentRegistrar registrar(Component<?>... components) {
        return () -> List.of(components);
    }

    @Test
    public void aRegistrarsComponentGetsTheDependencyItDeclares() {
        Clock clock = () -> 42L;
        Component<Report> report = component(Report.class,
                container -> new Report(container.get(Clock.class)))
                .add(Dependency.required(Clock.class)).build();
        // The clock is handed over as an extra component, outside any registrar, and satisfies the
        // required dependency.
        LazyComponentRuntime runtime = new LazyComponentRuntime(DIRECT, List.of(registrar(report)),
                Component.of(clock, Clock.class));

        Report made = runtime.get(Report.class);

        assertEquals(42L, made.clock.now());
        // A second get returns the same instance, so the component is kept after its first
        // creation.
        assertSame(made, runtime.get(Report.class));
    }

    @Test
    public void aMissingRequiredDependencyIsRefused() {
        Component<Report> report = component(Report.class,
                container -> new Report(container.get(Clock.class)))
                .add(Dependency.required(Clock.class)).build();

        // The check happens in the constructor, before any get, and the message names the missing
        // type.
        MissingDependencyException refused = assertThrows(MissingDependencyException.class,
                () -> new LazyComponentRuntime(DIRECT, List.of(registrar(report))));
        assertTrue(refused.getMessage().contains(Clock.class.getName()));
    }

    @Test
    public void eagerInTheDefaultAppIsCreatedOnlyThere() {
        // The counter is shared by both runtimes below, so the second assertion counts only the
        // creation in the default app.
        AtomicInteger made = new AtomicInteger();
        ComponentFactory<Clock> counting = container -> {
            made.incrementAndGet();
            return () -> 1L;
        };
        new LazyComponentRuntime(DIRECT, List.of(registrar(
                component(Clock.class, counting).eagerInDefaultApp().build())))
                .initializeEagerComponents(false);
        assertEquals(0, made.get());

        new LazyComponentRuntime(DIRECT, List.of(registrar(
                component(Clock.class, counting).eagerInDefaultApp().build())))
                .initializeEagerComponents(true);
        assertEquals(1, made.get());
    }

    @Test
    public void anEventPublishedBeforeTheStartIsDeliveredAfterItOnceOnTheSubscribersExecutor() {
        List<Runnable> subscriberQueue = new ArrayList<>();
        List<Object> received = new ArrayList<>();
        Component<Clock> publisher = component(Clock.class, container -> {
            container.get(Publisher.class).publish(new Event<>(Started.class, new Started()));
            return () -> 0L;
        }).publishes(Started.class).build();
        LazyComponentRuntime runtime =
                new LazyComponentRuntime(DIRECT, List.of(registrar(publisher)));
        runtime.get(QueuingEventBus.class).subscribe(Started.class, subscriberQueue::add,
                event -> received.add(event.getPayload()));

        // Creating the publisher publishes at once, but the event is held: the subscriber's
        // executor has nothing queued yet.
        runtime.get(Clock.class);
        assertTrue(subscriberQueue.isEmpty());
        runtime.initializeEagerComponents(false);
        // The second call must not deliver the held event again; only one task ends up queued.
        runtime.initializeEagerComponents(false);

        assertEquals(1, subscriberQueue.size());
        assertTrue(received.isEmpty());
        // Delivery happens only when the subscriber's executor runs the queued task.
        subscriberQueue.get(0).run();
        assertEquals(1, received.size());
        assertTrue(received.get(0) instanceof Started);
    }

    @Test
    public void undeclaredRequestsAndEventsAreRefused() {
        Clock clock = () -> 7L;
        // The factory asks for Clock without declaring it, so get is refused even though a clock
        // is registered.
        Component<Report> asksUndeclared = component(Report.class,
                container -> new Report(container.get(Clock.class))).build();
        LazyComponentRuntime runtime = new LazyComponentRuntime(DIRECT,
                List.of(registrar(asksUndeclared)), Component.of(clock, Clock.class));
        assertThrows(IllegalArgumentException.class, () -> runtime.get(Report.class));

        // Publishes a String event while declaring only Started, so creation is refused.
        Component<Report> publishesUndeclared = component(Report.class, container -> {
            container.get(Publisher.class).publish(new Event<>(String.class, "not declared"));
            return null;
        }).publishes(Started.class).build();
        LazyComponentRuntime other = new LazyComponentRuntime(DIRECT,
                Collections.singletonList(registrar(publishesUndeclared)));
        assertThrows(IllegalArgumentException.class, () -> other.get(Report.class));
    }
}
