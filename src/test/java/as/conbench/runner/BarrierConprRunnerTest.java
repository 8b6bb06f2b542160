/*
 * Tests BarrierConprRunner by capturing System.out and recording calls. Rec logs each call with
 * its instance, which shows a one-thread warm-up on a single instance and then one fresh instance
 * per combination. Sleep checks the unit of the per-iteration duration. NoDefaultCtor and Throws
 * check that setup and worker failures surface as RuntimeException.
 */
package as.conbench.runner;

import static org.junit.Assert.*;

import as.conbench.BenchmarkDescriptor;
import as.conbench.BenchmarkMethodDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class BarrierConprRunnerTest {

  /** Records each call: instance, method name, nTimes, nThreads. */
  public static class Rec {
    /**
     * Static and synchronized because a combination's worker threads add to it at the same time,
     * so each test that reads it must clear it first.
     */
    static final List<Object[]> calls =
        Collections.synchronizedList(new ArrayList<>());

    public void a(int nTimes, int nThreads) {
      calls.add(new Object[] {this, "a " + nTimes + " " + nThreads});
    }

    public void b(int nTimes, int nThreads) {
      calls.add(new Object[] {this, "b " + nTimes + " " + nThreads});
    }
  }

  public static class Sleep {
    public void nap(int nTimes, int nThreads) throws Exception {
      Thread.sleep(20);
    }
  }

  public static class Throws {
    public void a(int nTimes, int nThreads) {
      if (nThreads > 1)
        throw new IllegalStateException();
    }
  }

  public static class NoDefaultCtor {
    public NoDefaultCtor(int x) {}

    public void a(int nTimes, int nThreads) {}
  }

  private static BenchmarkMethodDescriptor meth(Class<?> c, String name,
      int... nThreads) throws Exception {
    return new BenchmarkMethodDescriptor(
        c.getMethod(name, int.class, int.class), nThreads);
  }

  /** Runs the benchmark and returns its printed lines. */
  private static String[] run(BenchmarkDescriptor desc) {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
    try {
      new BarrierConprRunner().runBenchmark(desc);
    } finally {
      System.setOut(out);
    }
    // Limit -1 keeps trailing empty strings, so the blank line after the last run can be asserted.
    return buf.toString(StandardCharsets.UTF_8).split("\\R", -1);
  }

  @Test public void runsWarmupThenEachCombination() throws Exception {
    Rec.calls.clear();
    String[] lines = run(new BenchmarkDescriptor(Rec.class,
        List.of(meth(Rec.class, "a", 2, 1), meth(Rec.class, "b", 0, 2)), 5));

    assertEquals("Rec: Warming up ...", lines[0]);
    assertEquals(" Starting benchmark ...", lines[1]);
    assertTrue(lines[2], lines[2].matches(
        " - Run\\[0\\] a\\(2\\), b\\(0\\), Duration: \\S+"));
    assertTrue(lines[3], lines[3].matches(
        " - Run\\[1\\] a\\(1\\), b\\(2\\), Duration: \\S+"));
    // One blank line follows the last run, and with the final terminator it splits into two empty
    // strings.
    assertEquals(Arrays.asList("", ""), Arrays.asList(lines).subList(4, 6));

    // Warm-up in order on one instance, then one fresh instance per combination.
    Map<Object, List<String>> byInstance = new LinkedHashMap<>();
    for (Object[] call : Rec.calls)
      byInstance.computeIfAbsent(call[0], x -> new ArrayList<>())
          .add((String) call[1]);
    List<List<String>> groups = new ArrayList<>(byInstance.values());
    // The first group is the warm-up and keeps call order, while later groups are sorted because a
    // combination's threads finish in any order.
    for (List<String> g : groups.subList(1, groups.size()))
      Collections.sort(g);
    // Combination 0 (a 2, b 0) gives two a calls with nThreads 2, and combination 1 (a 1, b 2)
    // gives one a and two b calls, all with nTimes 5.
    assertEquals(List.of(List.of("a 5 1", "b 5 1"), List.of("a 5 2", "a 5 2"),
        List.of("a 5 1", "b 5 2", "b 5 2")), groups);
  }

  @Test public void printsTimePerIterationInScale() throws Exception {
    // nap sleeps 20 ms once per call whatever nTimes is: over 1 iteration that prints at least
    // 20.0ms, over 1000 at least 20.0µs, and over 10,000,000 whole nanoseconds.
    Object[][] cases = {{1, "ms", 20.0}, {1000, "\u00b5s", 20.0},
        {10_000_000, "ns", 0.0}};
    for (Object[] c : cases) {
      String line = run(new BenchmarkDescriptor(Sleep.class,
          List.of(meth(Sleep.class, "nap", 1)), (Integer) c[0]))[2];
      String duration = line.substring(line.indexOf("Duration: ") + 10);
      String unit = (String) c[1];
      assertTrue(line, duration.matches(
          unit.equals("ns") ? "\\d+ns" : "\\d+\\.\\d+" + unit));
      double value = Double.parseDouble(
          duration.substring(0, duration.length() - unit.length()));
      assertTrue(line, value >= (Double) c[2]);
    }
  }

  @Test(timeout = 10000, expected = RuntimeException.class)
  public void wrapsErrorsInRuntimeException() throws Exception {
    // NoDefaultCtor has only an int constructor, so a no-argument instance cannot be made.
    run(new BenchmarkDescriptor(NoDefaultCtor.class,
        List.of(meth(NoDefaultCtor.class, "a", 1)), 1));
  }

  @Test(timeout = 10000, expected = RuntimeException.class)
  public void failsWhenAWorkerThrows() throws Exception {
    // a passes the one-thread warm-up and throws only in the two-thread combination.
    run(new BenchmarkDescriptor(Throws.class,
        List.of(meth(Throws.class, "a", 2)), 1));
  }
}
