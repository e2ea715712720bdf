import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: runs APPFootball in MicroEmulator's headless host inside the test JVM, with the
 * host's in-memory record store, and presses keys as GameView.keyPressed receives them.
 */
final class Phone {
  static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', RIGHT_SOFT = -7;
  static APPFootball app;
  static GameView view;
  static GameContext context;

  /**
   * Ends the running MIDlet, if any, and starts a new one over the same record store; firstStart
   * drops the saved prefs first. The first call starts the host, whose store is empty.
   */
  static void start(boolean firstStart) throws Exception {
    if (MIDletBridge.getMicroEmulator() == null) {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--appclassloader", "system", "APPFootball"});
    } else {
      app.destroyApp(true);
      Common host = (Common) MIDletBridge.getMicroEmulator();
      if (firstStart) {
        host.setRecordStoreManager(new MemoryRecordStoreManager());
      }
      host.initMIDlet(true);
    }
    app = (APPFootball) MIDletBridge.getCurrentMIDlet();
    view = get(app, "screenManager");
    context = get(app, "context");
    await("the title", () -> screen() instanceof TitleScreen);
  }

  /** The screen GameView has loaded and draws, once nothing waits in its queue. */
  static Screen screen() {
    Vector queue = get(view, "screenQueue");
    return queue.isEmpty() ? get(view, "screen") : null;
  }

  static int state() {
    return ((Byte) get(app, "state")).intValue();
  }

  static void press(int... keys) {
    for (int key : keys) {
      await("a screen", () -> screen() != null);
      view.keyPressed(key);
      await("key " + key + " taken", () -> ((Integer) get(view, "pendingKey")) == 0);
    }
  }

  static void cheat() {
    press('#', '*', '#', '#');
  }

  /** Moves the menu selection onto item id and chooses it. */
  static void choose(int id) {
    Vector items = items();
    ItemMenu menu = (ItemMenu) screen();
    int at = items.indexOf(Integer.valueOf(id));
    if (at < 0) {
      throw new AssertionError("item " + id + " not in menu " + items);
    }
    while (((Integer) get(menu, "selected")) != at) {
      press(((Integer) get(menu, "selected")) < at ? DOWN : UP);
    }
    press(FIRE);
  }

  /** The ids of the items the menu on screen shows. */
  static Vector items() {
    await("a menu", () -> screen() instanceof ItemMenu);
    return get(screen(), "indices");
  }

  /** Waits for the news story on screen to end, pressing keys to hurry it, and returns its type. */
  static int news() {
    await("news", () -> screen() instanceof NewsScreen);
    NewsScreen news = (NewsScreen) screen();
    // a key before the story starts or while its headline slides in hurries it and cannot end it
    while (screen() == news) {
      if (!news.started || (Byte) get(news.box, "state") == 1) {
        press(FIRE);
      }
      pause(10);
    }
    return news.getType();
  }

  static void await(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 120000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + "; screen " + screen() + ", state " + state());
      }
      pause(10);
    }
  }

  static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  @SuppressWarnings("unchecked")
  static <T> T get(Object target, String name) {
    try {
      Field field = target.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return (T) field.get(target);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static void set(Object target, String name, Object value) {
    try {
      Field field = target.getClass().getDeclaredField(name);
      field.setAccessible(true);
      field.set(target, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
