import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * MainApp running in MicroEmulator with no window (org.microemu.app.Headless, MicroEmulator's own
 * MIDletClassLoader), reached by reflection through that loader: a test that names MenuScreen
 * directly would read another copy of every static. One phone at a time; every start gets a fresh
 * MIDletClassLoader, so fresh statics. Record stores are files under user.home (pom.xml puts it in
 * target/phone-home), so a start with freshStore false sees what the previous start wrote.
 */
public final class Phone {

    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4, CLEAR = -8, STAR = 42, POUND = 35;

    /** What the MIDlet printed: MicroEmulator sends its System.out/err to its Logger (INFO/ERROR). */
    private static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());

    static {
        Logger.addAppender(event -> {
            StackTraceElement at = event.getLocation();
            if (event.getLevel() >= LoggingEvent.INFO && (at == null || !at.getClassName().startsWith("org.microemu.")))
                LINES.add(event.getMessage());
        });
    }

    private final MIDlet midlet;
    private final Object rooter;
    private final Thread loop;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        this.rooter = field(midlet, "game");
        this.loop = (Thread) field(midlet, "gameThread");
    }

    /**
     * Starts MainApp on game.jad with jadProps set (a null value removes the property); freshStore
     * empties the record store first, otherwise it holds what the previous start wrote.
     */
    public static Phone start(Map<String, String> jadProps, boolean freshStore) throws Exception {
        if (freshStore) clearStore();
        String jad = writeJad(jadProps);
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        LINES.clear();
        Thread boot = new Thread(() -> Headless.main(new String[] {"--rms", "file", "--propertiesjad", jad, "MainApp"}));
        boot.setDaemon(true);
        boot.start();
        await("MainApp to start its Rooter", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m != before && m.getClass().getName().equals("MainApp") && field(m, "gameThread") != null;
        }, 20000, null);
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Ends the MIDlet through Rooter.shutdown() and waits until its run loop and its other threads end. */
    public void stop() {
        try {
            if (loop.isAlive()) invoke(rooter, "shutdown");
        } catch (IllegalStateException e) {
            // MainApp.destroyApp calls Display.getDisplay after notifyDestroyed, which throws here;
            // Rooter has already set finished, as when its exit menu calls shutdown.
        }
        waitUntil("Rooter's run loop and the MIDlet's threads to end", () -> !loop.isAlive() && Thread.getAllStackTraces()
                .keySet().stream().noneMatch(t -> t.isAlive() && t.getName().startsWith("MIDletThread-")), 10000);
    }

    /** Deletes MicroEmulator's file record stores (user.home/.microemulator, user.home set in pom.xml). */
    public static void clearStore() throws Exception {
        File home = Config.getConfigPath().getCanonicalFile();
        if (!home.getPath().startsWith(new File("target").getCanonicalPath() + File.separator))
            throw new IllegalStateException("record stores would be in " + home + ", not under target/: run through Maven");
        if (!home.exists()) return;
        try (Stream<Path> files = Files.walk(home.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** A record as the store holds it now (read through MicroEmulator, not the game), or null if none. */
    public static byte[] readRecord(String store, int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(id);
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    private static String writeJad(Map<String, String> props) throws Exception {
        if (props.isEmpty()) return new File("game.jad").getAbsolutePath();
        Map<String, String> left = new LinkedHashMap<>(props);
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(new File("game.jad").toPath())) {
            String key = line.indexOf(':') < 0 ? null : line.substring(0, line.indexOf(':')).trim();
            if (key == null || !left.containsKey(key)) out.add(line);
            else if (left.get(key) != null) out.add(key + ": " + left.get(key));
            left.remove(key);
        }
        left.forEach((k, v) -> { if (v != null) out.add(k + ": " + v); });
        File dir = new File("target/phone-jad");
        dir.mkdirs();
        File jad = File.createTempFile("game", ".jad", dir);
        Files.write(jad.toPath(), out);
        return jad.getAbsolutePath();
    }

    /** Presses and releases a key as the phone does; returns once Rooter's loop has handled it. */
    public void press(int key) {
        long start = System.currentTimeMillis();
        invoke(rooter, "keyPressed", key);
        // -9999: consumed (a cheat key) or handled and already released
        waitUntil("key " + key + " to be handled", () -> getBool("Rooter", "keyProcessed") || getInt("Rooter", "rawKey") == -9999, 5000);
        sleep(150 - (System.currentTimeMillis() - start));
        invoke(rooter, "keyReleased", key);
        waitUntil("key " + key + " to be cleared", () -> getInt("Rooter", "rawKey") == -9999, 5000);
    }

    /** Presses the keys one after another. */
    public void press(int... keys) {
        for (int key : keys) press(key);
    }

    public MIDlet midlet() { return midlet; }

    public Object rooter() { return rooter; }

    /** A class of the running MIDlet, from its MIDletClassLoader. */
    public Class<?> cls(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A static field of a running class (any access). */
    public Object get(String cls, String field) { return access(cls(cls), null, field, false, null); }

    public int getInt(String cls, String field) { return (Integer) get(cls, field); }

    public boolean getBool(String cls, String field) { return (Boolean) get(cls, field); }

    /** Sets a static field of a running class. */
    public void set(String cls, String field, Object value) { access(cls(cls), null, field, true, value); }

    /** An instance field of an object. */
    public static Object field(Object obj, String field) { return access(obj.getClass(), obj, field, false, null); }

    /** Calls a static method of a running class (any access); returns its result. */
    public Object call(String cls, String method, Object... args) { return callOn(cls(cls), null, method, args); }

    /** Calls an instance method of an object (any access); returns its result. */
    public Object invoke(Object obj, String method, Object... args) { return callOn(obj.getClass(), obj, method, args); }

    private static Object access(Class<?> c, Object obj, String name, boolean write, Object value) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                if (!write) return f.get(obj);
                f.set(obj, value);
                return null;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + c.getName() + "." + name);
    }

    private static Object callOn(Class<?> c, Object obj, String name, Object[] args) {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods()) {
                if (!m.getName().equals(name) || !fits(m.getParameterTypes(), args)) continue;
                m.setAccessible(true);
                try {
                    // A MethodHandle: after 15 Method.invoke calls JDK 17 generates an accessor class
                    // that the MIDlet's class loader cannot link.
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    return (obj == null ? h : h.bindTo(obj)).invokeWithArguments(args);
                } catch (Throwable e) {
                    throw new IllegalStateException(c.getName() + "." + name + " threw " + e, e);
                }
            }
        throw new IllegalArgumentException("no method " + c.getName() + "." + name + " for " + args.length + " argument(s)");
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> boxed = MethodType.methodType(types[i]).wrap().returnType();
            if (args[i] == null ? types[i].isPrimitive() : !boxed.isInstance(args[i])) return false;
        }
        return true;
    }

    /** Polls until the condition holds; on timeout fails naming what, Rooter's and MenuScreen's states and the last output. */
    public void waitUntil(String what, BooleanSupplier condition, long timeoutMs) { await(what, condition, timeoutMs, this); }

    private static void await(String what, BooleanSupplier condition, long timeoutMs, Phone phone) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                List<String> out = output();
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what
                        + (phone == null ? "" : "; " + phone.describe())
                        + "; last output: " + out.subList(Math.max(0, out.size() - 15), out.size()));
            }
            sleep(50);
        }
    }

    /** Rooter's screen index and MenuScreen's state, for messages. */
    public String describe() {
        return "Rooter.rootIndex=" + get("Rooter", "rootIndex") + ", MenuScreen.currentState=" + get("MenuScreen", "currentState");
    }

    /** The lines the MIDlet printed since the last start (System.out and System.err). */
    public static List<String> output() {
        synchronized (LINES) {
            return new ArrayList<>(LINES);
        }
    }

    public static void sleep(long ms) {
        if (ms <= 0) return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
