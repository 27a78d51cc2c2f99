/*
 * Keeps objects in a growable array in insertion order. add appends and grows the backing array
 * when it is full. Removal shifts later elements down one slot and nulls the freed tail slot so
 * the list holds no stale reference. clear nulls every used slot. get reads the backing array
 * directly, so an index at or past size but inside capacity returns null instead of failing.
 */
package Coral.Util;

public class ObjectList {
    private Object[] elements;
    private int numElements;
    /**
     * Extra slots added on each grow; the default constructor uses 32.
     */
    private int growBy;
    
    public ObjectList() {
        this(32, 32);
    }
    
    public ObjectList(int initialCapacity, int growBy) {
        this.elements = new Object[initialCapacity];
        this.growBy = growBy;
    }

    public int size() {
        return numElements;
    }
    
    public Object get(int index) {
        return this.elements[index];
    }
    
    /**
     * Shifts every later element left by one; for example, removing index 1 of [a,b,c] leaves
     * [a,c] with size 2.
     */
    public Object removeAt(int index) {
        Object removing = elements[index];
        
        for (int i=index+1; i < numElements; i++) {
            elements[i-1] = elements[i];
        }
        
        elements[--numElements] = null;
        
        return removing;
    }
    
    /**
     * Removes only the first element for which equals matches, searching from the front. Returns
     * false and changes nothing when none matches.
     */
    public boolean remove(Object o) {
        int removeIndex = -1;
        
        for (int i=0; i < numElements; i++) {
            if (elements[i].equals(o)) {
                removeIndex = i;
                break;
            }
        }
        
        if (removeIndex == -1) {
            return false;
        }
        
        for (int i=removeIndex+1; i < numElements; i++) {
            elements[i-1] = elements[i];
        }
        
        elements[--numElements] = null;
        
        return true;
    }
    
    public void clear() {
        for (int i=0; i < numElements; i++) {
            elements[i] = null;
        }
        
        numElements = 0;
    }
    
    public void add(Object o) {
        if (numElements >= elements.length) {
            grow();
        }
        
        elements[numElements++] = o;
    }
    
    /**
     * Grows by growBy. If growBy is 0, it still grows by one slot, so add can always
     * store.
     */
    private void grow() {
        int newSize = elements.length;
        newSize += growBy;
        if (newSize == elements.length) {
            newSize++;
        }
        
        Object[] newElements = new Object[newSize];
        // Copies only the used slots; the rest of the new array starts null.
        System.arraycopy(elements, 0, newElements, 0, numElements);
        
        elements = newElements;
    }
}
