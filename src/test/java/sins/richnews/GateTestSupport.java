package sins.richnews;

import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.Resource;
import gate.Utils;
import gate.creole.Plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.function.ThrowingRunnable;

/** Starts GATE once per test JVM with the project's plug-in folder registered; captures printed output. */
public final class GateTestSupport {

  private static boolean started, annie;

  private GateTestSupport() {}

  public static synchronized void init() throws Exception {
    if (started) return;
    Gate.runInSandbox(true);
    Gate.init();
    Gate.getCreoleRegister().registerPlugin(new Plugin.Directory(new File("src/resources").toURI().toURL()));
    started = true;
  }

  /** Also registers the ANNIE and Tools plug-ins. */
  public static synchronized void initWithAnnie() throws Exception {
    init();
    if (annie) return;
    Gate.getCreoleRegister().registerPlugin(new Plugin.Maven("uk.ac.gate.plugins", "annie", "9.1"));
    Gate.getCreoleRegister().registerPlugin(new Plugin.Maven("uk.ac.gate.plugins", "tools", "9.0.1"));
    annie = true;
  }

  /** A document of that text with ANNIE's Token and Sentence annotations in its default set. */
  public static gate.Document annotated(String text) throws Exception {
    initWithAnnie();
    gate.Document doc = Factory.newDocument(text);
    for (String pr : new String[] {"gate.creole.tokeniser.DefaultTokeniser", "gate.creole.splitter.SentenceSplitter"}) {
      gate.LanguageAnalyser analyser = create(pr);
      analyser.setDocument(doc);
      analyser.execute();
      Factory.deleteResource(analyser);
    }
    return doc;
  }

  /** A JVM of its own, in that folder, on the test classpath, running those arguments. */
  public static ProcessBuilder java(File folder, String... arguments) {
    java.util.List<String> command = new java.util.ArrayList<String>(java.util.List.of(
        System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
    command.addAll(java.util.List.of(arguments));
    return new ProcessBuilder(command).directory(folder).redirectErrorStream(true);
  }

  /** Creates a resource of that class with the given parameter name/value pairs. */
  @SuppressWarnings("unchecked")
  public static <T extends Resource> T create(String className, Object... parameters) throws Exception {
    FeatureMap params = Utils.featureMap(parameters);
    return (T) Factory.createResource(className, params);
  }

  /** Runs a program's main; returns what it printed. */
  public static String printed(ThrowingRunnable main) throws Throwable {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(out));
    try {
      main.run();
    } finally {
      System.setOut(old);
    }
    return out.toString();
  }
}
