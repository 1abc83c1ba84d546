/*
 * Drives Mojarra's LifecycleImpl, loaded with LifecycleImplCBP applied, through two requests made
 * of stubbed JSF objects. It checks that a faces-config.xml change replaces the phase listeners
 * after the first phase of the next request. The listeners record each beforePhase in the shared
 * seen list. facesContext serves the config file through getResource, and writeConfig rewrites the
 * file with its time stamp moved forward. The helpers are public and static so other code can call
 * them.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogManager;

import javax.faces.application.Application;
import javax.faces.application.ViewHandler;
import javax.faces.context.ExceptionHandler;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.Flash;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.faces.lifecycle.Lifecycle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.javarebel.agent.ProcessingClassLoader;

/**
 * Also used by the example program (examples/agent-demo).
 */
public class LifecycleImplCBPTest {

  static {
    LogManager.getLogManager().reset(); // Mojarra logs each phase of a request without a view
  }

  /** Which listener saw each phase of a request. */
  public static final List<String> seen = new ArrayList<>();

  public static class First implements PhaseListener {
    /**
     * Records the simple class name and the phase ordinal, so a Second instance shows as "Second
     * 2"; ANY_PHASE makes it fire for every phase.
     */
    public void beforePhase(PhaseEvent event) { seen.add(getClass().getSimpleName() + " " + event.getPhaseId().getOrdinal()); }
    public void afterPhase(PhaseEvent event) { }
    public PhaseId getPhaseId() { return PhaseId.ANY_PHASE; }
  }

  /**
   * Inherits all behaviour and differs only in the name it records.
   */
  public static class Second extends First {
  }

  /**
   * Mojarra's LifecycleImpl, loaded with the processor applied.
   */
  public static Lifecycle newLifecycle() throws Exception {
    String target = "com.sun.faces.lifecycle.LifecycleImpl";
    ClassLoader loader = new ProcessingClassLoader(LifecycleImplCBPTest.class.getClassLoader(), Map.of(target, new LifecycleImplCBP()), "com.sun.faces.");
    return (Lifecycle) loader.loadClass(target).getConstructor().newInstance();
  }

  /**
   * A request's context with no view, whose application serves faces-config.xml from file.
   */
  public static FacesContext facesContext(File facesConfig) throws Exception {
    // Every stub shares this map, so a method of a listed name on any stub returns the listed
    // value; for example, getResource on the external context returns the file's URL.
    Map<String, Object> answers = new HashMap<>();
    answers.put("getResource", facesConfig.toURI().toURL());
    answers.put("getFlash", stub(Flash.class, answers));
    answers.put("getViewHandler", stub(ViewHandler.class, answers));
    answers.put("getExceptionHandler", stub(ExceptionHandler.class, answers));
    answers.put("getExternalContext", stub(ExternalContext.class, answers));
    answers.put("getApplication", stub(Application.class, answers));
    return stub(FacesContext.class, answers);
  }

  /**
   * An instance of the abstract type answering each method by name from answers (maps: a new empty
   * one; booleans: false; else null).
   */
  public static <T> T stub(Class<T> type, Map<String, Object> answers) throws Exception {
    ProxyFactory factory = new ProxyFactory();
    factory.setSuperclass(type);
    // Methods declared by Object are not intercepted, so equals, hashCode and toString keep their
    // usual behaviour.
    factory.setFilter(m -> m.getDeclaringClass() != Object.class);
    return type.cast(factory.create(new Class[0], new Object[0], (self, method, proceed, args) -> {
      Class<?> returns = method.getReturnType();
      // Unlisted methods answer by return type: for example, a method returning Map gives a fresh
      // empty HashMap, a boolean method gives false, and other types give null.
      return answers.containsKey(method.getName()) ? answers.get(method.getName())
          : returns == Map.class ? new HashMap<>() : returns == boolean.class ? false : null;
    }));
  }

  public static void writeConfig(File file, Class<?> listener) throws Exception {
    long previous = file.lastModified();
    Files.writeString(file.toPath(), "<faces-config><lifecycle><phase-listener>" + listener.getName() + "</phase-listener></lifecycle></faces-config>");
    // Moves the time stamp at least 2000 ms past the previous one, so a rewrite within the file
    // system's time resolution still counts as a change. On the first write, previous is 0 because
    // the file did not exist, so max(2000, now) keeps the real time.
    file.setLastModified(Math.max(previous + 2000, file.lastModified()));
  }

  @Test
  void aChangedFacesConfigTakesEffectAfterTheFirstPhase(@TempDir File dir) throws Exception {
    File config = new File(dir, "faces-config.xml");
    writeConfig(config, First.class);
    Lifecycle lifecycle = newLifecycle();
    lifecycle.addPhaseListener(new First()); // as Mojarra does when it reads the configuration at start-up
    FacesContext context = facesContext(config);
    // First request: no stamp was recorded for this lifecycle yet, so reload returns nothing to
    // run and First sees phases 1 to 5.
    lifecycle.execute(context);
    assertEquals(List.of("First 1", "First 2", "First 3", "First 4", "First 5"), seen);

    writeConfig(config, Second.class);
    seen.clear();
    lifecycle.execute(context);
    // Second request: the stamp differs, so the reload runs after phase 1. clearState drops First,
    // Second is added from the file, and Second sees phases 2 to 5.
    assertEquals(List.of("First 1", "Second 2", "Second 3", "Second 4", "Second 5"), seen);
  }

}
