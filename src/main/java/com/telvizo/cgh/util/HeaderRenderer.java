/*
 * Swing reuses this one renderer component for every header cell. Each call therefore resets the
 * font, colours, border and tool tip from the table header and the look-and-feel before returning
 * itself. The cell value becomes the centred label text.
 */
package com.telvizo.cgh.util;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws a table's column header: the column name in bold, centred, in the header colours.
 */
public class HeaderRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	/** Whether the header shows its column name as a tool tip too. */
	boolean showToolTip = false;

	public HeaderRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// isSelected and hasFocus are passed as false, so the header never takes the selected or
		// focused look of body cells.
		super.getTableCellRendererComponent(table, value, false, false, row, column);
		// Needs a table that has a header. The bold font is derived from the header's current
		// font, so later header font changes carry over.
		setFont(table.getTableHeader().getFont().deriveFont(Font.BOLD));
		setForeground(UIManager.getColor("TableHeader.foreground"));
		setBackground(UIManager.getColor("TableHeader.background"));
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		// The tip is cleared explicitly when tips are off or the value is null; otherwise the
		// reused component would keep the previous column's tip.
		setToolTipText(showToolTip && value != null ? value.toString() : null);
		return this;
	}
}
