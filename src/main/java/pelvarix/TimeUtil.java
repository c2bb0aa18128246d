/*
 * now() returns System.nanoTime, a monotonic reading for intervals, not wall-clock time.
 */
package pelvarix;

public final class TimeUtil {
  public static long now() {
    return System.nanoTime();
  }
}
