/*
 * Mirrors each remoting log message to the remoting console before passing it to the base logger.
 * Info is echoed as plain output and debug goes to the console's debug stream.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import com.talnolio.jrebel.remoting.log.Logger;

import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;

public class RemotingLogger extends Logger {

    @Override
    public void info(String msg) {
        RemotingConsole.echo(msg);
        super.info(msg);
    }

    @Override
    public void debug(String msg) {
        RemotingConsole.debug(msg);
        super.debug(msg);
    }

    @Override
    public void warn(String msg) {
        // The console has no warning level, so warnings are shown as errors.
        RemotingConsole.error(msg);
        super.warn(msg);
    }

    @Override
    public void error(String msg) {
        RemotingConsole.error(msg);
        super.error(msg);
    }

    @Override
    public void error(Throwable t) {
        RemotingConsole.error(t);
        super.error(t);
    }

}
