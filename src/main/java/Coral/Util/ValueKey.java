/*
 * Wraps a changeable int so it can serve as a map or set key; equality and hash code both depend
 * on that int alone.
 */
package Coral.Util;

public class ValueKey {
    private int value;
    
    public ValueKey(int value) {
     this.value = value;
    }
    
    /**
     * Changing the value of a key already stored in a hash-based collection leaves it filed under
     * its old hash.
     */
    public void setValue(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
    
    public boolean equals(Object object) {
        if (object instanceof ValueKey) {
                   if (((ValueKey)object).getValue() == value) {
                       return true;
                   } else {
                       return false;
                   }
        } else {
            return false;
        }
    }
    
    public int hashCode() {
        return value;
    }
    
}
