package webcore;

/**
 * A class loader that defines classes from bytes its subclasses find,
 * leaving every class they do not find to the parent class loader.
 */
public abstract class MultiClassLoader extends ClassLoader
{
  protected MultiClassLoader(ClassLoader pParent)
  {
    // A null parent means this class's own loader, not the bootstrap loader that super(null) would
    // give.
    super(pParent != null ? pParent : MultiClassLoader.class.getClassLoader());
  }

  /**
   * @return the bytes of the class, or null when this loader has none for it
   */
  protected abstract byte[] loadClassBytes(String pClassName);

  @Override
  protected Class<?> findClass(String pClassName) throws ClassNotFoundException
  {
    // Reached only after the parent failed, through ClassLoader's parent-first loadClass.
    byte[] lbytes = loadClassBytes(pClassName);
    if (lbytes == null)
    {
      throw new ClassNotFoundException(pClassName);
    }
    if (codegen.smClassLoaderLogging)
    {
      codegen.mConsole.println("MultiClassLoader: loaded " + pClassName);
    }
    return defineClass(pClassName, lbytes, 0, lbytes.length);
  }
}
