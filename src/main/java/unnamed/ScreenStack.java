/*
 * Static synchronized stack that drives each Screen's lifecycle through int states. push marks the
 * new screen 1 and calls onCreate, then pauses the previous top as 3. pop, remove and clear pause
 * a state-2 screen before destroying it as state 4. Neither push nor pop resumes anything; only
 * refreshTop moves the top to state 2 and shows it.
 */
package unnamed;

import java.util.Stack;

public class ScreenStack {

    private static Stack stack = new Stack();

    public synchronized static void push(Screen s) {
        
        if (s == null) {
            return;
        }
        
        // The old top is read first so it can be paused after the new screen is created and
        // stacked.
        Screen top = peek();
        s.setState(1);
        s.onCreate();
        stack.push(s);
        
        if (top != null) {
            top.setState(3);
            top.onPause();
        }
    }
    
    public synchronized static Screen pop() {
        if (stack.isEmpty()) {
            return null;
        }
        Screen top = (Screen) stack.pop();
        if (top == null) {
            return null;
        }
        // A shown screen is paused first, so onPause always precedes onDestroy.
        if (top.getState() == 2) {
            // tell it it is bottom
            top.setState(3);
            top.onPause();
        }
        int state = top.getState();
        if (state == 1 || state == 3) {
            // destroy it
            top.setState(4);
            top.onDestroy();
        }
        // pop always returns null; a screen in a state other than 1, 2 or 3 is removed without
        // callbacks.
        top = null;
        // return null since its destroyed
        return top;
    }

    public synchronized static Screen peek() {
        if (stack.isEmpty()) {
            return null;
        }
        return (Screen) stack.peek();
    }
    
    public synchronized static void clear() {
        Screen scr;
        while (!stack.empty()) {
            scr = (Screen) stack.pop();
            // Unlike pop, clear destroys every screen whatever its state.
            if (scr.getState() == 2) {
                scr.setState(3);
                scr.onPause();
            }
            scr.setState(4);
            scr.onDestroy();
            scr = null;
        }
    }
    
    public synchronized static void remove(Screen s) {
        if (s == null) {
            return;
        }
        if (s.getState() == 2) {
            s.setState(3);
            s.onPause();
        }
        int state = s.getState();
        if (state == 1 || state == 3) {
            s.setState(4);
            s.onDestroy();
        }
        // Callbacks run even for a screen that is not on the stack; only its first occurrence is
        // removed.
        stack.removeElement(s);
    }
    
    public synchronized static int size() {
        return stack.size();
    }
    
    public static void refreshTop() {
        Screen top = peek();
        if (top != null) {
            // make it the top screen and show it on the display
            int state = top.getState();
            // A top in any state other than 1 or 3 only gets onShow. A created or paused top
            // becomes 2, is resumed and is shown through the actions handler. onHide follows in
            // both cases.
            if(state != 3 && state != 1) {
                top.onShow();
            } else {
                top.setState(2);
                top.onResume();
                AppContext.getActions().show(top);
            }
            top.onHide();
        }
    }

}
