/*
 * A text field whose document filter lets through only edits that leave the whole text as digits
 * with at most one decimal point. Any other edit is dropped without a message.
 */
package com.telvizo.cgh.ui.components;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that takes only a number: digits with at most one decimal point. Edits that
 * would give anything else are refused.
 */
public class NumericTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	/**
	 * @param columns
	 *            the width of the field in characters
	 */
	public NumericTextField(int columns) {
		super(columns);
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
					throws BadLocationException {
				// Plain inserts go through replace with a length of zero, so all added text passes
				// the same single check.
				replace(fb, offset, 0, text, attr);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
					throws BadLocationException {
				String current = fb.getDocument().getText(0, fb.getDocument().getLength());
				// Builds the text as it would be after the edit, so the whole result is checked
				// rather than just the added part.
				String result = current.substring(0, offset) + (text == null ? "" : text)
						+ current.substring(offset + length);
				// The pattern accepts "", ".", "12.", ".5" and "3.14", and rejects "-1", "1e5" and
				// "1.2.3". Deletions do not pass through here, but removing characters from a text
				// that matches always leaves a text that matches.
				if (result.matches("\\d*(\\.\\d*)?")) {
					fb.replace(offset, length, text, attrs);
				}
			}
		});
	}
}
