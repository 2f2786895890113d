package com.norvato.sac.pki.console;

public abstract interface LauncherService
{
  public abstract void start2(String[] args)
    throws Throwable;
  
  public abstract void shutdown()
    throws Throwable;
}
