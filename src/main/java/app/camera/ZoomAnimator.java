package app.camera;

/**
 * Base state for a zoom value with initial, current and target levels and an optional worker
 * thread; the value starts at 1.0, and reset puts all three at one value.
 */
abstract class ZoomAnimator {

  private final Object lock = new Object();
  private float initialValue;
  private long startTimeNanos;
  private float targetValue;
  private Thread worker;
  private boolean running;
  protected float currentValue;

  ZoomAnimator() {
    reset(1.0F);
  }

  void reset(float value) {
    initialValue = value;
    currentValue = value;
    targetValue = value;
    startTimeNanos = 0L;
    running = false;
  }

  void stop() {
    running = false;
    if (worker != null) {
      try {
        worker.interrupt();
        worker.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } finally {
        worker = null;
      }
    }
  }
}
