package as.conbench;

/**
 * Runs the benchmark a descriptor describes.
 */
public interface BenchmarkRunner {
  void runBenchmark(BenchmarkDescriptor desc);
}
