/*
 * Compares increments of a long guarded by the instance lock with increments of an AtomicLong by
 * describing both methods with per-combination thread counts and running them through
 * BarrierConprRunner for 100000 iterations.
 */
import as.conbench.BenchmarkDescriptor;
import as.conbench.BenchmarkMethodDescriptor;
import as.conbench.runner.BarrierConprRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Example: a synchronized counter against an atomic one, shared by all
 * threads of a combination.
 */
public class Counters {

  private long locked = 0;
  private final AtomicLong atomic = new AtomicLong();

  public void lockedInc(int nTimes, int nThreads) {
    for (int i = 0; i < nTimes; ++i)
      synchronized (this) { ++locked; }
  }

  public void atomicInc(int nTimes, int nThreads) {
    for (int i = 0; i < nTimes; ++i)
      atomic.incrementAndGet();
  }

  public static void main(String[] args) throws Exception {
    // Each array index is one combination: index 0 runs one thread of each method, index 1 two
    // lockedInc threads alone, index 2 two atomicInc threads alone.
    BenchmarkDescriptor desc = new BenchmarkDescriptor(Counters.class, List.of(
        new BenchmarkMethodDescriptor(Counters.class.getMethod("lockedInc",
            int.class, int.class), new int[] {1, 2, 0}),
        new BenchmarkMethodDescriptor(Counters.class.getMethod("atomicInc",
            int.class, int.class), new int[] {1, 0, 2})), 100000);
    new BarrierConprRunner().runBenchmark(desc);
  }
}
