// Stand-in for IBM Host Access Class Library's com.ibm.eNetwork.ECL.ECLPS (the presentation space: the
// screen, the cursor, keys, screen events). The screen is the one of the session's scripted host; screen
// events go to the listeners on a thread of their own, as the library delivers them.
package com.ibm.eNetwork.ECL;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.ibm.eNetwork.ECL.event.ECLPSEvent;
import com.ibm.eNetwork.ECL.event.ECLPSListener;

public class ECLPS {

    private final ScriptedHost host;
    private final List<ECLPSListener> listeners = new CopyOnWriteArrayList<ECLPSListener>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ECLPS-events");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean connected = true;

    ECLPS(ScriptedHost host) {
        this.host = host;
    }

    boolean isConnected() {
        return connected;
    }

    void stop() {
        connected = false;
        events.shutdown();
        for (ECLPSListener l : listeners) l.PSNotifyStop(this, 0);
    }

    public int GetSizeRows() {
        return host.rows;
    }

    public int GetSizeCols() {
        return host.cols;
    }

    public int GetSize() {
        return host.rows * host.cols;
    }

    /** 1-based position of the text (direction 1 from the start, 2 from the end), 0 when absent. */
    public synchronized int SearchText(String text, int direction) {
        String screen = host.screen();
        int i = direction == 2 ? screen.lastIndexOf(text) : screen.indexOf(text);
        return i < 0 ? 0 : i + 1;
    }

    public synchronized int GetCursorPos() {
        return host.cursor + 1;
    }

    public synchronized void SetCursorPos(int pos) throws ECLErr {
        if (pos < 1 || pos > GetSize()) throw new ECLErr("Cursor position " + pos + " is off the screen.");
        host.cursor = pos - 1;
    }

    public int GetString(char[] buffer, int bufferLength) throws ECLErr {
        return GetString(buffer, bufferLength, 1, GetSize());
    }

    /** Copies up to length characters of the screen from the 1-based position start; returns how many. */
    public synchronized int GetString(char[] buffer, int bufferLength, int start, int length) throws ECLErr {
        if (start < 1 || start > GetSize()) throw new ECLErr("Position " + start + " is off the screen.");
        String screen = host.screen();
        int n = Math.min(Math.min(length, bufferLength), Math.min(buffer.length, screen.length() - start + 1));
        screen.getChars(start - 1, start - 1 + n, buffer, 0);
        return n;
    }

    /** Text is typed at the cursor; [clear] and [enter] are the keys the host understands. */
    public void SendKeys(String keys) throws ECLErr {
        if (!connected) throw new ECLErr("The session is not connected.");
        synchronized (this) {
            int i = 0;
            while (i < keys.length()) {
                if (keys.charAt(i) == '[') {
                    int end = keys.indexOf(']', i);
                    String key = end < 0 ? keys.substring(i) : keys.substring(i, end + 1);
                    if (key.equalsIgnoreCase("[clear]")) host.clear();
                    else if (key.equalsIgnoreCase("[enter]")) host.enter();
                    else throw new ECLErr("Unsupported key " + key);
                    i += key.length();
                } else {
                    int end = keys.indexOf('[', i);
                    if (end < 0) end = keys.length();
                    host.type(keys.substring(i, end));
                    i = end;
                }
            }
        }
        events.submit(() -> {
            for (ECLPSListener l : listeners) l.PSNotifyEvent(new ECLPSEvent(this, 1));
        });
    }

    public void RegisterPSEvent(ECLPSListener listener, int type) {
        listeners.add(listener);
    }

    public void UnregisterPSEvent(ECLPSListener listener) {
        listeners.remove(listener);
    }
}
