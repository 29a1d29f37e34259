/*
 * An AWT window that serves as an iConsole: text printed through it is appended to a TextArea, and
 * println lines carry the calling thread's name as a prefix. On creation it redirects System.out
 * and System.err into itself through an inner OutputStream, so anything written to the standard
 * streams shows up too; close puts the saved streams back and hides the window. Pressing c in the
 * text area clears it.
 */
package webcore;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class ThreadConsole extends Frame implements iConsole
{
  private static final long       serialVersionUID = 1L;
  private TextArea                ta;
  /**
   * Standard streams saved by hookStandards; out being non-null means the streams are currently
   * hooked.
   */
  private PrintStream             out;
  private PrintStream             err;
  /**
   * Guards hooking and unhooking so two threads cannot save or restore the streams at the same
   * time.
   */
  private final Object            hookLock = new Object();
  
  /**
   * Feeds bytes written to the redirected streams into print, which adds no thread prefix, so
   * System.out text keeps its own line breaks.
   */
  private class ThreadConsoleOutputStream extends OutputStream
  {
    public  ThreadConsole mConsole;
    
    public ThreadConsoleOutputStream(ThreadConsole pConsole)
    {
      mConsole = pConsole;
    }
    @Override
    public synchronized void write(int b)
    {
      // A single byte goes through the array path so all text is decoded in one place.
      byte[]  ba = {(byte)b};
      
      write(ba, 0, 1);
    }
    @Override
    public synchronized void write(byte[] b, int off, int len)
    {
      try
      {
        mConsole.print(new String(b, off, len, "UTF-8"));
      }
      catch(UnsupportedEncodingException e)
      {
        // UTF-8 is always available, nothing to do
      }
    }
    /**
     * Empty, so closing the redirecting PrintStream leaves the console usable.
     */
    @Override
    public void close() throws IOException
    {
      // Do nothing
    }
  };

  public ThreadConsole()
  {
    this(500,400);
  }

  /**
   * The window is shown and the standard streams hooked before the key listener is added.
   */
  public ThreadConsole(int width, int height)
  {
    ta = new TextArea();

    setLayout(new BorderLayout());
    add("Center", ta);
    setSize(width, height);
    setVisible(true);

    hookStandards();

    ta.addKeyListener(new KeyListener()
    {
      public void keyPressed(KeyEvent ke)
      {
        // 'c' clears the console, every key is consumed
        switch (ke.getKeyChar())
        {         
          case 'c' : ta.setText("");
        }
        ke.consume();
      }
      
      public void keyReleased(KeyEvent ke)
      {
      }
      
      public void keyTyped(KeyEvent ke)
      {
      }
    });
  }


  public synchronized void println(int i)
  {
    println(""+i);
  }
  public synchronized void println(long l)
  {
    println(""+l);
  }
  public synchronized void println(double d)
  {
    println(""+d);
  }
  public synchronized void println(String s)
  {
    println((Object)s);
  }
  /**
   * Every println overload ends here; o must not be null because toString is called on it. Thread
   * "main" printing "hi" gives "main: hi" and a newline.
   */
  public synchronized void println(Object o)
  {
    showString(Thread.currentThread().getName() +": " + o.toString() + "\n");
  }
  public synchronized void print(int i)
  {
    print(""+i);
  }
  public synchronized void print(long l)
  {
    print(""+l);
  }
  public synchronized void print(double d)
  {
    print(""+d);
  }
  public synchronized void print(String s)
  {
    print((Object)s);
  }
  /**
   * Every print overload ends here, with no prefix and no newline added.
   */
  public synchronized void print(Object o)
  {
    showString(o.toString());
  }
  private void showString(Object o)
  {
    ta.append(o.toString());
  }

  private void closeit()
  {
    unhookStandards();
    setVisible(false);
  }
  
  @Override
  public void close()
  {
    closeit();
  }

  /**
   * A second call while hooked returns early, so the streams saved first are kept. Both out and
   * err are pointed at the same PrintStream.
   */
  public final void hookStandards()
  {
    synchronized(hookLock)
    {
      if(out != null) return;
      out = System.out;
      err = System.err;
      PrintStream dwOut = new PrintStream(new ThreadConsoleOutputStream(this));
      System.setOut(dwOut);
      System.setErr(dwOut);
    }
  }

  /**
   * Restores the saved streams and clears the fields, so a later hookStandards can hook again;
   * does nothing when not hooked.
   */
  public final void unhookStandards()
  {
    synchronized(hookLock)
    {
      if(out == null) return;
      System.setOut(out);
      System.setErr(err);
      out = null;
      err = null;
    }
  }
}
