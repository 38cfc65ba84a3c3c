package de.ixraren.generic;

import de.ixraren.generic.metaSearch.domain.di.DependencyProvider;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.Field;

/**
 * Shared set-up of the app's tests. Robolectric makes a new app for each test while static
 * fields live on, so the services that DependencyProvider keeps are dropped; io work runs in
 * place.
 */
final class AppTests {

    static void reset() throws Exception {
        // These names must match static fields of DependencyProvider; after a rename,
        // getDeclaredField throws NoSuchFieldException.
        for (String name : new String[]{"preferenceHelper", "apiCreator",
                "metaSearchController"}) {
            Field field = DependencyProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            // The target is null because the fields are static.
            field.set(null, null);
        }
        // The trampoline scheduler runs io work on the calling thread, so results are in place
        // when a call returns.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }
}
