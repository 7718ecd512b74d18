package com.zalnero.android.customisations.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

import java.util.List;

/**
 * A text field that completes several kinds of tokens, each with its own suggestions: a token
 * starts with its symbol (e.g. '@' for places) and ends at its terminator. The suggestions of the
 * token at the cursor are offered.
 */
public class MultiTokenMultiAutocompleteTextView extends MultiAutoCompleteTextView {

	/** the suggestions of one kind of token and how such a token is found */
	public static class tokensuggestions {
		public ListAdapter mAdapter;
		public SymbolTokenizer tmTokenizer;
	}

	/** a token runs from its symbol to the terminator (or the end) */
	public static class SymbolTokenizer implements Tokenizer {

		final char symbol;
		final char terminator;

		public SymbolTokenizer(char symbol, char terminator) {
			this.symbol = symbol;
			this.terminator = terminator;
		}

		/** @return where the token at the cursor starts (after its symbol), or the cursor without one */
		@Override
		public int findTokenStart(CharSequence text, int cursor) {
			int i = cursor;
			while (i > 0 && text.charAt(i - 1) != terminator) {
				i--;
				if (text.charAt(i) == symbol) {
					return i + 1;
				}
			}
			return cursor;
		}

		@Override
		public int findTokenEnd(CharSequence text, int cursor) {
			int i = cursor;
			while (i < text.length() && text.charAt(i) != terminator) {
				i++;
			}
			return i;
		}

		@Override
		public CharSequence terminateToken(CharSequence text) {
			return text + String.valueOf(terminator);
		}

		boolean isInToken(CharSequence text, int cursor) {
			return findTokenStart(text, cursor) != cursor || (cursor > 0 && text.charAt(cursor - 1) == symbol);
		}
	}

	private List<tokensuggestions> suggestions;

	public MultiTokenMultiAutocompleteTextView(Context context) {
		super(context);
	}

	public MultiTokenMultiAutocompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapters(List<tokensuggestions> adapters) {
		this.suggestions = adapters;
		if (!adapters.isEmpty()) {
			use(adapters.get(0));
		}
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				for (tokensuggestions kind : suggestions) {
					if (kind.tmTokenizer.isInToken(s, getSelectionStart())) {
						use(kind);
						return;
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private <T extends ListAdapter & Filterable> void use(tokensuggestions kind) {
		setTokenizer(kind.tmTokenizer);
		@SuppressWarnings("unchecked")
		T adapter = (T) kind.mAdapter;
		setAdapter(adapter);
	}
}
