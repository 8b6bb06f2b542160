package as.conbench.runner;

import as.conbench.BenchmarkDescriptor;
import as.conbench.BenchmarkMethodDescriptor;
import as.conbench.BenchmarkRunner;

import java.util.concurrent.CyclicBarrier;

/**
 * Barrier synchronization implementation of the concurrent benchmark runner.
 * 
 * The runner first warmup the JVM by running a single instance of the tests
 * sequentially for a number of iterations. Then, each combination of 
 * concurrent test is executed repeatedly for a number of iterations. A 
 * CyclicBarrier is used to guard the actual start and the stopping of the 
 * concurrent execution. In the beginning of the actual execution the cyclic
 * barrier is used to ensure that all threads have already been created,
 * before the timer starts & before threads start executing the test target.
 * After the completion of the test execution a second await simply waits for
 * threads to finish before stopping the timer. The number of iterations to
 * run for warmup and for actual execution is retrieved by 
 * BenchmarkDescriptor.nTimes. 
 * 
 */
public class BarrierConprRunner implements BenchmarkRunner {

  @Override public void runBenchmark(BenchmarkDescriptor desc) {
    try {
      println(desc.testClass.getSimpleName() + ": Warming up ...");
      warmup(desc);
      println(" Starting benchmark ...");
      // The number of combinations comes from the first method, so every method's nThreads must be
      // at least this long.
      for (int i = 0; i < desc.testMethods.get(0).nThreads.length; ++i) {
        runCombination(desc, i);
      }
      println("");
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void warmup(final BenchmarkDescriptor desc) throws Exception {
    Object testObject = desc.testClass.newInstance();
    for (BenchmarkMethodDescriptor cd: desc.testMethods) {
      cd.method.invoke(testObject, desc.nTimes, 1);
    }
  }

  private void runCombination(BenchmarkDescriptor desc, int comb) 
      throws Exception {
    String run = " - Run[" + comb + "]";
    int nThreads = 0;
    for (BenchmarkMethodDescriptor tcd : desc.testMethods)
      nThreads += tcd.nThreads[comb];
    
    TimerAction timer = new TimerAction();
    // One extra party for this thread, which also awaits. The timer action runs on each trip: the
    // first trip records the start and the second records the end.
    final CyclicBarrier barrier = new CyclicBarrier(nThreads + 1, timer);

    // A fresh instance for each combination, shared by all of its threads.
    final Object testObject = desc.testClass.newInstance();
    for (final BenchmarkMethodDescriptor tm : desc.testMethods) {
      final String methName = tm.method.getName();
      run += " " + methName + "(" + tm.nThreads[comb] + "),";
      final int nThreadsPerMethod = tm.nThreads[comb];
      for (int i = 0; i < nThreadsPerMethod; ++i) {
        Thread t = new Thread() {
          @Override
          public void run() {
            try {
              barrier.await();
              tm.method.invoke(testObject, desc.nTimes, nThreadsPerMethod);
              barrier.await();
            } catch (Exception e) {
              // An interrupted await breaks the barrier, so no party waits for ever.
              Thread.currentThread().interrupt();
              try { barrier.await(); } catch (Exception ignored) { }
              throw new RuntimeException(e);
            }
          }
        };
        t.setName(methName + " - " + i);
        t.start();
      }
    }

    // This thread returns only after both trips, so the end time is set before it is read.
    barrier.await();
    barrier.await();
    // Per-iteration time. For example, 2,000,000 ns over nTimes 1000 gives 2000 ns.
    long duration = timer.duration() / desc.nTimes; 
    println(run + " Duration: " + scaleTime(duration));
  }

  private static void println(String msg) {
    System.out.println(msg);
  }

  /**
   * 10E3 is 10,000 ns, so anything under 10 µs prints in ns.
   */
  private String scaleTime(long nanos) {
    if (nanos < 10E3)
      return nanos + "ns";
    
    if (nanos < 10E6)
      return (nanos/1.e3) + "\u00b5s";
    
    return (nanos/1.e6) + "ms";
  }
}
