package com.zalnero.android.views.map.helpers;

import java.util.AbstractList;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * A view of a list whose elements are transformed by a function each time they are read, so it
 * always shows the source's current content. Clearing it clears the source.
 */
public class TransformingRandomAccessList<F, T> extends AbstractList<T> implements RandomAccess {

	private final List<F> source;
	private final TransformedListIterator.Function<? super F, ? extends T> function;

	public TransformingRandomAccessList(List<F> source, TransformedListIterator.Function<? super F, ? extends T> function) {
		this.source = source;
		this.function = function;
	}

	@Override
	public T get(int index) {
		return function.apply(source.get(index));
	}

	@Override
	public int size() {
		return source.size();
	}

	@Override
	public void clear() {
		source.clear();
	}

	@Override
	public ListIterator<T> listIterator(int index) {
		return new TransformedListIterator<F, T>(source.listIterator(index), function);
	}
}
