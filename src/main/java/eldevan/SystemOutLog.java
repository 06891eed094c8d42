/*
 * Implements Log by printing every message to standard output, whatever its level. Each level
 * method forwards to one of two private print helpers. The variants that take a Throwable append "
 * - " and the throwable's string form, so no stack trace is written. Every level check returns
 * true, so callers that guard message building never skip it.
 */
package eldevan;

public class SystemOutLog implements Log
{
    public SystemOutLog()
    {
    }
    
    @Override
    public void trace(Object message)
    {
        print(message);
    }
    
    @Override
    public void trace(Object message, Throwable t)
    {
        print(message, t);
    }
    
    @Override
    public void debug(Object message)
    {
        print(message);
    }
    
    @Override
    public void debug(Object message, Throwable t)
    {
        print(message, t);
    }
    
    @Override
    public void info(Object message)
    {
        print(message);
    }
    
    @Override
    public void info(Object message, Throwable t)
    {
        print(message, t);
    }
    
    @Override
    public void warn(Object message)
    {
        print(message);
    }
    
    @Override
    public void warn(Object message, Throwable t)
    {
        print(message, t);
    }
    
    @Override
    public void error(Object message)
    {
        print(message);
    }
    
    @Override
    public void error(Object message, Throwable t)
    {
        print(message, t);
    }
    
    @Override
    public void fatal(Object message)
    {
        print(message);
    }
    
    @Override
    public void fatal(Object message, Throwable t)
    {
        print(message, t);
    }
    
    /**
     * Like the other level checks, this is hard-wired to true; no configuration can turn a level
     * off.
     */
    @Override
    public boolean isTraceEnabled()
    {
        return true;
    }
    
    @Override
    public boolean isDebugEnabled()
    {
        return true;
    }
    
    @Override
    public boolean isInfoEnabled()
    {
        return true;
    }
    
    @Override
    public boolean isWarnEnabled()
    {
        return true;
    }
    
    @Override
    public boolean isErrorEnabled()
    {
        return true;
    }
    
    @Override
    public boolean isFatalEnabled()
    {
        return true;
    }
    
    private void print(Object message)
    {
        // println(Object) prints "null" for a null message instead of throwing.
        System.out.println(message);
    }
    
    private void print(Object message, Throwable t)
    {
        // For example, message "failed" with new IOException("x") prints "failed -
        // java.io.IOException: x".
        print(message + " - " + t);
    }
    
}
