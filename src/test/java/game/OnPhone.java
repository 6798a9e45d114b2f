package game;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class on the phone: the first use starts the game in MicroEmulator's headless
 * mode, and every test class is loaded by the MIDlet's class loader, so that it sees the running
 * game's classes. A test fails when the game printed an exception of its own meanwhile.
 */
public class OnPhone extends BlockJUnit4ClassRunner {

    private static ClassLoader midletLoader;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public OnPhone(Class<?> test) throws Exception {
        // JUnit runs the test class as loaded by the MIDlet's loader, not the one it was handed.
        super(load(test));
    }

    /**
     * Synchronized so that the game is started only once, even if runners are built at the same
     * time.
     */
    private static synchronized Class<?> load(Class<?> test) throws Exception {
        if (midletLoader == null) {
            // The tee is set before the game starts, so everything the game prints is kept.
            System.setErr(tee(System.err));
            System.setOut(tee(System.out));
            // The game's classes and the tests, joined with the platform's path separator.
            String path = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath();
            Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclasspath", path, "game.MainMidlet"});
            midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // The JUnit types the tests name, and this runner, come from the parent loader, so
            // that the runner and the tests share them; so does MicroEmulator's bridge to the
            // running MIDlet, which QuitTest listens on and HideTest pauses the MIDlet through.
            String[] shared = {"org.junit.Test", "org.junit.Assert", "org.junit.Before", "org.junit.After", "org.junit.runner.RunWith", OnPhone.class.getName(),
                    "org.microemu.MIDletBridge", "org.microemu.MicroEmulator", "org.microemu.MIDletContext", "org.microemu.MIDletAccess"};
            for (String name : shared) ((MIDletClassLoader) midletLoader).disableClassPreporcessing(name);
        }
        return midletLoader.loadClass(test.getName());
    }

    // A stream that also keeps what it prints for the check after each test.
    private static PrintStream tee(final PrintStream out) {
        // Autoflush is on, so the copy and the console keep up line by line.
        return new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                // The game's threads and the test thread print at the same time; the reset and
                // read in methodBlock hold the same lock.
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true);
    }

    protected Statement methodBlock(FrameworkMethod method) {
        final Statement test = super.methodBlock(method);
        return new Statement() {
            public void evaluate() throws Throwable {
                synchronized (printed) {
                    // Emptied before each test, so output from an earlier test cannot fail this
                    // one.
                    printed.reset();
                }
                // If the test itself throws, the check below is skipped and the test's own failure
                // is reported.
                test.evaluate();
                String out;
                synchronized (printed) {
                    out = printed.toString("UTF-8");
                }
                // MicroEmulator prints why a machine without a sound device plays no MIDI file;
                // that is no failure of the game's.
                String header = "";
                for (String line : out.split("\n")) {
                    // The header is the last line that is neither a stack frame nor a "Caused by",
                    // so a cause is judged under the exception it belongs to.
                    if (!line.startsWith("\t") && !line.startsWith("Caused by")) header = line;
                    // Any frame in the game or app packages fails the test, unless its header
                    // names "midi.".
                    if (line.matches("\\s+at (game|app)\\..*") && !header.contains("midi.")) throw new AssertionError("the game failed:\n" + out);
                }
            }
        };
    }
}
