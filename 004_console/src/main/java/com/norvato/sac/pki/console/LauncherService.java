/*
 * Lifecycle contract: start receives the program arguments, then shutdown; both may throw any
 * Throwable.
 */
package com.norvato.sac.pki.console;

public interface LauncherService
{
  public void start(String[] args)
    throws Throwable;
  
  public void shutdown()
    throws Throwable;
}
