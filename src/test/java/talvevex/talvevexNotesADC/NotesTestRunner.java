package talvevex.talvevexNotesADC;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric, with org.apache.http taken from httpclient 4.5 rather than android-all's old
 * copies of some of its classes. Robolectric keeps the app's static state from test to test, each
 * with its own application and data folder: each test starts as in a new process (Ui.newProcess).
 */
public class NotesTestRunner extends RobolectricTestRunner {
	public NotesTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		super.beforeTest(sandbox, method, bootstrappedMethod);
		sandbox.getRobolectricClassLoader().loadClass("talvevex.talvevexNotesADC.Ui").getMethod("newProcess").invoke(null);
	}
}
