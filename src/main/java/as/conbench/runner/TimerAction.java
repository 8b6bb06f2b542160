package as.conbench.runner;

/**
 * Timer action for use with a barrier conpr benchmark runner. 
 *
 */
final class TimerAction implements Runnable {

  volatile long startTime = 0;
  volatile long endTime = 0;

  @Override
  public void run() {
    // A new timer is made for each combination, so a zero start time means the first trip.
    if (startTime == 0)
      startTime = System.nanoTime();
    else
      endTime = System.nanoTime();
  }

  public long duration() {
    return endTime - startTime;
  }
}
