/*
 * The tests' runner: Robolectric with the host stand-ins of stubs/host installed (the shadows
 * through robolectric.properties), and the
 * stand-ins' data folder laid anew before each test.
 */
package fr.alveren.pilot;

import fr.alveren.standin.AndroidKeyStoreProvider;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;

public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        AndroidKeyStoreProvider.install();
    }

    @Override
    protected Statement methodBlock(FrameworkMethod method) {
        Statement test = super.methodBlock(method);
        return new Statement() {
            @Override public void evaluate() throws Throwable {
                // The start command plays on the data a user keeps.
                if (getTestClass().getJavaClass() != StartApp.class) StandIns.reset();
                test.evaluate();
            }
        };
    }
}
