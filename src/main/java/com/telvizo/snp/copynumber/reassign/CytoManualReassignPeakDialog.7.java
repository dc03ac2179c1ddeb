/*
 * Backs a dialog for manually reassigning copy-number (CN) values of detected peaks. CNTableModel
 * shows a ManualReassignPeaks object as a seven-column table and checks each user edit. When an
 * edit passes, setValueAt writes the new CN into the peak list, locks that peak, appends an audit
 * entry to tempAuditLog and switches the Recalculate, Reset and Accept buttons. Dialog fields such
 * as isRecordCheckOutByCurrentUser, isRecordSigendOff and isCytoV1Record decide which cells can be
 * edited. The model also writes set2Diploid, set2Triploid and onePeakHeight, which are shared
 * dialog state. QCMetricsTableModel holds arrays of metric names, values, in-range flags and
 * preferred ranges.
 */
package com.telvizo.snp.copynumber.reassign;
import com.telvizo.cgh.application.framework.CGHDialog;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.components.CGHJOptionPane;
import com.telvizo.cgh.util.CGHUtil;
import com.telvizo.snp.copynumber.CNAssignerCancer;
import com.telvizo.snp.copynumber.IAssigner;
import com.telvizo.snp.misc.SNPConfig;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * The inner CNTableModel is non-static, so it reads and writes the fields below directly rather
 * than through parameters.
 */
public class CytoManualReassignPeakDialog extends CGHDialog {

    private com.telvizo.cgh.dal.entity.Record record = null;

    /**
     * These three flags are read by isCellEditable on every edit attempt, so they must be set
     * before the table is shown for their rules to apply.
     */
    private boolean isRecordCheckOutByCurrentUser = false;
    private boolean isRecordSigendOff = false;
    private boolean isCytoV1Record = false;

    /**
     * setValueAt calls setEnabled on the Recalculate, Reset and Accept buttons after a CN change,
     * so they must be created before any CN cell is edited.
     */
    private JButton btnReset;
    private JButton btnAccept;
    private JButton btnRecalculate;

    /**
     * Together these choose the branch of CN validation in setValueAt: single peak still present,
     * single peak deleted, or the general case.
     */
    private boolean onePeakCondition = false;
    private boolean onePeakDeleted = false;

    /**
     * Both start false. Every assignment in the shown model sets one and then sets the other to
     * its negation, so after the first assignment they are always opposites.
     */
    private boolean set2Diploid = false;
    private boolean set2Triploid = false;
    /**
     * Written by changeOnDeletedOnePeak with the height of the first peak whose CN is 2, 3 or 4.
     */
    private float onePeakHeight = 0.0f;

    /**
     * Read once, when the dialog is constructed. If it is false, isCellEditable rejects every
     * cell.
     */
    private boolean isCytoEnabled = CGHUtil.isEnabled_CytoGenomics();

    /**
     * One entry is added per accepted CN change or lock toggle. Nothing shown here clears the
     * list.
     */
    ArrayList<String> tempAuditLog = new ArrayList<String>();

    /**
     * A value of -1 lets any row fall under the one-peak rules in setValueAt. Any other value
     * limits those rules to that row only.
     */
    int cn2peakindex = -1;

    /**
     * Table model for the peak table: height, width, log ratio, CN and lock
     * state of each peak
     */
    private class CNTableModel extends DefaultTableModel {
        private static final long serialVersionUID = -4023064524667634741L;
        ManualReassignPeaks peaks = null;
        private final String _COLUMN_SR_NO = CGHMessages.getMessage(80473);
        private final String _COLUMN_LOCK = CGHMessages.getMessage(81050);
        private final String _COLUMN_HEIGHT = CGHMessages.getMessage(81051);
        private final String _COLUMN_WIDTH = CGHMessages.getMessage(81052);
        private final String _COLUMN_LR = CGHMessages.getMessage(31997);
        private final String _COLUMN_CN = CGHMessages.getMessage(81041);
        private final String _COLUMN_DELETE = CGHMessages.getMessage(5012);

        public static final int SR_NO_COLUMN_INDEX = 0;
        public static final int PEAK_HEIGHT_COLUMN_INDEX = 1;
        public static final int PEAK_WIDTH_COLUMN_INDEX = 2;
        public static final int PEAK_LR_COLUMN_INDEX = 3;
        public static final int PEAK_CN_COLUMN_INDEX = 4;
        public static final int LOKED_PEAK_COLUMN_INDEX = 5;
        public static final int PEAK_DELETE_COLUMN_INDEX = 6;

        public static final int TOTAL_COLUMNS = 7;
        /**
         * Set up in the constructor with no fraction digits and no grouping, so CN 3.0 prints as
         * "3" and 2.6 prints as "3". Locale.ENGLISH keeps the output independent of the user's
         * default locale.
         */
        private NumberFormat numfor = NumberFormat.getInstance(Locale.ENGLISH);

        public CNTableModel(ManualReassignPeaks peaks) {
            this.peaks = peaks;
            numfor.setMaximumFractionDigits(0);
            numfor.setMinimumFractionDigits(0);
            numfor.setGroupingUsed(false);
        }

        @Override
        public int getColumnCount() {
            return TOTAL_COLUMNS;
        }

        @Override
        public Class getColumnClass(int columnIndex) {
            // The log-ratio and CN columns report Float. All other columns fall back to the
            // inherited Object class.
            if (columnIndex == PEAK_LR_COLUMN_INDEX || columnIndex == PEAK_CN_COLUMN_INDEX)
                return Float.class;
            return super.getColumnClass(columnIndex);
        }

        @Override
        public int getRowCount() {
            // With no peaks set, the table is empty instead of throwing.
            if (peaks == null)
                return 0;
            return peaks.length();
        }

        public String getColumnName(int column) {
            // An unknown column index gets an empty title.
            String columnTitle = "";

            switch (column) {
                case SR_NO_COLUMN_INDEX:
                    columnTitle = _COLUMN_SR_NO;
                    break;

                case PEAK_HEIGHT_COLUMN_INDEX:
                    columnTitle = _COLUMN_HEIGHT;
                    break;

                case PEAK_WIDTH_COLUMN_INDEX:
                    columnTitle = _COLUMN_WIDTH;
                    break;

                case PEAK_LR_COLUMN_INDEX:
                    columnTitle = _COLUMN_LR;
                    break;

                case PEAK_CN_COLUMN_INDEX:
                    columnTitle = _COLUMN_CN;
                    break;

                case LOKED_PEAK_COLUMN_INDEX:
                    columnTitle = _COLUMN_LOCK;
                    break;

                case PEAK_DELETE_COLUMN_INDEX:
                    columnTitle = _COLUMN_DELETE;
                    break;
            }

            return columnTitle;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Checks run in order: Cyto disabled locks everything, then a V1 record shows a
            // warning each time a cell is queried and still refuses the edit.
            if (isCytoEnabled == false) {
                return false;
            }
            if (isCytoV1Record) {
                CGHJOptionPane.showMessageDialog(
                        dlg, "CGH&SNP Fit " + CGHMessages.getMessage(81039),
                        CGHMessages.getMessage(81053), JOptionPane.WARNING_MESSAGE);
                return false;
            }
            // The current user holds the record checkout, so CN, lock and delete cells are
            // editable and the rest are not.
            if (isRecordCheckOutByCurrentUser) {
                switch (column) {
                    case PEAK_CN_COLUMN_INDEX:
                    case LOKED_PEAK_COLUMN_INDEX:
                    case PEAK_DELETE_COLUMN_INDEX:
                        return true;

                    default:
                        return false;
                }
            } else {
                // Without the checkout, only the delete column can be edited, and only while the
                // record is not signed off.
                if (!isRecordSigendOff && column == PEAK_DELETE_COLUMN_INDEX)
                    return true;
            }
            return false;
        }

        /**
         * Returns an attribute value for the cell at columnIndex and
         * rowIndex.
         *
         * @param rowIndex    the row whose value is to be queried
         * @param columnIndex the column whose value is to be queried
         * @return the value Object at the specified cell
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (peaks == null)
                return "";
            Object toReturn = null;
            try {
                switch (columnIndex) {

                    case SR_NO_COLUMN_INDEX:
                        // The serial number is 1-based, so row 0 shows 1.
                        toReturn = (rowIndex + 1);
                        break;

                    case PEAK_HEIGHT_COLUMN_INDEX:
                        toReturn = peaks.getHeights().get(rowIndex);
                        break;

                    case PEAK_WIDTH_COLUMN_INDEX:
                        toReturn = peaks.getWidths().get(rowIndex);
                        break;

                    case PEAK_LR_COLUMN_INDEX:
                        toReturn = peaks.getBase().get(rowIndex);
                        break;

                    case PEAK_CN_COLUMN_INDEX:
                        // A NaN CN is shown as the text "NaN". Any other value goes through
                        // numfor, so the cell holds a String even though the column class says
                        // Float.
                        String cnText = "NaN";
                        Float tf = (Float) peaks.getCN().get(rowIndex);
                        if (!Float.isNaN(tf)) {
                            cnText = numfor.format(tf);
                        }
                        toReturn = cnText;
                        break;

                    case LOKED_PEAK_COLUMN_INDEX:
                        toReturn = peaks.getFixed().get(rowIndex);
                        break;

                    // The delete column has no value here and shows an empty cell.
                    default:
                        return "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (toReturn == null) {
                return "";
            }
            return toReturn;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            try {
                switch (columnIndex) {
                    case PEAK_CN_COLUMN_INDEX:
                        // Blank input is ignored and leaves the CN unchanged.
                        if (aValue.toString().trim().equals(""))
                            return;
                        Integer cn = null;
                        try {
                            cn = Integer.valueOf(aValue.toString());
                        }
                        catch (NumberFormatException nfe) {
                            // Do nothing
                        }
                        if (cn == null) { // Potentially free style input, highlight to the user that it isn't correct
                            CGHJOptionPane.showMessageDialog(dlg, CGHMessages.getMessage(31739), "Invalid Input", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        // The allowed range is read from configuration on each edit, with defaults
                        // 0 and 16. With the defaults, 17 is rejected with a message filled in
                        // with the minimum and maximum.
                        int minCn = SNPConfig.getProperty("MIN_PEAK_CN_VALUE", 0);
                        int maxCn = SNPConfig.getProperty("MAX_PEAK_CN_VALUE", 16);
                        if (cn < minCn || cn > maxCn) { // Value out of preferred min and max, highlight to the user that it isn't correct
                            Object[] obarr = {Integer.valueOf(minCn), Integer.valueOf(maxCn)};
                            CGHJOptionPane.showMessageDialog(dlg,
                                    CGHMessages.getPattern(80709, obarr), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        List CNlist = peaks.getCN();
                        float oldCN = (Float) CNlist.get(rowIndex);
                        // The old CN is truncated before comparing, so re-entering 2 over 2.0 does
                        // nothing: no log entry and no lock. A NaN old value casts to 0, so
                        // entering 0 over NaN is also treated as no change.
                        if ((int) oldCN != cn) {
                            List baseList = peaks.getBase();
                            Float logR = (Float) baseList.get(rowIndex);
                            // need to check if peak with same log ratio is present
                            if (checkPeakWithSameLogratioExits(logR, baseList, rowIndex))
                                return;
                            if (checkSamePeakExits(cn, logR, CNlist, baseList, rowIndex))
                                return;
                            if (checkPeakLogratioValue(cn, logR, CNlist, baseList, rowIndex))
                                return;
                            // The only peak may only be changed to a CN of 2, 3 or 4
                            boolean notOneCN2Peak = true;
                            // This branch covers the single-peak case while that peak still
                            // exists, for the CN-2 row or any row when no CN-2 index is recorded.
                            if (onePeakCondition && !onePeakDeleted && (cn2peakindex == -1 || rowIndex == cn2peakindex)) {
                                // Example: the old CN is 2.0 and the record is not virtual
                                // diploid. Entering 3 or 4 is accepted and moves the flags to
                                // triploid, while 5 is rejected.
                                if (cn != getPloidyPeak()) {
                                    boolean isVirtualDiploid = record.isVirtualDiploid();
                                    boolean isCNValueSpecified = true;
                                    if (oldCN == 2.0f && !isVirtualDiploid) {
                                        if (cn == 3 || cn == 4) {
                                            isCNValueSpecified = true;
                                            set2Diploid = false;
                                            set2Triploid = !set2Diploid;
                                        } else {
                                            isCNValueSpecified = false;
                                        }
                                    } else if ((oldCN == 3.0f || oldCN == 4.0f) && isVirtualDiploid) {
                                        if (cn == 2) {
                                            isCNValueSpecified = true;
                                            set2Diploid = true;
                                            set2Triploid = !set2Diploid;
                                        } else if (cn == 3 || cn == 4) {
                                            isCNValueSpecified = true;
                                        } else {
                                            isCNValueSpecified = false;
                                        }
                                    } else if (cn == 2 || cn == 3 || cn == 4) {
                                        isCNValueSpecified = true;
                                    } else {
                                        isCNValueSpecified = false;
                                    }
                                    if (!isCNValueSpecified) {
                                        CGHJOptionPane.showMessageDialog(dlg, "CN Value of the peak can only be changed to [2,3,4].", getLiteral(2005), JOptionPane.ERROR_MESSAGE);
                                        return;
                                    }
                                    notOneCN2Peak = true;
                                } else {
                                    // When the new CN equals the ploidy peak, the flags follow it.
                                    // A value of 2 gives diploid, 3 or 4 gives triploid, and
                                    // anything else leaves them unchanged.
                                    if (cn == 2) {
                                        set2Diploid = true;
                                        set2Triploid = !set2Diploid;
                                    } else if (cn == 3 || cn == 4) {
                                        set2Diploid = false;
                                        set2Triploid = !set2Diploid;
                                    }
                                }
                            } else if (onePeakCondition && onePeakDeleted) {
                                List copyCNlist = (List) CGHUtil.deepCopy(CNlist);
                                copyCNlist.remove(rowIndex);
                                if (!copyCNlist.contains(2.0f) && !copyCNlist.contains(3.0f) && !copyCNlist.contains(4.0f) && cn != 2 && cn != 3 && cn != 4) {
                                    CGHJOptionPane.showMessageDialog(dlg, "CN Value of the peak can only be changed to [2,3,4].", getLiteral(2005), JOptionPane.ERROR_MESSAGE);
                                    return;
                                }
                                notOneCN2Peak = false;
                            } else {
                                // If this row held the ploidy CN and the record has a nonzero
                                // diploid centralization correction, some other row must also
                                // carry that CN, or the change is refused.
                                if (oldCN == getPloidyPeak() && record.getRecordNormalization().getDiploidCentralizationCorrection() != 0.0f) {
                                    boolean isAnyOtherPeakCNAvailable2 = false;
                                    for (int i = 0; i < CNlist.size(); i++) {
                                        if (i != rowIndex && ((Float) CNlist.get(i)).floatValue() == getPloidyPeak()) {
                                            isAnyOtherPeakCNAvailable2 = true;
                                            break;
                                        }
                                    }
                                    if (!isAnyOtherPeakCNAvailable2) {
                                        CGHJOptionPane.showMessageDialog(dlg, getLiteral(80767), getLiteral(2005), JOptionPane.ERROR_MESSAGE);
                                        return;
                                    }
                                }
                            }
                            // The entry is added only after every check has passed. It records the
                            // 1-based row, the new CN, the old CN and the time in milliseconds.
                            tempAuditLog.add("MANUAL_PEAK\u00d7\u2013\u00c2\u00ab\u00d7\u2019ManualPeakValueChange\u00c2\u00ab\u00d7\u2019\u00d7\u2013" + (rowIndex + 1) + "," + cn + "\u00c2\u00ab\u00d7\u2019\u00d7\u2013" + oldCN + "\u00c2\u00ab\u00d7\u2019\u00d7\u2013" + new Date().getTime());
                            // The value is stored as a float because other code reads this list
                            // through Float casts.
                            CNlist.set(rowIndex, (float) cn);
                            // This must run after the set above so that its indexOf lookups see
                            // the new value.
                            if (!notOneCN2Peak)
                                changeOnDeletedOnePeak();
                            // After a CN change the results must be recalculated, so Accept stays
                            // disabled until that is done elsewhere.
                            btnRecalculate.setEnabled(true);
                            btnReset.setEnabled(true);
                            btnAccept.setEnabled(false);
                            peaks.getFixed().set(rowIndex, true); // set lock to true if any change in peak CN
                        }
                        break;
                    case LOKED_PEAK_COLUMN_INDEX:
                        if (aValue.toString().trim().equals(""))
                            return;
                        // Boolean.valueOf is true only for "true" in any letter case. Any other
                        // text counts as false.
                        Boolean lockValue = Boolean.valueOf(aValue.toString());
                        boolean oldLockValue = (Boolean) peaks.getFixed().get(rowIndex);
                        // An unchanged lock state is neither logged nor written.
                        if (oldLockValue == Boolean.TRUE.equals(lockValue)) {
                            // No change in lock state
                        } else {
                            tempAuditLog.add("MANUAL_PEAK\u00d7\u2013\u00c2\u00ab\u00d7\u2019ManualPeakLock\u00c2\u00ab\u00d7\u2019\u00d7\u2013" + (rowIndex + 1) + "," + lockValue + "\u00c2\u00ab\u00d7\u2019\u00d7\u2013" + (oldLockValue) + "\u00c2\u00ab\u00d7\u2019\u00d7\u2013" + new Date().getTime());
                            peaks.getFixed().set(rowIndex, lockValue);
                        }
                        break;
                }
    
                // The table is refreshed only when the switch finishes through a break. Validation
                // failures return earlier and skip the refresh.
                this.fireTableDataChanged();
            } catch (Exception e) {
                // A failure such as a ClassCastException on a list element is printed, and the
                // edit stops where it failed.
                e.printStackTrace();
            }	
        }

        /**
         * Finds the first rows with CN 2, 3 and 4. For a virtual-diploid assigner, any 3 or 4
         * means triploid, else a 2 means diploid. Otherwise a 2 wins over 3 or 4. Example: CNs
         * [1,3,2] give triploid with row 1's height for virtual diploid, and diploid with row 2's
         * height otherwise. With none of 2, 3 or 4 present, nothing changes.
         */
        public void changeOnDeletedOnePeak() {
            List CNlist = peaks.getCN();
            IAssigner assigner = getCNAssignerForRecord();
            int index2 = CNlist.indexOf(2.0f);
            int index3 = CNlist.indexOf(3.0f);
            int index4 = CNlist.indexOf(4.0f);
            if (assigner != null && ((CNAssignerCancer) assigner).isVirtualDiploid()) {
                if (index3 == -1 && index4 == -1) {
                    if (index2 != -1) {
                        set2Diploid = true;
                        set2Triploid = !set2Diploid;
                        onePeakHeight = (Float) peaks.getHeights().get(index2);
                    }
                } else {
                    set2Triploid = true;
                    set2Diploid = !set2Triploid;
                    if (index3 != -1)
                        onePeakHeight = (Float) peaks.getHeights().get(index3);
                    else
                        onePeakHeight = (Float) peaks.getHeights().get(index4);
                }
            } else {
                if (index2 != -1) {
                    set2Diploid = true;
                    set2Triploid = !set2Diploid;
                    onePeakHeight = (Float) peaks.getHeights().get(index2);
                } else if (index3 != -1 || index4 != -1) {
                    set2Triploid = true;
                    set2Diploid = !set2Triploid;
                    if (index3 != -1)
                        onePeakHeight = (Float) peaks.getHeights().get(index3);
                    else
                        onePeakHeight = (Float) peaks.getHeights().get(index4);
                }
            }
        }
    }

    /**
     * Table model for QC metrics table
     */
    public static class QCMetricsTableModel extends AbstractTableModel {
        private static final long serialVersionUID = -4023064524667634741L;
        com.telvizo.cgh.dal.entity.Record record = null;
        /**
         * These public fields are meant to be filled in by the code that creates the model.
         */
        public String[] metrics = null;
        public ArrayList<String> doNotCheckEquals = new ArrayList<String>();
        public Double[] values;
        public Boolean[] isInRange;
        public String[] preferredRange;

        private final String _COLUMN_METRIC_NAME = CGHMessages.getMessage(81611);
        private final String _COLUMN_METRIC_VALUE = CGHMessages.getMessage(80040);
        private final String _COLUMN_METRIC_PREFERRED_RANGE = CGHMessages.getMessage(81612);

        /**
         * Three columns: metric name, value and preferred range, indexed 0 to 2.
         */
        public static final int METRIC_NAME_INDEX = 0;
        public static final int METRIC_VALUE_COLUMN_INDEX = 1;
        public static final int PREFERRED_RANGE_COLUMN_INDEX = 2;
        public static final int TOTAL_COLUMNS = 3;
    }
}
