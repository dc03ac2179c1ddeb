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
import javax.swing.table.DefaultTableModel;

public class CytoManualReassignPeakDialog extends CGHDialog
{
	private com.telvizo.cgh.dal.entity.Record record = null;
	private boolean isRecordCheckOutByCurrentUser = false;
	private boolean isRecordSigendOff = false;
	private boolean isCytoV1Record = false;

	private JButton btnReset;
	private JButton btnAccept;
	private JButton btnRecalculate;

	private boolean onePeakCondition = false;
	private boolean onePeakDeleted = false;
	private boolean set2Diploid = false;
	private boolean set2Triploid = false;
	private float onePeakHeight = 0.0F;

	ArrayList<String> tempAuditLog = new ArrayList<String>();
	int cn2peakindex = -1;
	private boolean isCalculatePloidyOn = false;

	private class CNTableModel extends DefaultTableModel
	{
		private static final long serialVersionUID = -4023064524667634741L;
		ManualReassignPeaks peaks = null;
		
		private final String _COLUMN_SR_NO = CGHMessages.getMessage(80473);
		private final String _COLUMN_LOCK = CGHMessages.getMessage(81050);
		private final String _COLUMN_HEIGHT = CGHMessages.getMessage(81051);
		private final String _COLUMN_WIDTH = CGHMessages.getMessage(81052);
		private final String _COLUMN_LR = CGHMessages.getMessage(31997);
	    private final String _COLUMN_CN = CGHMessages.getMessage(81041);
	    private final String _COLUMN_DELETE = CGHMessages.getMessage(5012);

		private NumberFormat numfor = NumberFormat.getInstance(Locale.ENGLISH);
		
		public CNTableModel( ManualReassignPeaks peaks) 
		{
			super();
			this.peaks = peaks;
			// Zero fraction digits, no grouping and the English locale make CN values print as
			// plain integers in every locale.
			numfor.setMaximumFractionDigits(0);
			numfor.setMinimumFractionDigits(0);
			numfor.setGroupingUsed(false);
		}
		
		public static final int SR_NO_COLUMN_INDEX = 0;
		public static final int PEAK_HEIGHT_COLUMN_INDEX = 1;
		public static final int PEAK_WIDTH_COLUMN_INDEX = 2;
		public static final int PEAK_LR_COLUMN_INDEX = 3;
		public static final int PEAK_CN_COLUMN_INDEX = 4;
		public static final int LOKED_PEAK_COLUMN_INDEX = 5;
		public static final int PEAK_DELETE_COLUMN_INDEX = 6;
		public static final int TOTAL_COLUMNS = 7;
		
		/**
		 * Returns the number of columns in the model.
		 * 
		 * @return total number of columns in the table
		 */
		public int getColumnCount()
		{
			return TOTAL_COLUMNS;
		}

		/**
		 * Returns class type of the column values in that column index
		 * 
		 * @return Class column data type
		 * @param columnIndex
		 *            int
		 */
		public Class getColumnClass(int columnIndex)
		{
			switch (columnIndex)
			{
			case PEAK_LR_COLUMN_INDEX:
			case PEAK_CN_COLUMN_INDEX:
				return Float.class;

			default:
				return super.getColumnClass(columnIndex);
			}
		}

		/**
		 * Returns the number of rows in the model. <B>Required by interface
		 * TableModel in SWING API </B>
		 */
		public int getRowCount()
		{
			if (peaks == null)
			{
				return 0;
			}
			else
			{
				return peaks.length();
			}
		}

		/**
		 * Returns column name of a column index , <B>Required by interface
		 * TableModel in SWING API </B>
		 */
		public String getColumnName(int columnIndex)
		{
			String columnName = "";
			switch (columnIndex)
			{
			case SR_NO_COLUMN_INDEX:
				columnName = _COLUMN_SR_NO;
				break;
			case PEAK_HEIGHT_COLUMN_INDEX:
				columnName = _COLUMN_HEIGHT;
				break;
			case PEAK_WIDTH_COLUMN_INDEX:
				columnName = _COLUMN_WIDTH;
				break;
			case PEAK_LR_COLUMN_INDEX:
				columnName = _COLUMN_LR;
				break;
			case PEAK_CN_COLUMN_INDEX:
				columnName = _COLUMN_CN;
				break;
			case LOKED_PEAK_COLUMN_INDEX:
				columnName = _COLUMN_LOCK;
				break;
			case PEAK_DELETE_COLUMN_INDEX:
				columnName = _COLUMN_DELETE;
				break;
			}
			return columnName;
		}

		/**
		 * Returns true if particular index is editable , <B>Required by
		 * interface TableModel in SWING API </B>
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			// While ploidy calculation is on the whole table is read-only, and this check comes
			// first, so no Cyto v1 warning appears then.
			if(isCalculatePloidyOn){
				return false;
			}
			// Cyto v1 records cannot be edited
			if(isCytoV1Record)
			{
				CGHJOptionPane.showMessageDialog(dlg, 
						"CGH&SNP Fit " + CGHMessages.getMessage(81039), 
						CGHMessages.getMessage(81053), 
						JOptionPane.WARNING_MESSAGE);
				return false;
			}
			
			// The user who checked out the record may edit CN, lock and delete; every other column
			// falls through to false.
			if(isRecordCheckOutByCurrentUser)
			{
				switch (columnIndex)
				{
				case PEAK_CN_COLUMN_INDEX:
				case LOKED_PEAK_COLUMN_INDEX:
				case PEAK_DELETE_COLUMN_INDEX:
					return true;
				}
			}
			else
			{
				// A record not checked out by this user is read-only once signed off; otherwise
				// only the delete column can be edited.
				if(isRecordSigendOff)
					return false;
				
				switch (columnIndex)
				{
				case PEAK_DELETE_COLUMN_INDEX:
					return true;
				case SR_NO_COLUMN_INDEX:
				case PEAK_HEIGHT_COLUMN_INDEX:
				case PEAK_WIDTH_COLUMN_INDEX:
				case PEAK_LR_COLUMN_INDEX:
				case PEAK_CN_COLUMN_INDEX:
				case LOKED_PEAK_COLUMN_INDEX:
				default:
					return false;
				}
			}
			
			return false;
		}

		/**
		 * Getter method for table row and column. According to column index
		 * proper value is returned, <B>Required by interface TableModel in
		 * SWING API </B>
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			if (peaks == null)
			{
				return "";
			}
			else
			{
				Object ret = null;
				
				try
				{
					switch (columnIndex)
					{
					case SR_NO_COLUMN_INDEX:
						ret = Integer.valueOf(rowIndex + 1);
						break;
					case PEAK_HEIGHT_COLUMN_INDEX:
						ret = peaks.getHeights().get(rowIndex);
	 		    		break;
	 		    		
					case PEAK_WIDTH_COLUMN_INDEX:
						ret = peaks.getWidths().get(rowIndex);
	 		    		break;
	 		    		
					case PEAK_LR_COLUMN_INDEX:
						ret = peaks.getBase().get(rowIndex);
	 		    		break;	
	 		    		
	 		    	case LOKED_PEAK_COLUMN_INDEX:
	 		    		ret = peaks.getFixed().get(rowIndex);
	 		    		break;
	 		    		
					case PEAK_CN_COLUMN_INDEX:
						// The CN column returns text, not a Float: NaN shows as "NaN", any other
						// value as a whole number, e.g. 3.0 becomes "3".
						String cnsttext = "NaN";
						Float val = (Float) peaks.getCN().get(rowIndex);
						if(!val.isNaN())
						{
						    cnsttext = numfor.format(val);
						}
						ret = cnsttext;
	 		    		break;
	 		    		
					default:
						return "";
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(ret == null)
					return "";
				else
					return ret;
			}
		}

		/**
		 * Setter method for table ro and column. According to column index
		 * proper value is set, <B>Required by interface TableModel in SWING API
		 * </B>
		 */
		public void setValueAt(Object value, int rowIndex, int columnIndex)
		{
			try
			{
					if (columnIndex == PEAK_CN_COLUMN_INDEX)
					{
						if(value.toString().trim().equals(""))
							return;
						
						Integer val = null;
						
						try
						{
						    // Only whole numbers parse, so "2.5" or "abc" leaves val null and gets
						    // the invalid-input message.
						    val = Integer.valueOf(value.toString());
						}
						catch (NumberFormatException ex)
						{
						}
						
						if (val == null)
						{
							CGHJOptionPane.showMessageDialog(dlg,
									CGHMessages.getMessage(31739), "Invalid Input", JOptionPane.ERROR_MESSAGE);
							return;
						}

						// Both bounds are inclusive and come from configuration, defaulting to 0
						// and 16.
						int minCN = SNPConfig.getProperty("MIN_PEAK_CN_VALUE", 0);
						int maxCN = SNPConfig.getProperty("MAX_PEAK_CN_VALUE", 16);

						if ((val.intValue() < minCN || val.intValue() > maxCN))
						{
							CGHJOptionPane.showMessageDialog(dlg, 
									CGHMessages.getPattern(80709, new Object[]{minCN, maxCN}),
									getLiteral(2005), JOptionPane.ERROR_MESSAGE);
							return;
						}
						List cnList = (List)peaks.getCN();
						float oldCn = ((Float) cnList.get(rowIndex)).floatValue();

						// The old CN is truncated before comparing, and a NaN CN casts to 0, so
						// entering 0 on a NaN row changes nothing and is not logged.
						if ((int) oldCn != val.intValue())
						{
							List baseList = (List)peaks.getBase();
							Float oldBaseValue = (Float) baseList.get(rowIndex);

							if (checkPeakWithSameLogratioExits(oldBaseValue, baseList, rowIndex))
								return; 

							if (checkSamePeakExits(val, oldBaseValue, cnList, baseList, rowIndex))
								return;

							if (checkPeakLogratioValue(val, oldBaseValue, cnList, baseList, rowIndex))
								return;

							boolean _changeOnDeletedOnePeak = false;
						
							// One-peak rules apply only while no CN 2 row index is recorded (-1)
							// or to that row itself.
							if (onePeakCondition && !onePeakDeleted
									&& (cn2peakindex == -1 || rowIndex == cn2peakindex))
							{
								if (val.intValue() != getPloidyPeak())
								{
									boolean valid = true;
									boolean isverturalDiploidRecord = record.isVirtualDiploid();
									// On a record that is not virtual diploid, a CN 2 peak may
									// only move to 3 or 4, which selects triploid.
									if (oldCn == 2 && !isverturalDiploidRecord)
									{
										if (val.intValue() != 3 && val.intValue() != 4)
										{
											valid = false;
										}
										else
										{
											set2Diploid = !true;
											set2Triploid = !set2Diploid;
										}
									}
									else if ((oldCn == 3 || oldCn == 4) && isverturalDiploidRecord)
									{
										if (val.intValue() == 2)
										{
											set2Diploid = true;
											set2Triploid = !set2Diploid;
										}
										else if (val.intValue() != 3 && val.intValue() != 4)
										{
											valid = false;
										}
									}
									else
									{
										if (val.intValue() != 2 && val.intValue() != 3 && val.intValue() != 4)
										{
											valid = false;
										}
									}

									if (!valid)
									{
										CGHJOptionPane.showMessageDialog(dlg, 
												"CN Value of the peak can only be changed to [2,3,4].", 
												getLiteral(2005), JOptionPane.ERROR_MESSAGE);
										return;
									}
								}
								else
								{
									if (val.intValue() == 2)
									{
										set2Diploid = true;
										set2Triploid = !set2Diploid;
									}
									else if (val.intValue() == 3 || val.intValue() == 4)
									{
										set2Diploid = !true;
										set2Triploid = !set2Diploid;
									}
								}
							}
							else if (onePeakCondition && onePeakDeleted)
							{
								// The deep copy lets the edited row be removed without touching
								// the model; the edit is allowed if another row already has CN 2,
								// 3 or 4, or the new value is one of them.
								List tempList = (List) CGHUtil.deepCopy(cnList);
								tempList.remove(rowIndex);

								if ((tempList.contains(Float.valueOf(2))
										|| tempList.contains(Float.valueOf(3))
										|| tempList.contains(Float.valueOf(4)))
										|| (val.intValue() == 2 || val.intValue() == 3 || val.intValue() == 4))
								{
									_changeOnDeletedOnePeak = true;
								}
								else
								{
									CGHJOptionPane.showMessageDialog(dlg, 
											"CN Value of the peak can only be changed to [2,3,4].", 
											getLiteral(2005), JOptionPane.ERROR_MESSAGE);
									return;
								}

							}
							else if (oldCn == getPloidyPeak())
							{
								// With a non-zero diploid centralization correction, some other
								// row must keep the ploidy CN. For example, CNs [2, 2, 3] allow
								// changing row 1, but [2, 3] do not.
								float DipCentralizationCorrn = record.getRecordNormalization().getDiploidCentralizationCorrection();
								
								if (DipCentralizationCorrn != 0)
								{
									boolean forDuplicates = false;
									
									int size = cnList.size();
									for(int i = 0; i < size; i++)
									{
										if(i != rowIndex)
										{
											float cn = ((Float)cnList.get(i)).floatValue();
											
											if(cn == getPloidyPeak())
											{
												forDuplicates = true;
												break;
											}
										}
									}
																
									if(!forDuplicates)
									{
										CGHJOptionPane.showMessageDialog(dlg,
										getLiteral(80767),
										getLiteral(2005),JOptionPane.ERROR_MESSAGE);
										return;
									}
								}
							}						
							// The audit entry holds the 1-based row, the new value, the old value
							// and the time in milliseconds.
							tempAuditLog.add("MANUAL_PEAK\u00e6\u00ab\u00e2ManualPeakValueChange\u00ab\u00e2\u00e6" + (rowIndex + 1) + "," + val + "\u00ab\u00e2\u00e6"
									+ oldCn + "\u00ab\u00e2\u00e6" + new Date().getTime());
	
							// The CN is written before changeOnDeletedOnePeak runs, so that method
							// sees the new value.
							cnList.set(rowIndex, val.floatValue());
							if(_changeOnDeletedOnePeak)
							{
								changeOnDeletedOnePeak();
							}

							// A CN edit locks its row and disables Accept until Recalculate or
							// Reset is used; the automatic lock is not written to the audit log.
							btnRecalculate.setEnabled(true);
							btnReset.setEnabled(true);
							btnAccept.setEnabled(false);
							peaks.getFixed().set(rowIndex, true);
						}
					}
					else if (columnIndex == LOKED_PEAK_COLUMN_INDEX)
					{
						if(value.toString().trim().equals(""))
							return;
						
						Boolean val = null;
						// Any text other than "true", in any case, parses as false.
						Boolean newVal = Boolean.valueOf(value.toString());
						boolean oldVal = (Boolean) peaks.getFixed().get(rowIndex); 
						
						if (oldVal != newVal.booleanValue())
						{
							tempAuditLog.add("MANUAL_PEAK\u00e6\u00ab\u00e2ManualPeakLock\u00ab\u00e2\u00e6" + (rowIndex + 1) + "," + newVal + "\u00ab\u00e2\u00e6"
									+ oldVal + "\u00ab\u00e2\u00e6" + new Date().getTime());
							
							peaks.getFixed().set(rowIndex, newVal);
						}
					}
		
			// Early returns skip this refresh.
			fireTableDataChanged();
			
			}
			catch (Exception e)
			{
				// Exceptions are only printed, and changes made before the failure stay in place.
				e.printStackTrace();
			}
		}
		
		
		/**
		 * Selects diploid or triploid from the first row with CN 2, 3 or 4 and records that row's
		 * height. On a virtual diploid record 3 or 4 wins over 2; otherwise 2 wins. If no row
		 * matches, the flags and height stay as they were.
		 */
		public void changeOnDeletedOnePeak()
		{
			List cnList = (List)peaks.getCN();
			IAssigner assigner = getCNAssignerForRecord();
			
			// indexOf uses Float.equals, so only exact values 2.0, 3.0 and 4.0 match, and the
			// first matching row is used.
			int ind2 = cnList.indexOf(new Float(2));
			int ind3 = cnList.indexOf(new Float(3));
			int ind4 = cnList.indexOf(new Float(4));
			
			if ((assigner != null) && ((CNAssignerCancer) assigner).isVirtualDiploid())
			{
				if(ind3 == -1 && ind4 ==-1 )
				{
					if(ind2 != -1)
					{
						set2Diploid = true;
						set2Triploid = !set2Diploid;
						onePeakHeight = ((Float)peaks.getHeights().get(ind2)).floatValue();
					}
				}
				else
				{
					set2Triploid = true;
					set2Diploid = !set2Triploid;
					onePeakHeight = ((Float)peaks.getHeights().get( (ind3!= -1) ? ind3 : ind4)).floatValue();
				}
			}
			else
			{
				if(ind2 != -1)
				{
					set2Diploid = true;
					set2Triploid = !set2Diploid;
					onePeakHeight = ((Float)peaks.getHeights().get(ind2)).floatValue();
				}
				else
				{
					if(ind3 != -1 || ind4 != -1)
					{
						set2Triploid = true;
						set2Diploid = !set2Triploid;
						onePeakHeight = ((Float)peaks.getHeights().get( (ind3 != -1) ? ind3 : ind4)).floatValue();
					}
				}
			}

		}
	}


}
