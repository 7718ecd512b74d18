/*
 * Presents several lists as one sequence indexed by position. Each list is a segment, and the
 * segments follow one another in array order. A parallel flag array shows or hides whole segments.
 * size, get, contains and isEmpty look only at lists whose flag is set, and they read the
 * underlying lists on every call, so changes to those lists or to the flags take effect at once.
 * Iterators work through get and size, so an iterator created before a flag change sees shifted
 * positions afterwards.
 */
package com.zalnero.android.views.map.helpers;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

/**
 *  Custom-made list implementation that allows to zip n lists into one list.
 *
 * @param <T> type
 */
public class ImmutableMultiListWrapper<T> extends AbstractList<T> implements RandomAccess, Serializable {
    private static final long serialVersionUID = 0x0;
			
	/**
	 * Holds the caller's array itself, so replacing an element of that array later changes what
	 * this list shows.
	 */
	final List<T>[] activeLists;
	/**
	 * One flag per list, the same length as activeLists, and every flag starts as true.
	 */
	final boolean[] active; 
	
	public ImmutableMultiListWrapper(List<T>[] fromLists){
		this.activeLists = fromLists;
		this.active = new boolean[fromLists.length];
		
		for(int i = 0; i<this.active.length;i++){
			this.active[i] = true;
		}
		
		
	}	
	
	/**
	 * @param index of active list
	 * @param active state
	 */
	public void setListActive(int index, boolean active){
		// index must lie in 0..activeLists.length-1, or the array access throws. Flipping a flag
		// changes size() and the position of every element in later lists.
		this.active[index] = active;
	}
	
    @Override
    public void clear() {
        // Clears every underlying list, including those currently marked inactive.
        for (List<T> list:activeLists) {
            list.clear();
        }
    }
    
    public T get(int index) {

    	// Walks the segments in order and subtracts each active segment's size until the index
    	// falls inside one. Example: active lists of sizes 3 and 4 with an inactive size-2 list
    	// between them, get(5): 5 is past the first list (0-2) and becomes 2, the inactive list is
    	// skipped, and the third list's element 2 is returned.
    	for(int i = 0; i < this.activeLists.length;i++){
    		
    		if(!active[i] || activeLists[i].size() == 0){
    			continue;
    		}
    		
    		int currentmaxindex = activeLists[i].size();
    		if(currentmaxindex - 1 >= index){
    			return this.activeLists[i].get(index); // found!!!
    		}
    		index -= currentmaxindex;
    	}
    	
    	// Reached when the index is at least the total size of the active lists.
    	throw new IndexOutOfBoundsException();
    }

    public boolean contains(Object o) {
    	for(int i = 0; i < this.activeLists.length;i++){
    		if(!active[i]){
    			continue;
    		}
    		
    		if(this.activeLists[i].contains(o)){
    			return true;
    		}
    	}
    	
		return false;
    }

    public Iterator<T> iterator() {
        return listIterator();
    }

    public ListIterator<T> listIterator(int index) {
        return new ListIter(index);
    }

    public boolean isEmpty() {
    	
    	for(int i = 0; i < this.activeLists.length;i++){
    		if(!active[i]){
    			continue;
    		}
    		
    		if(!this.activeLists[i].isEmpty()){
    			return false;
    		}
    	}
    	
    	return true;
    }

    public T remove(int index) {
        throw new UnsupportedOperationException();
    }
    
    public int size() {
        int size = 0;
        for (int i = 0; i < this.activeLists.length;i++) {
        	if(this.active[i]){
        		size += this.activeLists[i].size();
        	}
        }
        
        return size;
    }
    
    
    /**
     * Walks forward from 0 or backward from the last element, and reads size() again on every
     * check.
     */
    class Iter implements Iterator<T> {
        boolean forward;

        int index;
        int remove;

        public Iter(boolean forward) {
            this.forward = forward;

            if (forward)
                index = 0;
            else
                index = size() - 1;

            this.remove = -1;
        }

        public boolean hasNext() {
            return forward ? (index != size()) : (index != -1);
        }

        public T next() {
            if ((forward && index >= size()) || (!forward && index < 0))
                throw new NoSuchElementException();
            T elem = get(index);
            remove = index;
            if (forward)
                ++index;
            else
                --index;
            return elem;
        }

        public void remove() {
        }
    }

    public class ListIter implements ListIterator<T> {
        /**
         * index is the cursor position in front of the next element. remove holds the index last
         * returned by next or previous, or -1 when there is none, which set and remove check for.
         */
        int index;
        int remove;

        public ListIter(int index) {
            this.index = index;
            this.remove = -1;
        }

        public boolean hasNext() {
            return index < size();
        }

        public boolean hasPrevious() {
            return index > 0;
        }

        public T next() {
            if (index >= size())
                throw new NoSuchElementException();
            T elem = get(index);
            remove = index;
            ++index;
            return elem;
        }

        public int nextIndex() {
            return index;
        }

        public T previous() {
            if (index <= 0)
                throw new NoSuchElementException();
            --index;
            T elem = get(index);
            remove = index;
            return elem;
        }

        public int previousIndex() {
            return index - 1;
        }

        public void remove() {
            if (this.remove == -1)
                throw new IllegalStateException("No current element to remove");
            ImmutableMultiListWrapper.this.remove(remove);
            // Keeps the cursor on the same following element when the removed element lay before
            // it.
            if (index > remove)
                --index;
            remove = -1;
        }

        public void set(T e) {
            if (this.remove == -1)
                throw new IllegalStateException("No current element to set");
            ImmutableMultiListWrapper.this.set(remove, e);
        }

        public void add(T e) {
            ImmutableMultiListWrapper.this.add(index, e);
            ++index;
            remove = -1;
        }
    }
}
