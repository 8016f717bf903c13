package talvevex.talvevexNotesADC;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import sun.misc.Unsafe;

/**
 * Robolectric, with org.apache.http taken from httpclient 4.5 rather than android-all's old
 * copies of some of its classes. Robolectric keeps the app's static state from test to test, each
 * with its own application and data folder: before each test the app's singletons and caches are
 * dropped, as in a new process, and Constant.DATABASE_PATH names this test's database.
 */
public class NotesTestRunner extends RobolectricTestRunner {
    private static final String[] CACHES = {"database.DBoperations.instance", "database.FolderStore.sDbOperations",
            "database.NoteStore.sDbOperations", "database.TestHelper.sInstance", "serversync.SendHttp.instance",
            "serversync.TalvevexServerAPI.instance", "views.FuturaEditText.sPrefs", "views.FuturaButton.sPrefs",
            "views.FuturaTextView.sPrefs", "views.NoteListView.sInflater", "views.FolderListView.sInflater",
            "views.NoteHeaderView.sInflater", "NotesActivity.sLastSyncTast", "NotesActivity.sLastUploadTask",
            "FolderActivity.syncBackgroundThread"};

    public NotesTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        for (String cache : CACHES) {
            int dot = cache.lastIndexOf('.');
            Field field = loader.loadClass("talvevex.talvevexNotesADC." + cache.substring(0, dot))
                    .getDeclaredField(cache.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        Field path = loader.loadClass("talvevex.talvevexNotesADC.Constant").getField("DATABASE_PATH");
        Object app = loader.loadClass("org.robolectric.RuntimeEnvironment").getMethod("getApplication").invoke(null);
        Object file = app.getClass().getMethod("getDatabasePath", String.class).invoke(app, "ToDoDB.sqlite");
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        unsafe.putObject(unsafe.staticFieldBase(path), unsafe.staticFieldOffset(path), file.toString());
    }
}
