package webcore;

/**
 * The console used when no log window is wanted: it shows nothing.
 */
public class NullConsole implements iConsole
{
  /**
   * Every method drops its argument, and close can be called any number of times.
   */
  public void println(int msg) {}
  public void println(long msg) {}
  public void println(double msg) {}
  public void println(String msg) {}
  public void println(Object msg) {}

  public void print(int msg) {}
  public void print(long msg) {}
  public void print(double msg) {}
  public void print(String msg) {}
  public void print(Object msg) {}

  public void close() {}
}
