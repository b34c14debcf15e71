package dev.arbiter.punishment.external;

import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * Reflection for the sources: each lookup or call answers null when the other plugin lacks the
 * class or method or throws, so no compile dependency on it is needed and nothing propagates.
 */
final class Reflect {

  private Reflect() {}

  static Class<?> type(String fqcn) {
    try { return Class.forName(fqcn); }
    catch (Throwable absent) { return null; }
  }

  /** A public method, declared or inherited, or null. */
  static Method method(Class<?> type, String name, Class<?>... params) {
    if (type == null) return null;
    try { return type.getMethod(name, params); }
    catch (Throwable absent) { return null; }
  }

  /** The result, or null when there is no method or the call fails; target is null for a static method. */
  static Object call(Method m, Object target, Object... args) {
    if (m == null) return null;
    try { return m.invoke(target, args); }
    catch (Throwable failed) { return null; }
  }

  static void announce(Logger log, String id, boolean available) {
    log.fine("Punishment source " + id + (available ? " bound" : " not available"));
  }

  static boolean bool(Object o) { return Boolean.TRUE.equals(o); }

  static long number(Object o, long fallback) { return o instanceof Number n ? n.longValue() : fallback; }

  static String text(Object o) { return o == null ? null : String.valueOf(o); }
}
