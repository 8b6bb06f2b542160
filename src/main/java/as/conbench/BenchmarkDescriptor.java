package as.conbench;

import java.util.List;

/**
 * A test class, its benchmark methods and the number of iterations of each.
 */
public class BenchmarkDescriptor {

  public final Class<?> testClass;
  public final List<BenchmarkMethodDescriptor> testMethods;
  public final int nTimes;

  public BenchmarkDescriptor(Class<?> testClass,
      List<BenchmarkMethodDescriptor> testMethods, int nTimes) {
    this.testClass = testClass;
    this.testMethods = testMethods;
    this.nTimes = nTimes;
  }
}
