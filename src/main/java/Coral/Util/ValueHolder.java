/*
 * Abstract base holding a single int, starting at zero, read and changed through its getter and
 * setter.
 */
package Coral.Util;

public abstract class ValueHolder {
    protected int value = 0;
    
    public ValueHolder() {
    }
    
    /**
    * Get Value of valueheld
    */
    public int getValue() {
        return value;
    }
    
    public void setValue(int value) {
        this.value = value;
    }

}
