package as.conbench;

import java.lang.reflect.Method;

/**
 * A benchmark method, taking (int nTimes, int nThreads), and its thread count
 * for each combination.
 */
public class BenchmarkMethodDescriptor {

  public final Method method;
  public final int[] nThreads;

  public BenchmarkMethodDescriptor(Method method, int[] nThreads) {
    this.method = method;
    this.nThreads = nThreads;
  }
}
