package webcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs in a JVM of its own (surefire does not reuse forks): the console is chosen by the first codegen.
 * Needs a display (xvfb-run -a where there is none).
 */
public class ThreadConsoleTest
{
  @Test
  public void consoleShowsTheLogAndHandsTheStreamsBack() throws Exception
  {
    // Saved before the console exists, because opening it redirects System.out and close must hand
    // this same stream back.
    PrintStream lout = System.out;
    // Must be set before the first codegen, which is what chooses the console.
    codegen.smOpenConsole = true;
    new codegen();
    ThreadConsole lconsole = (ThreadConsole) codegen.mConsole;
    TextArea ltext = (TextArea) lconsole.getComponent(0);

    codegen.mConsole.println("logged through codegen");
    System.out.println("printed to System.out");
    String lshown = ltext.getText();
    assertTrue(lshown, lshown.contains(Thread.currentThread().getName() + ": Web Core Loaded\n"));
    assertTrue(lshown, lshown.contains(Thread.currentThread().getName() + ": logged through codegen\n"));
    assertTrue(lshown, lshown.contains("printed to System.out"));

    // Pressing c in the text area clears the log.
    ltext.dispatchEvent(new KeyEvent(ltext, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_C, 'c'));
    assertEquals("", ltext.getText());

    lconsole.close();
    assertSame(lout, System.out);
  }
}
