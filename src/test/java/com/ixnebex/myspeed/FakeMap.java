/*
 * Serves every map call through one reflection handler: the GoogleMap wraps a proxy of the map
 * delegate, and invoke answers each call by its method name. It records markers and polygons,
 * replaces the camera, stores listeners under their setter's name, and gives zero, false or null
 * for anything else. Camera updates are built as wrapped CameraPosition values. moveCamera applies
 * one at once, while the animate calls apply it in a task posted to the main looper, so a test
 * must let that looper run before the new camera or its change callback appears. visibleBounds and
 * getVisibleRegion compute the same box from the current camera, and fire lets a test call back
 * into whichever listener the app stored.
 */
package com.ixnebex.myspeed;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map that a map fragment hands to the app, for the tests: Robolectric has no Play services, so
 * no fragment ever calls back with one. It keeps what the app draws on it and its camera, answers
 * the visible region of a 1080x1920 screen, and keeps the listeners the app sets, so a test can
 * drive them. As on a device, an animated camera arrives once the main thread next runs, and a
 * camera change listener then hears of it.
 */
public final class FakeMap implements InvocationHandler {
    /**
     * The screen size in pixels that visibleBounds spans.
     */
    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1920;

    /**
     * Every MarkerOptions passed to addMarker, in call order; clear empties it together with
     * polygons.
     */
    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<PolygonOptions> polygons = new ArrayList<>();
    /**
     * Keyed by the exact delegate method that set the listener, such as setOnCameraChangeListener,
     * which is the key fire expects; a later call to the same setter replaces the earlier entry.
     */
    public final Map<String, Object> listeners = new HashMap<>();
    /**
     * Starts at latitude 0, longitude 0, zoom 2; moveCamera and finished animations replace it
     * whole, and newLatLng and zoomTo read it when the update is built, not when it is applied.
     */
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    public final GoogleMap map;

    public FakeMap() {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zze.class));
        // The map given to the app wraps a delegate proxy, so every GoogleMap call lands in invoke
        // below.
        map = new GoogleMap(proxy(IGoogleMapDelegate.class));
    }

    private <T> T proxy(Class<T> type) {
        // One handler serves every interface, so all proxies share this instance's camera, lists
        // and listeners.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    /** The drawable resource that a marker's icon was made from. */
    public static int iconResource(BitmapDescriptor icon) throws Exception {
        // Finds the first parameterless method returning an IObjectWrapper instead of naming one,
        // and unwraps what it holds; the cast throws ClassCastException unless that value is an
        // Integer.
        for (Method method : BitmapDescriptor.class.getMethods()) {
            if (method.getReturnType() == IObjectWrapper.class && method.getParameterCount() == 0) {
                return (Integer) ObjectWrapper.unwrap((IObjectWrapper) method.invoke(icon));
            }
        }
        throw new AssertionError("no wrapped icon");
    }

    /** The bounds this 1080x1920 screen shows around the camera's target at its zoom. */
    public LatLngBounds visibleBounds() {
        // At zoom 10 a pixel spans 360 / (256 * 1024), about 0.0013733 degrees, so halfLng is
        // about 0.7416; with the target on the equator, where the cosine is 1, halfLat is about
        // 1.3184. Each zoom step halves both.
        double degreesPerPixel = 360 / (256 * Math.pow(2, camera.zoom));
        double halfLng = degreesPerPixel * WIDTH / 2;
        double halfLat = degreesPerPixel * HEIGHT / 2 * Math.cos(Math.toRadians(camera.target.latitude));
        LatLng target = camera.target;
        return new LatLngBounds(new LatLng(target.latitude - halfLat, target.longitude - halfLng),
                new LatLng(target.latitude + halfLat, target.longitude + halfLng));
    }

    /** Calls the one-argument method of the listener the app set under the given setter. */
    public void fire(String setter, Object argument) throws Exception {
        Object listener = listeners.get(setter);
        // Takes the first public method that has no parameters for a null argument or one
        // otherwise, is not declared by Object, accepts the argument and is not asBinder.
        // getMethods has no fixed order, so a listener with two such methods may get either. A
        // setter never called leaves no entry, and getClass then throws NullPointerException.
        for (Method method : listener.getClass().getMethods()) {
            if (method.getParameterCount() == (argument == null ? 0 : 1) && method.getDeclaringClass() != Object.class
                    && (argument == null || method.getParameterTypes()[0].isInstance(argument))
                    && !method.getName().equals("asBinder")) {
                // Without this, invoke throws IllegalAccessException when the listener's class is
                // not public, such as an anonymous class.
                method.setAccessible(true);
                method.invoke(listener, argument == null ? new Object[0] : new Object[]{argument});
                return;
            }
        }
        throw new AssertionError("no callback on " + listener);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        // Calls declared elsewhere, such as equals, hashCode and toString from Object, or any call
        // on a polygon's proxy, stop here with null.
        if (method.getDeclaringClass() != IGoogleMapDelegate.class && method.getDeclaringClass() != IProjectionDelegate.class
                && method.getDeclaringClass() != ICameraUpdateFactoryDelegate.class && method.getDeclaringClass() != com.google.android.gms.internal.maps.zze.class) {
            return null;
        }
        // Every zze call answers its first argument wrapped, or a wrapped null when it has no
        // arguments.
        if (method.getDeclaringClass() == com.google.android.gms.internal.maps.zze.class) {
            return ObjectWrapper.wrap(args == null ? null : args[0]);
        }
        switch (name) {
            // Camera updates are plain wrapped CameraPosition values, which moveCamera and the
            // animate calls unwrap again; the ones built here have tilt and bearing 0.
            case "newCameraPosition":
                return ObjectWrapper.wrap(args[0]);
            case "newLatLngZoom":
                return ObjectWrapper.wrap(new CameraPosition((LatLng) args[0], (Float) args[1], 0, 0));
            case "newLatLng":
                // Uses the zoom the camera has when the update is built. With the camera at zoom
                // 12, newLatLng gives zoom 12 even if moveCamera changes the zoom before this
                // update is applied.
                return ObjectWrapper.wrap(new CameraPosition((LatLng) args[0], camera.zoom, 0, 0));
            case "zoomTo":
                return ObjectWrapper.wrap(new CameraPosition(camera.target, (Float) args[0], 0, 0));
            case "moveCamera":
                // Applies at once and tells no listener, unlike the animate calls below.
                camera = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                return null;
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                CameraPosition target = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                // The camera changes only when the main looper next runs its tasks, so
                // getCameraPosition answers the old camera until a test idles the looper. Several
                // animations posted in a row land in posting order, each with its own change
                // callback.
                new Handler(Looper.getMainLooper()).post(() -> {
                    camera = target;
                    if (listeners.containsKey("setOnCameraChangeListener")) {
                        try {
                            fire("setOnCameraChangeListener", camera);
                        } catch (Exception e) {
                            // Rethrown unchecked because the posted Runnable cannot throw checked
                            // exceptions, so a failing callback surfaces in whatever runs the
                            // looper.
                            throw new AssertionError(e);
                        }
                    }
                });
                return null;
            case "getCameraPosition":
                return camera;
            case "addMarker":
                markers.add((MarkerOptions) args[0]);
                return null;
            case "addPolygon":
                polygons.add((PolygonOptions) args[0]);
                // The polygon handle is another proxy of this handler; its interface is none of
                // the four checked above, so all its calls stop at that first check.
                return proxy(method.getReturnType());
            case "clear":
                markers.clear();
                polygons.clear();
                return null;
            case "getProjection":
                return proxy(IProjectionDelegate.class);
            case "getVisibleRegion":
                LatLngBounds bounds = visibleBounds();
                // Built from the same box: the near corners are on the southern edge and the far
                // corners on the northern, with left on the western side and right on the eastern.
                return new VisibleRegion(new LatLng(bounds.southwest.latitude, bounds.southwest.longitude),
                        new LatLng(bounds.southwest.latitude, bounds.northeast.longitude),
                        new LatLng(bounds.northeast.latitude, bounds.southwest.longitude),
                        bounds.northeast, bounds);
            default:
                // Records any listener setter that is called with arguments. The primitive answers
                // below are needed because a proxy that returns null for a primitive return type
                // throws NullPointerException.
                if (name.startsWith("setOn") && args != null) {
                    listeners.put(name, args[0]);
                }
                Class<?> type = method.getReturnType();
                if (type == boolean.class) {
                    return false;
                }
                if (type == float.class) {
                    return 0f;
                }
                if (type == int.class) {
                    return 0;
                }
                return null;
        }
    }
}
