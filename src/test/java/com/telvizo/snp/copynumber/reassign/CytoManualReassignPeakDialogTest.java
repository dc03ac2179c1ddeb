/*
 * Each test builds a processed record through CopyNumberTestData and the SNP workflow, puts it in
 * the WorkSpace under MANUAL_REASSIGN_RECORD and shows the dialog. It then reads the dialog's
 * private fields by reflection and drives its table and buttons on the event dispatch thread. Each
 * test gets a fresh OptionPaneAnswerer, whose collected messages the refusal tests check. After
 * every test all dialogs are disposed and the test waits until no WorkflowJob is still running,
 * because an accepted fit submits a rerun job that would otherwise overlap the next test's
 * workflow. The shared frame is set once for the whole class.
 */
package com.telvizo.snp.copynumber.reassign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvizo.cgh.algorithm.AberrationResult;
import com.telvizo.cgh.application.framework.CGHUIManager;
import com.telvizo.cgh.application.framework.WorkSpace;
import com.telvizo.cgh.application.worker.JobMonitor;
import com.telvizo.cgh.application.worker.WRunWorkflow;
import com.telvizo.cgh.dal.entity.AberrationRecord;
import com.telvizo.cgh.dal.entity.Record;
import com.telvizo.cgh.dal.entity.WorkflowJob;
import com.telvizo.cgh.dal.persistence.AbstractPersistenceType;
import com.telvizo.cgh.dal.persistence.PersistenceManager;
import com.telvizo.cgh.liteMultiSampleTriage.model.MSTInterval;
import com.telvizo.cgh.ui.CGHMessages;
import com.telvizo.cgh.ui.CytoWorkspaceKeys;
import com.telvizo.snp.CopyNumberTestData;
import com.telvizo.snp.copynumber.GaussParams;
import com.telvizo.snp.copynumber.peakfinder.CombinedPeaks;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CGH & SNP Fit dialog on the planted diploid sample of {@link CopyNumberTestData} (CN 1, 2
 * and 3 regions) processed by the SNP workflow, driven through its own table model and buttons
 * (needs a display: Xvfb). Message and confirmation boxes are answered Yes / OK.
 */
public class CytoManualReassignPeakDialogTest {
	/**
	 * Prefix of the record's audit log lines for manual peak actions; the tests append an action
	 * name and a separator to it.
	 */
	private static final String TAG = "MANUAL_PEAK\u00e6\u00ab\u00e2";
	/**
	 * Table columns: the CN column holds the rounded CN as text, and the log ratio column holds
	 * the peak's base as a Float.
	 */
	private static final int CN_COLUMN = 4;
	private static final int LOG_RATIO_COLUMN = 3;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private OptionPaneAnswerer answerer;
	private CytoManualReassignPeakDialog dialog;

	@BeforeClass
	public static void openFrame() throws Exception {
		// Runs on the EDT and is waited for, so the frame exists before the first dialog is built.
		SwingUtilities.invokeAndWait(() -> {
			CGHUIManager.frame = new JFrame();
			CGHUIManager.frame.setSize(1280, 800);
		});
	}

	@Before
	public void answerBoxes() {
		// A new answerer per test, so each test sees only the messages its own actions raised.
		answerer = new OptionPaneAnswerer();
	}

	@After
	public void closeDialogAndWaitForJobs() throws Exception {
		// Disposes every JDialog, both the dialog under test and any box left open, so no window
		// leaks into the next test's Window.getWindows scans.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog) {
					window.dispose();
				}
			}
		});
		// Stops the answerer's polling; its thread ends after its current 50 ms sleep.
		answerer.finish();
		// a rerun job the test submitted ends before the next test's workflow runs
		waitFor(() -> {
			try {
				// A job with no STATUS counts as running too. Persistence failures are rethrown
				// unchecked because a BooleanSupplier cannot throw, and waitFor gives up after two
				// minutes.
				return PersistenceManager.getReference().getValues(WorkflowJob.ENTITY, "").stream()
						.map(job -> ((WorkflowJob) job).getProperties().get(WRunWorkflow.STATUS))
						.noneMatch(status -> status == null || status.equals(JobMonitor.Status.RUNNING.toString()));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 120000);
	}

	@Test
	public void opensOnAProcessedRecordWithThePeaksOfItsAssigner() throws Exception {
		Record record = processed("Open");
		open(record);

		CombinedPeaks peaks = record.getCNAssigner().getPeaks();
		// a peak for each planted copy number
		assertEquals(Arrays.asList(1f, 2f, 3f), sorted(peaks.getCN()));
		JTable table = field(dialog, "table");
		// One table row per peak, in the order of the assigner's peaks: row i shows peak i's base
		// and its CN rounded to a whole number.
		assertEquals(peaks.numPeaks(), (int) onEdt(table::getRowCount));
		for (int i = 0; i < peaks.numPeaks(); i++) {
			final int row = i;
			assertEquals(peaks.getBase().get(i), onEdt(() -> table.getValueAt(row, LOG_RATIO_COLUMN)));
			assertEquals(String.valueOf(Math.round(peaks.getCN().get(i))), onEdt(() -> table.getValueAt(row, CN_COLUMN)));
		}
	}

	@Test
	public void recalculatingAfterACNChangeReassignsTheUnlockedPeaksFromTheFittedSlope() throws Exception {
		Record record = processed("Recalculate");
		// Checked out before opening, as in every test that edits the table; acceptChangedFit
		// checks out through the dialog instead.
		record.setCheckOut(true, true);
		open(record);
		// Returns the log ratio of the row that held CN 2, which is now fixed at 3.
		float editedLogRatio = changeCN(2f, "3");
		clickButton("btnRecalculate");

		ManualReassignPeaks result = field(dialog, "resultManualReAssignPeaks_temp");
		List<Float> cn = result.getCN();
		List<Float> base = result.getBase();
		float slope = result.getPeaks().getBestSlope();
		// The edited peak is found by its log ratio, so the first peak with exactly that base
		// counts as the locked one.
		int locked = base.indexOf(editedLogRatio);
		assertEquals(3f, cn.get(locked), 0f);
		assertTrue(result.getFixed().get(locked));
		for (int i = 0; i < cn.size(); i++) {
			if (i != locked) {
				double expected = Math.round(3 + 2 * (Math.pow(2, base.get(i)) - Math.pow(2, editedLogRatio)) / slope);
				assertEquals("CN of the peak at " + base.get(i), expected, cn.get(i), 0);
			}
		}
		// The planted CN 1, 2 and 3 peaks lie at 2^LR = (CN + 0.15) / 2.15: 0.53, 1 and 1.47. With
		// the CN 2 peak set to 3, the fit of 2^LR against CN / 2 - 1 runs through 0.53 at -0.5 and
		// the CN 3 peaks' mean 1.23 at 0.5: slope 0.70, so one planted copy (0.47) counts 1.33 CN
		// and the CN 1 and 3 peaks go to round(3 - 1.33) = 2 and round(3 + 1.33) = 4.
		assertEquals(0.70f, slope, 0.03f);
		assertEquals(Arrays.asList(2f, 3f, 4f), sorted(cn));
	}

	@Test
	public void aCNOutOfRangeIsRefusedAndLeavesThePeaks() throws Exception {
		Record record = processed("OutOfRange");
		record.setCheckOut(true, true);
		open(record);
		// Snapshot taken before the edit, so comparing it with the dialog's live object afterwards
		// catches changes made in place.
		ManualReassignPeaks before = copy(field(dialog, "resultManualReAssignPeaks_temp"));

		// 17 lies above the allowed range, which message 80709 reports as 0 to 16.
		changeCN(2f, "17");

		assertTrue(answerer.getMessages().contains(CGHMessages.getPattern(80709, new Object[] { 0, 16 })));
		ManualReassignPeaks after = field(dialog, "resultManualReAssignPeaks_temp");
		assertEquals(before.getCN(), after.getCN());
		assertEquals(before.getFixed(), after.getFixed());
		// A refused edit leaves nothing to recalculate, so the button stays disabled.
		assertFalse(onEdt(() -> ((JButton) field(dialog, "btnRecalculate")).isEnabled()));
	}

	@Test
	public void addingAPeakAtTheLogRatioOfAnotherIsRefusedAndLeavesThePeaks() throws Exception {
		Record record = processed("AddPeak");
		record.setCheckOut(true, true);
		// the record's aberrant intervals, as persistence keeps them: the whole of its longest autosome
		String longest = null;
		// Picks the autosome with the most probes, skipping chrX and chrY; on a tie, the first in
		// getChrNames order stays.
		int probes = 0;
		for (String chrName : record.getChrNames()) {
			int n = record.getMicroArray().getLogRatios(chrName, record.getRecordNormalization()).length;
			if (!chrName.equals("chrX") && !chrName.equals("chrY") && n > probes) {
				longest = chrName;
				probes = n;
			}
		}
		// One interval over the whole chromosome: probe indices 0 to probes - 1, all counted as
		// non-NaN.
		MSTInterval interval = new MSTInterval();
		interval.chr = record.getChromosomeIndex(longest);
		interval.begIndex = 0;
		interval.endIndex = probes - 1;
		interval.noOfNonNanProbes = probes;
		List<MSTInterval> intervals = new ArrayList<MSTInterval>();
		intervals.add(interval);
		// Stored before open, so the dialog's Add Peak box has this interval to offer.
		PersistenceManager.getReference().setValue(Record.ENTITY, record.getRecordId(), AbstractPersistenceType.INTERVALS, intervals, null);
		open(record);
		int peaks = record.getCNAssigner().getPeaks().numPeaks();

		// The first add at CN 2 grows the peak list by one. The second lands on the same interval,
		// and so on the same log ratio, and is refused with message 80768.
		addPeak("2");
		ManualReassignPeaks added = copy(field(dialog, "resultManualReAssignPeaks_temp"));
		assertEquals(peaks + 1, added.length());
		addPeak("2");

		assertTrue(answerer.getMessages().contains(CGHMessages.getMessage(80768)));
		ManualReassignPeaks after = field(dialog, "resultManualReAssignPeaks_temp");
		assertEquals(added.getBase(), after.getBase());
		assertEquals(added.getCN(), after.getCN());
	}

	@Test
	public void acceptingSubmitsTheRerunJobWithTheChangedPeaks() throws Exception {
		Record record = processed("Accept");
		// Read before accepting, to check that the rerun names the original job as its parent and
		// carries the same SNP result.
		String jobId = record.getWorkflowJobId();
		String snpResultId = record.getAberrationResult().getSnpResult().getResultId();
		List<Float> accepted = acceptChangedFit(record);

		// The rerun job is named after the original job with _ManualFit_1 appended.
		WorkflowJob rerun = findJob("Accept_ManualFit_1");
		assertNotNull(rerun);
		assertEquals(jobId, rerun.getProperties().get(WorkflowJob.PARENT_WF_JOB_ID));
		// Accepting leaves the rerun settings in the WorkSpace: the step to call from and the list
		// of changed peaks with their new assigner.
		assertEquals("AberrationAlgo", WorkSpace.getInstance().get(CytoWorkspaceKeys.MANUAL_REASSIGN_CALL_STEP));
		List<PeakChangedInfo> peakChanges = (List<PeakChangedInfo>) WorkSpace.getInstance().get(CytoWorkspaceKeys.CYTO_CHANGE_PEAK_LIST_INFO);
		PeakChangedInfo info = peakChanges.get(0);
		assertEquals(record.getArrayID(), info.getMicroArrayId());
		assertEquals(snpResultId, info.getSnpResultId());
		assertEquals(accepted, sorted(info.getAssigner().getPeaks().getCN()));
		// Accepting also checks the record back in.
		assertFalse("checked in", record.isCheckOut());

		List<String> log = ((AberrationRecord) record).getAuditLog();
		for (String action : new String[] { "ManualPeakValueChange", "ManualPeakRecalculate", "ManualPeakAccept" }) {
			// Each action of the accepted edit wrote an audit line made of TAG, the action name
			// and a separator.
			assertTrue(action, log.stream().anyMatch(line -> line.startsWith(TAG + action + "\u00ab\u00e2\u00e6")));
		}
		// The workflow start line also names the rerun job.
		assertTrue(log.stream().anyMatch(line -> line.startsWith(TAG + "ManualPeakReassignWFStart\u00ab\u00e2\u00e6Accept_ManualFit_1\u00ab\u00e2\u00e6")));
	}

	@Test
	public void theRerunJobLeavesTheAcceptedPeakCNsOnTheRecord() throws Exception {
		Record record = processed("Rerun");
		List<Float> accepted = acceptChangedFit(record);
		WorkflowJob rerun = findJob("Rerun_ManualFit_1");

		// Waits up to two minutes until the record names the rerun as its workflow job, then
		// expects the record's assigner to hold the CNs accepted in the dialog.
		waitFor(() -> rerun.getId().equals(record.getWorkflowJobId()), 120000);
		assertEquals(accepted, sorted(record.getCNAssigner().getPeaks().getCN()));
	}

	@Test
	public void sortingByBaseKeepsEachPeaksFlagsWithIt() {
		ManualReassignPeaks peaks = new ManualReassignPeaks();
		peaks.addPeak(0.4f, 3f, 1f, 1f, new GaussParams(0.4f, 1f, 1f), 3);
		peaks.addPeak(0f, 2f, 1f, 1f, new GaussParams(0f, 1f, 1f), 2);
		peaks.addPeak(0f, 2f, 1f, 1f, new GaussParams(0f, 1f, 1f), 1);
		// Only the peak at 0.4 is unfixed, so after sorting its false must have moved with it to
		// the last place; the other two peaks show that addPeak leaves the flag true.
		peaks.getFixed().set(0, false);

		peaks.SortPeaksByBase();

		assertEquals(Arrays.asList(0f, 0f, 0.4f), peaks.getBase());
		assertEquals(Arrays.asList(2f, 2f, 3f), peaks.getCN());
		assertEquals(Arrays.asList(true, true, false), peaks.getFixed());
	}

	/**
	 * Opens the dialog on the record, checks the record out through it, changes the CN of the CN 2
	 * peak to 3, recalculates and accepts; the accepted CNs, sorted.
	 */
	private List<Float> acceptChangedFit(Record record) throws Exception {
		// Starts checked in, so the test goes through the dialog's own checkout.
		record.setCheckOut(false, false);
		open(record);
		// Run later on the EDT without waiting, then polled for up to 20 s until the current user
		// holds the record.
		SwingUtilities.invokeLater(() -> dialog.isRecordCheckout(true));
		waitFor(record::isCheckOutByCurrentUser, 20000);
		changeCN(2f, "3");
		clickButton("btnRecalculate");
		// The CNs read after Recalculate and before Accept are the ones the rerun must carry.
		List<Float> accepted = sorted(((ManualReassignPeaks) field(dialog, "resultManualReAssignPeaks_temp")).getCN());
		// Clicked with invokeLater, so the test thread stays free while the answerer handles any
		// boxes Accept raises; the step is done once the dialog's window is no longer displayable.
		SwingUtilities.invokeLater(() -> ((JButton) field(dialog, "btnAccept")).doClick());
		waitFor(() -> !((JDialog) field(dialog, "dlg")).isDisplayable(), 20000);
		return accepted;
	}

	/**
	 * A planted diploid record, processed by the SNP workflow job jobName; its settings leave the
	 * ploidy score off, so the dialog shows its buttons.
	 */
	private Record processed(String jobName) throws Exception {
		// The property is set only while CopyNumberTestData builds the record, and is cleared in
		// finally so it doesn't reach later code or tests.
		System.setProperty("PLOIDY_SCORE_STATUS", "OFF");
		Record record;
		try {
			record = new CopyNumberTestData(folder.getRoot(), jobName, false).record;
		} finally {
			System.clearProperty("PLOIDY_SCORE_STATUS");
		}
		// Runs the SNP workflow job on the test thread; doJob must report success.
		assertTrue(new WRunWorkflow(jobName, Collections.singletonList(record), null).doJob());
		return record;
	}

	private void open(Record record) throws Exception {
		// The dialog takes its record from this key, so the key is set before the dialog is built.
		WorkSpace.getInstance().set(CytoWorkspaceKeys.MANUAL_REASSIGN_RECORD, record);
		dialog = new CytoManualReassignPeakDialog();
		// Shown with invokeLater, so a showDialog that blocks until the dialog closes doesn't hold
		// the test thread; the test then polls dlg for up to 20 s.
		SwingUtilities.invokeLater(dialog::showDialog);
		waitFor(() -> {
			JDialog dlg = field(dialog, "dlg");
			return dlg != null && dlg.isShowing();
		}, 20000);
	}

	/** Types the CN into the table row of the peak with CN oldCN; that peak's log ratio. */
	private float changeCN(float oldCN, String cn) throws Exception {
		JTable table = field(dialog, "table");
		// Finds the first row whose CN text equals oldCN rounded. setValueAt goes through the
		// table model as a user edit would, and the row's log ratio is read afterwards. Fails with
		// an AssertionError when no row matches.
		return onEdt(() -> {
			for (int row = 0; row < table.getRowCount(); row++) {
				if (table.getValueAt(row, CN_COLUMN).equals(String.valueOf(Math.round(oldCN)))) {
					table.setValueAt(cn, row, CN_COLUMN);
					return (Float) table.getValueAt(row, LOG_RATIO_COLUMN);
				}
			}
			throw new AssertionError("No peak with CN " + oldCN);
		});
	}

	private void clickButton(String name) throws Exception {
		// doClick runs on the EDT and is waited for, so the button's listeners have run by the
		// time clickButton returns.
		onEdt(() -> {
			((JButton) field(dialog, name)).doClick();
			return null;
		});
	}

	/** Adds a peak with the CN at the first interval the Add Peak box offers. */
	private void addPeak(String cn) throws Exception {
		// Clicked with invokeLater because the Add Peak box opens from that click and the test
		// must find it; the box is recognised by its title, message 80700.
		SwingUtilities.invokeLater(() -> ((JButton) field(dialog, "addPeak")).doClick());
		AtomicReference<JDialog> box = new AtomicReference<JDialog>();
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && CGHMessages.getMessage(80700).equals(((JDialog) window).getTitle())) {
					box.set((JDialog) window);
					return true;
				}
			}
			return false;
		}, 20000);
		// Types the CN, picks the first interval in the combo box and presses the button labelled
		// with message 6040.
		SwingUtilities.invokeLater(() -> {
			((JTextField) find(box.get(), JTextField.class, null)).setText(cn);
			((JComboBox) find(box.get(), JComboBox.class, null)).setSelectedIndex(0);
			((JButton) find(box.get(), JButton.class, CGHMessages.getMessage(6040))).doClick();
		});
		// Done when the box closes, or when the refusal message 80768 has come up and the box may
		// stay open.
		waitFor(() -> !box.get().isShowing() || answerer.getMessages().contains(CGHMessages.getMessage(80768)), 20000);
		// An empty task on the EDT waits out the events queued before it, so the dialog has
		// finished handling the add before the caller asserts.
		onEdt(() -> null);
	}

	private static Component find(Container container, Class<?> type, String text) {
		for (Component child : container.getComponents()) {
			// Searches depth-first and the first match wins. Text is compared only when given, and
			// then the match is cast to JButton, so text must stay null for any other type.
			if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static WorkflowJob findJob(String name) throws Exception {
		// Returns the first job with that name, or null when there is none.
		for (Object job : PersistenceManager.getReference().getValues(WorkflowJob.ENTITY, "")) {
			if (((WorkflowJob) job).getName().equals(name)) {
				return (WorkflowJob) job;
			}
		}
		return null;
	}

	private static List<Float> sorted(List<Float> values) {
		// Sorts a copy, so the peak objects' own lists keep their order.
		List<Float> copy = new ArrayList<Float>(values);
		Collections.sort(copy);
		return copy;
	}

	private static ManualReassignPeaks copy(ManualReassignPeaks peaks) {
		// The snapshot that the refusal tests compare the dialog's live peaks against.
		return (ManualReassignPeaks) com.telvizo.cgh.util.CGHUtil.deepCopy(peaks);
	}

	private static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// Checked exceptions from the task are captured and rethrown on the calling thread.
		// Unchecked ones and errors reach the caller from invokeAndWait wrapped in an
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Polls every 50 ms and throws an AssertionError once the deadline passes with the
		// condition still false.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out");
			}
			Thread.sleep(50);
		}
	}

	/** The value of the object's field (of its class or a superclass). */
	@SuppressWarnings("unchecked")
	private static <T> T field(Object object, String name) {
		// Walks up from the runtime class, since getDeclaredField sees only fields declared on the
		// class itself; this finds private fields of a superclass too. The first match wins, and
		// the cast to T is unchecked.
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(object);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("No field " + name);
	}
}
