/*
 * Shows manual reassignment intervals in a table where each row has its own delete button. The
 * cell renderer and the cell editor both build a new DeletePanel for the row being painted or
 * edited, and clicking its button calls deleteButtonClick with that row index. The two record
 * flags are shared by every panel and disable the buttons when either is set. ManualInterval holds
 * an interval's chromosome, probe indices, positions and median, plus a display string built once.
 * TableHeaderRenderer replaces each header cell with a styled, centred label.
 */
package com.telvizo.snp.copynumber.reassign;
import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.ui.components.ImageResource;
import com.telvizo.cgh.ui.components.UIProperties;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class CytoManualReassignPeakDialog extends CGHDialog
{
	/**
	 * Panels read these flags only when they are built. Since panels are rebuilt on every paint or
	 * edit, a change takes effect at the next repaint.
	 */
	private boolean isRecordSigendOff = false; 
	private boolean isCytoV1Record = false;
    
	// ====================================================================================
	/**
	 * Allows the delete panel to be used as a cell editor.
	 */	
	class DeleteButtonEditor extends AbstractCellEditor implements TableCellEditor
	{
		private static final long serialVersionUID = -8084397375511559233L;
		/**
		 * Set by each getTableCellEditorComponent call and returned by getCellEditorValue, so it
		 * is null until editing first begins.
		 */
		DeletePanel	panel = null;
		
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			// A new panel per edit fixes the row index at the moment editing starts. It is this
			// editor panel, not the renderer's, whose button receives the click.
			panel = new DeletePanel(row);
			return panel;
		}
		
		public Object getCellEditorValue()
		{
			return panel;
		}
	}

	// ====================================================================================
	/**
	 * Allows the delete panel to be used as a cell renderer.
	 */	
	class DeleteButtonRenderer implements TableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// Renderer panels only paint; their listener never fires because renderer components
			// do not receive input.
			return new DeletePanel(row);
		}
	}

	// ====================================================================================
	/**
	 * Panel to contain the "delete" button
	 */	
	class DeletePanel extends JPanel implements ActionListener
	{
		JButton deleteBtn = new JButton(); 
		/**
		 * Stays -1 only until the constructor stores the table row.
		 */
		int row = -1;
		
		public DeletePanel(int row)
		{
			super();
			this.row = row;
			createPanel();
		}
		
		public void createPanel()
		{
			setLayout(new GridBagLayout());
			deleteBtn.setIcon(delIcon);
			add(deleteBtn, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, 
    				GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));
			
			deleteBtn.addActionListener(this);
			// Either flag alone is enough to disable the button.
			if (isRecordSigendOff || isCytoV1Record)
				deleteBtn.setEnabled(false);
	        deleteBtn.setFocusable(false);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// The stored row is the index JTable passed in when the panel was created.
			deleteButtonClick(row);
		}
	}
	
	// ====================================================================================
	public static final ImageIcon delIcon = new ImageIcon(ImageResource.class.getResource("delete.gif"));
    private JTable table = null;

	// ====================================================================================
    /**
     * model to represent manual interval (reassignment)
     */
    static class ManualInterval
    {
    	/**
    	 * For example, chrom_info "chr1", begPo 100, endPo 500, nbrProbes 12 and median 0.5 give
    	 * "chr1:100-500, #12, Median:0.5". chrom_info and nbrProbes feed only this text and are
    	 * not kept.
    	 */
    	public ManualInterval(int chrom, int begPoInd, int endPoInd, int begPo, int endPo, String chrom_info, float median, int nbrProbes)
    	{
    		chr = chrom;
    		begInd = begPoInd;
    		endInd = endPoInd;
    		begPos = begPo;
    		endPos = endPo;
    		this.median = median;
    		info = chrom_info+":"+begPos+"-"+endPos+", #"+nbrProbes+", Median:"+median;
    	}
    	int chr;
    	int begInd;
    	int endInd;
    	int begPos;
    	int endPos;
    	String info;
    	float median;
    	public float getMedian()
    	{
    		return median;
    	}
    	
    	/**
    	 * Returns the text built in the constructor, so later changes to the fields do not alter
    	 * it.
    	 */
    	public String toString()
    	{
    		return info;
    	}
    }
    
    // ====================================================================================
    /**
     * Used to style the table header 
     */
    public class TableHeaderRenderer extends DefaultTableCellRenderer
	{
        private static final long serialVersionUID = 1L;
        public Dimension dimension = new Dimension(100, 25);
        public Dimension minDimension = new Dimension(25, 25);

        public Component getTableCellRendererComponent(JTable tbl, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
		    // The styled label below is returned instead of this renderer. Header values must be
		    // non-null because toString is called on them.
		    super.getTableCellRendererComponent(tbl, value, isSelected, hasFocus, row, column);
		    return getLabelHeader(value.toString());
		}
		
		/**
		 * Returns the read-only label in the Table Header row
		 * 
		 * @param title Name of header
		 * @return the styled header label
		 */
		public JLabel getLabelHeader(String title)
		{
			JLabel jLbl = new JLabel(title);
			UIProperties.setProperties(jLbl, UIProperties.LABELSTYLE.TABLEHEADER);
			
			jLbl.setPreferredSize(dimension);
			// This overrides the preferred size set just before, so the label prefers 25 by 25 and
			// the dimension field has no lasting effect here.
			jLbl.setPreferredSize(minDimension);
			jLbl.setHorizontalAlignment(SwingConstants.CENTER);
			jLbl.setVerticalAlignment(SwingConstants.CENTER);
			jLbl.setForeground(Color.BLUE.darker());
			return jLbl;
		}
	}
}
