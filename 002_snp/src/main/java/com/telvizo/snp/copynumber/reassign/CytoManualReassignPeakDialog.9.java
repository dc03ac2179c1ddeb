package com.telvizo.snp.copynumber.reassign;

import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.ui.components.ImageResource;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Dialog for manually reassigning peaks in Cyto data.
 */
public class CytoManualReassignPeakDialog extends CGHDialog {

    private boolean isRecordCheckOutByCurrentUser   = false;
    private boolean isRecordSigendOff  = false;
    private boolean isCytoV1Record = false;
    
    
    class CheckBoxRenderer implements TableCellRenderer {
        JCheckBox box = new JCheckBox();
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            if (value != null) {
                box.setSelected(((Boolean) value).booleanValue());
                box.setHorizontalAlignment(SwingConstants.CENTER);
                // A single JCheckBox paints every cell, so a null value leaves it showing the
                // state of the last cell drawn. Ticks can only be changed while the current user
                // has the record checked out.
                box.setEnabled(isRecordCheckOutByCurrentUser);
                box.setBackground(Color.white);
            }
            return box;
        }
    }
    
    class CheckBoxEditor extends DefaultCellEditor {
        private static final long serialVersionUID = -8084397375511559233L;
        
        protected JCheckBox   checkBox;
        
        public CheckBoxEditor (JCheckBox checkBox) {
            super(checkBox);
            this.checkBox = checkBox;
            this.checkBox.setBackground(Color.white);
            this.checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        }
        
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
            // The value must be a non-null Boolean, or the cast or unboxing throws.
            checkBox.setSelected(((Boolean) value).booleanValue());
            // The same rule as the renderer applies, so the editor can't change a box that the
            // renderer shows as disabled.
            checkBox.setEnabled(isRecordCheckOutByCurrentUser);
            return checkBox;
        }
        
        public Object getCellEditorValue() {
            return Boolean.valueOf(checkBox.isSelected());
        }
        
    }
    

    
    public static final ImageIcon  delIcon         = new ImageIcon(ImageResource.class.getResource("delete.gif")); 
    
    /**
     * A cell renderer that shows a delete button in each row.
     */
    class DeleteButtonRenderer implements TableCellRenderer {
        DeletePanel panel = null;
        //Implements the method in TableCellRenderer interface.
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // A new panel is built on every paint, so each one holds the row it was drawn for.
            panel = new DeletePanel(row);                 
            return panel;
        }
    }
    
    class DeleteButtonEditor extends AbstractCellEditor implements TableCellEditor {
        private static final long serialVersionUID = -8084397375511559233L;
        DeletePanel panel = null;
        //Implements the method in TableCellEditor interface.
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            // The row is fixed when editing starts, and a click deletes that row index.
            panel = new DeletePanel(row);                 
            return panel;
        }
        //Implements the method in CellEditor interface.
        public Object getCellEditorValue() {
            return panel;
        }
    }
    
    class DeletePanel extends JPanel implements ActionListener {
        JButton  deleteBtn = new JButton();
        int row = -1;
        public DeletePanel(int row) {
            this.row = row;
            createPanel();
        }
        
        public void createPanel() {
            setLayout(new GridBagLayout());
        	deleteBtn.setIcon(delIcon);
            
            add(deleteBtn, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));
            deleteBtn.addActionListener(this);
            
            // Deleting is blocked for signed-off records and for Cyto V1 records.
            if (isRecordSigendOff || isCytoV1Record){
            	deleteBtn.setEnabled(false);
            }
            deleteBtn.setFocusable(false);
        }
        
        
        public void actionPerformed(ActionEvent e) {
           deleteButtonClick(row);
        }
    }
    
    
    static class ManualInterval {
		float median;
		int chr;
		int begInd;
		int endInd;
		int begPos;
		int endPos;
		String info;
		/**
		 * markerCount is only used in the label and is not stored.
		 */
		public ManualInterval(int chr, int begInd, int endInd, int begPos, int endPos, String chrInfo, float median, int markerCount) {
		    this.chr = chr;
			this.begInd = begInd;
			this.endInd = endInd;
			this.begPos = begPos;
			this.endPos = endPos;
			this.median = median;
			// The label is built once here, so later changes to the fields do not update
			// toString(). For example, "chr1", 100, 500, 12 markers and 0.5 give "chr1:100-500,
			// #12, Median:0.5".
			this.info = chrInfo+":"+this.begPos+"-"+this.endPos+", #"+markerCount+", Median:"+this.median;
		}
		
		public float getMedian() {
		    return median;
		}
		
		public String toString() {
		    return info;
		}
	}
    
}
