package game;

import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class on the phone: the first use starts the game in MicroEmulator's headless
 * mode, and every test class is loaded by the MIDlet's class loader, so that it sees the running
 * game's classes.
 */
public class OnPhone extends BlockJUnit4ClassRunner {

    private static ClassLoader midletLoader;

    public OnPhone(Class<?> test) throws Exception {
        super(load(test));
    }

    private static synchronized Class<?> load(Class<?> test) throws Exception {
        if (midletLoader == null) {
            String path = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath();
            Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclasspath", path, "game.MainMidlet"});
            midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // The JUnit types the tests name, and this runner, come from the parent loader, so
            // that the runner and the tests share them.
            String[] shared = {"org.junit.Test", "org.junit.Assert", "org.junit.Before", "org.junit.After", "org.junit.runner.RunWith", OnPhone.class.getName()};
            for (String name : shared) ((MIDletClassLoader) midletLoader).disableClassPreporcessing(name);
        }
        return midletLoader.loadClass(test.getName());
    }
}
