/*
 * Runs each command-line tool in a child JVM through run and checks its exit status, output and
 * files: Substituter's ordered pattern pairs and its errors, Substitution's parse and eval trace,
 * and Properties listing a set found on the class path and rewriting it.
 */
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the command-line tools as the README does, each in its own JVM (they call System.exit).
 */
public class ToolsTest {

  /**
   * Starts the JVM running this test, with its class path plus classPath appended with no
   * separator, so a caller adding a directory must begin it with File.pathSeparator. Returns the
   * exit status, a colon and space, then all output, so callers can match prefixes such as "0: "
   * or "255: ".
   */
  static String run(String classPath, String... args) throws Exception {
    String[] cmd = new String[args.length + 3];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path") + classPath;
    System.arraycopy(args, 0, cmd, 3, args.length);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // stderr is merged into stdout and read to the end before waitFor, so a tool printing much
    // output can't stall on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    return p.waitFor() + ": " + out;
  }

  @Test
  public void substituterRewritesFileWithPairsInOrder() throws Exception {
    File in = File.createTempFile("input", ".txt"), out = File.createTempFile("output", ".txt");
    Files.write(in.toPath(), "a cat sat\nno match\n".getBytes());
    // Pairs apply in order: cat to dog gives "a dog sat", then the regex d(o)g with group $1 turns
    // that into "a big dog sat"; the line with no match is copied unchanged.
    assertTrue(run("", "Substituter", in.getPath(), out.getPath(), "cat", "dog", "d(o)g", "big d$1g").startsWith("0: "));
    assertEquals("a big dog sat\nno match\n", new String(Files.readAllBytes(out.toPath())));
    // An unpaired pattern, a pattern that doesn't compile and an unreadable input file each end
    // with status 255 and a message.
    assertTrue(run("", "Substituter", in.getPath(), out.getPath(), "cat").startsWith("255: Usage: java Substituter"));
    assertTrue(run("", "Substituter", in.getPath(), out.getPath(), "(", "x").startsWith("255: Bad match pattern"));
    assertTrue(run("", "Substituter", "/nonexistent/in", out.getPath()).startsWith("255: IOException opening file"));
  }

  @Test
  public void substitutionPrintsParseAndEvalTrace() throws Exception {
    String out = run("", "com.meltatra.xtl.dom.Substitution", "Hi {local|name#you}!");
    assertTrue(out, out.startsWith("0: ") && out.contains("[PRSD]: Substitution.parse: SHARP post:"));
    assertTrue(out, out.contains("[NAME]: Substitution.eval: idStr='local' nameStr='name' defaultStr='you'"));
    assertTrue(out, out.contains("EVAL: Hi {local|name}!"));
    assertTrue(run("", "com.meltatra.xtl.dom.Substitution").startsWith("255: Usage:"));
  }

  @Test
  public void propertiesListsAndSavesSet() throws Exception {
    File dir = Files.createTempDirectory("sets").toFile();
    Files.write(new File(dir, "demo.properties").toPath(), "# a set\nwho=world\nsite=example\n".getBytes());
    String out = run(File.pathSeparator + dir, "com.meltatra.properties.Properties", "demo");
    assertTrue(out, out.contains("who: world") && out.contains("site: example"));
    // The rewrite drops the comment and writes each entry after a blank line.
    assertEquals("\nwho=world\n\nsite=example\n", new String(Files.readAllBytes(new File(dir, "demo.properties").toPath())));
  }
}
