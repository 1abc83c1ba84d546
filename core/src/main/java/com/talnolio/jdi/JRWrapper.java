package com.talnolio.jdi;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.spi.Connection;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.StepRequest;
import com.talnolio.jdi.exceptionfilter.StaticNotifier;
import com.talnolio.jdi.exceptionfilter.StaticNotifier.Event;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.VMConnectionController;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jdi.internal.VirtualMachineImpl;
import org.eclipse.jdi.internal.VirtualMachineManagerImpl;

/**
 * Puts the debugger integration between the IDE's debugger and its targets. The manager that wrap
 * returns hands out, through every connector (launching, attaching, listening), targets that are
 * JRVirtualMachines: steps pass over the agent's classes and exceptions thrown there do not suspend
 * the target, as the Configuration says. StaticNotifier's listeners hear ATTACHED for each target,
 * or CANT_ATTACH when the integration cannot take one on; that target is then debugged as it is.
 * <p>
 * The IDE's JDI casts its manager and targets to its own classes, so they are subclasses of those
 * rather than delegating wrappers; the rest of their behaviour is the IDE's.
 */
public class JRWrapper {

  /** The agent's classes, as a class filter pattern. */
  static final String REBEL_CODE = "org.zeroturnaround.javarebel.*";

  /**
   * The manager to put in place of vmm. A manager other than the IDE's own JDI comes back as it is.
   */
  public static Object wrap(VirtualMachineManager vmm) {
    if (!(vmm instanceof VirtualMachineManagerImpl) || vmm instanceof Manager) {
      return vmm;
    }
    Manager manager = new Manager();
    manager.connectedVirtualMachines().addAll(vmm.connectedVirtualMachines());
    return manager;
  }

  static void log(String message, Throwable t) {
    try {
      Configuration.getInstance().getLoggerFactory().getLogger(JRWrapper.class.getName()).log(message, t);
    } catch (RuntimeException e) {
      // a failing log never reaches the debugger
    }
  }

  /**
   * The IDE's connectors create their targets through the manager that org.eclipse.jdi.Bootstrap
   * holds, so every target comes from here.
   */
  static class Manager extends VirtualMachineManagerImpl {

    @Override
    public VirtualMachine createVirtualMachine(Connection connection) throws IOException {
      Target$$ vm = new Target$$(connection);
      vm.attach();
      return vm;
    }

    @Override
    public VirtualMachine createVirtualMachine(Connection connection, Process process) throws IOException {
      VirtualMachineImpl vm = (VirtualMachineImpl) createVirtualMachine(connection);
      vm.setLaunchedProcess(process);
      return vm;
    }
  }

  /**
   * A target with the integration. The "$$" in the class name marks wrapped targets for the HotSwap
   * patch of the debug plug-in.
   */
  static class Target$$ extends VirtualMachineImpl implements JRVirtualMachine {

    private volatile boolean on;
    private volatile EventRequestManager requests;

    Target$$(Connection connection) {
      super(connection);
    }

    void attach() {
      try {
        Configuration configuration = Configuration.getInstance();
        requests = filtering(super.eventRequestManager());
        log(configuration.ideIdentification() + " debugger attached to " + name() + " " + version(), null);
        VMConnectionController controller = configuration.getVMConnectionController();
        if (controller != null) {
          controller.connected(this);
        }
        on = true;
      } catch (RuntimeException e) {
        turnOff(e);
        return;
      }
      StaticNotifier.notify(Event.ATTACHED, this);
    }

    /**
     * Leaves the target to the IDE's debugger alone from now on.
     */
    void turnOff(Throwable t) {
      on = false;
      log("Debugger integration is off for this target", t);
      StaticNotifier.notify(Event.CANT_ATTACH, this, t);
    }

    @Override
    public EventRequestManager eventRequestManager() {
      return requests != null ? requests : super.eventRequestManager();
    }

    public boolean isGriffin() {
      String agentPackage = REBEL_CODE.substring(0, REBEL_CODE.length() - 1);
      for (ReferenceType type : allClasses()) {
        if (type.name().startsWith(agentPackage)) {
          return true;
        }
      }
      return false;
    }

    /**
     * The target's request manager, with step and exception requests kept out of the agent's
     * classes while the integration is on.
     */
    private EventRequestManager filtering(final EventRequestManager real) {
      Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
      for (Class<?> c = real.getClass(); c != null; c = c.getSuperclass()) {
        interfaces.addAll(Arrays.asList(c.getInterfaces()));
      }
      return (EventRequestManager) Proxy.newProxyInstance(real.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]), (proxy, method, args) -> {
        Object result;
        try {
          result = method.invoke(real, args);
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
        if (on) {
          try {
            Configuration configuration = Configuration.getInstance();
            if (result instanceof StepRequest && configuration.preventSteppingToRebelCode()) {
              ((StepRequest) result).addClassExclusionFilter(REBEL_CODE);
            } else if (result instanceof ExceptionRequest && configuration.filterRebelExceptions()) {
              ((ExceptionRequest) result).addClassExclusionFilter(REBEL_CODE);
            }
          } catch (RuntimeException e) {
            turnOff(e);
          }
        }
        return result;
      });
    }
  }

}
