package com.zalnero.android.views.map.helpers;

import java.util.ListIterator;

/**
 * A list iterator that hands out each element of another list iterator transformed by a function.
 * It reads only; changes throw UnsupportedOperationException.
 */
public class TransformedListIterator<F, T> implements ListIterator<T> {

	/** turns an element of the source into an element of the view */
	public interface Function<F, T> {
		T apply(F from);
	}

	private final ListIterator<? extends F> source;
	private final Function<? super F, ? extends T> function;

	public TransformedListIterator(ListIterator<? extends F> source, Function<? super F, ? extends T> function) {
		this.source = source;
		this.function = function;
	}

	@Override
	public boolean hasNext() {
		return source.hasNext();
	}

	@Override
	public T next() {
		return function.apply(source.next());
	}

	@Override
	public boolean hasPrevious() {
		return source.hasPrevious();
	}

	@Override
	public T previous() {
		return function.apply(source.previous());
	}

	@Override
	public int nextIndex() {
		return source.nextIndex();
	}

	@Override
	public int previousIndex() {
		return source.previousIndex();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void set(T element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void add(T element) {
		throw new UnsupportedOperationException();
	}
}
