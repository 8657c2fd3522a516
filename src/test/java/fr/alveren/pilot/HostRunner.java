/*
 * The tests' runner: Robolectric with the host stand-ins of stubs/host installed.
 */
package fr.alveren.pilot;

import fr.alveren.standin.AndroidKeyStoreProvider;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        AndroidKeyStoreProvider.install();
    }
}
