package uk.ac.ox.well.t2d.async.sort;

import java.util.Comparator;

/**
 * Interface for smart sorting arrays.
 */
public interface SmartArrayComparator<T> extends Comparator<T> {
    
    // Creates a new array holding the data with the sort index prepended
    public T newSmartArray(CharSequence row, int sortIndex);
    
    // Returns the sort index of the given array
    public int getSmartArrayIndex(T t);
    
    // Returns the data part of the given array
    public String getSmartArrayData(T t);
    
}
